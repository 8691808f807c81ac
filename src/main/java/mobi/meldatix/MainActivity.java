/*
 * Builds the screen in a fixed order: preferences, Helper and Controller first, then the hidden
 * bottom sheet, then the two fragments, either restored or newly added. One click listener is
 * shared by the list and the map, so a tapped row and a tapped marker fill the sheet in the same
 * way. The LocationService acts as the Callback that the list uses to ask for a fresh fix. A new
 * service replaces it when location permission is granted, and a new list replaces the old one
 * after the options screen has changed something.
 */
package mobi.meldatix;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import mobi.meldatix.Model.ModelObject;
import mobi.meldatix.Model.WikiRest.Object.WikiRestResult;

/**
 * Shows the places around the user in a list and on a map at once, and the tapped place in a
 * bottom sheet. Each location fix reaches both the controller and the map.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Public so the fragments and tests can reach it; created in onCreate before any fragment is
     * wired to it.
     */
    public Controller controller;
    public FragmentList fragmentList;
    public FragmentMap fragmentMap;
    public Helper helper;
    public SharedPreferences preferences;
    public BottomSheetBehavior bottomSheetBehavior;
    /**
     * Replaced when permission is granted; setUpFragmentList must run after each replacement so
     * the list refreshes through the current service.
     */
    public Callback callback;
    private OnClickListener onClickListener;
    private LocationService.LocationChangeListener locationChangeListener;
    /**
     * Set by the options screen's listener and cleared in onBackPressed, so a batch of changes
     * rebuilds the list only once.
     */
    private boolean optionsChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        helper = new Helper(this);
        controller = new Controller(this);
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        // Stays hidden until the click listener expands it for a tapped place.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        onClickListener = new OnClickListener() {
            @Override
            public void onClick(ModelObject object) {
                // A place whose summary has not arrived yet has a null WikiRestResult; the sheet
                // then shows the label with an empty summary instead of failing.
                WikiRestResult wikiRestResult = object.getWikiRestResult();
                ((TextView) findViewById(R.id.bottom_sheet_title)).setText(object.getBinding().getPlaceLabel().getValue());
                ((TextView) findViewById(R.id.bottom_sheet_summary)).setText(wikiRestResult != null ? wikiRestResult.getExtract() : null);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        };

        // After a rotation the fragment manager has brought the fragments back with their state.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentList = (FragmentList) fragmentManager.findFragmentById(R.id.main_list);
        fragmentMap = (FragmentMap) fragmentManager.findFragmentById(R.id.main_map);
        // Both fragments are added in one transaction, so a null map means nothing was restored,
        // and both are created anew.
        if (fragmentMap == null) {
            fragmentList = new FragmentList();
            fragmentMap = new FragmentMap();
            fragmentManager.beginTransaction()
                    .add(R.id.main_list, fragmentList)
                    .add(R.id.main_map, fragmentMap)
                    .commit();
        }

        // Kept in a field so a LocationService created later, after a permission grant, reports to
        // the same two targets in the same order: controller first, then map.
        locationChangeListener = new LocationService.LocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                controller.onMyLocationChange(location);
                fragmentMap.onMyLocationChange(location);
            }

            @Override
            public void onSpeedChange(double speed) {
                controller.onSpeedChange(speed);
                fragmentMap.onSpeedChange(speed);
            }
        };
        // Created before setUpFragmentList, which passes it to the list as its refresh callback.
        callback = new LocationService(this, locationChangeListener);

        setUpFragmentList();
        // The map gets the activity and the same click listener as the list; these are set on
        // every onCreate because restored fragments come back without them.
        fragmentMap.setActivity(this);
        fragmentMap.setOnClickListener(onClickListener);
        fragmentMap.setOnMapActionListener(new FragmentMap.OnMapActionListener() {
            @Override
            public void onCameraMoveStarted() {
                // The user moves the map: from now on the camera, not the location, picks the spot.
                controller.manual = true;
            }
        });
    }

    /**
     * A new FragmentList starts without the activity, the click listener and the refresh callback.
     * This method is called again whenever the list or the callback is replaced.
     */
    private void setUpFragmentList() {
        fragmentList.setActivity(this);
        fragmentList.setOnClickListener(onClickListener);
        fragmentList.setRefreshLocationRequestCallback(callback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the tap; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_options:
                FragmentOptions fragmentOptions = new FragmentOptions();
                fragmentOptions.setOptionsChangeListener(new FragmentOptions.OptionsChangedListener() {
                    @Override
                    public void onOptionsChanged() {
                        optionsChanged = true;
                    }
                });
                // The options screen is shown over the hidden list and map and put on the back
                // stack, so Back removes it and shows the other two again.
                getSupportFragmentManager().beginTransaction()
                        .hide(fragmentList)
                        .hide(fragmentMap)
                        .add(R.id.main_options, fragmentOptions)
                        .addToBackStack(null)
                        .commit();
                return true;
            case R.id.menu_rate:
                helper.actionRate();
                return true;
            case R.id.menu_share:
                helper.actionShare();
                return true;
            case R.id.menu_contact:
                helper.actionContact();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the options screen is popped before the list is replaced.
        super.onBackPressed();
        // The list reads the grid or list choice only when its view is made, so changed options
        // get a new list; its start asks for a location and scans with the new values.
        if (optionsChanged) {
            optionsChanged = false;
            fragmentList = new FragmentList();
            // The new list is wired before the commit, so it already has its listener and callback
            // when its view and start run.
            setUpFragmentList();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_list, fragmentList).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored.
        if (requestCode != LocationService.TAG_CODE_PERMISSION_LOCATION) return;
        // Fine or coarse: either is enough to fetch a location and scan. The first LocationService
        // had no permission to ask for updates, so a new one does.
        for (int result : grantResults) {
            // If every result is denied, nothing changes: no new service is created and no fix is
            // requested.
            if (result == PackageManager.PERMISSION_GRANTED) {
                callback = new LocationService(this, locationChangeListener);
                setUpFragmentList();
                // The grant does not request a fix by itself, so the new service is asked for one
                // right away.
                callback.onRefreshLocationRequest();
                // Returns after the first granted result, so granting both fine and coarse
                // location does not create two services.
                return;
            }
        }
    }

    /**
     * Asks for a fresh location; the LocationService answers it.
     */
    public interface Callback extends FragmentList.RefreshLocationRequest {
    }

    /**
     * The list and the map both call it with the tapped place; that place's WikiRestResult may
     * still be null.
     */
    public interface OnClickListener {
        void onClick(ModelObject object);
    }
}
