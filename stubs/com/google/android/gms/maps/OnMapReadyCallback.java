// Stand-in for the Google Maps renderer: hands over the map once the MapView has it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
