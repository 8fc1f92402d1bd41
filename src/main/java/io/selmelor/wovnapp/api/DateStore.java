package io.selmelor.wovnapp.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import io.selmelor.wovnapp.callback.ThrowingResultCallback;

/**
 * POJO that stores the dates of the offline download, with callbacks to write them to and read them
 * from object streams.
 */
public class DateStore {
    /**
     * Either date may be null; writeObject and readObject carry null through unchanged.
     */
    private Date savedAt;
    private Date downloadStartedAt;

    /**
     * @return When the offline data was last saved completely
     */
    public Date getSavedAt() {
        return savedAt;
    }

    /**
     * Set when the offline data was saved completely
     * @param d the Date to store
     */
    public void setSavedAt(Date d) {
        savedAt = d;
    }

    /**
     * @return When the last offline download started
     */
    public Date getDownloadStartedAt() {
        return downloadStartedAt;
    }

    /**
     * Set when the offline download started
     * @param d the Date to store
     */
    public void setDownloadStartedAt(Date d) {
        downloadStartedAt = d;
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
            output.writeObject(savedAt);
            output.writeObject(downloadStartedAt);
        }
    };

    /**
     * Callback which parses out dates stored with {@link #writer}
     */
    public final ThrowingResultCallback<ObjectInputStream> reader = new ThrowingResultCallback<ObjectInputStream>() {
        @Override
        public void run() throws IOException, ClassNotFoundException {
            ObjectInputStream input = getValue();
            // Dates are read in the same order the writer writes them, savedAt then
            // downloadStartedAt, so that order must stay matched on both sides.
            savedAt = (Date) input.readObject();
            downloadStartedAt = (Date) input.readObject();
        }
    };
}
