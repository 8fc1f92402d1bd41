package io.selmelor.wovnapp.imagesource;

import android.graphics.drawable.Drawable;

import io.selmelor.wovnapp.callback.ResultCallback;

import java.net.URL;

public interface ImageSource {
    URL getUrl();

    /**
     * A null width loads without a requested size.
     */
    void load(Integer width, ResultCallback<Drawable> callback);
}
