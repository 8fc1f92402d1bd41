package io.selmelor.wovnapp.callback;

import java.io.IOException;

import org.json.JSONException;

/**
 * Same contract as ResultCallback, but run may throw, and those exceptions pass out of setValue to
 * the caller.
 */
public abstract class ThrowingResultCallback<T> implements ThrowingRunnable{

    /**
     * Get the value provided by the callback.
     *
     * N.B. `run` is called every time the value is set, so the value should
     * only be set once.
     *
     * @return the value
     */
    protected T getValue() {
        return value;
    }

    /**
     * Provide a value to the callback and call `run`.
     *
     * @param v the value
     */
    public void setValue(T v) throws IOException, ClassNotFoundException, JSONException {
        this.value = v;
        run();
    }

    private T value;
}
