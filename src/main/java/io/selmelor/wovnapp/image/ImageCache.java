package io.selmelor.wovnapp.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import io.selmelor.wovnapp.FileCache;
import io.selmelor.wovnapp.Logger;
import io.selmelor.wovnapp.callback.ResultCallback;
import io.selmelor.wovnapp.callback.ThrowingResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Manage and fetch images.
 *
 * Keep images in memory and on disk: the FileCache.
 */
public class ImageCache {
    /**
     * In-memory images keyed by URL; entries are added on every successful load and dropped when
     * the file is downloaded again.
     */
    private Map<URL, Drawable> bitmapCache;
    private boolean networkDisabled;
    private FileCache diskCache;
    private Context context;
    private ImageLoader loader;
    /**
     * @param context - context is needed for various functions related to
     * setting up the bitmap and getting platform paths.
     */
    public ImageCache(Context context) {
        this(context, null);
    }

    public ImageCache(Context context, ImageLoader loader) {
        this.bitmapCache = Collections.synchronizedMap(new HashMap<>());
        this.networkDisabled = false;
        this.context = context;
        this.loader = loader;
    }

    /**
     * Get a filename for the cache of the given file
     *
     * @param url - the URL of the image to save
     * @return the encoded filename
     */
    private String cacheFileName(URL url) throws UnsupportedEncodingException {
        // The host, path and extension are URL-encoded into one flat name, so slashes cannot
        // create subdirectories; the query string is ignored, so URLs differing only by query
        // share a file.
        return URLEncoder.encode(url.getHost()+url.getPath()+ CACHE_FILE_EXTENSION, "UTF-8");
    }

    /**
     * Get the image cache directory, creating it if needed.
     *
     * @return the image cache directory
     */
    private File getImageCacheDir() {
        File cacheDir = new File(context.getCacheDir(), "/wovn_image_values");

        // A failed mkdir is not reported here; later file access in that directory will fail
        // instead.
        if (!cacheDir.exists()) {
            if (cacheDir.mkdir()) {
                Logger.instance.debug("getSaveImageDirectoryFile: made '/wovn_image_values' dir in the cache.");
            }
        }
        return cacheDir;
    }

    public void clearCache() {
        // The disk cache is created lazily here or in saveImageFile, whichever runs first.
        if (this.diskCache == null) {
            this.diskCache = new FileCache(getImageCacheDir());
        }
        this.diskCache.deleteMatching(CACHE_FILE_EXTENSION);
    }

    public void load(final URL url, int density, final ResultCallback<Drawable> callback) {
        // A null cached entry counts as a miss, so a null stored by the wrapper callback is loaded
        // again next time.
        Drawable cachedImg = bitmapCache.get(url);
        // try the local bitmap cache first
        if (cachedImg != null) {
            callback.setValue(cachedImg);
            return;
        }
        // then try to load or download
        ResultCallback<Drawable> cb = new ResultCallback<Drawable>() {
            @Override
            public void run() {
                Drawable resultValue = this.getValue();
                bitmapCache.put(url, resultValue);
                callback.setValue(resultValue);
            }
        };
        // Without an injected loader, each load gets a new LoaderTask, because an AsyncTask can
        // run only once.
        ImageLoader loader =  (this.loader != null) ? this.loader : new LoaderTask();
        loader.setContext(context);
        loader.setCallback(cb);
        loader.load(new ImageRequest(url, density));
    }

    public void load(final URL url, final ResultCallback<Drawable> callback) {
        // The default density is used when none is given.
        load(url, DisplayMetrics.DENSITY_DEFAULT, callback);
    }

    public void setNetworkDisabled(boolean disabled) {
        networkDisabled = disabled;
    }

    /**
     * Download the image into the disk cache unless it is already there.
     *
     * @param httpImageValue - the image URL
     * @return true if the image file is saved
     */
    public boolean saveImageFile(final String httpImageValue) {
        try {

            // get image cache directory
            final URL imageUrl = new URL(httpImageValue);
            final String saveFileName = cacheFileName(imageUrl);
            File saveDirectory = getImageCacheDir();

            // If same image file exists, do not reload
            File file = new File(saveDirectory, saveFileName);
            if (file.exists()){
                return true;
            }

            // If FileCache does not exist, create a new one.
            if (diskCache == null) {
                this.diskCache = new FileCache(saveDirectory);
            }

            // FileCache provides the output stream through setValue, which runs this body to copy
            // the download into it.
            ThrowingResultCallback<FileOutputStream> callback = new ThrowingResultCallback<FileOutputStream>() {
                @Override
                public void run() throws IOException {
                    byte[] inBuffer = new byte[BUFFER_SIZE];

                    try (InputStream inputSteam = (InputStream) imageUrl.getContent()) {
                        FileOutputStream outputStream = this.getValue();
                        int len;

                        // read returns -1 at end of stream; a 0 would also stop the loop.
                        while ((len = inputSteam.read(inBuffer)) > 0) {
                            outputStream.write(inBuffer, 0, len);
                        }
                    }

                    // drop the stale in-memory copy
                    if (bitmapCache.get(imageUrl) != null) {
                        bitmapCache.remove(imageUrl);
                    }

                    Logger.instance.debug("saveImageCacheFile: save image to '" + saveFileName + "' has been saved "
                            + "from '" + httpImageValue + "'");
                }
            };
            diskCache.savePlain(saveFileName, callback);

            return true;
        } catch(Exception e){
            Logger.instance.error(e, "saveImageCacheFile");
        }

        return false;
    }

