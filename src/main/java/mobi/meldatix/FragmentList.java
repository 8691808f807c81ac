/*
 * Shows the Controller's places in a pull-to-refresh RecyclerView, as a two-column grid or, when
 * the options_view_list preference is set, as a single column. A pull and each onStart clear the
 * controller's disabled and manual flags, ask the activity callback for a new location fix and
 * recentre the map. The fix that follows leads to a scan, whose results reach this list through
 * the public adapter and swipe fields. Scrolling away from the top pauses scanning, and a tapped
 * row hands its ModelObject to the click listener.
 */
package mobi.meldatix;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import mobi.meldatix.Model.ModelObject;

public class FragmentList extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        FragmentListAdapter.ItemClickListener {

    private static final String STATE_DATA = "state_data";
    public FragmentListAdapter adapter;
    MainActivity.Callback callback;
    private MainActivity activity;
    private MainActivity.OnClickListener onClickListener;
    private RecyclerView recyclerView;
    private View rootView;
    public SwipeRefreshLayout swipe;

    /**
     * Set before the view is created: onCreateView passes it to the adapter, and the scroll
     * listener, refresh and click handling reach the controller through it.
     */
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so later calls return it with the same adapter, layout and
        // listeners instead of building new ones.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list, container, false);
            swipe = rootView.findViewById(R.id.swipe);
            swipe.setOnRefreshListener(this);
            // The spinner shows from the start; Controller turns it off when a result or a failure
            // arrives.
            swipe.setRefreshing(true);
            recyclerView = rootView.findViewById(R.id.recycler);
            // The adapter reads the same preference to choose row or card layouts, so the layout
            // manager and the item views stay matched.
            if (activity != null && activity.preferences.getBoolean("options_view_list", false)) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            }
            adapter = new FragmentListAdapter(activity);
            adapter.setItemClickListener(this);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Any scroll hides the bottom sheet.
                    activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    // canScrollVertically(-1) is false only at the top, where scanning may resume
                    // at once. Every scroll event posts its own timer and none is removed, so the
                    // first timer to fire clears the flag even during a longer scroll.
                    if (!recyclerView.canScrollVertically(-1)) {
                        activity.controller.disabled = false;
                    } else {
                        activity.controller.disabled = true;
                        // Pause scanning for new objects for 5 seconds:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.controller.disabled = false;
                            }
                        }, 5000);
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start requests a fresh location, and with it a new scan.
        onRefresh();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh() {
        if (activity != null) {
            // Both flags are cleared so the fix requested below is scanned even after map dragging
            // or scrolling.
            activity.controller.disabled = false;
            activity.controller.manual = false;
        }
        if (callback != null) {
            callback.onRefreshLocationRequest();
            // Recentres on the last known location and places while the new fix is awaited.
            activity.fragmentMap.centerMap();
        }
    }

    public void setRefreshLocationRequestCallback(MainActivity.Callback callback) {
        this.callback = callback;
    }

    public void setOnClickListener(MainActivity.OnClickListener onItemClickListener) {
        this.onClickListener = onItemClickListener;
    }

    @Override
    public void onItemClick(View view, int position, RecyclerView.ViewHolder viewHolder) {
        try {
            // getAdapterPosition can give NO_POSITION (-1) while the layout changes; the resulting
            // index error, like a missing listener, is caught and only logged.
            onClickListener.onClick(activity.controller.data.get(position));
        } catch (Exception ex) {
            System.err.println("m3x onItemClick: " + ex.getMessage());
        }
    }

    public void setNotifyItemInsertedCallback(NotifyItemInserted callback) {
    }

    public interface RefreshLocationRequest {
        void onRefreshLocationRequest();
    }

    /**
     * Receives each result set: Controller calls onClearObjects and then onNewObjects on the map
     * fragment, which implements this interface.
     */
    public interface NotifyItemInserted {
        void onClearObjects();

        void onNewObjects(List<ModelObject> objects);
    }

}
