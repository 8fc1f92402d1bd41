package io.selmelor.wovnapp.callback;

/**
 * Base for one-shot callbacks: the value is stored before run is invoked, so run can read it
 * through getValue.
 */
public abstract class ResultCallback<T> implements Runnable{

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
    public void setValue(T v) {
        this.value = v;
        run();
    }

    private T value;
}
