package dvms.driverplus.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import dvms.driverplus.util.DriverUtils;

/**
 * Puts the image of a URL into a map marker: the marker's icon becomes the marker layout with the
 * title and the image. The image is downloaded in the background; an empty, "-NA-" or bad URL
 * leaves the icon as it was.
 */
public class AvatarLoader {

    private Context context;
    private boolean enabled = true;

    /** context: the Activity of the map, since the marker bitmap is drawn with its window */
    public AvatarLoader(Context context) {
        this.context = context;
    }

    /** false makes loadAvatar do nothing */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void loadAvatar(final String url, final Marker marker, final String title) {
        if (!enabled) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return dvms.driverplus.imageloader.AvatarLoader.loadBitmap(url);
            }

            @Override
            protected void onPostExecute(Bitmap image) {
                if (image != null) {
                    // 40 dp wide, as high as the image's proportions give
                    int width = DriverUtils.dpToPx(40, context);
                    Bitmap icon = DriverUtils.scaleBitmap(image, width * image.getHeight() / image.getWidth(), width);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(DriverUtils.createMarkerBitmap(context, title, icon)));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
