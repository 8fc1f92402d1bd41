/*
 * Reporter modes: empty queues reports, enable sends them, disable drops them.
 */
package io.selmelor.wovnapp;

public enum ReporterState {
    empty, disable, enable
}
