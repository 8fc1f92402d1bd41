package io.selmelor.wovnapp.imagesource;

import android.graphics.drawable.Drawable;

import io.selmelor.wovnapp.callback.ResultCallback;
import io.selmelor.wovnapp.image.ImageCache;

import java.net.URL;

public class UrlImageSource implements ImageSource {
    private ImageCache loader;
    private URL url;

    /**
     * The set argument is accepted but not stored.
     */
    public UrlImageSource(ImageCache loader, URL url, String set){
        this.loader = loader;
        this.url = url;
    }

    @Override
    public URL getUrl(){
        return url;
    }

    @Override
    public void load(Integer width, ResultCallback<Drawable> callback) {
        // A null width selects the loader overload without a size, otherwise the width is passed
        // through.
        if (width != null) {
            loader.load(url, width, callback);
        } else {
            loader.load(url, callback);
        }
    }
}
