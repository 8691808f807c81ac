/*
 * Activity-bound helpers for the app's screens: reading the raw query resource as text, joining
 * strings, opening the notification shade by reflection, and launching the rate, share and
 * feedback intents. The instance methods use the Activity given to the constructor for resources,
 * views and starting activities. implode and openStatusBar are static and need no Activity.
 */
package mobi.meldatix;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.widget.RatingBar;

import java.io.InputStream;
import java.lang.reflect.Method;

public class Helper {
    final private Activity activity;

    public Helper(Activity activity) {
        this.activity = activity;
    }

    public String getQueryString() {
        try {
            // The buffer is sized by available() and filled with one read. The bytes are decoded
            // with the platform default charset. Any exception is printed and returns null, so
            // callers have to handle null.
            InputStream inputStream = activity.getResources().openRawResource(R.raw.query);

            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();

            return new String(data);
        } catch(Exception e) {
            System.err.println("m3x: " + e.getMessage());
            return null;
        }
    }

    /**
     * Joins with separator, trimming only the last element; implode(",", {"a", "b "}) gives "a,b".
     * No element gives "".
     */
    public static String implode(String separator, String[] data) {
        if (data.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<data.length-1; i++) {
            sb.append(data[i]);
            sb.append(separator);
        }
        sb.append(data[data.length-1].trim());
        return sb.toString();
    }

    /**
     * Finds the status-bar service and the StatusBarManager class by name, then invokes its expand
     * method by reflection: expandNotificationsPanel from API 17 on, expand before that. Any
     * lookup or invoke failure is thrown to the caller; Intro catches it and opens a settings
     * screen instead.
     */
    public static void openStatusBar(Context context) throws Exception {
        Object statusbar = context.getSystemService("statusbar");
        Class<?> statusbarManager =  Class.forName("android.app.StatusBarManager");

        Method method;

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
            method = statusbarManager.getMethod("expandNotificationsPanel");
        else
            method = statusbarManager.getMethod("expand");

        method.invoke(statusbar);
    }

    /**
     * Shows a cancelable rating dialog. The first change to the bar thanks the user and closes the
     * dialog, and only a full rating goes on to the store page.
     */
    public void actionRate() {
        final Dialog rankDialog = new Dialog(activity);
        rankDialog.setContentView(R.layout.dialog);
        rankDialog.setCancelable(true);

        final RatingBar ratingBar = rankDialog.findViewById(R.id.dialog_ratingbar);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.thanks), Snackbar.LENGTH_LONG).show();

                rankDialog.cancel();

                // Example: 4.5 stars stops here, while 5.0 goes on to open the store.
                if (rating < 5) return;

                Uri uri = Uri.parse("market://details?id="+activity.getPackageName());

                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                // The market: link needs a store app to handle it. When none exists, the web page
                // for the same listing is opened instead.
                try {
                    activity.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
            }
        });

        rankDialog.show();
    }

    /**
     * Shares the app's store link as plain text through the system send chooser.
     */
    public void actionShare() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        sendIntent.setType("text/plain");
        activity.startActivity(sendIntent);
    }

    /**
     * Opens a chooser for a message addressed to the email string resource, with the app name in
     * the subject.
     */
    public void actionContact() {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("text/email");

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {activity.getString(R.string.email)});

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback - " + activity.getString(R.string.app_name));

        activity.startActivity(Intent.createChooser(emailIntent, "Send Feedback:"));
    }
}