    private static final String CACHE_FILE_EXTENSION = ".cache";
    private static final int BUFFER_SIZE = 65536;
    private static final String SVG_IMAGE_LOADER_CLASS_NAME = "io.selmelor.wovnandroidsvg.WovnSvgImageLoader";
    private static final String SVG_IMAGE_LOADER_DRAWABLE_METHOD_NAME = "bulidDrawable";

    /**
     * Load images.
     */
    private class LoaderTask extends AsyncTask<ImageRequest, Void, Drawable> implements ImageLoader {


        @Override public AsyncTask load(ImageRequest... imageRequests) {
           return super.execute(imageRequests);
        }

        @Override
        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            super.onPostExecute(result);

            if (result != null && this.callback != null) {
                this.callback.setValue(result);
            }
        }

        @Override public void setCallback(ResultCallback<Drawable> callback) {
            this.callback = callback;
        }

        /**
         * Load the first requested image from disk, downloading it first if needed.
         *
         * @param imageRequests - the requests; only the first is used
         * @return the loaded image, or null
         */
        @Override
        protected Drawable doInBackground(ImageRequest... imageRequests) {
            // An empty request list gives null, which onPostExecute does not deliver.
            if (imageRequests.length < 1) {return null;}
            ImageRequest firstRequest = imageRequests[0];

            try {
                File saveFile = new File(getImageCacheDir(), cacheFileName(firstRequest.getUrl()));

                // Load file if exists, download if it doesn't
                if (saveFile.exists()) {
                    Logger.instance.debug(String.format("AsyncImageLoader: loaded image from saved file '%s'",
                            saveFile));
                } else if (networkDisabled || !saveImageFile(firstRequest.getUrl().toString())) {
                    return null;
                }

                Drawable image;
                try (InputStream is = new FileInputStream(saveFile)){
                    // SVGs are detected only by the URL suffix, compared in a fixed locale so case
                    // folding is the same on every device.
                    if (firstRequest.getUrl().toString().toLowerCase(Locale.US).endsWith(".svg")) {
                        image = loadSvgDrawable(is);
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        // The bitmap density controls how large the drawable is drawn.
                        bitmap.setDensity(firstRequest.getDensity());
                        image = new BitmapDrawable(context.getResources(), bitmap);
                    }
                }

                return image;
            } catch (Exception e) {
                Logger.instance.error(e, "loadImage");
            }

            return null;
        }

        private Drawable loadSvgDrawable(InputStream imageStream) {
            try {
                // The SVG loader is looked up by reflection, so when that library is absent SVGs
                // just give null.
                @SuppressLint("PrivateApi") Class<?> svgImageLoaderClass = Class.forName(SVG_IMAGE_LOADER_CLASS_NAME);
                final Object loader = svgImageLoaderClass.newInstance();
                final Method method = svgImageLoaderClass.getMethod(SVG_IMAGE_LOADER_DRAWABLE_METHOD_NAME, InputStream.class);
                final Object image = method.invoke(loader, imageStream);
                // Any result that is not a Bitmap gives null.
                if (image instanceof Bitmap) {
                    return new BitmapDrawable(context.getResources(), ((Bitmap)image));
                }
            } catch (Exception e) {
                if (e instanceof ClassNotFoundException) {
                    Logger.instance.warn("SvgImageLoader does not exist");
                } else if (e instanceof  InstantiationException || e instanceof IllegalAccessException) {
                    Logger.instance.errorMessage("Failed to create instance of SvgImageLoader");
                } else if (e instanceof NoSuchMethodException || e instanceof SecurityException) {
                    Logger.instance.errorMessage("Failed to find method");
                }
            }

            return null;
        }

        private ResultCallback<Drawable> callback;
        private Context context;
    }
}
