package mobi.meldatix;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @Test
    public void start() throws Exception {
        // Android's runtime names itself so; Retrofit then hands its replies to the main looper.
        System.setProperty("java.vm.name", "Dalvik");
        WikiServer server = WikiServer.start(0);
        System.setProperty("meldatix.wikidata", "http://127.0.0.1:" + server.getPort() + "/");
        System.setProperty("meldatix.internet.host", "127.0.0.1");
        System.setProperty("meldatix.internet.port", Integer.toString(server.getPort()));

        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) application.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("latitude", "48.8584")));
        fix.setLongitude(Double.parseDouble(System.getProperty("longitude", "2.2945")));
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        Robolectric.setupContentProvider(PicassoProvider.class);

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity intro = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(intro);
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            run(100);
            next = shadowOf(intro).getNextStartedActivity();
            if (i % 10 == 0) System.out.println("start button: " + ((TextView) intro.findViewById(R.id.intro_start)).getText());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int i = 0; i < 200 && !summariesCame(main); i++) run(100);
        run(1000);
        print(main);
        server.stop();
    }

    private static boolean summariesCame(MainActivity main) {
        if (main.controller.data.isEmpty()) return false;
        for (ModelObject object : main.controller.data) {
            if (object.getWikiRestResult() == null) return false;
        }
        return true;
    }

    private static void run(long millis) throws InterruptedException {
        Thread.sleep(millis / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void print(Activity activity) throws InterruptedException {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        if (activity instanceof MainActivity) {
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            for (int i = 0; i < recycler.getChildCount(); i++) {
                View row = recycler.getChildAt(i);
                System.out.println("row: " + ((TextView) row.findViewById(R.id.recycler_title)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.recycler_description)).getText()
                        + " | image " + (((ImageView) row.findViewById(R.id.recycler_image)).getDrawable() != null ? "set" : "empty"));
            }
            ((MainActivity) activity).fragmentMap.mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    for (Marker marker : map.getMarkers()) {
                        System.out.println("marker: " + marker.getTitle() + " | " + marker.getSnippet());
                    }
                }
            });
            run(100);
        }
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        if (snackbar != null && snackbar.isShown()) System.out.println("snackbar: " + snackbar.getText());
    }
}
