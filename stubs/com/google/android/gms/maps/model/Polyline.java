package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps SDK's Polyline. Each line is one child view of the map's view (made by
 * GoogleMap, which draws the points through it); remove() takes that view off the map.
 */
public final class Polyline {
    private final View view;
    private final List<LatLng> points;
    private int color;
    private final float width;

    public Polyline(PolylineOptions options, View view) {
        this.view = view;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        view.invalidate();
    }

    public float getWidth() {
        return width;
    }

    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    public void remove() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
