/*
 * Exercises the filter drawer: its centre, instructor and class lists, ticking a centre to narrow
 * tomorrow's schedule, the class search, clearing, and caching the lists in the local database so
 * a later start without the server still fills them. Other tests cover how old the cache may be
 * before the lists are fetched again, showing the filter after a pause or a re-attach, and a list
 * view given data of another size. Expected row counts come from the server's own activities
 * through serverCount.
 */
package se.talmevia.ui.fragment;

import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;

import se.talmevia.AppTestSupport;
import se.talmevia.db.BRPSQLiteDatabaseHelper;
import se.talmevia.domain.BusinessUnit;
import se.talmevia.domain.GroupActivity;
import se.talmevia.domain.Product;
import se.talmevia.domain.Resource;
import se.talmevia.ui.BaseActivity;
import se.talmevia.ui.FilterObjectListView;
import se.talmevia.wellness.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilterTest extends AppTestSupport {

    /**
     * Returns the toString of each adapter item; a null adapter gives an empty list, so size
     * checks in waits simply fail until the lists are set.
     */
    private static List<String> names(View filter, int list) {
        ListAdapter adapter = ((FilterObjectListView<?>) filter.findViewById(list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    private static View filterView(BaseActivity activity) {
        FilterFragment filter = fragmentIn(activity, R.id.filter, FilterFragment.class);
        // Returns null until the fragment is in place, which the wait conditions below rely on.
        return filter == null ? null : filter.getView();
    }

    /**
     * Counts the server's activities on a date, all of them for centre 0 or otherwise those whose
     * businessunit id matches; e.g. centre 1 counts only the City's activities.
     */
    private static int serverCount(String date, int centre) throws Exception {
        int count = 0;
        for (JSONObject activity : serverActivities(date)) {
            if (centre == 0 || activity.getJSONObject("businessunit").getInt("id") == centre) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void filterListsTicksSearchesClearsAndIsCachedForTheNextStart() throws Exception {
        BaseActivity activity = start();
        // The lists arrive after the start, so the sizes of the instructor and class lists are
        // waited for.
        waitUntil("the filter lists", () -> filterView(activity) != null && names(filterView(activity), R.id.leaderList).size() == 3
                && names(filterView(activity), R.id.classList).size() == 4);
        View filter = filterView(activity);
        assertEquals(List.of("Talmevia City", "Talmevia Harbour"), names(filter, R.id.locationList));
        assertEquals(List.of("Jonas Berg", "Maja Ek", "Sara Lind"), names(filter, R.id.leaderList));

        shadowOf(activity).clickMenuItem(R.id.mnuFilter);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer opens over several frames, and each check calls computeScroll to advance them
        // until it is open on the right.
        waitUntil("the filter drawer", () -> {
            drawer.computeScroll(); // the frames that slide it in
            return drawer.isDrawerOpen(Gravity.RIGHT);
        });

        activity.changeDay(1);
        int all = serverCount(day(1), 0);
        waitUntil("tomorrow's rows", () -> rows(page(activity, 1)).size() == all);

        FilterObjectListView<?> centres = (FilterObjectListView<?>) filter.findViewById(R.id.locationList);
        // Clicking position 0 ticks the first centre, which the checks below expect to have id 1.
        centres.performItemClick(null, 0, centres.getItemIdAtPosition(0));
        int atCity = serverCount(day(1), 1);
        waitUntil("the city's rows", () -> rows(page(activity, 1)).size() == atCity);
        for (GroupActivity row : rows(page(activity, 1))) {
            assertEquals(1, (int) row.getBusinessUnit().getId());
        }
        TabLayout tabs = (TabLayout) filter.findViewById(R.id.tabLayout);
        TextView badge = (TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.badge);
        // The tab's badge shows the number of ticked items, one centre here.
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, filter.findViewById(R.id.clear_filter).getVisibility());
        // only the City's instructors stay listed beside those ticked
        waitUntil("the city's leaders", () -> names(filter, R.id.leaderList).equals(List.of("Jonas Berg", "Sara Lind")));

        ((SearchView) filter.findViewById(R.id.searchClass)).setQuery("yo", false);
        waitUntil("the search", () -> names(filter, R.id.classList).equals(List.of("Yoga")));

        filter.findViewById(R.id.clear_filter).performClick();
        // Clearing empties the selected centre ids, hides the badge and brings back every one of
        // tomorrow's rows.
        assertTrue(activity.getSelectedBusinessUnitIds().isEmpty());
        assertEquals(View.INVISIBLE, badge.getVisibility());
        waitUntil("all rows again", () -> rows(page(activity, 1)).size() == all);

        // The cache is written after the lists load, so its counts are waited for: 2 centres, 4
        // classes and 3 instructors, matching the lists seen above.
        waitUntil("the cache", () -> BRPSQLiteDatabaseHelper.getCount(activity, BusinessUnit.class) == 2
                && BRPSQLiteDatabaseHelper.getCount(activity, Product.class) == 4
                && BRPSQLiteDatabaseHelper.getCount(activity, Resource.class) == 3);
        // The first activity is destroyed and the server stopped, so the second start can fill the
        // lists only from the cache.
        controller.pause().stop().destroy();
        server.stop();
        BaseActivity second = start();
        waitUntil("the lists from the cache", () -> filterView(second) != null
                && names(filterView(second), R.id.locationList).size() == 2
                && names(filterView(second), R.id.classList).size() == 4);
    }

    @Test
    public void cachedListsAreReusedForThreeDaysAndLoadedAgainAfter() throws Exception {
        List<BusinessUnit> cached = new ArrayList<>();
        cached.add(new BusinessUnit(9, "Old centre"));
        BRPSQLiteDatabaseHelper.storeObjects(context(), cached);
        waitUntil("the cached centre", () -> BRPSQLiteDatabaseHelper.getCount(context(), BusinessUnit.class) == 1);
        // The last load is set three days back, and the start must still list the cached centre
        // that the server lacks, so three days counts as fresh.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("resetpref", 4)
                .putLong("lastFilterLoad", DateTime.now().minusDays(3).getMillis()).commit();
        BaseActivity first = start();
        waitUntil("the cached centre listed", () -> filterView(first) != null
                && names(filterView(first), R.id.locationList).equals(List.of("Old centre"))
                && names(filterView(first), R.id.classList).size() == 4);

        controller.pause().stop().destroy();
        // At four days back the cached centre gives way to the server's two centres.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putLong("lastFilterLoad", DateTime.now().minusDays(4).getMillis()).commit();
        BaseActivity second = start();
        waitUntil("the server's centres", () -> filterView(second) != null
                && names(filterView(second), R.id.locationList).equals(List.of("Talmevia City", "Talmevia Harbour")));
    }

    @Test
    public void theFilterShowsAfterAPauseWhileLoadingAndWhenItsViewIsMadeAgain() throws Exception {
        BaseActivity activity = start();
        // settle lets the first start's work finish before the filter is replaced.
        settle();
        // a new filter, as a start makes it, is left before its lists are in, and come back to
        FilterFragment filter = new FilterFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.filter, filter).commitNow();
        // The new fragment is paused and resumed before its lists arrive, and its tabs must still
        // turn visible once they do.
        controller.pause().resume();
        waitUntil("the filter's tabs", () -> filter.getView().findViewById(R.id.tabLayout).getVisibility() == View.VISIBLE);

        activity.getSupportFragmentManager().beginTransaction().detach(filter).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(filter).commitNow();
        // Detaching and attaching makes the view again, and the tabs must be visible at once
        // because the lists are already loaded.
        assertEquals(View.VISIBLE, filter.getView().findViewById(R.id.tabLayout).getVisibility());
    }

    @Test
    public void aListGivenDataOfAnotherSizeLaysOutAgain() {
        FilterObjectListView<BusinessUnit> list = new FilterObjectListView<>(start());
        list.setData(new ArrayList<>(List.of(new BusinessUnit(1, "Talmevia City"), new BusinessUnit(2, "Talmevia Harbour"))));
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        // Laying out two items and then one must leave the list counting 1.
        list.setData(new ArrayList<>(List.of(new BusinessUnit(2, "Talmevia Harbour"))));
        list.layout(0, 0, 400, 800);
        assertEquals(1, list.getCount());
    }
}
