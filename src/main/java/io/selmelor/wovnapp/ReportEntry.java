/*
 * Holds one report's arguments, which ErrorReporter queues while its state is empty and replays
 * through report once the state becomes enable. The params map is kept by reference, so the
 * caller's later changes show up when the entry is replayed.
 */
package io.selmelor.wovnapp;

import java.util.Map;

class ReportEntry {

    private final AlertLevel level;
    private final String className;
    private final ReportType type;
    private final String reason;
    private final Map<String, String> params;
    private final String message;


    ReportEntry(final AlertLevel level, final String className, final ReportType type,
                final String reason, final Map<String, String> params, final String message) {
        this.level = level;
        this.className = className;
        this.type = type;
        this.reason = reason;
        this.params = params;
        this.message = message;
    }

    AlertLevel getLevel() {
        return level;
    }

    String getMessage() {
        return message;
    }

    String getClassName() {
        return className;
    }

    Map<String, String> getParams() {
        return params;
    }

    String getReason() {
        return reason;
    }

    ReportType getType() {
        return type;
    }

}
