/*
 * Tells ReportManager whether it may send reports; sending happens only while isConnected returns
 * true.
 */
package io.selmelor.wovnapp.report;

public interface NetworkChecker {
    boolean isConnected();
}
