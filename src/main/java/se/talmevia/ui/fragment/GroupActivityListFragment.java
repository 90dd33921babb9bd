/*
 * Shows a scrollable list of group activities fetched from an API URL, either for one date and a
 * set of business units or, in booked mode, the user's own bookings, and lets the user book,
 * cancel, join or leave a queue from each row. A refresh starts loader 3, whose background load
 * feeds onLoadFinished; groupActivityLookUpListTaskFinished then merges the result into
 * groupActivities under that list's lock. The adapter's Filter copies a filtered subset into
 * visibleGroupActivities, which backs the rows. A row click goes through login, booking-terms and
 * confirmation steps to HandleBookingAsyncTask, after which GroupActivityReloadTask fetches that
 * activity again and replaceGroupActivity swaps it in. Outside booked mode, setLoadParams must
 * supply a date and units before the view is built and before refresh can load anything.
 */
package se.talmevia.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.talmevia.api.ApiLoader;
import se.talmevia.api.ApiLoaderResult;
import se.talmevia.api.json.NoConnectionToServerException;
import se.talmevia.domain.BusinessUnit;
import se.talmevia.domain.GroupActivity;
import se.talmevia.domain.Person;
import se.talmevia.ui.BaseActivity;
import se.talmevia.ui.DialogHelper;
import se.talmevia.ui.FontManager;
import se.talmevia.ui.task.HttpAsyncTask;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

/**
 * Fragment that owns the list, its loader callbacks and the booking tasks; all list state lives in
 * fields shared by the adapter, the filter and the tasks.
 */
public class GroupActivityListFragment extends Fragment implements LoaderManager.LoaderCallbacks<ApiLoaderResult<List<GroupActivity>>> {

    private ListView mListView;
    private SwipeRefreshLayout swipeContainer;

    private GroupActivityListFragmentAdapter adapter;
    private Loader<ApiLoaderResult<List<GroupActivity>>> loader;

    /**
     * Chooses booked mode, read from the arguments; it disables filtering, changes the empty-list
     * text and row layout, and makes rows disappear when their booking is gone.
     */
    private Boolean loadBooked = false;
    /**
     * Last requested loading state, kept so onCreateView can restore the progress indicator for a
     * recreated view.
     */
    private boolean loading;

    /**
     * All business units to load; used when no units are selected, and an empty or null list makes
     * refresh do nothing outside booked mode.
     */
    private List<Integer> businessUnits;
    /**
     * Filter selections, applied through the adapter filter and, for units, also used to narrow
     * what the loader requests.
     */
    private List<Integer> selectedBusinessUnits;
    private List<Integer> selectedProducts;
    private List<Integer> selectedResources;
    private Date date;
    private String apiUrl;
    /**
     * Blocks further row clicks while one booking flow is open; set through
     * handlingGroupActivityClick and cleared when HandleBookingAsyncTask finishes.
     */
    private boolean isProcessingAClick = false;

    /**
     * Latest instance of each background task, kept so onDestroy can cancel them; starting a new
     * task overwrites the reference to the previous one.
     */
    private AsyncTask<Integer, String, GroupActivity> groupActivityReloadTask;
    private AsyncTask<Integer, String, CharSequence> handleBookingAsyncTask;
    private AsyncTask<BusinessUnit, String, String> fetchBookingTermsTask;
    private AsyncTask<String, String, String> acceptBookingTermsTask;

    /**
     * Master list of loaded activities; final because it doubles as the lock that the merge on the
     * UI thread and the filter's worker thread both take.
     */
    private final List<GroupActivity> groupActivities = new ArrayList<GroupActivity>();
    /**
     * Filtered subset that the adapter shows; its contents are replaced only in publishResults, on
     * the UI thread.
     */
    private List<GroupActivity> visibleGroupActivities = new ArrayList<GroupActivity>();


    /**
     * Android recreates fragments through a public no-argument constructor, so configuration goes
     * through newInstance and the argument bundle instead.
     */
    public GroupActivityListFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come from newInstance; the keys must match the ones written there.
        if (getArguments() != null) {
            apiUrl = getArguments().getString("EXTRA_API_URL");
            loadBooked = getArguments().getBoolean("EXTRA_LOAD_BOOKED");
        }
        // Only the date is restored this early; the other saved values are read back in
        // onViewStateRestored.
        if (savedInstanceState != null) {
            date = (Date) savedInstanceState.getSerializable("date");
        }

        // Lets onCreateOptionsMenu add the refresh item.
        setHasOptionsMenu(true);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Loads fresh data on every resume, pairing with onPause, which drops the loader.
        refresh();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Destroys loader 3 so no result arrives while paused; the loader field stays set, so the
        // next refresh goes through restartLoader.
        getLoaderManager().destroyLoader(3);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        //we save the data and reconstruct it in onViewStateRestored
        outState.putSerializable("date", date);
        // putIntegerArrayList takes an ArrayList, so each of these lists must be an ArrayList or
        // null or the cast throws ClassCastException.
        outState.putBoolean("loadBooked", loadBooked);
        outState.putString("apiUrl", apiUrl);
        outState.putIntegerArrayList("businessUnits", (ArrayList<Integer>) businessUnits);
        outState.putIntegerArrayList("selectedBusinessUnits", (ArrayList<Integer>) selectedBusinessUnits);
        outState.putIntegerArrayList("selectedProducts", (ArrayList<Integer>) selectedProducts);
        outState.putIntegerArrayList("selectedResources", (ArrayList<Integer>) selectedResources);

