package io.selmelor.wovnapp.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import io.selmelor.wovnapp.callback.ThrowingResultCallback;

/**
 * POJO that stores two dates, with callbacks to write them to and read them from object streams.
 */
public class DateStore {
    /**
     * Either date may be null; writeObject and readObject carry null through unchanged.
     */
    private Date d1;
    private Date d2;

    /**
     * @return First stored {@link Date}
     */
    public Date getFirstDate() {
        return d1;
    }

    /**
     * Set the first date to store
     * @param d the Date to store
     */
    public void setFirstDate(Date d) {
        d1 = d;
    }

    /**
     * @return Second stored {@link Date}
     */
    public Date getSecondDate() {
        return d2;
    }

    /**
     * Set the second date to store
     * @param d the Date to store
     */
    public void setSecondDate(Date d) {
        d2 = d;
    }

    /**
     * Callback which stores date objects in a {@link java.io.ObjectOutputStream}
     */
    public final ThrowingResultCallback<ObjectOutputStream> writer = new ThrowingResultCallback<ObjectOutputStream>() {
        @Override
        public void run() throws IOException {
            // The stream is supplied through the callback's value and must be set before run is
            // called.
            ObjectOutputStream output = getValue();
            output.writeObject(d1);
            output.writeObject(d2);
        }
    };

    /**
     * Callback which parses out dates stored with {@link #writer}
     */
    public final ThrowingResultCallback<ObjectInputStream> reader = new ThrowingResultCallback<ObjectInputStream>() {
        @Override
        public void run() throws IOException, ClassNotFoundException {
            ObjectInputStream input = getValue();
            // Dates are read in the same order the writer writes them, first then second, so that
            // order must stay matched on both sides.
            d1 = (Date) input.readObject();
            d2 = (Date) input.readObject();
        }
    };
}
