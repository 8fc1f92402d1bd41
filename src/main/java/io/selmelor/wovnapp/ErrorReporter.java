package io.selmelor.wovnapp;

import android.os.Build;
import android.text.TextUtils;

import io.selmelor.wovnapp.api.ApiConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ErrorReporter is responsible for reporting errors to a remote endpoint
 */
public class ErrorReporter {
    public final static ErrorReporter instance = new ErrorReporter();

    private ErrorReporter() {
    }

    /**
     *  Report properties
     */
    private String reportUrl = "https://report.example";
    private String token = null;
    private String env = null;
    private boolean enabled = true;

    private final Object lock = new Object();

    /**
     * Report state enum
     */
    private ReporterState state = ReporterState.empty;

    /**
     * Caches reports before state is ready
     */
    private final List<ReportEntry> pendingReports = new ArrayList<>();


    /**
     * Sends a report. Reports might not be send if
     *
     * - setCredentials or setState is not called yet
     * - State is disabled
     *
     * @param level     The logging level
     * @param className The class name being reported
     * @param type      The type of error being reported
     * @param reason    The reason of the error being reported
     * @param params    A map of context values
     * @param message   The error message
     */
    private void report(final AlertLevel level, final String className, final ReportType type,
                       final String reason, final Map<String, String> params, final String message) {
        // Any failure, including a null params map or type, is logged and swallowed, so reporting
        // never throws to the caller.
        try {
            // Reports go out only when a token is set and env equals ApiConfig.defaultEnv;
            // anything else is dropped silently, not queued.
            if (null == this.token || !ApiConfig.defaultEnv.equals(this.env)) return;
            if (!enabled) return;
            // While the state is still empty, reports are held in memory until setState picks
            // enable or disable.
            if (state == ReporterState.empty) {
                synchronized (this.lock) {
                    // checked again under the lock that setState replays the list under, so a
                    // report is not added after the replay
                    if (state == ReporterState.empty) {
                        this.pendingReports.add(new ReportEntry(level, className, type, reason, params, message));
                        return;
                    }
                }
            }
            if (state == ReporterState.disable) return;

            List<String> parts = new ArrayList<>();
            parts.add(formatJsonField("token", this.token));
            parts.add(formatJsonField("OS-Type", "Android"));
            parts.add(formatJsonField("WOVN-SDK-Ver", Wovn.SDK_VERSION));
            parts.add(formatJsonField("OS-Ver", Build.VERSION.RELEASE));
            parts.add(formatJsonField("Device-Name", Build.MODEL));
            parts.add(formatJsonField("Class-Name", className));
            parts.add(formatJsonField("Alert-Level", level.toString()));
            parts.add(formatJsonField("type", type.toString()));
            parts.add(formatJsonField("reason", reason));
            parts.add(formatJsonField("param", params.toString()));
            // A null message is sent as an empty string, because URLEncoder.encode needs a
            // non-null value.
            parts.add(formatJsonField("message", null == message ? "" : message));
            String timestamp = String.valueOf(System.currentTimeMillis());
            // Trims the last three digits of the millisecond clock to get whole seconds, e.g.
            // "1700000000123" becomes "1700000000".
            parts.add(formatJsonField("timestamp", timestamp.substring(0, timestamp.length() -3)));

            // Values are URL-encoded, so quotes and backslashes in them cannot break the JSON
            // built here.
            String postBody = "{" + TextUtils.join(", ", parts) + "}";
            WovnHttpClient.instance.postBody(this.reportUrl, null, postBody);
        } catch (Exception e) {
            Logger.instance.errorMessage("Failed to report - " + e.getMessage());
        }
    }

    /**
     * Builds "key":"value" with the value URL-encoded as UTF-8; a null value throws, and report
     * catches it.
     */
    private String formatJsonField(String key, String value) throws UnsupportedEncodingException {
        return String.format("\"%s\":\"%s\"", key, URLEncoder.encode(value, "UTF-8"));
    }

    public ReporterState getState() {
        return state;
    }

    /**
     * Set state of the reporter.
     *
     * Changing state to enable sends the pending reports; changing it to disable drops them.
     *
     * @param state  A new state
     */
    public void setState(ReporterState state) {
        // The state is assigned before the switch, so the replayed reports see enable and are sent
        // instead of being queued again.
        this.state = state;
        switch (this.state) {
            case enable:
                // send pending reports
                synchronized (this.lock) {
                    // Replaying calls report while holding the lock; report takes the lock again
                    // only in the empty state, which cannot happen here.
                    for (ReportEntry entry : this.pendingReports) {
                        this.report(entry.getLevel(), entry.getClassName(), entry.getType(),
                                entry.getReason(), entry.getParams(), entry.getMessage());
                    }
                    this.pendingReports.clear();
                }
                break;
            case disable:
                synchronized (this.lock) {
                    this.pendingReports.clear();
                }
                break;
        }
    }

    /**
     * ErrorReporter.warning reports with AlertLevel.WARNING
     */
    public void warning(final Object caller, final ReportType type, final String reason,
                        final Map<String, String> params, final String message) {
        // The runtime class name of caller is used, so caller must not be null.
        this.report(AlertLevel.WARNING, caller.getClass().getName(), type, reason, params, message);
    }

    /**
     * ErrorReporter.error reports with AlertLevel.ERROR
     */
    public void error(final Object caller, final ReportType type, final String reason,
                      final Map<String, String> params, final String message) {
        this.report(AlertLevel.ERROR, caller.getClass().getName(), type, reason, params, message);
    }

    /**
     * Credentials property
     */
    public void setCredentials(final String token, final String env) {
        // Both values are read on every report, so they can be set before or after setState.
        this.token = token;
        this.env = env;
    }

    /**
     * Explicitly enable/disable reporting.
     */
    public void setEnabled(final boolean value) {
        this.enabled = value;
    }

}
