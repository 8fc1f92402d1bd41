/*
 * Provides an image source tied to one URL that hands loading to an ImageCache, passing along the
 * caller's optional density and result callback.
 */
package io.selmelor.wovnapp.imagesource;

import android.graphics.drawable.Drawable;

import io.selmelor.wovnapp.callback.ResultCallback;
import io.selmelor.wovnapp.image.ImageCache;

import java.net.URL;

public class UrlImageSource implements ImageSource {
    /**
     * Both fields are set once in the constructor and never reassigned, so each instance loads the
     * same URL through the same cache.
     */
    private ImageCache loader;
    private URL url;

    public UrlImageSource(ImageCache loader, URL url, String set){
        this.loader = loader;
        this.url = url;
    }

    @Override
    public URL getUrl(){
        return url;
    }

    @Override
    public void load(Integer density, ResultCallback<Drawable> callback) {
        // A null density selects the loader overload without one, otherwise the density is passed
        // through.
        if (density != null) {
            loader.load(url, density, callback);
        } else {
            loader.load(url, callback);
        }
    }
}
