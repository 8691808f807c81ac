/*
 * Robolectric tests of the menu items. The options test changes language, distance, types and the
 * list/grid switch. After Back, it checks that a new list appears in list layout and that the next
 * query uses the new values. The other tests check the rate dialog, the share intent and the
 * contact chooser. setUp launches MainActivity at a fix and waits for summaries, so each test
 * starts with a filled screen.
 */
package mobi.meldatix;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Start.host();
        Start.fix(48.8584, 2.2945);
        main = Start.launch(null);
    }

    @Test
    public void optionsAreKeptAndTheNextScanUsesThem() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_options);
        Start.run(500);
        FragmentOptions options = (FragmentOptions) main.getSupportFragmentManager().findFragmentById(R.id.main_options);
        Preference language = options.findPreference("options_language");
        // The summary shows the chosen language code and updates after a change.
        assertEquals("en", language.getSummary());
        language.callChangeListener("de");
        assertEquals("de", language.getSummary());

        options.findPreference("options_distance").callChangeListener(0);
        // A distance of 0 is stored as 1; 12 is only the default passed when reading.
        assertEquals(1, main.preferences.getInt("options_distance", 12));

        MultiSelectListPreference types = (MultiSelectListPreference) options.findPreference("options_wiki_object_types");
        types.setValues(new HashSet<>(Arrays.asList("Q12518", "Q33506")));
        // The summary lists the chosen types by name, joined with a comma.
        assertEquals("Museums, Towers", types.getSummary());

        SwitchPreference list = (SwitchPreference) options.findPreference("options_view_list");
        list.performClick();
        // Turning on the list view turns off the grid view.
        assertFalse(((SwitchPreference) options.findPreference("options_view_grid")).isChecked());

        // Back pops the options screen. Because options changed, MainActivity creates a new list,
        // and its start scans with the new values.
        main.onBackPressed();
        Start.run(1000);
        RecyclerView recycler = main.findViewById(R.id.recycler);
        assertTrue(recycler.isShown());
        assertFalse(recycler.getLayoutManager() instanceof GridLayoutManager);
        String query = Start.lastQuery();
        // Radius 1 comes from the distance change, and the two chosen types give a split length of
        // 2.
        assertTrue(query.contains("wikibase:language \"de\"") && query.contains("wikibase:radius \"1\"") && query.split(" UNION ").length == 2);
        // One row of the list layout, in German.
        assertEquals(R.id.recycler_row, recycler.getChildAt(0).getId());
        assertEquals("Eiffelturm", ((TextView) recycler.getChildAt(0).findViewById(R.id.recycler_title)).getText().toString());

        // With no type chosen, places of every type are searched for.
        main.preferences.edit().putStringSet("options_wiki_object_types", new HashSet<String>()).commit();
        // The empty set was saved with commit, which writes synchronously, so this refresh reads
        // it.
        main.fragmentList.onRefresh();
        Start.run(500);
        // With no types chosen, the query has no type filter at all.
        assertFalse(Start.lastQuery().contains("wdt:P31"));
        assertEquals("Eiffelturm", main.controller.data.get(0).getBinding().getPlaceLabel().getValue());
    }

    @Test
    public void rateThanksAndFiveStarsOpenTheStore() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_rate);
        // A rating below five shows a thank-you snackbar, closes the dialog and starts nothing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.dialog_ratingbar)).setRating(3);
        Start.run(500);
        assertEquals(main.getString(R.string.thanks), Start.snackbar(main));
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(main).clickMenuItem(R.id.menu_rate);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ratingbar)).setRating(5);
        // Five stars open the store app's page for this package.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=mobi.meldatix"), store.getData());

        // Without a store app the web store opens.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=mobi.meldatix"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With checkActivities on, only intents that have a resolver can start. Only the web
        // intent has one, so the app falls back to it.
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.menu_rate);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ratingbar)).setRating(5);
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void shareSendsTheStoreLink() {
        shadowOf(main).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share intent is plain text carrying the store page's web address.
        assertEquals("https://play.google.com/store/apps/details?id=mobi.meldatix", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactOffersAFeedbackEmail() {
        shadowOf(main).clickMenuItem(R.id.menu_contact);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The email goes to the address in the email string resource, with a fixed subject.
        assertArrayEquals(new String[] {main.getString(R.string.email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback - Meldatix", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
