/*
 * Error categories for reports; each is sent by name in the type field.
 */
package io.selmelor.wovnapp;

public enum ReportType {
    unknown,
    network,
    parse,
    invalid,
    file,
    test
}
