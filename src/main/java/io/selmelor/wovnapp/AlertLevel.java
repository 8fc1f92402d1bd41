/*
 * Severity of an error report, sent by name in its Alert-Level field.
 */
package io.selmelor.wovnapp;

enum AlertLevel{
    WARNING,
    ERROR,
    FATAL
}
