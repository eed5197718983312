package dvms.driverplus.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import dvms.driverplus.util.DriverUtils;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows the images of URLs in ImageViews. Each download runs in the background, and the view is
 * tagged with the URL it waits for, so a list row recycled meanwhile does not get another row's
 * image. Loaded images are kept in a small memory cache.
 */
public class AvatarLoader {

    private LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(40);
    private boolean cacheEnabled = true;
    private int defaultImage;

    public AvatarLoader(Context context) {
        // nothing to keep: the images are put into views that carry their own context
    }

    /** shown while the image loads and when it cannot be loaded; 0 leaves the view as it is */
    public void setDefaultImage(int defaultImage) {
        this.defaultImage = defaultImage;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void displayImage(final String url, final ImageView imageView) {
        imageView.setTag(url);
        Bitmap cached = (cacheEnabled && url != null) ? memoryCache.get(url) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (defaultImage != 0) {
            imageView.setImageResource(defaultImage);
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadBitmap(url);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                if (cacheEnabled) {
                    memoryCache.put(url, bitmap);
                }
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads and decodes the image at url. Null for a null, empty or "-NA-" url, a failed
     * download or data that is no image.
     */
    public static Bitmap loadBitmap(String url) {
        try {
            InputStream in = new URL(url.replace(" ", "%20")).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            DriverUtils.logError("No image from [" + url + "]: " + e);
            return null;
        }
    }
}
