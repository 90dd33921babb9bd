/*
 * Shows a three-tab filter screen where the user picks business units, products and resources.
 * Each tab holds a searchable list view whose selection is written back to the hosting activity
 * and counted on a badge in the tab. Three loaders, with ids 0, 1 and 2, fetch each list either
 * from the server or from the local database cache, and sort only server data by name.
 * onLoadFinished stores each result and caches server data. Once the loading set is empty, it
 * reveals the tabs through showFilter and records the load time. onPause destroys the loaders, and
 * onResume restarts those whose ids are still in the loading set.
 */
package se.talmevia.ui.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.joda.time.DateTime;
import org.joda.time.Days;

import se.talmevia.api.ApiLoader;
import se.talmevia.api.ApiLoaderResult;
import se.talmevia.api.json.NoConnectionToServerException;
import se.talmevia.db.BRPSQLiteDatabaseHelper;
import se.talmevia.domain.BusinessUnit;
import se.talmevia.domain.Product;
import se.talmevia.domain.Resource;
import se.talmevia.ui.BaseActivity;
import se.talmevia.ui.FilterObjectListView;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

/**
 * The callbacks use a wildcard result type so one set of methods serves all three loaders, which
 * are told apart by loader id.
 */
public class FilterFragment extends Fragment implements LoaderManager.LoaderCallbacks<ApiLoaderResult<?>> {
    /**
     * These hold the last data delivered for each list. onLoadFinished clears and refills them in
     * place, so the same list objects are passed to the list views and the activity each time.
     */
    private ArrayList<BusinessUnit> businessUnits = new ArrayList<>();
    private ArrayList<Product> products = new ArrayList<>();
    private ArrayList<Resource> resources = new ArrayList<>();

    private FilterObjectListView<BusinessUnit> businessUnitList;
    private FilterObjectListView<Product> productList;
    private FilterObjectListView<Resource> resourceList;
    private boolean loaded;

    /**
     * Holds the ids of loaders that have not yet delivered. onActivityCreated fills it with 0, 1
     * and 2, and onLoadFinished drains it. Vector methods are synchronized.
     */
    private Vector<Integer> loading = new Vector<>();
    /**
     * This is false unless the disableProductFilter string is exactly "0". When it is false, the
     * product loader returns an empty list without touching the cache or the server.
     */
    private boolean loadProducts = true;

    private TabLayout.Tab tabUnits;
    private TabLayout.Tab tabProducts;
    private TabLayout.Tab tabResources;
    /**
     * Holds the tag of the shown tab, which is one of R.id.tab1, tab2 or tab3 and is also the id
     * of that tab's content view. It is null until showFilter or onTabSelected sets it.
     */
    private Integer currentTab;

    /**
     * shouldLoad forces a server load while the stored int under this key is below RESET_VALUE.
     * onLoadFinished writes RESET_VALUE once every loader has reported.
     */
    private final String RESET = "resetpref";
    private final int RESET_VALUE = 4;

    /**
     * These are custom tab views inflated from badge_tab, and updateBadge looks up the badge
     * TextView inside them.
     */
    private View tab1view;
    private View tab2view;
    private View tab3view;

