package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Stand-in for the Maps SDK's GoogleMap. No tiles are drawn: the map's view (the view of its
 * SupportMapFragment) is a plain FrameLayout in which each marker, each line and the open info
 * window is a child view, placed by a Web Mercator projection of the camera. A user acts on it as
 * on the real map, by tapping views:
 * - a marker's view (tag = the marker's id, content description = its title): the
 *   OnMarkerClickListener runs; unless it returns true, the camera moves to the marker and its
 *   info window opens;
 * - the info window is the InfoWindowAdapter's view (else a TextView with title and snippet),
 *   added as the last child of the map's view above its marker: tapping it runs the
 *   OnInfoWindowClickListener;
 * - the map's view itself (a touch at x,y; performClick() taps its centre): the info window
 *   closes and the OnMapClickListener gets the point under the finger;
 * - the my-location button (content description "My Location"), there while the my-location
 *   layer and the button are on: the OnMyLocationButtonClickListener runs; unless it returns
 *   true, the camera moves to getMyLocation(), which is Android's newest last known fix.
 */
public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings(this);
    private final ImageView myLocationButton;
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private int nextMarkerId;
    private boolean myLocationEnabled;
    private MarkerView shown;
    private View infoWindow;
    private float tapX = Float.NaN, tapY;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(Context context) {
        view = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                placeChildren();
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tapX = event.getX();
                    tapY = event.getY();
                    performClick();
                }
                return true;
            }
        };
        view.setBackgroundColor(0xffe5e3df);
        view.setOnClickListener(v -> mapTapped());
        myLocationButton = new ImageView(context);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setContentDescription("My Location");
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(v -> {
            if (myLocationButtonClickListener == null || !myLocationButtonClickListener.onMyLocationButtonClick()) {
                Location fix = getMyLocation();
                if (fix != null) {
                    moveTo(new LatLng(fix.getLatitude(), fix.getLongitude()));
                }
            }
        });
        view.addView(myLocationButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public Marker addMarker(MarkerOptions options) {
        final MarkerView pin = new MarkerView(view.getContext());
        pin.marker = new Marker("m" + nextMarkerId++, options, pin);
        pin.setOnClickListener(v -> markerTapped(pin));
        view.addView(pin, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return pin.marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        LineView line = new LineView(view.getContext());
        line.line = new Polyline(options, line);
        view.addView(line, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return line.line;
    }

    /** Removes every marker, line and info window. */
    public void clear() {
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            if (view.getChildAt(i) != myLocationButton) {
                view.removeViewAt(i);
            }
        }
        shown = null;
        infoWindow = null;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.requestLayout();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateMyLocationButton();
    }

    /** The newest last known fix of Android's location providers, or null (also while the layer is off). */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return newest;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /** The callback runs once, posted to the main thread (the map is loaded as soon as it is there). */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null && mapLoadedCallback == callback) {
                mapLoadedCallback = null;
                callback.onMapLoaded();
            }
        });
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    void updateMyLocationButton() {
        myLocationButton.setVisibility(myLocationEnabled && uiSettings.myLocationButtonEnabled ? View.VISIBLE : View.GONE);
    }

    private void moveTo(LatLng target) {
        moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(target).zoom(camera.zoom).bearing(camera.bearing).build()));
    }

    private void markerTapped(MarkerView pin) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(pin.marker)) {
            moveTo(pin.marker.getPosition());
            pin.marker.showInfoWindow();
        }
    }

    private void mapTapped() {
        boolean centre = Float.isNaN(tapX);
        LatLng point = fromScreen(centre ? view.getWidth() / 2f : tapX, centre ? view.getHeight() / 2f : tapY);
        tapX = Float.NaN;
        if (shown != null) {
            shown.setSelected(false);
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    private void openInfoWindow(MarkerView pin) {
        if (shown != null && shown != pin) {
            shown.setSelected(false);
        }
        closeInfoWindow(pin);
        if (pin.getParent() != view) {
            return;
        }
        Marker marker = pin.marker;
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null && marker.getTitle() != null) {
            TextView text = new TextView(view.getContext());
            text.setBackgroundColor(Color.WHITE);
            text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
            window = text;
        }
        if (window == null) {
            return;
        }
        if (window.getParent() != null) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shown = pin;
        infoWindow = window;
    }

    private void closeInfoWindow(MarkerView pin) {
        if (shown == pin) {
            view.removeView(infoWindow);
            shown = null;
            infoWindow = null;
        }
    }

    /** Web Mercator: the world is 256 * 2^zoom pixels wide; returns its pixel x, y for a point. */
    private double[] world(LatLng point) {
        double size = 256 * Math.pow(2, camera.zoom);
        double sin = Math.sin(Math.toRadians(point.latitude));
        return new double[]{(point.longitude + 180) / 360 * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    private Point toScreen(LatLng point) {
        double[] p = world(point), centre = world(camera.target);
        return new Point((int) Math.round(p[0] - centre[0] + view.getWidth() / 2.0),
                (int) Math.round(p[1] - centre[1] + view.getHeight() / 2.0));
    }

    private LatLng fromScreen(float x, float y) {
        double size = 256 * Math.pow(2, camera.zoom);
        double[] centre = world(camera.target);
        double wx = centre[0] + x - view.getWidth() / 2.0, wy = centre[1] + y - view.getHeight() / 2.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size)))), wx / size * 360 - 180);
    }

    /** Puts each marker's view with its bottom centre on its point, the info window above it. */
    private void placeChildren() {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof MarkerView) {
                Point p = toScreen(((MarkerView) child).marker.getPosition());
                place(child, p.x, p.y);
            } else if (child instanceof LineView) {
                child.invalidate();
            }
        }
        if (infoWindow != null) {
            place(infoWindow, (shown.getLeft() + shown.getRight()) / 2, shown.getTop());
        }
    }

    private static void place(View child, int x, int bottom) {
        int width = child.getMeasuredWidth(), height = child.getMeasuredHeight();
        child.layout(x - width / 2, bottom - height, x - width / 2 + width, bottom);
    }

    /** A marker's view; it is selected while the marker's info window is open. */
    private final class MarkerView extends ImageView {
        Marker marker;

        MarkerView(Context context) {
            super(context);
        }

        @Override
        public void setSelected(boolean selected) {
            boolean was = isSelected();
            super.setSelected(selected);
            if (selected) {
                openInfoWindow(this);
            } else if (was) {
                closeInfoWindow(this);
            }
        }
    }

    /** A line's view: draws the line's points through the projection. */
    private final class LineView extends View {
        Polyline line;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LineView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Path path = new Path();
            for (int i = 0; i < line.getPoints().size(); i++) {
                Point p = toScreen(line.getPoints().get(i));
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
    }
}
