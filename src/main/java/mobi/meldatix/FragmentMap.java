/*
 * Hosts a MapView, forwards the fragment lifecycle to it, and draws one marker per place with that
 * place's ModelObject as the tag. When not in manual mode, the camera is fitted around the user's
 * position and all places after every location fix and every new result set. A user pan cancels
 * the pending query and notifies the map action listener; once the controller is in manual mode,
 * the camera centre at the end of each move becomes the location of a new scan. Marker taps pass
 * the tagged object to the click listener, and nothing is drawn until onMapReady has supplied the
 * map.
 */
package mobi.meldatix;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import mobi.meldatix.Model.ModelObject;
import mobi.meldatix.Model.WikiData.Object.Binding;

public class FragmentMap extends Fragment implements
        OnMapReadyCallback,
        LocationService.LocationChangeListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener,
        FragmentList.NotifyItemInserted {

    private static final String STATE_DATA = "state_data";
    /**
     * This fragment's own copy of the places, so clearing Controller's list does not empty it; it
     * is also written into the saved state.
     */
    ArrayList<ModelObject> objects = new ArrayList<>();
    private GoogleMap googleMap;
    private MainActivity activity;
    private MainActivity.OnClickListener onClickListener;
    private OnMapActionListener onMapActionListener;
    /**
     * Latest fix from the location service, included in the camera bounds.
     */
    private Location me;
    private int width;
    private int height;
    private int padding;
    MapView mapView;
    private List<Binding> savedStateBindings;

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        mapView = view.findViewById(R.id.map);
        // MapView needs these lifecycle calls forwarded, starting with onCreate and the saved
        // state.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        MapsInitializer.initialize(getActivity().getApplicationContext());
        // The map arrives later in onMapReady; until then googleMap is null and results are not
        // drawn.
        mapView.getMapAsync(this);
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;
        // Ten percent of the screen width, e.g. 108 px on a 1080 px wide screen, kept between the
        // bounds and the map edge.
        padding = (int)(width*0.10);
        if ( savedInstanceState != null ) {
            savedStateBindings = (List<Binding>) savedInstanceState.getSerializable(STATE_DATA);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_DATA, objects);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // setMyLocationEnabled comes last, so the listeners are set even when it throws
        // SecurityException for lack of the location permission.
        try {
            // The built-in my-location button is hidden; centring goes through centerMap instead.
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.setOnCameraMoveStartedListener(this);
            googleMap.setOnCameraIdleListener(this);
            googleMap.setOnMarkerClickListener(this);
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException ex) {
        }
        if (savedStateBindings != null) {
            savedStateBindings = null;
        }
    }

    public void centerMap() {
        if (googleMap == null) return;
        if (activity.controller.manual) return;
        // Returns when there is no map, when the user controls the camera, or when there is
        // nothing to frame.
        if (me == null && objects.isEmpty()) return;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The bounds cover the user's fix and every place, with coordinates parsed from the
        // binding's strings.
        if (me != null) builder.include(new LatLng(me.getLatitude(), me.getLongitude()));
        for (ModelObject object : objects) {
            Double latitude = Double.valueOf(object.getBinding().getLatitude().getValue());
            Double longitude = Double.valueOf(object.getBinding().getLongitude().getValue());
            builder.include(new LatLng(latitude, longitude));
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        googleMap.animateCamera(cameraUpdate);
    }

    @Override
    public void onClearObjects() {
        // The list is emptied even without a map, so centerMap finds no stale places.
        objects.clear();
        if (googleMap == null) return;
        googleMap.clear();
    }

    @Override
    public void onNewObjects(List<ModelObject> _objects) {
        if (googleMap == null)
        {
            System.err.println("m3x no maps");
            return;
        }
        // Copied, because Controller clears and refills its own list on the next result.
        objects.clear();
        objects.addAll(_objects);
        for(ModelObject object : objects) {
            Double latitude = Double.valueOf(object.getBinding().getLatitude().getValue());
            Double longitude = Double.valueOf(object.getBinding().getLongitude().getValue());
            LatLng latLng = new LatLng(latitude, longitude);
            // The tag carries the ModelObject that onMarkerClick hands on.
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(object.getBinding().getPlaceLabel().getValue())
                    .snippet(object.getBinding().getDistance().getValue() + "km")
            ).setTag(object);
        }
        centerMap();
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Every fix recentres the view, which centerMap skips in manual mode.
        me = location;
        centerMap();
    }

    @Override
    public void onSpeedChange(double speed) {

    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only gestures count here. centerMap's own animateCamera reports a different reason, so
        // it does not cancel the query it follows.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            activity.controller.cancel();
            onMapActionListener.onCameraMoveStarted();
        }
    }

    public void setOnClickListener(MainActivity.OnClickListener onItemClickListener) {
        this.onClickListener = onItemClickListener;
    }

    public void setOnMapActionListener(OnMapActionListener listener) {
        this.onMapActionListener = listener;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the tap, so the map skips its default info window and camera
        // move.
        ModelObject object = (ModelObject)marker.getTag();
        onClickListener.onClick(object);
        return true;
    }

    @Override
    public void onCameraIdle() {
        // Outside manual mode, camera moves come from centerMap and are not turned into scans.
        if (!activity.controller.manual) return;
        System.err.println("m3x onCameraIdle");
        // The provider name is only a label for a location built from the camera target.
        Location location = new Location("Drag & drop");
        location.setLatitude(googleMap.getCameraPosition().target.latitude);
        location.setLongitude(googleMap.getCameraPosition().target.longitude);
        // Cancelling first clears busy, so the new scan at the camera centre is not rejected while
        // a previous query is pending.
        activity.controller.cancel();
        activity.controller.scan(location, R.string.searching);
    }

    /**
     * Told when the user starts moving the map by gesture.
     */
    public interface OnMapActionListener {
        void onCameraMoveStarted();
    }

}
