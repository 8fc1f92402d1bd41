/*
 * Defines a run method that may throw I/O, class-loading or JSON exceptions.
 */
package io.selmelor.wovnapp.callback;

import java.io.IOException;

import org.json.JSONException;

interface ThrowingRunnable {
    void run() throws IOException, ClassNotFoundException, JSONException;
}
