/*
 * Start screen that waits for location and network access before moving on to MainActivity. While
 * resumed, a timer runs every 250 ms: it starts a socket test on a background task and checks the
 * GPS provider. Each success disables its button on the UI thread and calls allEnabled. Once both
 * the GPS and internet buttons are disabled, the start button is enabled and a 3-second countdown
 * begins, after which MainActivity opens. activityRun keeps the countdown from opening it again if
 * start was already pressed. Text-to-speech is started on resume, and its button is disabled after
 * a successful init.
 */
package mobi.meldatix;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Intro extends AppCompatActivity implements TextToSpeech.OnInitListener {

    private boolean timerRun = false;
    private boolean activityRun = false;
    /**
     * Polling timer, created anew on each resume and cancelled on pause.
     */
    private Timer timer;

    private ImageView intro_image;

    private TextToSpeech tts;
    private Button intro_gps;
    private Button intro_internet;
    private Button intro_tts;
    private Button intro_start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_action_bar);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        intro_gps = findViewById(R.id.intro_gps);
        intro_internet = findViewById(R.id.intro_internet);
        intro_tts = findViewById(R.id.intro_tts);
        intro_start = findViewById(R.id.intro_start);
        intro_image = findViewById(R.id.intro_image);

        // Both setup buttons first try to open the notification shade. If that throws, they open
        // the data-roaming or the location settings screen instead.
        intro_internet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Helper.openStatusBar(getApplicationContext());
                } catch (Exception e) {
                    startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                }
            }
        });

        intro_gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Helper.openStatusBar(getApplicationContext());
                } catch (Exception e) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }
        });

        intro_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRun = true;
                Intent intent = new Intent(Intro.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Glide shows the intro drawable, and tapping the image swaps in a second drawable.
        Glide.with(this).load(R.drawable.animation).into(intro_image);
        intro_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Glide.with(Intro.this).load(R.drawable.nyan).into(intro_image);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        (new checkInternet()).execute();
        checkGPS();

        // Polls every 250 ms starting at once, until the screen pauses; each tick starts a new
        // background connection check.
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                (new checkInternet()).execute();
                checkGPS();
            }

        }, 0, 250);

        // The engine is created once; later resumes reuse it, and onDestroy stops and shuts it
        // down.
        if (tts == null) {
            tts = new TextToSpeech(this,this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the polling timer stops here. A countdown already started by run() uses its own
        // timer and keeps going.
        timer.cancel();
    }

    private void checkGPS() {
        LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

        // Only the enabled state is reported. Turning GPS off afterwards does not enable the
        // button again.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsEnabled();
        }
    }

    /**
     * Because of timerRun, the countdown starts once per activity instance, even though every
     * later poll still reaches allEnabled after both checks have passed. Ticks come at once and
     * then every second.
     */
    private void run(final int milis) {
        if (timerRun) return;
        timerRun = true;

        Timer timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            private int intervals = 0;

            @Override
            public void run() {
                // Integer division, so 3000 gives 3 whole seconds. Read here, before the count
                // goes on.
                final int res = milis/1000 - intervals;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (res >= 0) intro_start.setText(getString(R.string.intro_start)+" ("+Integer.toString(res)+")");
                    }
                });

                // Trace for 3000: ticks 0 to 3 show 3, 2, 1 and 0. On the fourth tick, intervals
                // is 3, and 3000 >= 3000 opens MainActivity about 3 s in and stops this timer.
                if (intervals*1000 >= milis) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (activityRun) return;
                            activityRun = true;
                            Intent intent = new Intent(Intro.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                    cancel();
                }

                intervals++;
            }
        }, 0, 1000);
    }

    /**
     * Only the GPS and internet buttons count here; the text-to-speech button has no effect on
     * starting.
     */
    private void allEnabled() {
        if (!intro_gps.isEnabled() && !intro_internet.isEnabled()) {
            intro_start.setEnabled(true);
            run(3000);
        }
    }

    public void internetEnabled() {
        runOnUiThread(new Runnable() {
            public void run() {
                intro_internet.setEnabled(false);
                allEnabled();
            }
        });
    }

    public void gpsEnabled() {
        runOnUiThread(new Runnable() {
            public void run() {
                intro_gps.setEnabled(false);
                allEnabled();
            }
        });
    }

    public void ttsEnabled() {
        intro_tts.setEnabled(false);
        allEnabled();
    }

    @Override
    public void onInit(int status) {
        // Both branches of the language check do the same thing, so any successful init disables
        // the text-to-speech button. A failed init leaves it enabled.
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                ttsEnabled();
            } else ttsEnabled();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * Each task makes one connection attempt with a 5 s timeout. Host and port come from system
     * properties, falling back to a fixed address on port 53. Success reports internet; an
     * IOException is ignored, so the next poll simply tries again.
     */
    private class checkInternet extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... voids) {
            try {
                int timeoutMs = 5000;
                Socket sock = new Socket();
                SocketAddress sockaddr = new InetSocketAddress(System.getProperty("meldatix.internet.host", "8.8.8.8"), Integer.getInteger("meldatix.internet.port", 53));

                sock.connect(sockaddr, timeoutMs);
                sock.close();

                internetEnabled();
            } catch (IOException e) {
                // no connection yet
            }

            return null;
        }
    }
}
