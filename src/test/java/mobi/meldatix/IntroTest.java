/*
 * Robolectric tests of the Intro screen. When GPS and internet are available, the GPS and internet
 * buttons are disabled, Start is enabled, and a countdown opens MainActivity. A Start tap opens
 * MainActivity only once. With GPS off, Start stays disabled. Each test runs after Start.host, and
 * time moves only through Start.run.
 */
package mobi.meldatix;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    private ActivityController<Intro> controller;
    private Intro intro;

    @Before
    public void setUp() throws Exception {
        Start.host();
    }

    private void launch() {
        controller = Robolectric.buildActivity(Intro.class).setup();
        intro = controller.get();
    }

    /**
     * Advances time in 100 ms steps until an activity is started or millis runs out; 5000 gives 50
     * steps. It returns null if nothing started, which the tests use to show that no start
     * happened.
     */
    private Intent waitForStart(int millis) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < millis / 100 && next == null; i++) {
            Start.run(100);
            next = shadowOf(intro).getNextStartedActivity();
        }
        return next;
    }

    /**
     * Reads the colour of the intro image's pixel at (64, 64), to tell which picture the image
     * shows.
     */
    private int pixel() {
        return ((BitmapDrawable) ((ImageView) intro.findViewById(R.id.intro_image)).getDrawable()).getBitmap().getPixel(64, 64);
    }

    @Test
    public void passedChecksCountDownToMainActivity() throws Exception {
        launch();
        Start.run(500);
        // Once the checks pass, the GPS and internet buttons are disabled because there is nothing
        // to fix.
        assertFalse(intro.findViewById(R.id.intro_gps).isEnabled());
        assertFalse(intro.findViewById(R.id.intro_internet).isEnabled());
        assertTrue(intro.findViewById(R.id.intro_start).isEnabled());
        assertEquals(0xffff9800, pixel());
        // A tap on the image changes the picture, which shows up as a different pixel colour.
        intro.findViewById(R.id.intro_image).performClick();
        Start.run(500);
        assertEquals(0xffe91e63, pixel());

        Intent next = waitForStart(5000);
        // The countdown has reached zero by the time MainActivity is started.
        assertEquals("Start (0)", ((TextView) intro.findViewById(R.id.intro_start)).getText().toString());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void startTapOpensMainActivityOnce() throws Exception {
        launch();
        intro.findViewById(R.id.intro_start).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // After a tap has already started MainActivity, the countdown must not start it a second
        // time.
        assertNull(waitForStart(4000));
    }

    @Test
    public void gpsOffKeepsStartDisabled() throws Exception {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Intro.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        assertNull(waitForStart(4000));
        assertTrue(intro.findViewById(R.id.intro_gps).isEnabled());
        assertFalse(intro.findViewById(R.id.intro_start).isEnabled());
        // The notification panel opens, so no settings screen is needed.
        intro.findViewById(R.id.intro_gps).performClick();
        assertNull(shadowOf(intro).getNextStartedActivity());
        // The checks stop while the screen is paused and go on when it resumes.
        controller.pause();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Start.run(500);
        // While the screen is paused, the GPS button keeps its old state even though GPS is now
        // on.
        assertTrue(intro.findViewById(R.id.intro_gps).isEnabled());
        controller.resume();
        Start.run(500);
        // After resume, a check runs within 500 ms and disables the button.
        assertFalse(intro.findViewById(R.id.intro_gps).isEnabled());
    }
}
