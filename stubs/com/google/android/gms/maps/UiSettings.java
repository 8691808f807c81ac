// Stand-in for the Google Maps renderer's UI settings; the stand-in map draws no buttons.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
