/*
 * Robolectric tests of MainActivity against the local WikiData server. They cover the query built
 * from a fix, the list and map filled from the reply, the snackbars for no location, no data,
 * timeout and failed scans, manual map mode, the bottom sheet, the permission flow and rotation.
 * Start.host resets the server's delay and recorded queries before each test. Most tests launch
 * through Start.launch, which waits until every place has its summary.
 */
package mobi.meldatix;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import mobi.meldatix.Model.ModelObject;
import wikistub.WikiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Start.host();
    }

    /**
     * The RecyclerView's children are only the rows currently laid out, so position counts from
     * the first visible row.
     */
    private static View row(MainActivity main, int position) {
        return ((RecyclerView) main.findViewById(R.id.recycler)).getChildAt(position);
    }

    /**
     * Sends one touch event that uses the current uptime as both down time and event time. A drag
     * needs separate calls for DOWN, MOVE and UP.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void placesAroundMeWithSummariesAndThumbnails() throws Exception {
        Start.fix(48.8584, 2.2945);
        MainActivity main = Start.launch(null);
        String query = Start.lastQuery();
        // The Point literal puts longitude before latitude, and the radius defaults to 12.
        assertTrue(query.contains("\"Point(2.2945 48.8584)\"") && query.contains("wikibase:radius \"12\""));
        assertTrue(query.contains("wikibase:language \"en\"") && query.contains("https://en.wikipedia.org/") && query.endsWith("LIMIT 64\n"));
        // A split length of 7 means seven type branches joined by six UNIONs.
        assertTrue(query.contains("{ ?place (wdt:P31/wdt:P279*) wd:Q12280 }") && query.split(" UNION ").length == 7);
        assertEquals(8, main.controller.data.size());
        assertTrue(Start.summariesCame(main));
        assertEquals("Eiffel Tower", ((TextView) row(main, 0).findViewById(R.id.recycler_title)).getText().toString());
        // The first place lies at the fix itself, so its row shows 0.00km.
        assertEquals("0.00km", ((TextView) row(main, 0).findViewById(R.id.recycler_description)).getText().toString());
        assertEquals("1.53km", ((TextView) row(main, 1).findViewById(R.id.recycler_description)).getText().toString());
        assertEquals("thumbnail", Start.image((ImageView) row(main, 0).findViewById(R.id.recycler_image)));
    }

    @Test
    public void noLocationOffersTryAgain() throws Exception {
        MainActivity main = Start.launch(null);
        assertEquals(main.getString(R.string.no_location), Start.snackbar(main));
        // With no fix, no query reaches the server.
        assertTrue(Start.server.queries.isEmpty());
        Start.fix(48.8584, 2.2945);
        // The snackbar's action asks again, this time with a fix available.
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Start.awaitSummaries(main);
        assertEquals(8, main.controller.data.size());
    }

    @Test
    public void nothingFoundSaysNoData() throws Exception {
        // At this spot the reply is empty: there is one query, no data, and the no-data snackbar.
        Start.fix(40.0, -40.0);
        MainActivity main = Start.launch(null);
        Start.run(500);
        assertEquals(1, Start.server.queries.size());
        assertTrue(main.controller.data.isEmpty());
        assertEquals(main.getString(R.string.no_data), Start.snackbar(main));
    }

    @Test
    public void timeoutRepeatsSmallerScanAtTheSameSpot() throws Exception {
        // Every reply waits 10 s. The loop waits up to 30 s for a second query, which is a retry
        // at the same point with radius 6 instead of 12 and a limit of 32 instead of 64.
        Start.server.delaySeconds = 10;
        Start.fix(48.8584, 2.2945);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 300 && Start.server.queries.size() < 2; i++) Start.run(100);
        Start.run(100);
        assertTrue(Start.lastQuery().contains("\"Point(2.2945 48.8584)\"") && Start.lastQuery().contains("wikibase:radius \"6\""));
        assertTrue(Start.lastQuery().endsWith("LIMIT 32\n"));
        assertEquals(main.getString(R.string.timeout), Start.snackbar(main));
        // The retry is still waiting on the delayed server, so the test cancels it before ending.
        main.controller.cancel();
    }

    @Test
    public void noAnswerEndsTheScanAndAPullTriesAgain() throws Exception {
        // The port is kept so the server can restart at the address that host wrote into the
        // system properties.
        int port = Start.server.getPort();
        Start.server.stop();
        Start.fix(48.8584, 2.2945);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            Start.run(1000);
            assertEquals(main.getString(R.string.scan_failed), Start.snackbar(main));
            // A failed scan also stops the pull-to-refresh spinner.
            assertFalse(main.fragmentList.swipe.isRefreshing());
        } finally {
            // Restarted in finally, so later tests have a server even if an assertion fails.
            Start.server = WikiServer.start(port);
        }
        main.fragmentList.onRefresh();
        Start.awaitSummaries(main);
        assertEquals(8, main.controller.data.size());
    }

    @Test
    public void pullToRefreshLeavesManualModeAndCentresTheMap() throws Exception {
        Start.fix(48.8584, 2.2945);
        MainActivity main = Start.launch(null);
        GoogleMap map = Start.map(main);
        LatLng centre = map.getCameraPosition().target;
        // A drag puts the controller into manual mode before the refresh.
        touch(main.fragmentMap.mapView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(main.fragmentMap.mapView, MotionEvent.ACTION_MOVE, 150, 150);
        // SwipeRefreshLayout calls its listener when the pull's animation ends, which Robolectric
        // doesn't run.
        main.fragmentList.onRefresh();
        Start.run(500);
        // The refresh leaves manual mode, scans at the fix again, and brings the camera back to
        // where it was before the drag.
        assertFalse(main.controller.manual);
        assertEquals(2, Start.server.queries.size());
        assertTrue(Start.lastQuery().contains("\"Point(2.2945 48.8584)\""));
        assertEquals(centre.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(centre.longitude, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void mapShowsAMarkerPerPlaceAndFitsThemAll() throws Exception {
        Start.fix(48.8584, 2.2945);
        MainActivity main = Start.launch(null);
        GoogleMap map = Start.map(main);
        // There is one marker per place, in data order. Each marker's tag is the place object
        // itself.
        assertEquals(8, map.getMarkers().size());
        // Index 7 is the last of the eight places.
        Marker last = map.getMarkers().get(7);
        assertEquals("Notre-Dame de Paris", last.getTitle());
        assertEquals("4.097km", last.getSnippet());
        assertEquals(main.controller.data.get(7), last.getTag());
        // Between the user (west) and Notre-Dame (east); between Luxembourg (south) and the Arc (north).
        assertEquals((2.2945 + 2.3499) / 2, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals((48.8462 + 48.8738) / 2, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void dragCancelsTheScanAndScansAtTheCameraCentre() throws Exception {
        Start.fix(48.8584, 2.2945);
        MainActivity main = Start.launch(null);
        View mapView = main.fragmentMap.mapView;
        touch(mapView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(mapView, MotionEvent.ACTION_MOVE, 160, 40);
        // The drag alone, before UP, sets manual mode and cancels the running query.
        assertTrue(main.controller.manual);
        assertTrue(main.controller.lastQuery.isCanceled());
        touch(mapView, MotionEvent.ACTION_UP, 160, 40);
        Start.run(500);
        LatLng target = Start.map(main).getCameraPosition().target;
        assertEquals(2, Start.server.queries.size());
        // After release, a new query uses the camera's centre, written in longitude-latitude order
        // with Java's double formatting.
        assertTrue(Start.lastQuery().contains("\"Point(" + target.longitude + " " + target.latitude + ")\""));
    }

    @Test
    public void tappedRowOrMarkerShowsInTheSheetAndScrollingHidesIt() throws Exception {
        Start.fix(48.8584, 2.2945);
        MainActivity main = Start.launch(null);
        TextView title = main.findViewById(R.id.bottom_sheet_title);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, main.bottomSheetBehavior.getState());
        // A row tap expands the sheet and shows that place's label and extract.
        row(main, 1).performClick();
        Start.run(500);
        ModelObject place = main.controller.data.get(1);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, main.bottomSheetBehavior.getState());
        assertEquals(place.getBinding().getPlaceLabel().getValue(), title.getText().toString());
        assertEquals(place.getWikiRestResult().getExtract(), ((TextView) main.findViewById(R.id.bottom_sheet_summary)).getText().toString());

        GoogleMap map = Start.map(main);
        // The marker's screen point comes from the map projection, so the touch lands on the
        // marker.
        Point spot = map.getProjection().toScreenLocation(map.getMarkers().get(7).getPosition());
        touch(main.fragmentMap.mapView, MotionEvent.ACTION_DOWN, spot.x, spot.y);
        touch(main.fragmentMap.mapView, MotionEvent.ACTION_UP, spot.x, spot.y);
        assertEquals("Notre-Dame de Paris", title.getText().toString());

        ((RecyclerView) main.findViewById(R.id.recycler)).scrollBy(0, 200);
        Start.run(500);
        // Scrolling hides the sheet and disables the controller for a while; it is enabled again
        // within 5 s.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, main.bottomSheetBehavior.getState());
        assertTrue(main.controller.disabled);
        Start.run(5000);
        assertFalse(main.controller.disabled);
    }

    @Test
    public void locationPermissionIsAskedAndOnceGrantedTheScanRuns() throws Exception {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both permissions are denied before launch, so the activity has to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        Start.fix(48.8584, 2.2945);
        MainActivity main = Start.launch(null);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(permissions)));
        // With both denied, no service is created and no query is sent.
        main.onRequestPermissionsResult(LocationService.TAG_CODE_PERMISSION_LOCATION, permissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Start.run(500);
        assertTrue(Start.server.queries.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions[1]);
        // Coarse location alone is enough: the grant leads to a scan and full summaries.
        main.onRequestPermissionsResult(LocationService.TAG_CODE_PERMISSION_LOCATION, permissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        Start.awaitSummaries(main);
        assertEquals(8, main.controller.data.size());
        // Location updates and the map's drag, both set up before the permission came, work too.
        Start.fix(52.5163, 13.3777);
        Start.run(500);
        assertTrue(Start.lastQuery().contains("\"Point(13.3777 52.5163)\""));
        touch(main.fragmentMap.mapView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(main.fragmentMap.mapView, MotionEvent.ACTION_MOVE, 160, 40);
        touch(main.fragmentMap.mapView, MotionEvent.ACTION_UP, 160, 40);
        Start.run(500);
        LatLng target = Start.map(main).getCameraPosition().target;
        assertTrue(Start.lastQuery().contains("\"Point(" + target.longitude + " " + target.latitude + ")\""));
    }

    @Test
    public void rotationRecreatesTheActivityWhichGoesOnWorking() throws Exception {
        Start.fix(48.8584, 2.2945);
        // Summaries are awaited before recreation, so the rotation happens with data loaded.
        // Afterwards a new Controller and the restored fragments must fill up again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Start.awaitSummaries(controller.get());
        MainActivity main = controller.recreate().get();
        Start.awaitSummaries(main);
        assertEquals(8, main.controller.data.size());
        assertEquals(8, Start.map(main).getMarkers().size());
        assertEquals("Eiffel Tower", ((TextView) row(main, 0).findViewById(R.id.recycler_title)).getText().toString());
    }
}
