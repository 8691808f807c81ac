/*
 * Test helpers used by every test and by the start command. host prepares the environment and
 * resets per-test state, fix simulates a GPS fix, and run advances both real time and the main
 * looper's clock. launch and awaitSummaries wait until every place has a summary, while the other
 * helpers read what the screens and the server show. The server field lives for the whole process,
 * so any delay, recorded query or stop made by one test must be reset or undone.
 */
package mobi.meldatix;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;

import mobi.meldatix.Model.ModelObject;
import wikistub.WikiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host: it plays the device (location permission granted, GPS on, a fix at
 * -Dlatitude/-Dlongitude) and the WikiData/Wikipedia servers (the stand-in from stubs/), launches
 * the manifest's launcher activity and prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Started once and reused. Its port goes into the system properties only on the first call, so
     * a restarted server must use the same port.
     */
    static WikiServer server;

    @Test
    public void start() throws Exception {
        host();
        // With no -Dlatitude or -Dlongitude, the start command uses the same fix as the tests.
        fix(Double.parseDouble(System.getProperty("latitude", "48.8584")), Double.parseDouble(System.getProperty("longitude", "2.2945")));
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The launcher activity is read from the manifest instead of being named here, so the
        // command starts what a device would start.
        Activity intro = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(intro);
        Intent next = null;
        // Waits up to 100 steps of 100 ms (10 s) for the next activity, and prints the start
        // button's text on every tenth step, that is, once a second.
        for (int i = 0; i < 100 && next == null; i++) {
            run(100);
            next = shadowOf(intro).getNextStartedActivity();
            if (i % 10 == 0) System.out.println("start button: " + ((TextView) intro.findViewById(R.id.intro_start)).getText());
        }
        // If Intro never started anything, next is null and MainActivity is built with a null
        // intent.
        MainActivity main = launch(next);
        run(1000);
        print(main);
    }

    /**
     * The host's part: the stand-in server with the settings that point the app at it, Android's
     * runtime name, the location permission granted, GPS on, and Picasso's content provider.
     */
    static void host() throws IOException {
        // Android's runtime names itself so; Retrofit then hands its replies to the main looper.
        System.setProperty("java.vm.name", "Dalvik");
        // Only the first call starts the server and points the app at it.
        if (server == null) {
            server = WikiServer.start(0);
            System.setProperty("meldatix.wikidata", "http://127.0.0.1:" + server.getPort() + "/");
            System.setProperty("meldatix.internet.host", "127.0.0.1");
            System.setProperty("meldatix.internet.port", Integer.toString(server.getPort()));
        }
        // Reset on every call, so one test's delay and recorded queries don't carry into the next.
        server.delaySeconds = 0;
        server.queries.clear();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) application.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Picasso gets its context through this provider, so it must be set up before any image
        // loads.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // A phone's screen is in touch mode, where a tapped row takes no focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /**
     * A GPS fix, as the device gives it.
     */
    static void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // The fix goes to the LocationManager's listeners and becomes the last known location, so
        // a later call moves the user.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * MainActivity as Intro starts it, once its places and their summaries have come.
     */
    static MainActivity launch(Intent intent) throws InterruptedException {
        return awaitSummaries(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    static MainActivity awaitSummaries(MainActivity main) throws InterruptedException {
        // Tries up to 100 steps of 100 ms. It returns whether or not summaries came, so callers
        // check the data themselves.
        for (int i = 0; i < 100 && !summariesCame(main); i++) run(100);
        return main;
    }

    static boolean summariesCame(MainActivity main) {
        // Empty data counts as not done yet, so a scan that finds no places makes awaitSummaries
        // wait the full 10 s.
        if (main.controller.data.isEmpty()) return false;
        for (ModelObject object : main.controller.data) {
            if (object.getWikiRestResult() == null) return false;
        }
        return true;
    }

    /**
     * Lets the main looper's clock and the real clock run, so that replies from other threads come.
     */
    static void run(long millis) throws InterruptedException {
        // Half of the time is real sleep so network threads can answer; then the looper clock
        // jumps the full span and runs the work due in it. For example, 500 sleeps 250 ms and
        // advances 500 ms.
        Thread.sleep(millis / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static GoogleMap map(MainActivity main) throws InterruptedException {
        // A one-element array lets the anonymous callback pass the map out.
        final GoogleMap[] map = new GoogleMap[1];
        main.fragmentMap.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // getMapAsync answers through the looper, so it is idled briefly; the result is null if
        // the map is not ready by then.
        run(10);
        return map[0];
    }

    /**
     * The SPARQL text of the latest query that reached the server.
     */
    static String lastQuery() {
        // Throws if no query has reached the server yet.
        return server.queries.get(server.queries.size() - 1);
    }

    static String snackbar(Activity activity) {
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Returns null when no snackbar is shown, so tests can compare the result with null or a
        // string resource.
        return snackbar != null && snackbar.isShown() ? snackbar.getText().toString() : null;
    }

    /**
     * What a row's image shows: Picasso's bitmap decoded from a download, or from the placeholder.
     */
    static String image(ImageView image) {
        // A drawable that isn't a bitmap means no image has been set yet.
        if (!(image.getDrawable() instanceof BitmapDrawable)) return "empty";
        Bitmap source = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromBitmap();
        // Robolectric records which bitmap a bitmap was created from. A source whose description
        // names the placeholder counts as the placeholder, and any other source counts as a
        // downloaded thumbnail.
        return source != null && !shadowOf(source).getDescription().contains("placeholder") ? "thumbnail" : "placeholder";
    }

    /**
     * Prints the activity's title, then for MainActivity each laid-out row and each marker, and
     * finally any snackbar.
     */
    private static void print(Activity activity) throws InterruptedException {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        if (activity instanceof MainActivity) {
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            for (int i = 0; i < recycler.getChildCount(); i++) {
                View row = recycler.getChildAt(i);
                System.out.println("row: " + ((TextView) row.findViewById(R.id.recycler_title)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.recycler_description)).getText()
                        + " | image: " + image((ImageView) row.findViewById(R.id.recycler_image)));
            }
            for (Marker marker : map((MainActivity) activity).getMarkers()) {
                System.out.println("marker: " + marker.getTitle() + " | " + marker.getSnippet());
            }
        }
        if (snackbar(activity) != null) System.out.println("snackbar: " + snackbar(activity));
    }
}
