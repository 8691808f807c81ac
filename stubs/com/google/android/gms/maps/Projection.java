// Stand-in for the Google Maps renderer: where a point of the map lies on its view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public abstract class Projection {
    public abstract Point toScreenLocation(LatLng location);
}