    /**
     * The cast throws if the host activity is not a BaseActivity.
     */
    private BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_fragment, container, false);

        // Only the exact value "0" enables product loading.
        loadProducts = getContext().getString(R.string.disableProductFilter).equals("0");

        // These lists are final so the clear button below can empty them in place and pass them
        // back to the activity.
        final ArrayList<Integer> selectedBusiessUnitIds = getBaseActivity().getSelectedBusinessUnitIds();
        final ArrayList<Integer> selectedProductIds = getBaseActivity().getSelectedProductIds();
        final ArrayList<Integer> selectedResourceIds = getBaseActivity().getSelectedResourceIds();

        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);

        businessUnitList = (FilterObjectListView<BusinessUnit>) view.findViewById(R.id.locationList);
        // The saved selection is set before any loader has delivered data for the list.
        businessUnitList.setSelectedItems(selectedBusiessUnitIds);
        businessUnitList.setSelectedItemsChangedListener(new FilterObjectListView.SelectedItemsChangedListener<BusinessUnit>() {
            @Override
            public void onSelectedItemsUpdated(List<BusinessUnit> newSelection) {
                // The new selection goes back to the activity as ids, then the badge count and the
                // clear button are refreshed.
                getBaseActivity().setSelectedBusinessUnitIds(Utils.getIds(newSelection));
                updateBadge(tab1view, newSelection.size());
                showClearFilterIfNeeded(null);
                // Only a business unit change refilters the other two lists; product and resource
                // changes refilter nothing else.
                resourceList.updateFilter();
                productList.updateFilter();
            }
        });

        productList = (FilterObjectListView<Product>) view.findViewById(R.id.classList);
        productList.setSelectedItems(selectedProductIds);
        productList.setSelectedItemsChangedListener(new FilterObjectListView.SelectedItemsChangedListener<Product>() {
            @Override
            public void onSelectedItemsUpdated(List<Product> newSelection) {
                getBaseActivity().setSelectedProductIds(Utils.getIds(newSelection));
                updateBadge(tab2view, newSelection.size());
                showClearFilterIfNeeded(null);
            }
        });

        resourceList = (FilterObjectListView<Resource>) view.findViewById(R.id.leaderList);
        resourceList.setSelectedItems(selectedResourceIds);
        resourceList.setSelectedItemsChangedListener(new FilterObjectListView.SelectedItemsChangedListener<Resource>() {
            @Override
            public void onSelectedItemsUpdated(List<Resource> newSelection) {
                getBaseActivity().setSelectedResourceIds(Utils.getIds(newSelection));
                updateBadge(tab3view, newSelection.size());
                showClearFilterIfNeeded(null);
            }
        });

        // Each search box narrows its own list as the user types. Returning false on submit lets
        // the SearchView keep its default handling, and returning true on change marks the text as
        // handled.
        SearchView searchUnits = (SearchView) view.findViewById(R.id.searchLocation);
        searchUnits.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                businessUnitList.setFilter(newText);
                return true;
            }
        });

        SearchView searchProducts = (SearchView) view.findViewById(R.id.searchClass);
        searchProducts.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                productList.setFilter(newText);
                return true;
            }
        });

        SearchView searchResources = (SearchView) view.findViewById(R.id.searchLeader);
        searchResources.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                resourceList.setFilter(newText);
                return true;
            }
        });

        // Each tab gets a badge view with the count of saved selections. Its tag is the id of the
        // content view it reveals, and the tab listener below depends on that.
        tab1view = LayoutInflater.from(getActivity()).inflate(R.layout.badge_tab, null);
        updateBadge(tab1view, selectedBusiessUnitIds.size());
        tabUnits = tabLayout.newTab();
        tabLayout.addTab((tabUnits.setCustomView(tab1view)).setTag(R.id.tab1).setText(R.string.fa_icon_location).setContentDescription(R.string.center));

        tab2view = getActivity().getLayoutInflater().inflate(R.layout.badge_tab, null);
        updateBadge(tab2view, selectedProductIds.size());
        tabProducts = tabLayout.newTab();
        tabLayout.addTab((tabProducts.setCustomView(tab2view)).setTag(R.id.tab2).setText(R.string.fa_icon_activity).setContentDescription(R.string.activitiy));

        tab3view = getActivity().getLayoutInflater().inflate(R.layout.badge_tab, null);
        updateBadge(tab3view, selectedResourceIds.size());
        tabResources = tabLayout.newTab();
        tabLayout.addTab((tabResources.setCustomView(tab3view)).setTag(R.id.tab3).setText(R.string.fa_icon_leader).setContentDescription(R.string.leader));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Shows the content view whose id is the tab's tag, records it as currentTab and
                // rechecks the clear button. It does nothing if the fragment has no view or no
                // child with that id.
                if (getView() != null && getView().findViewById((Integer) tab.getTag()) != null) {
                    getView().findViewById((Integer) tab.getTag()).setVisibility(View.VISIBLE);
                    currentTab = (Integer) tab.getTag();
                    showClearFilterIfNeeded(null);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Hides the content of the tab being left, so only the selected tab's content
                // stays visible.
                if (tab != null && tab.getTag() != null && getView().findViewById((Integer) tab.getTag()) != null) {
                    getView().findViewById((Integer) tab.getTag()).setVisibility(View.GONE);
                }
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
        // Clears the selection of the current tab only. The captured list is emptied and passed to
        // both the activity and the list view, so both end up with the same empty list, and the
        // badge is zeroed.
        View trash = view.findViewById(R.id.clear_filter);
        trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getView() != null) {
                    // The button is hidden first because the current tab's selection is about to
                    // become empty.
                    getView().findViewById(R.id.clear_filter).setVisibility(View.INVISIBLE);
                }
                if (currentTab == R.id.tab1) {
                    selectedBusiessUnitIds.clear();
                    getBaseActivity().setSelectedBusinessUnitIds(selectedBusiessUnitIds);
                    if (businessUnitList != null) {
                        businessUnitList.setSelectedItems(selectedBusiessUnitIds);
                    }
                    updateBadge(tab1view, 0);
                } else if (currentTab == R.id.tab2) {
                    selectedProductIds.clear();
                    getBaseActivity().setSelectedProductIds(selectedProductIds);
                    if (productList != null) {
                        productList.setSelectedItems(selectedProductIds);
                    }
                    updateBadge(tab2view, 0);
                } else if (currentTab == R.id.tab3) {
                    selectedResourceIds.clear();
                    getBaseActivity().setSelectedResourceIds(selectedResourceIds);
                    if (resourceList != null) {
                        resourceList.setSelectedItems(selectedResourceIds);
                    }
                    updateBadge(tab3view, 0);
                }
            }
        });

        // A new view starts hidden, so the filter is shown again for it. When the fragment view
        // is recreated while the lists still hold loaded data, the filter is shown right away
        // instead of waiting for the loaders.
        loaded = false;
        if (Utils.notEmpty(businessUnits) && Utils.notEmpty(products) && Utils.notEmpty(resources)) {
            view.findViewById(R.id.filter_load_progress).setVisibility(View.GONE);
            showFilter(view);
        }

        return view;
    }

    // Reload from the server until the reset marker is set, or when the cached data is older than three days.
    private boolean shouldLoad() {
        boolean load = false;
        // Without a context no preferences can be read and false is returned, so a loader then
        // uses the cache unless its table is empty.
        if (getContext() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            int days;
            // Setting days to 4 makes the days > 3 test below pass, so a load always happens while
            // the marker is below RESET_VALUE.
            if (prefs.getInt(RESET, 0) < RESET_VALUE) {
                days = 4;
            } else {
                // With no stored time the default 0 gives the epoch, so days is large and a load
                // happens. For example, a last load three days ago gives 3 and no load, while four
                // days ago gives 4 and a load.
                DateTime time = new DateTime(prefs.getLong("lastFilterLoad", 0l));
                days = Days.daysBetween(time, new DateTime()).getDays();
            }
            if (days > 3) {
                load = true;
            }
            if (load) {
                Log.d("brpdebug", days + " since load, loading");
            } else {
                Log.d("brpdebug",days + " since load, not loading");
            }
        }
        return load;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Ids are added before the loaders start so onLoadFinished finds each one to remove.
        loading.add(0);
        loading.add(1);
        loading.add(2);

        // initLoader reuses a loader already registered under the id and otherwise calls
        // onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(2, null, this);
    }

    /**
     * A count of zero hides the badge, but its text and spoken description are still set. The
     * description is formatted from the ticked string with the count, so for example 3 selections
     * show "3" on a visible badge.
     */
    private void updateBadge(View badgeViewHolder, Integer number) {

        TextView badgeTextView = (TextView) badgeViewHolder.findViewById(R.id.badge);

        badgeTextView.setVisibility(number == 0 ? View.INVISIBLE : View.VISIBLE);
        badgeTextView.setText(String.format(Locale.getDefault(), "%d", number));
        badgeTextView.setContentDescription(String.format(Locale.getDefault(),getString(R.string.ticked), number));
    }

    /**
     * Each id gets an anonymous ApiLoader that runs in the background. It loads from the server
     * when shouldLoad says so or the local table is empty, and otherwise reads the cache. The raw
     * Loader cast lets the typed results fit the wildcard signature, and any other id gets null.
     */
    @Override
    public Loader<ApiLoaderResult<?>> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            return (Loader) new ApiLoader<ApiLoaderResult<?>>(getContext()) {
                @Override
                public ApiLoaderResult<List<BusinessUnit>> loadInBackground() {
                    ApiLoaderResult<List<BusinessUnit>> result = new ApiLoaderResult<>();
                    // An empty table forces a server load even when shouldLoad returns false.
                    long count = BRPSQLiteDatabaseHelper.getCount(getContext(), BusinessUnit.class);
                    if (shouldLoad() || count == 0) {
                        try {
                            result.setData(BusinessUnit.load(BaseActivity.getApiUrl(), getContext()));
                            result.setFromRemote(true);
                        } catch (NoConnectionToServerException e) {
                            // A connection failure leaves the data unset and records the
                            // exception, which onLoadFinished reports as a server error.
                            result.setExeption(e);
                        }
                    } else {
                        result.setData(BRPSQLiteDatabaseHelper.getObjects(getContext(), BusinessUnit.class));
                    }

                    try {
                        // Cached data is returned as read, and only server data is sorted. Any
                        // exception thrown while sorting is caught and the result is returned as
                        // it stands.
                        if (result.isFromRemote() && Utils.notEmpty(result.getData())) {
                            Collections.sort(result.getData(), new Comparator<BusinessUnit>() {
                                @Override
                                public int compare(BusinessUnit businessUnit, BusinessUnit t1) {
                                    // Entries that are null or have no name sort before named
                                    // ones, and level with each other.
                                    if (businessUnit == null || businessUnit.getName() == null) {
                                        return t1 == null || t1.getName() == null ? 0 : -1;
                                    }
                                    // Named entries compare with String.compareTo, which is case
                                    // sensitive, so for example "Zeta" sorts before "alpha".
                                    return t1 == null || t1.getName() == null ? 1 : businessUnit.getName().compareTo(t1.getName());
                                }
                            });
                        }
                    } catch (Exception worthMentioning) {

                    }
                    return result;
                }
            };
        } else if (id == 1) {
            return (Loader) new ApiLoader<ApiLoaderResult<?>>(getContext()) {
                @Override
                public ApiLoaderResult<List<Product>> loadInBackground() {
                    ApiLoaderResult<List<Product>> result = new ApiLoaderResult<>();
                    // With the product filter disabled, an empty list is returned that is not
                    // marked remote, so it is neither sorted here nor stored by onLoadFinished.
                    if (loadProducts) {
                        long count = BRPSQLiteDatabaseHelper.getCount(getContext(), Product.class);
                        if (shouldLoad() || count == 0) {
                            try {
                                result.setData(Product.load(BaseActivity.getApiUrl(), getContext()));
                                result.setFromRemote(true);
                            } catch (NoConnectionToServerException e) {
                                result.setExeption(e);
                            }
                        } else {
                            result.setData(BRPSQLiteDatabaseHelper.getObjects(getContext(), Product.class));
                        }
                    } else {
                        result.setData(new ArrayList<Product>());
                    }


                    try {
                        if (result.isFromRemote() && Utils.notEmpty(result.getData())) {
                            Collections.sort(result.getData(), new Comparator<Product>() {
                                @Override
                                public int compare(Product product, Product t1) {
                                    // Uses the same ordering as the business unit comparator:
                                    // unnamed or null entries come first.
                                    if (product == null || product.getName() == null) {
                                        return t1 == null || t1.getName() == null ? 0 : -1;
                                    }
                                    return t1 == null || t1.getName() == null ? 1 : product.getName().compareTo(t1.getName());
                                }
                            });
                        }
                    } catch (Exception worthMentioning) {
                    }

                    return result;
                }
            };
        } else if (id == 2) {
            return (Loader) new ApiLoader<ApiLoaderResult<?>>(getContext()) {
                @Override
                public ApiLoaderResult<List<Resource>> loadInBackground() {
                    ApiLoaderResult<List<Resource>> result = new ApiLoaderResult<>();
                    long count = BRPSQLiteDatabaseHelper.getCount(getContext(), Resource.class);
                    if (shouldLoad() || count == 0) {
                        try {
                            result.setData(Resource.load(BaseActivity.getApiUrl(), getContext()));
                            result.setFromRemote(true);
                        } catch (NoConnectionToServerException e) {
                            // A failed resource load sets an empty list and no exception.
                            // onLoadFinished then shows no error, and showFilter removes the
                            // resources tab.
                            result.setData(new ArrayList<Resource>());
                        }
                    } else {
                        result.setData(BRPSQLiteDatabaseHelper.getObjects(getContext(), Resource.class));
                    }

                    try {
                        if (result.isFromRemote() && Utils.notEmpty(result.getData())) {
                            Collections.sort(result.getData(), new Comparator<Resource>() {
                                @Override
                                public int compare(Resource resource, Resource t1) {
                                    if (resource == null || resource.getName() == null) {
                                        return t1 == null || t1.getName() == null ? 0 : -1;
                                    }
                                    return t1 == null || t1.getName() == null ? 1 : resource.getName().compareTo(t1.getName());
                                }
                            });
                        }
                    } catch (Exception worthMentioning) {

                    }

                    return result;
                }
            };
        }
        return null;
    }

    /**
     * Each delivery is handled by loader id. An exception or null data shows a server error and
     * leaves the previous list untouched. Otherwise the list is refilled, handed to its list view
     * and refiltered, and written to the database only when it came from the server.
     */
    @Override
    public void onLoadFinished(Loader<ApiLoaderResult<?>> loader, ApiLoaderResult<?> data) {
        if (loader.getId() == 0) {
            if (data.getExeption() != null || data.getData() == null) {
                getBaseActivity().showServerError();
            } else {
                businessUnits.clear();
                businessUnits.addAll((ArrayList<BusinessUnit>) data.getData());
                // Only business units are also given to the activity, both as ids and as objects.
                getBaseActivity().setBusinessUnitIds(Utils.getIds(businessUnits));
                getBaseActivity().setBusinessUnits(businessUnits);

                if (data.isFromRemote()){
                    // Cached data is not written back, so the database is refreshed only by server
                    // loads.
                    BRPSQLiteDatabaseHelper.storeObjects(getContext(), businessUnits);
                }

                businessUnitList.setData(businessUnits);
                businessUnitList.updateFilter();
            }
        } else if (loader.getId() == 1) {
            if (data.getExeption() != null || data.getData() == null) {
                getBaseActivity().showServerError();
            } else {
                products.clear();
                products.addAll((ArrayList<Product>) data.getData());

                if (data.isFromRemote()){
                    BRPSQLiteDatabaseHelper.storeObjects(getContext(), products);
                }

                productList.setData(products);
                productList.updateFilter();
            }
        } else if (loader.getId() == 2) {
            if (data.getExeption() != null || data.getData() == null) {
                getBaseActivity().showServerError();
            } else {
                resources.clear();
                resources.addAll((ArrayList<Resource>) data.getData());

                if (data.isFromRemote()){
                    BRPSQLiteDatabaseHelper.storeObjects(getContext(), resources);
                }

                resourceList.setData(resources);
                resourceList.updateFilter();
            }
        }
        // Integer.valueOf selects remove(Object), so the id is removed by value; remove(int) would
        // treat it as a position.
        loading.remove(Integer.valueOf(loader.getId()));

        // Runs once every loader has reported, failures included. The reset marker is set here, so
        // later shouldLoad calls fall back to the time check.
        if (loading.isEmpty()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            if (prefs.getInt(RESET, 0) < RESET_VALUE) {
                prefs.edit().putInt(RESET, RESET_VALUE).apply();
            }
            showFilter(null);

            // The load time is stored only when all three lists hold data, with products counting
            // as present when they are disabled. Otherwise the earlier stored time, or none, stays
            // in place.
            if (Utils.notEmpty(businessUnits) && (Utils.notEmpty(products)  || !loadProducts) && Utils.notEmpty(resources)) {
                prefs.edit().putLong("lastFilterLoad", new DateTime().getMillis()).apply();
            }

        }

    }

    /**
     * Nothing is released here, so the lists keep their last data when a loader is reset or
     * destroyed.
     */
    @Override
    public void onLoaderReset(Loader<ApiLoaderResult<?>> loader) {

    }

    /**
     * This runs once per fragment view, guarded by the loaded flag that onCreateView clears. It is
     * called from onCreateView when the lists already hold data, and from onLoadFinished otherwise.
     * It is synchronized and sets the flag before touching views, so a second caller does nothing.
     */
    private synchronized void showFilter(View view) {
        if (!loaded) {
            loaded = true;
            // A null view means a call from onLoadFinished, so the fragment's current view is
            // used. If there is none, the flag is still set and nothing is shown for this view.
            if (view == null) {
                view = getView();
            }

            if (view != null) {

                TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);

                // Tabs with no data are removed. With products disabled the product list is empty,
                // so its tab is removed.
                if (products.size() == 0) {
                    tabLayout.removeTab(tabProducts);
                }

                if (resources.size() == 0) {
                    tabLayout.removeTab(tabResources);
                }

                // With exactly one business unit, its tab is removed, the first remaining tab is
                // selected, and the activity's unit selection is replaced by an empty list.
                if (businessUnits.size() == 1) {
                    tabLayout.removeTab(tabUnits);
                    TabLayout.Tab tabZero = tabLayout.getTabAt(0);
                    if (tabZero != null) {
                        tabZero.select();
                    }

                    getBaseActivity().setSelectedBusinessUnitIds(new ArrayList<Integer>());
                }

                // Fixed mode with fill gravity spreads the remaining tabs evenly across the width.
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                tabLayout.setTabMode(TabLayout.MODE_FIXED);


                view.findViewById(R.id.filter_load_progress).setVisibility(View.GONE);
                view.findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
                view.findViewById(android.R.id.tabcontent).setVisibility(View.VISIBLE);

                // The tab listener was attached after the tabs were added, so the tab at position
                // 0 gets its content shown and currentTab set here.
                if (tabLayout.getSelectedTabPosition() == 0) {
                    TabLayout.Tab tab = tabLayout.getTabAt(0);
                    if (tab != null) {
                        currentTab = (Integer) tab.getTag();
                        if (currentTab != null) {
                            view.findViewById(currentTab).setVisibility(View.VISIBLE);
                        }
                        showClearFilterIfNeeded(view);
                    }
                }
            }
        }
    }

    /**
     * Shows the clear button only when the current tab has at least one selected id in the
     * activity, and does nothing until both a view and currentTab exist. INVISIBLE rather than
     * GONE keeps the button's space in the layout.
     */
    private void showClearFilterIfNeeded(View view) {
        if (view == null) {
            view = getView();
        }
        if (view != null && currentTab != null) {
            int size = 0;
            if (currentTab == R.id.tab1) {
                size = getBaseActivity().getSelectedBusinessUnitIds().size();
            } else if (currentTab == R.id.tab2) {
                size = getBaseActivity().getSelectedProductIds().size();
            } else if (currentTab == R.id.tab3) {
                size = getBaseActivity().getSelectedResourceIds().size();
            }

            view.findViewById(R.id.clear_filter).setVisibility(size > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loaders destroyed in onPause before they reported are started again.
        for (Integer id : new ArrayList<>(loading)) {
            // Only ids still in loading are restarted. A loader that already delivered stays off
            // after a pause, and its list keeps the data already shown.
            getLoaderManager().initLoader(id, null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying the loaders on pause stops results from being delivered to a paused fragment.
        // Fresh loaders are created in onResume for the lists still loading.
        getLoaderManager().destroyLoader(0);
        // All three loaders are destroyed whether or not they finished. Finished ones are no
        // longer in loading, so onResume does not recreate them.
        getLoaderManager().destroyLoader(1);
        getLoaderManager().destroyLoader(2);
    }

}
