package io.selmelor.wovnapp.imagesource;

import android.graphics.drawable.Drawable;

import io.selmelor.wovnapp.callback.ResultCallback;

import java.net.URL;

public interface ImageSource {
    URL getUrl();

    /**
     * A null density loads with the default density.
     */
    void load(Integer density, ResultCallback<Drawable> callback);
}