        super.onSaveInstanceState(outState);
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restoring runs only when the fragment is recreated with saved state.
        if (savedInstanceState != null) {
            // addHeaderView wraps the adapter in a HeaderViewListAdapter, so the adapter built in
            // onCreateView is reached through getWrappedAdapter.
            ListView view = (ListView) getView().findViewById(R.id.gaList);
            adapter = (GroupActivityListFragmentAdapter) ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
            date = (Date) savedInstanceState.getSerializable("date");
            loadBooked = savedInstanceState.getBoolean("loadBooked");
            apiUrl = savedInstanceState.getString("apiUrl");
            businessUnits = savedInstanceState.getIntegerArrayList("businessUnits");
            selectedBusinessUnits = savedInstanceState.getIntegerArrayList("selectedBusinessUnits");
            selectedProducts = savedInstanceState.getIntegerArrayList("selectedProducts");
            selectedResources = savedInstanceState.getIntegerArrayList("selectedResources");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        final View view = inflater.inflate(R.layout.groupactivitylistfragment, container, false);

        // Tapping the error view retries the load.
        view.findViewById(R.id.list_error).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        // Kept in a field because loading, filtering and row redraws all need the list.
        mListView = (ListView) view.findViewById(R.id.gaList);

        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Needs an attached activity for its inflater, which is why it is built here and not in
        // onCreate.
        adapter = new GroupActivityListFragmentAdapter();

        //ListView
        View noActivitiesView = inflater.inflate(R.layout.no_activities, null, false);
        // The no-activities text is a header, so it takes list position 0 and every row index in
        // visibleGroupActivities is shifted by one in the ListView.
        mListView.addHeaderView(noActivitiesView);
        mListView.setAdapter(adapter);

        ((TextView) mListView.findViewById(R.id.txtNoActivities)).setText(getText(loadBooked ? R.string.noBookings : R.string.noActivities));

        // getView() is still null inside onCreateView, so the new view is passed in for loading to
        // find the progress indicator.
        loading(loading, view);

        // Posted so the hint is sent after the container has handled the new view, and only if the
        // fragment is still attached by then.
        container.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    view.dispatchDisplayHint(View.VISIBLE);
                }
            }
        });
        // Outside booked mode a date must already be set here, or toString is called on null.
        if (!loadBooked) {
            view.setContentDescription(date.toString());
        }
        return view;
    }


    @Override
    public void onDestroy() {
        // Each running task is cancelled so none posts results to a destroyed fragment.
        if (groupActivityReloadTask != null) {
            groupActivityReloadTask.cancel(true);
        }
        if (handleBookingAsyncTask != null) {
            handleBookingAsyncTask.cancel(true);
        }
        if (fetchBookingTermsTask != null) {
            fetchBookingTermsTask.cancel(true);
        }
        if (acceptBookingTermsTask != null) {
            acceptBookingTermsTask.cancel(true);
        }
        // Clears the loading flag and hides the indicator if a view is still present.
        loading(false, null);
        super.onDestroy();
    }


    /**
     * Date this list loads, as set by setLoadParams or restored from saved state.
     */
    public Date getDate() {
        return date;
    }


    /**
     * Only stores the parameters; the next refresh or loader run picks them up.
     */
    public void setLoadParams(Date date, List<Integer> businessUnits) {
        this.date = date;
        this.businessUnits = businessUnits;
    }


    /**
     * Ignored in booked mode; otherwise stores the selections and re-filters the current master
     * list without a network call.
     */
    public void setFilterParams(List<Integer> businessUnits, List<Integer> products, List<Integer> resources) {
        if (loadBooked) {
            return; //ignore
        }
        this.selectedBusinessUnits = businessUnits;
        this.selectedProducts = products;
        this.selectedResources = resources;

        // Before onCreateView there is no adapter; the stored selections are then applied by the
        // next merge.
        if (adapter != null) {
            adapter.getFilter().filter(createFilterString(selectedBusinessUnits, selectedProducts, selectedResources));
        }
    }


    /**
     * Starts or restarts loader 3 and updates the indicator and empty-text header to match.
     */
    public void refresh() {
        // With no business units there is nothing to ask for in date mode, so the call returns
        // without touching the view.
        if (!loadBooked && (businessUnits == null || businessUnits.size() == 0)) {
            return; //no booking units
        }

        // A new attempt hides any earlier error message.
        if (getView() != null && getView().findViewById(R.id.list_error) != null) {
            getView().findViewById(R.id.list_error).setVisibility(View.GONE);
        }

        // Bookings need a logged-in user; without one the login screen opens, the empty text shows
        // and no load starts.
        if (loadBooked && BaseActivity.userDetailsEmpty()) {
            getBaseActivity().showLogin(null);
            if (mListView != null) {
                mListView.findViewById(R.id.txtNoActivities).setVisibility(View.VISIBLE);
            }
            loading(false, null);
        } else {
            if (mListView != null) {
                mListView.findViewById(R.id.txtNoActivities).setVisibility(View.GONE);
            }
            loading(true, null);
            // A loader already exists, so it is restarted unless a load is still running; repeated
            // swipes then do not abort a load in progress.
            if (loader != null) {
                if (!getLoaderManager().hasRunningLoaders()) {
                    getLoaderManager().restartLoader(3, null, this);
                }
            } else {
                // First load: initLoader is posted to the view's queue and run only if still
                // attached; this branch needs getView() to be non-null.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            loader = getLoaderManager().initLoader(3, null, GroupActivityListFragment.this);
                        }
                    }
                });
            }
        }
    }


    /**
     * Show or hide loading indication
     *
     * @param loading true if we want to show loading indication
     */
    void loading(boolean loading, View view) {
        //mark as loading and toggle the progress indicator
        this.loading = loading;
        // Does nothing to the UI until onCreateView has set up the list and swipe container.
        if (mListView != null) {
            // The swipe spinner is stopped here because it is started by the SwipeRefreshLayout
            // itself, not by this method.
            if (!loading && swipeContainer.isRefreshing()) {
                swipeContainer.setRefreshing(false);
            }

            // With items already on screen the text reads as refreshing; with none it reads as
            // loading.
            boolean hasActivities = false;
            if (Utils.notEmpty(groupActivities)) {
                if (groupActivities.size() > 0) {
                    hasActivities = true;
                } else {
                    hasActivities = false;
                }
            }

            //loading indication
            View loadingView = null;
            // Prefers the fragment's view and falls back to the view passed in while onCreateView
            // has not yet returned it.
            if (getView() != null) {
                loadingView = getView().findViewById(R.id.activity_load_progress);
            } else if (view != null) {
                loadingView = view.findViewById(R.id.activity_load_progress);
            }
            if (loadingView != null) {
                loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
                TextView text = (TextView) loadingView.findViewById(R.id.activity_load_text);
                text.setText(hasActivities ? getString(R.string.refreshing) : getString(R.string.loading));
            }
        }
    }


    BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }


    /**
     * Merges a fresh load into groupActivities, keeping existing objects in place where possible,
     * then re-runs the filter and hides the indicator.
     */
    void groupActivityLookUpListTaskFinished(List<GroupActivity> result) {
        // remove all groupactivities that are 'old'
        if (result != null) {
            Iterator<GroupActivity> iter = result.iterator();
            while (iter.hasNext()) {
                GroupActivity ga = iter.next();
                if (ga.isOld()) {
                    iter.remove();
                }
            }
        } else {
            // A null result is treated as an empty list, which empties the master list below.
            result = new ArrayList<GroupActivity>(0);
        }

        // The filter reads groupActivities on its worker thread, so it is changed only under its
        // lock.
        synchronized (groupActivities) {
            //remove all from groupActivities that isn't in the new list
            for (final Iterator<GroupActivity> iterator = groupActivities.iterator(); iterator.hasNext(); ) {
                GroupActivity groupActivity = iterator.next();
                if (!result.contains(groupActivity)) {
                    iterator.remove();
                }
            }
            // Booked mode replaces the whole list with the new result.
            if (loadBooked) {
                // replace all items in the array list
                groupActivities.clear();
                groupActivities.addAll(result);
            } else {
                //for all new ones - either update existing or add to array
                for (GroupActivity groupActivity : result) {
                    if (groupActivities.contains(groupActivity)) {
                        groupActivities.set(groupActivities.indexOf(groupActivity), groupActivity);
                    } else {
                        groupActivities.add(groupActivity);
                    }
                }
            }
            // Order comes from GroupActivity's natural ordering.
            Collections.sort(groupActivities);
        }
        // notice the adapter that the data has changed and that our list needs to be updated
        if (adapter != null) {
            // Booked mode filters with an empty string so no criteria narrow the list.
            CharSequence filterString = "";
            if (!loadBooked) {
                filterString = createFilterString(selectedBusinessUnits, selectedProducts, selectedResources);
            }


            adapter.getFilter().filter(filterString);
        }
        // Hides the indicator and stops the swipe spinner once the merge is queued.
        loading(false, null);
    }


    /**
     * Create a string to use in Filter representing a filtering criteria
     * we can create this from all the selections -
     *
     * @param selectedBusinessUnits
     * @param selectedProducts
     * @param selectedResources
     * @return CharSequence of the current filtering criterias
     */
    private CharSequence createFilterString(List<Integer> selectedBusinessUnits, List<Integer> selectedProducts, List<Integer> selectedResources) {
        // Ids in each list are joined with ';' and the three lists with '&'; with join putting ';'
        // between ids, units [1, 2], products [5] and resources [7] give 1;2&5&7, which
        // getValuesFromFilter splits back into three parts.
        String units = Utils.join(selectedBusinessUnits, ";");
        String products = Utils.join(selectedProducts, ";");
        String resources = Utils.join(selectedResources, ";");

        return units + "&" + products + "&" + resources;
    }


    /**
     * Shows the header text when nothing is visible and hides it otherwise; needs mListView to be
     * set.
     */
    private void showNoActivitiesIfNeeded() {
        if (Utils.isEmpty(visibleGroupActivities)) {
            mListView.findViewById(R.id.txtNoActivities).setVisibility(View.VISIBLE);
        } else if (Utils.notEmpty(visibleGroupActivities)) {
            mListView.findViewById(R.id.txtNoActivities).setVisibility(View.GONE);
        }
    }


    /**
     * Update a single GroupActivity by Id. An API call to the backend is made and the corresponding
     * view is updated
     *
     * @param activityId the activity to fetch from the backend and update
     */
    public void updateGroupActivity(Integer activityId) {
        // Starts a reload task for each master-list entry with this id, under the list lock; the
        // task's result reaches replaceGroupActivity.
        if (!Utils.isEmpty(activityId) && !Utils.isEmpty(groupActivities)) {
            synchronized (groupActivities) {
                for (GroupActivity groupActivity : groupActivities) {
                    if (groupActivity.getId().equals(activityId)) {
                        groupActivityReloadTask = new GroupActivityReloadTask().context(getContext());
                        groupActivityReloadTask.execute(activityId);
                    }
                }
            }
        }
    }


    /**
     * Arguments set here are read back in onCreate under the same keys.
     */
    public static GroupActivityListFragment newInstance(String apiUrl, boolean loadBooked) {
        GroupActivityListFragment gaListFragment = new GroupActivityListFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_API_URL", apiUrl);
        args.putBoolean("EXTRA_LOAD_BOOKED", loadBooked);
        gaListFragment.setArguments(args);

        return gaListFragment;
    }


    /**
     * LoaderManager callbacks
     */
    @Override
    public Loader<ApiLoaderResult<List<GroupActivity>>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; this fragment uses a single loader with id 3.
        Loader<ApiLoaderResult<List<GroupActivity>>> loader = new ApiLoader<ApiLoaderResult<List<GroupActivity>>>(getContext()) {
            @Override
            public ApiLoaderResult<List<GroupActivity>> loadInBackground() {
                // The date is cloned so the background load works on a snapshot that later changes
                // to the field cannot alter mid-request.
                Date innerDate;
                if (date != null) {
                    innerDate = (Date) date.clone();  // we force a separate copy
                } else {
                    innerDate = null;
                }

                ApiLoaderResult<List<GroupActivity>> result = new ApiLoaderResult<>();
                List<GroupActivity> activities = new ArrayList<>();
                List<Integer> unitsToLoad = null;
                String url = apiUrl;
                // Date mode requests the selected units when there are any, else all units; booked
                // mode passes null units.
                if (!loadBooked) {
                    if (selectedBusinessUnits.size() == 0) {
                        unitsToLoad = businessUnits;
                    } else {
                        unitsToLoad = selectedBusinessUnits;
                    }
                }
                try {
                    // Without a URL the result is an empty list with no exception.
                    if (url != null) {
                        activities = GroupActivity.load(url, unitsToLoad, innerDate, loadBooked, getContext());
                    } else {
                        result.setData(activities);
                        return result;
                    }
                } catch (NoConnectionToServerException e) {
                    try {
                        activities = GroupActivity.load(url, unitsToLoad, innerDate, loadBooked, getContext());
                    } catch (NoConnectionToServerException e1) {
                        result.setExeption(e1);
                        return result;
                    }
                } catch (Exception e) {
                    result.setExeption(e);
                    Log.e("brpdebug", "could not load groupactivities", e);
                }
                result.setData(activities);
                return result;
            }
        };

        return loader;
    }


    @Override
    public void onLoadFinished(Loader<ApiLoaderResult<List<GroupActivity>>> loader, ApiLoaderResult<List<GroupActivity>> data) {
        // The indicator is hidden first, whatever the outcome.
        loading(false, null);

        // The error view appears only when nothing is loaded yet, so a failed refresh keeps the
        // old list on screen.
        if (data.getExeption() != null) {
            View view = getView();
            if (view != null && Utils.isEmpty(groupActivities)) {
                view.findViewById(R.id.list_error).setVisibility(View.VISIBLE);
                // The message depends on whether the device has a network at all.
                if (getBaseActivity().isNetworkAvailable(getContext())) {
                    ((TextView) view.findViewById(R.id.list_error_text)).setText(R.string.failed_try_again);
                } else {
                    ((TextView) view.findViewById(R.id.list_error_text)).setText(R.string.noInternetConnection);
                }
            }
            // With nothing loaded an error is treated as an empty result; loaded items stay.
            if (Utils.isEmpty(groupActivities)) {
                // Merging an empty list re-runs the filter so the empty-text header shows.
                groupActivityLookUpListTaskFinished(new ArrayList<GroupActivity>());
            }
        } else {
            // Success path: the loaded list goes through the merge and filter.
            groupActivityLookUpListTaskFinished(data.getData());
        }
    }


    /**
     * Nothing is released here, so the current list stays on screen.
     */
    @Override
    public void onLoaderReset(Loader<ApiLoaderResult<List<GroupActivity>>> loader) {
        // ignore ? just keep what we have ?
    }


    /**
     * Clears the booking id on every loaded activity and redraws; the items stay in the list, even
     * in booked mode.
     */
    public void clearBooked() {
        if (Utils.notEmpty(groupActivities)) {
            for (GroupActivity activity : groupActivities) {
                activity.setBookingId(null);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Puts a freshly reloaded activity in place of its stale equal in both lists, or drops it in
     * booked mode once it is neither booked nor queued.
     */
    private void replaceGroupActivity(GroupActivity groupActivity) {
        // Positions are found by equality, so the reloaded object takes the same index the old one
        // held in each list.
        int locationVisible = visibleGroupActivities.indexOf(groupActivity);
        int locationAll = groupActivities.indexOf(groupActivity);

        // Remove groupActivities if booked set false and loadBooked is true
        if (loadBooked && groupActivity != null && !groupActivity.isBooked() && !groupActivity.isQueued()) {
            visibleGroupActivities.remove(locationVisible);
            // The master list is changed under its lock because a filter may be reading it on its
            // worker thread.
            synchronized (groupActivities) {
                groupActivities.remove(locationAll);
            }
            showNoActivitiesIfNeeded();
        } else {
            visibleGroupActivities.set(locationVisible, groupActivity);
            groupActivities.set(locationAll, groupActivity);
        }

        // Date mode redraws the row in place; booked mode, whose row count may have changed,
        // redraws the whole list.
        if (mListView != null) {
            if (!loadBooked) {
                updateGroupActivity(groupActivity);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Sets the activity's own loading flag and redraws its row to reflect it.
     */
    private void setGroupActivityLoading(GroupActivity groupActivity, boolean loading) {
        groupActivity.setLoading(loading);
        updateGroupActivity(groupActivity);
    }


    /**
     * Rebinds the row for this activity, then notifies the adapter so the list redraws anyway.
     */
    private void updateGroupActivity(GroupActivity groupActivity) {
        int visiblePosition = mListView.getFirstVisiblePosition();
        // For example with the first visible position 3 and the activity at index 4 of the visible
        // list, position is 5 and the child at 2 is the row view to rebind.
        int position = visibleGroupActivities.indexOf(groupActivity) + 1; //+1 to compensate for header
        View view = mListView.getChildAt(position - visiblePosition);
        mListView.getAdapter().getView(position, view, mListView);
        adapter.notifyDataSetChanged(); // hmm, probably not optimal - try a better way
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The check keeps the refresh item from being added twice when the menu already holds it.
        if (menu.findItem(R.id.mnuRefresh) == null) {
            inflater.inflate(R.menu.refresh, menu);

            menu.findItem(R.id.mnuRefresh).setVisible(true);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        // Only the refresh item is handled; false lets others handle other items.
        if (item.getItemId() == R.id.mnuRefresh) {
            refresh();
            processed = true;
        }
        return processed;
    }


    /**
     * Keeps the click lock and the row's loading state in step: both on when a confirmation opens,
     * both off when it is declined.
     */
    private void handlingGroupActivityClick(GroupActivity groupActivity, boolean loading) {
        isProcessingAClick = loading; // true/false
        setGroupActivityLoading(groupActivity, loading);
    }


    /**
     * Adapter for the list of group activities, filterable by units, products and resources
     */
    private class GroupActivityListFragmentAdapter extends BaseAdapter implements Filterable {
        /**
         * Row layout inflated for each new row view.
         */
        private final int layoutId;
        private final LayoutInflater mInflater;


        /**
         * Takes the inflater from the activity, so the adapter can only be built while attached.
         */
        GroupActivityListFragmentAdapter() {
            this.layoutId = R.layout.groupactivity;
            mInflater = GroupActivityListFragment.this.getActivity().getLayoutInflater();
        }


        @Override
        public int getCount() {
            // Rows come from the filtered list, not the master list.
            return visibleGroupActivities.size();
        }


        @Override
        public Object getItem(int position) {
            // Returns null for a position past the end, such as one read between a filter change
            // and the redraw.
            return visibleGroupActivities.size() <= position ? null : visibleGroupActivities.get(position);
        }


        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift whenever the filter or merge changes the list.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in its tag, so views are looked up only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(layoutId, null, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.setGroupActivity(visibleGroupActivities.get(position));
            return convertView;
        }


        /**
         * extract values from filter string
         *
         * @param filter filter string in format xxx&yyy&zzz , ids separated by ';'
         * @return Map with keys units, products and resources
         */
        private Map<String, List<Integer>> getValuesFromFilter(String filter) {
            // An empty filter string gives an empty map, so all three lookups in performFiltering
            // return null.
            Map<String, List<Integer>> result = new HashMap<>();
            if (!Utils.isEmpty(filter)) {
                // The -1 limit keeps trailing empty parts, so 1;2&& still yields three parts; a
                // non-empty string needs at least two '&' for parts[2] to exist.
                String[] parts = filter.split("&", -1);
                result.put("units", Utils.getIdsFromString(parts[0]));
                result.put("products", Utils.getIdsFromString(parts[1]));
                result.put("resources", Utils.getIdsFromString(parts[2]));
            }
            return result;
        }


        @Override
        public Filter getFilter() {
            // Each call returns a new Filter; Filter runs performFiltering on a worker thread and
            // publishResults on the UI thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence filter) {
                    // Decodes the string made by createFilterString back into unit, product and
                    // resource id lists.
                    Map<String, List<Integer>> values = getValuesFromFilter(filter.toString());
                    List<Integer> units = values.get("units");
                    List<Integer> products = values.get("products");
                    List<Integer> resources = values.get("resources");

                    FilterResults result = new FilterResults();
                    List<GroupActivity> filteredList = new ArrayList<>();
                    // No criteria means no filtering. Within one criterion any match is enough,
                    // and all non-empty criteria must match; resources match when they share at
                    // least one id with the activity's person resources.
                    // Read under the lock that the merge on the UI thread holds while it changes
                    // the list.
                    synchronized (groupActivities) {
                        if (Utils.isEmpty(units) && Utils.isEmpty(products) && Utils.isEmpty(resources)) {
                            filteredList.addAll(groupActivities);
                        } else if (Utils.notEmpty(filter)) {
                            for (GroupActivity ga : groupActivities) {
                                // Units match the activity's business unit id, products its
                                // product id, and resources any shared person resource id; an
                                // empty criterion accepts every activity.
                                if ((units.size() == 0 || units.contains(ga.getBusinessUnit().getId()))
                                        && (products.size() == 0 || products.contains(ga.getProductId()))
                                        && (resources.size() == 0 || !Collections.disjoint(resources, ga.getPersonResourceIds()))) {
                                    filteredList.add(ga);
                                }
                            }
                        }
                    }
                    // The count is kept in step with the list, though publishResults reads only
                    // the values.
                    result.values = filteredList;
                    result.count = filteredList.size();
                    return result;
                }


                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Cleared and refilled in place so the field keeps referring to the same list
                    // object.
                    GroupActivityListFragment.this.visibleGroupActivities.clear();
                    GroupActivityListFragment.this.visibleGroupActivities.addAll((List<GroupActivity>) results.values);
                    // Both notifications refresh the shown rows before the empty-text header is
                    // updated.
                    GroupActivityListFragment.this.adapter.notifyDataSetChanged();
                    GroupActivityListFragmentAdapter.this.notifyDataSetChanged();
                    GroupActivityListFragment.this.showNoActivitiesIfNeeded();
                }
            };
        }


        /**
         * Caches a row's child views and its click listener, which is pointed at the row's current
         * activity on each bind.
         */
        class ViewHolder {
            private final TextView txfUnit;
            private final TextView txfTime;
            private final TextView txfPersons;
            private final TextView txfProduct;
            private final TextView txfExternalMessage;
            private final TextView txfAvailable;
            private final TextView txfAvailableText;
            private final RelativeLayout button;
            private final ViewGroup layout;
            private final ViewGroup col1;
            private final ViewGroup col2;
            private final TextView buttonIcon;
            private final GroupActivityOnClickListener onClickListener;


            ViewHolder(View convertView) {
                txfProduct = (TextView) convertView.findViewById(R.id.gaProduct);
                txfUnit = (TextView) convertView.findViewById(R.id.gaUnit);
                txfTime = (TextView) convertView.findViewById(R.id.gaTime);
                txfPersons = (TextView) convertView.findViewById(R.id.gaInstructorAndAvailability);
                txfExternalMessage = (TextView) convertView.findViewById(R.id.gaExternalMessage);
                txfAvailable = (TextView) convertView.findViewById(R.id.gaSlotInfo);
                txfAvailableText = (TextView) convertView.findViewById(R.id.gaSlotInfoText);

                // Starts hidden; setGroupActivity shows it only for a non-blank message.
                if (txfExternalMessage != null) {
                    // hidden until a message is set
                    txfExternalMessage.setVisibility(View.GONE);
                }

                button = (RelativeLayout) convertView.findViewById(R.id.gaButton);
                layout = (ViewGroup) convertView.findViewById(R.id.groupActivityLayout);
                col1 = (ViewGroup) convertView.findViewById(R.id.gaCol1);
                col2 = (ViewGroup) convertView.findViewById(R.id.gaCol2);
                buttonIcon = (TextView) convertView.findViewById(R.id.gaButtonIcon);
                // One listener per row view; recycling the row re-points it instead of creating a
                // new one.
                onClickListener = new GroupActivityOnClickListener();
                layout.setOnClickListener(onClickListener);
            }


            /**
             * Binds one activity to the row; all work is skipped when the fragment is detached,
             * since it needs resources and a context.
             */
            void setGroupActivity(GroupActivity groupActivity) {
                if (isAdded()) {
                    // Set on every bind, so a recycled row whose icon font was switched for a
                    // drop-in activity gets this font back.
                    buttonIcon.setTypeface(FontManager.getTypeFace(getContext(), "fonts/fontawesome-webfont.ttf"));
                    // for GA in BookFragment (i.e. not loadBooked) make larger
                    if (loadBooked) {
                        txfTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
                    } else {
                        txfTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xtralarge));
                    }
                    try {
                        // parseStyle picks the colours and also sets the button icon and its
                        // description.
                        GroupActivityStyle groupActivityStyle = new GroupActivityStyle(groupActivity).parseStyle();
                        int colorFaded = groupActivityStyle.getColorFaded();
                        int color = groupActivityStyle.getColor();

                        col1.setBackgroundColor(colorFaded);
                        col2.setBackgroundColor(colorFaded);
                        button.setBackgroundColor(colorFaded);

                        txfAvailable.setTextColor(color);
                        txfAvailableText.setTextColor(color);
                        txfProduct.setTextColor(color);
                        buttonIcon.setTextColor(color);
                        txfProduct.setText(groupActivity.getName());

                        setTypeFaceForSDK16();
                        if (txfUnit != null) {
                            // The unit name, followed by the room resource in brackets when
                            // enabled; for a unit Gym and room Hall A the text becomes Gym  (Hall
                            // A), or just (Hall A) when the unit text is empty.
                            txfUnit.setText(groupActivity.getBusinessUnit().toString());
                            if (BookFragment.showResourceNamesRoom() && Utils.notEmpty(groupActivity.getRoomResource())) {
                                CharSequence unitText = txfUnit.getText();
                                if (unitText != null && unitText.length() > 0) {
                                    unitText = unitText + "  ";
                                }
                                txfUnit.setText(String.format("%s(%s)", unitText, groupActivity.getRoomResource()));
                            }
                        }

                        // external message
                        if (groupActivity.getExternalMessage() != null && groupActivity.getExternalMessage().trim().length() > 0) {
                            txfExternalMessage.setText(groupActivity.getExternalMessage());
                            txfExternalMessage.setVisibility(View.VISIBLE);
                        } else {
                            txfExternalMessage.setVisibility(View.GONE);
                        }

                        // Booked rows span several days, so they show the weekday, day and month
                        // before the start time.
                        if (loadBooked) {
                            // add date
                            String dateString = String.format("%s %s", new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(new Date(groupActivity.getStartTime())), groupActivity.getLocalizedStartTimeString());

                            // Make the first letter of the day uppercase
                            dateString = dateString.substring(0, 1).toUpperCase(Locale.getDefault()) + dateString.substring(1);
                            txfTime.setText(dateString);
                        } else {
                            // time only
                            txfTime.setText(groupActivity.getLocalizedStartTimeString());
                        }

                        // display person resource if enabled
                        String personAndLength = groupActivity.getLengthInMinutes() + " " + GroupActivityListFragment.this.getString(R.string.minutes);
                        if (BookFragment.showResourceNamesPerson()) {
                            String personResource = groupActivity.getPersonResource();
                            if (Utils.notEmpty(personResource)) {
                                personAndLength = personAndLength + ", " + personResource;
                            }
                        }
                        txfPersons.setText(personAndLength);
                        // Availability texts and the click target are updated last, after the
                        // styling.
                        setTexts(groupActivity);
                        onClickListener.setGroupActivity(groupActivity);

                    } catch (IllegalStateException ex) {
                        // ignore
                    }
                }
            }


            /**
             * Fills the availability fields. When the count field is hidden, the remaining text is
             * centered; a row that shows a count again is no longer centered.
             */
            private void setTexts(GroupActivity groupActivity) {
                // A cancelled activity shows only the capitalised cancelled text, centred, with
                // the count hidden.
                if (groupActivity.isCancelled()) {
                    txfAvailable.setVisibility(View.GONE);
                    txfAvailableText.setText(Utils.capitalize(GroupActivityListFragment.this.getText(R.string.cancelled).toString()));

                    // center the text in its parent
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) txfAvailableText.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    txfAvailableText.setLayoutParams(layoutParams);
                } else {
                    // The count field shows only when there is count text.
                    String text = groupActivity.getSlotsOrQueueInfoAvailable();
                    if (Utils.isEmpty(text)) {
                        txfAvailable.setVisibility(View.GONE);
                    } else {
                        txfAvailable.setVisibility(View.VISIBLE);
                        txfAvailable.setText(text);
                    }

                    // The explanatory text field is hidden when empty, and its text is set or
                    // cleared so a recycled row shows no stale value.
                    String slotsOrQueueInfoText = groupActivity.getSlotsOrQueueInfoText(getActivity());
                    if (Utils.isEmpty(slotsOrQueueInfoText)) {
                        txfAvailableText.setVisibility(View.GONE);
                    } else {
                        txfAvailableText.setVisibility(View.VISIBLE);
                    }

                    if (slotsOrQueueInfoText != null) {
                        txfAvailableText.setText(slotsOrQueueInfoText);
                    } else {
                        txfAvailableText.setText(null);
                    }

                    // Centered only while the count is hidden; 0 removes the rule a recycled row had.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) txfAvailableText.getLayoutParams();
                    // The centring rule is set or removed on every bind, because a recycled row
                    // may still carry the rule from a cancelled or count-less activity.
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, txfAvailable.getVisibility() == View.GONE ? RelativeLayout.TRUE : 0);
                    txfAvailableText.setLayoutParams(layoutParams);
                }
            }


            /**
             * The sans-serif-light family exists from Jelly Bean on, so older devices keep their
             * default font; each field is checked for null in case the layout lacks it.
             */
            private void setTypeFaceForSDK16() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (txfTime != null) {
                        txfTime.setTypeface(FontManager.getTypeFace("sans-serif-light"));
                    }
                    if (txfUnit != null) {
                        txfUnit.setTypeface(FontManager.getTypeFace("sans-serif-light"));
                    }
                    if (txfPersons != null) {
                        txfPersons.setTypeface(FontManager.getTypeFace("sans-serif-light"));
                    }
                    if (txfProduct != null) {
                        txfProduct.setTypeface(FontManager.getTypeFace("sans-serif-light"));
                    }
                    if (txfAvailable != null) {
                        txfAvailable.setTypeface(FontManager.getTypeFace("sans-serif-light"));
                    }
                    if (txfAvailableText != null) {
                        txfAvailableText.setTypeface(FontManager.getTypeFace("sans-serif-light"));
                    }
                    if (txfExternalMessage != null) {
                        txfExternalMessage.setTypeface(FontManager.getTypeFace("sans-serif-light"));
                    }
                }
            }


            /**
             * Derives the row colours from the activity's state, and as a side effect sets the
             * button icon and its accessibility text.
             */
            private class GroupActivityStyle {
                private GroupActivity groupActivity;
                private int color;
                private int colorFaded;


                GroupActivityStyle(GroupActivity groupActivity) {
                    this.groupActivity = groupActivity;
                }


                public int getColor() {
                    return color;
                }


                int getColorFaded() {
                    return colorFaded;
                }


                GroupActivityStyle parseStyle() {
                    // The checks run in a fixed order and the first match wins: cancelled, booked,
                    // queued, bookable, waiting list, drop-in only, then not bookable; an activity
                    // both booked and bookable therefore gets the booked style.
                    if (groupActivity.isCancelled()) {
                        colorFaded = getResources().getColor(R.color.not_bookable_faded);
                        color = getResources().getColor(R.color.not_bookable);
                        buttonIcon.setText(R.string.fa_icon_cancelled);
                        buttonIcon.setContentDescription(getText(R.string.notBookable));
                    } else if (groupActivity.isBooked()) {
                        colorFaded = getResources().getColor(R.color.booked_faded);
                        color = getResources().getColor(R.color.booked);

                        buttonIcon.setText(R.string.fa_icon_cancel);
                        buttonIcon.setContentDescription(getText(R.string.debook));
                    } else if (groupActivity.isQueued()) {
                        colorFaded = getResources().getColor(R.color.booked_queue_faded);
                        color = getResources().getColor(R.color.booked_queue);

                        buttonIcon.setText(R.string.fa_icon_cancel);
                        buttonIcon.setContentDescription(getText(R.string.leaveQueue));
                    } else if (groupActivity.isBookable()) {
                        colorFaded = getResources().getColor(R.color.bookable_faded);
                        color = getResources().getColor(R.color.bookable);

                        buttonIcon.setText(R.string.fa_icon_book);
                        buttonIcon.setContentDescription(getText(R.string.book));
                    } else if (groupActivity.usesWaitingList()) {
                        colorFaded = getResources().getColor(R.color.bookable_queue_faded);
                        color = getResources().getColor(R.color.bookable_queue);

                        buttonIcon.setText(R.string.fa_icon_book);
                        buttonIcon.setContentDescription(getText(R.string.queue));
                    } else if (groupActivity.isDropinOnly()) {
                        colorFaded = getResources().getColor(R.color.dropin_only_faded);
                        color = getResources().getColor(R.color.dropin_only);

                        // Drop-in uses a different icon font, which the next bind of a recycled
                        // row replaces again.
                        buttonIcon.setTypeface(FontManager.getTypeFace(getContext(), "fonts/icomoon.ttf"));
                        buttonIcon.setText(R.string.custom_icon_dropin);
                        buttonIcon.setContentDescription("");
                    } else {
                        colorFaded = getResources().getColor(R.color.not_bookable_faded);
                        color = getResources().getColor(R.color.not_bookable);

                        buttonIcon.setText(R.string.fa_icon_notbookable);
                        buttonIcon.setContentDescription(getText(R.string.notBookable));
                    }
                    return this;
                }
            }
        }
    }


    /**
     * Row click handler; the activity it acts on is the one last bound to its row.
     */
    private class GroupActivityOnClickListener implements View.OnClickListener, View.OnLongClickListener {
        private GroupActivity groupActivity;


        void setGroupActivity(GroupActivity groupActivity) {
            this.groupActivity = groupActivity;
        }


        @Override
        public void onClick(View v) {
            // Ignores clicks while another booking flow runs and on cancelled activities.
            if (isProcessingAClick || groupActivity.isCancelled()) {
                return;
            }
            // The last argument is the method code that HandleBookingAsyncTask switches on: 0
            // book, 1 cancel booking, 2 join queue, 3 leave queue; other states fall through with
            // no action.
            if (groupActivity.isBooked()) {
                handleBooking(R.string.sureToCancel, R.string.debook, R.string.cancellationOK, 1);
            } else if (groupActivity.isQueued()) {
                handleBooking(R.string.sureToCancelQueue, R.string.leaveQueue, R.string.queueCancellationOK, 3);
            } else if (groupActivity.isBookable()) {
                handleBooking(R.string.sureToBook, R.string.book, R.string.bookingOKWithExtra, 0);
            } else if (groupActivity.usesWaitingList()) {
                handleBooking(R.string.sureToBookQueue, R.string.queue, R.string.queueBookingOK, 2);
            }
        }


        /**
         * Runs the gates in order: login, then booking terms, then a yes/no confirmation; each
         * gate that is not yet passed re-enters this method once it succeeds.
         */
        private void handleBooking(final int question, final int header, final int answer, final int method) {
            if (BaseActivity.userDetailsEmpty()) {
                // After a successful login the same request is retried with the same arguments.
                getBaseActivity().showLogin(new Runnable() {
                    public void run() {
                        handleBooking(question, header, answer, method);
                    }
                });
                return;
            }

            // Terms not yet accepted: the terms are fetched and shown, and acceptance re-enters
            // handleBooking; the click lock is not set at this point.
            if (!Utils.hasAcceptedBookingTerms(getContext())) {
                showBookingTerms(question, header, answer, method, groupActivity);
                return;
            }

            //Ok, have user, now confirm
            handlingGroupActivityClick(groupActivity, true);
            // The question is followed by a blank line, the activity name and its date and time.
            final StringBuilder sb = new StringBuilder(getString(question));
            appendGroupActivityText(sb);

            // Captured at click time because the row, and with it this listener's activity, may be
            // rebound while the dialog is open.
            final GroupActivity innerGroupActivity = groupActivity;

            DialogHelper.showYesNo(getActivity(), sb.toString(), getString(header), new DialogInterface.OnClickListener() {
                final GroupActivity dialogGroupActivity = innerGroupActivity; // to tie the activity to the dialog

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes starts the request with the success text and method code; any other
                    // button releases the lock and the row's loading state.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        handleBookingAsyncTask = new HandleBookingAsyncTask(header, dialogGroupActivity).context(getContext());
                        handleBookingAsyncTask.execute(answer, method);
                    } else {
                        handlingGroupActivityClick(dialogGroupActivity, false);
                    }
                }
            });
        }


        /**
         * The terms belong to the activity's business unit, which is handed to the task.
         */
        private void showBookingTerms(final int question, final int header, final int answer, final int method, final GroupActivity groupActivity) {
            fetchBookingTermsTask = new FetchBookingTermsTask(question, header, answer, method, groupActivity).context(getContext());
            fetchBookingTermsTask.execute(groupActivity.getBusinessUnit());
        }


        private void appendGroupActivityText(final StringBuilder sb) {
            sb.append("\n\n").append(groupActivity.getName()).append("\n");
            sb.append(groupActivity.getLocalizedDateTimeString());
        }


        /**
         * A long click acts like a click and returns false, so the event is not consumed.
         */
        @Override
        public boolean onLongClick(View view) {
            onClick(view);
            return false;
        }


        /**
         * Performs the chosen booking action in the background behind a progress dialog, then
         * shows the outcome and reloads the activity.
         */
        private class HandleBookingAsyncTask extends HttpAsyncTask<Integer, String, CharSequence> {
            final int header;
            GroupActivity groupActivity;
            int answer;
            int method;
            ProgressDialog dialog;


            private HandleBookingAsyncTask(int header, GroupActivity groupActivity) {
                this.header = header;
                this.groupActivity = groupActivity;
            }


            @Override
            protected void onPreExecute() {
                // With the fragment detached there is nothing to show the dialog on, so the task
                // cancels itself.
                if (isAdded()) {
                    dialog = ProgressDialog.show(getActivity(), getString(header), getText(R.string.preparing));
                } else {
                    cancel(true);
                }
            }


            @Override
            protected CharSequence doInBackground(Integer... params) {
                // Parameters are passed as answer string id, then method code.
                answer = params[0];
                method = params[1];
                CharSequence resultMessage = null;

                if (isAdded()) {
                    publishProgress(getString(R.string.connecting));
                } else {
                    cancel(true);
                }

                // The codes match the ones chosen in onClick.
                switch (method) {
                    case 0:     // book
                        resultMessage = groupActivity.book(getActivity());
                        break;
                    case 1:     // cancel booking
                        resultMessage = groupActivity.cancel(getActivity());
                        break;
                    case 2:     // bookQueue
                        resultMessage = groupActivity.bookQueue(getActivity());
                        break;
                    case 3:     // cancel queue
                        resultMessage = groupActivity.cancelQueue(getActivity());
                        break;
                }

                // The action signals a server error with this exact text, which is turned into the
                // error flag and a null message.
                if (resultMessage != null && resultMessage.equals("serverError")) {
                    setServerError();
                    resultMessage = null;
                } else {
                    // A null message means success: the success text is shown and a sync is
                    // requested; any other message from the action is shown as it is.
                    if (resultMessage == null) {
                        resultMessage = getText(answer);
                        Utils.requestSync(getContext());
                    }
                    if (isAdded()) {
                        publishProgress(getString(R.string.finishing));
                    }
                }
                return resultMessage;
            }


            /**
             * Shows the result and reloads the activity by id so its row reflects the new state.
             */
            @Override
            protected void onPostExecute(CharSequence answerText) {
                try {
                    // A detached fragment skips the dialogs and reload, but the finally block
                    // still releases the click lock.
                    if (!isAdded()) {
                        return;
                    }
                    dialog.dismiss();

                    if (wasServerError()) {
                        getBaseActivity().showServerError();
                    } else {
                        DialogHelper.showAlert(getActivity(), answerText);
                    }
                    // if there has been a change, update the GA
                    updateGroupActivity(groupActivity.getId());
                } finally {
                    // Runs on every path, so the lock cannot stay set after the task finishes.
                    isProcessingAClick = false;
                }
            }


            @Override
            protected void onProgressUpdate(String... values) {
                if (!isAdded()) {
                    cancel(true);
                } else {
                    // The first value is the message; a second, if passed, would also set the
                    // title.
                    dialog.setMessage(values[0]);
                    if (values.length > 1) {
                        dialog.setTitle(values[1]);
                    }
                }
            }
        }

        /**
         * Records acceptance of the booking terms on the server and locally, then resumes the
         * booking request that was waiting on it.
         */
        private class AcceptBookingTermsAsyncTask extends HttpAsyncTask<String, String, String> {
            int question;
            int header;
            int answer;
            int method;
            GroupActivity activity;


            AcceptBookingTermsAsyncTask(int question, int header, int answer, int method, GroupActivity activity) {
                this.question = question;
                this.header = header;
                this.answer = answer;
                this.method = method;
                this.activity = activity;
            }


            @Override
            protected String doInBackground(String... s) {
                try {
                    // The server call comes first, so acceptance is stored locally only after it
                    // succeeds.
                    Person.acceptBookingTerms(context);
                    Utils.saveAcceptedBookingTerms(context);
                    // An empty string marks success; null with the error flag marks a connection
                    // failure.
                    return "";
                } catch (NoConnectionToServerException e) {
                    setServerError();
                }
                return null;
            }


            @Override
            protected void onPostExecute(String s) {
                if (wasServerError()) {
                    getBaseActivity().showServerError();
                } else {
                    if (isAdded() && !isCancelled()) {
                        // Points the listener back at the activity from the original click, since
                        // the row may have been rebound to another activity meanwhile.
                        groupActivity = activity;
                        handleBooking(question, header, answer, method);
                    }
                }
            }
        }

        /**
         * Fetches the business unit's booking terms and asks the user to accept them, optionally
         * after reading them.
         */
        private class FetchBookingTermsTask extends HttpAsyncTask<BusinessUnit, String, String> {
            int question;
            int header;
            int answer;
            int method;
            GroupActivity activity;


            FetchBookingTermsTask(int question, int header, int answer, int method, GroupActivity activity) {
                this.question = question;
                this.header = header;
                this.answer = answer;
                this.method = method;
                this.activity = activity;
            }


            @Override
            protected String doInBackground(final BusinessUnit... businessUnits) {
                // A missing business unit is reported the same way as a connection failure.
                if (businessUnits != null && businessUnits.length != 0 && businessUnits[0] != null) {
                    try {
                        BusinessUnit businessUnit = businessUnits[0];
                        businessUnit.loadBookingTerms(context);
                        return businessUnit.getBookingTerms();
                    } catch (NoConnectionToServerException e) {
                        setServerError();
                    }
                } else {
                    setServerError();
                }
                // The failure paths return this text, but onPostExecute acts on the error flag and
                // never uses it as terms.
                return "serverError";
            }


            @Override
            protected void onPostExecute(final String bookingTerms) {
                if (wasServerError()) {
                    getBaseActivity().showServerError();
                } else {
                    // The dialog is shown only if the task was not cancelled and the fragment is
                    // still attached.
                    if (!isCancelled()) {
                        if (isAdded()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setCancelable(true);
                            builder.setTitle(R.string.acceptBookingTerms);
                            // Shared by this dialog and the full-terms dialog so yes in either
                            // starts the accept task with the same request.
                            final DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    acceptBookingTermsTask = new AcceptBookingTermsAsyncTask(question, header, answer, method, activity).context(getContext());
                                    acceptBookingTermsTask.execute("");
                                }
                            };
                            builder.setPositiveButton(android.R.string.yes, acceptListener);
                            // No closes the dialog and drops the request; no lock was taken, so
                            // nothing needs releasing.
                            builder.setNegativeButton(android.R.string.no, null);
                            // Opens the terms as HTML in a WebView, with the same yes and no
                            // choices.
                            builder.setNeutralButton(R.string.show, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(R.string.acceptBookingTerms);
                                    WebView wv = new WebView(getActivity());
                                    // The terms are treated as UTF-8 HTML.
                                    wv.loadData(bookingTerms, "text/html; charset=UTF-8", "UTF-8");
                                    builder.setView(wv);
                                    builder.setPositiveButton(android.R.string.yes, acceptListener);
                                    builder.setNegativeButton(android.R.string.no, null);
                                    builder.show();
                                }
                            });
                            builder.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads a single activity by id and, if the fragment is still attached, swaps it into the
     * lists.
     */
    private class GroupActivityReloadTask extends HttpAsyncTask<Integer, String, GroupActivity> {

        @Override
        protected GroupActivity doInBackground(Integer... params) {
            GroupActivity groupActivity = null;
            try {
                String url = apiUrl;
                // A missing URL or a cancelled task skips the request and returns null.
                if (url != null && !isCancelled()) {
                    groupActivity = GroupActivity.load(url, params[0], context);
                }
            } catch (NoConnectionToServerException e) {
                // A connection failure sets the error flag; other failures are only logged and
                // leave a null result.
                setServerError();
            } catch (Exception e) {
                Log.e("brpdebug", "could not load groupactivities", e);
            }
            return groupActivity;
        }


        @Override
        protected void onPostExecute(GroupActivity groupActivity) {
            if (GroupActivityListFragment.this.isAdded()) {
                if (wasServerError()) {
                    getBaseActivity().showServerError();
                } else {
                    // A null result leaves the lists unchanged.
                    if (groupActivity != null) {
                        replaceGroupActivity(groupActivity);
                    }
                }
            }
        }
    }
}
