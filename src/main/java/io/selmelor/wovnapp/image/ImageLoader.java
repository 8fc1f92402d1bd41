/*
 * Contract for an image loader used by ImageCache, which sets the context and result callback on
 * it before calling load, which returns the started task.
 */
package io.selmelor.wovnapp.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import io.selmelor.wovnapp.callback.ResultCallback;

public interface ImageLoader {
  public AsyncTask<ImageRequest, Void, Drawable> load(ImageRequest... imageRequests);
  public void setContext(Context context);
  public void setCallback(ResultCallback<Drawable> callback);


}
