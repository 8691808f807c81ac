/*
 * Drives the place search: scan reads the user's options, shows a searching snackbar, marks itself
 * busy and asks wikiDataModel for places near a location. The model answers through scanCallback,
 * timeoutDetected or scanFailed. scanCallback rebuilds the shared data list, which the list
 * adapter reads in place and the map copies, then starts one article lookup per row; each reply
 * fills its row through articleCallback. Each timeout narrows the next query and retries at the
 * same location. The fragments steer it through the public flags: disabled blocks scanning while
 * the list is scrolled, and manual hands scanning from location fixes over to map drags.
 */
package mobi.meldatix;

import android.location.Location;
import android.support.design.widget.Snackbar;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mobi.meldatix.Model.ModelObject;
import mobi.meldatix.Model.WikiData.Object.Binding;
import mobi.meldatix.Model.WikiData.Object.WikiDataResult;
import mobi.meldatix.Model.WikiData.WikiDataModel;
import mobi.meldatix.Model.WikiRest.Object.WikiRestResult;
import mobi.meldatix.Model.WikiRest.WikiRestModel;

import retrofit2.Call;

public class Controller implements
        WikiDataModel.CallbackListener,
        WikiRestModel.CallbackListener,
        LocationService.LocationChangeListener {

    private final MainActivity activity;
    private WikiDataModel wikiDataModel;
    private WikiRestModel wikiRestModel;
    /**
     * Guards against overlapping queries. scan sets it when it sends a query, and it is cleared
     * when a result, timeout or failure arrives or cancel aborts the query; scan returns early
     * while it is true.
     */
    private Boolean busy = false;
    private Snackbar noDataSnackbar;
    private Snackbar noLocationSnackbar;
    private Snackbar searchingSnackbar;
    /**
     * Rows shown by the list. The adapter reads this list directly, so every change here is
     * followed by a matching notify call, and an index here equals both the adapter position and
     * the article lookup index.
     */
    public ArrayList<ModelObject> data = new ArrayList<>();
    /**
     * When true, location fixes no longer start scans; FragmentMap then scans at the camera centre
     * each time a drag ends.
     */
    public boolean manual = false;
    /**
     * Set while the list is scrolled away from its top; scan ignores every call while it holds.
     */
    public boolean disabled = false;
    public Call<WikiDataResult> lastQuery;
    /**
     * Location of the last started scan, reused by timeoutDetected to retry at the same spot.
     */
    private Location lastLocation;
    /**
     * Starts at 1 and grows by one on each timeout; scan divides the result limit and the radius
     * by it.
     */
    private int timeoutDivider = 1;
    /**
     * Counts result sets; each scanCallback takes a new number so its article lookups can tell
     * whether their list is still current.
     */
    private int scans = 0;

    Controller(MainActivity activity) {
        this.activity = activity;
        wikiDataModel = new WikiDataModel();
        wikiRestModel = new WikiRestModel();
    }

    @Override
    public void onSpeedChange(double speed) {
    }

    /**
     * With no location it does not query; it shows an indefinite snackbar whose action asks the
     * activity for a new fix. When disabled or busy it only logs. messageId is the text of the
     * searching snackbar, so a retry after a timeout shows a different message.
     */
    public void scan(Location location, int messageId) {
        if (disabled) {
            System.err.println("m3x scan disabled=" + disabled);
            return;
        }
        if (location == null) {
            noLocationSnackbar = Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    R.string.no_location,
                    Snackbar.LENGTH_INDEFINITE).setAction(
                            R.string.try_again,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.callback.onRefreshLocationRequest();
                                }
                            });
            noLocationSnackbar.show();
            return;
        }
        if (activity == null) {
            System.err.println("m3x research activity=null");
            return;
        }
        if (busy) {
            System.err.println("m3x busy!");
            return;
        }
        // Stored before the query so that a timeout can repeat it here.
        lastLocation = location;
        // One searching snackbar is reused, and only its text changes between scans.
        if (searchingSnackbar == null) {
            searchingSnackbar = Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    messageId,
                    Snackbar.LENGTH_INDEFINITE);
        } else {
            searchingSnackbar.setText(messageId);
        }
        searchingSnackbar.show();
        // Set before the request starts, so fixes arriving meanwhile are dropped instead of
        // starting a second query.
        busy = true;
        if (activity.fragmentList != null && activity.fragmentList.swipe != null) {
            activity.fragmentList.swipe.setRefreshing(true);
        }
        // Get the preferences
        String[] defaultValues = activity.getResources().getStringArray(R.array.wiki_object_id);
        Set<String> defaultValuesSet = new HashSet<>();
        for (String value : defaultValues) defaultValuesSet.add(value);
        String queryString = activity.helper.getQueryString();
        String language = activity.preferences.getString("options_language", Locale.getDefault().getLanguage());
        int tolerance = activity.preferences.getInt("options_distance", 12);
        Set<String> typesSet = activity.preferences.getStringSet("options_wiki_object_types", defaultValuesSet);
        // Each timeout shrinks the result limit and the search radius
        int limit = 64 / timeoutDivider;
        // With integer division the limit is 64, 32, 21, 16 and 12 for divisors 1 to 5; from
        // divisor 6 on it would be 10 or less, so the floor keeps it at 12.
        if (limit < 12) limit = 12;
        // The default radius 12 becomes 6, 4 and 3 for divisors 2 to 4; a setting of 1 becomes 0
        // at divisor 2, and the floor raises it back to 1.
        tolerance = tolerance / timeoutDivider;
        if (tolerance < 1) tolerance = 1;
        // Run the query
        lastQuery = wikiDataModel.scan(queryString, location, tolerance, language, typesSet, limit, this);
    }

    /**
     * Replaces the whole result set, then starts one article lookup per place. Each lookup carries
     * its index so the reply lands on the same row, unless a newer scan has replaced the list.
     */
    @Override
    public void scanCallback(List<Binding> bindings) {
        if (searchingSnackbar != null && searchingSnackbar.isShown()) {
            searchingSnackbar.dismiss();
        }
        if (noLocationSnackbar != null) {
            noLocationSnackbar.dismiss();
        }
        if (activity != null && activity.fragmentList != null) {
            busy = false;
            activity.fragmentList.swipe.setRefreshing(false);
            // The removal is announced with the old size before clearing, so the adapter's count
            // and the notification agree.
            activity.fragmentList.adapter.notifyItemRangeRemoved(0, data.size());
            data.clear();
            // Captured per result set; each lookup callback compares it with scans, and replies
            // that belong to a replaced list are dropped.
            final int scan = ++scans;
            if (bindings.size() == 0 && activity.findViewById(android.R.id.content) != null) {
                noDataSnackbar = Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        R.string.no_data,
                        Snackbar.LENGTH_INDEFINITE);
                noDataSnackbar.show();
            } else if (noDataSnackbar != null) {
                noDataSnackbar.dismiss();
            }
            for (int i = 0; i < bindings.size(); i++) {
                // A row starts without article data; articleCallback fills it in later.
                ModelObject object = new ModelObject(bindings.get(i), null);
                data.add(object);
                int last = data.size() - 1;
                // Each row is announced as soon as it is appended, at index i, because the list
                // was cleared just before.
                activity.fragmentList.adapter.notifyItemRangeInserted(last, 1);
                wikiRestModel.article(i, bindings.get(i), new WikiRestModel.CallbackListener() {
                    @Override
                    public void articleCallback(int position, WikiRestResult wikiRestResult) {
                        if (scan == scans) Controller.this.articleCallback(position, wikiRestResult);
                    }
                });
            }
            // The map is cleared and then handed the complete list once, after all rows exist.
            activity.fragmentMap.onClearObjects();
            activity.fragmentMap.onNewObjects(data);
        }
    }

    @Override
    public void timeoutDetected() {
        System.err.println("m3x timeout");
        // The next scan divides its limit and radius by the larger value; see the worked numbers
        // in scan.
        timeoutDivider++;
        // Cleared first, because scan would otherwise reject the retry as busy.
        busy = false;
        scan(lastLocation, R.string.timeout);
    }

    /**
     * The query failed without a reply, for example with no network. busy is cleared, so a pull or
     * the next location fix scans again.
     */
    @Override
    public void scanFailed() {
        busy = false;
        // The searching snackbar is not dismissed; it stays up with the failure text.
        searchingSnackbar.setText(R.string.scan_failed);
        if (activity.fragmentList != null && activity.fragmentList.swipe != null) {
            activity.fragmentList.swipe.setRefreshing(false);
        }
    }

    @Override
    public void articleCallback(int offset, WikiRestResult wikiRestResult) {
        // Drops a reply whose index lies past the current list.
        if (offset >= data.size()) {
            return;
        }
        // The row is redrawn so the adapter can load the thumbnail that is now attached.
        data.get(offset).setWikiRestResult(wikiRestResult);
        if (activity.fragmentList != null && activity.fragmentList.adapter != null) {
            activity.fragmentList.adapter.notifyItemChanged(offset);
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // In manual mode, map drags rather than location fixes choose where to search.
        if (manual) return;
        scan(location, R.string.searching);
    }

    /**
     * Aborts the pending query and frees scan for the next request; if no query was ever started,
     * busy is left as it is.
     */
    public void cancel() {
        if (lastQuery != null) {
            lastQuery.cancel();
            busy = false;
        }
    }

}
