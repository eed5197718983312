package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Stand-in for the Maps SDK's Marker. Each marker is one child view of the map's view (made by
 * GoogleMap, which passes it here); that view shows the icon and is where a tap on the marker
 * lands. The marker's info window is open while its view is selected.
 */
public final class Marker {
    private final String id;
    private final ImageView view;
    private LatLng position;
    private String title;
    private String snippet;

    public Marker(String id, MarkerOptions options, ImageView view) {
        this.id = id;
        this.view = view;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        view.setTag(id);
        view.setContentDescription(title);
        view.setMinimumWidth(24);
        view.setMinimumHeight(36);
        setIcon(options.icon);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
        view.requestLayout();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        if (icon != null && icon.bitmap != null) {
            view.setImageBitmap(icon.bitmap);
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            view.setImageBitmap(null);
            view.setBackgroundColor(Color.HSVToColor(new float[]{icon != null ? icon.hue : 0f, 1f, 1f}));
        }
    }

    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showInfoWindow() {
        view.setSelected(true);
    }

    public void hideInfoWindow() {
        view.setSelected(false);
    }

    public void remove() {
        hideInfoWindow();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
