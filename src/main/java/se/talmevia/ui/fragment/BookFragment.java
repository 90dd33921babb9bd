/*
 * Shows the bookable days as pages of a ViewPager, each filled by GroupActivityFragmentAdapter.
 * The adapter gets the fragment arguments: the selected business unit, product and resource ids
 * and the page to open. It also gets the static settings, which must be set before onCreateView
 * runs. Each page change is reported to BaseActivity. The public methods pass filter, reload and
 * day-change requests on to the adapter or pager. They do nothing until onCreateView has created
 * them.
 */
package se.talmevia.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;
import java.util.List;

import se.talmevia.ui.BaseActivity;
import se.talmevia.ui.GroupActivityFragmentAdapter;
import se.talmevia.wellness.R;

/**
 * The schedule: one page of group activities per day, from today and as many days ahead as the
 * server allows. Its menu item opens the filter drawer.
 */
public class BookFragment extends Fragment {

    /**
     * Shared by every instance and read only when onCreateView builds the adapter. A later change
     * affects only views created afterwards. With no setter call there are 7 pages.
     */
    private static int bookableDays = 7;
    /**
     * Only stored and returned here. This fragment never reads either flag itself.
     */
    private static boolean showResourceNamesPerson;
    private static boolean showResourceNamesRoom;

    private ViewPager viewPager;
    private GroupActivityFragmentAdapter adapter;

    public static void setBookableDays(int bookableDays) {
        BookFragment.bookableDays = bookableDays;
    }

    public static void setShowResourceNamesPerson(boolean showResourceNamesPerson) {
        BookFragment.showResourceNamesPerson = showResourceNamesPerson;
    }

    public static void setShowResourceNamesRoom(boolean showResourceNamesRoom) {
        BookFragment.showResourceNamesRoom = showResourceNamesRoom;
    }

    public static boolean showResourceNamesPerson() {
        return showResourceNamesPerson;
    }

    public static boolean showResourceNamesRoom() {
        return showResourceNamesRoom;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never called and the filter item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.book_fragment, container, false);
        // The caller must set arguments, because the lines below read from this bundle without a
        // null check.
        Bundle args = getArguments();

        // Page 0 is the day of new Date(), and there are bookableDays pages in all. The business
        // unit list comes from the activity. The selections come from the arguments.
        adapter = new GroupActivityFragmentAdapter(getChildFragmentManager(),
                getBaseActivity().getBusinessUnitIds(), args.getIntegerArrayList("selectedBusinessUnitIds"),
                args.getIntegerArrayList("selectedProductIds"), args.getIntegerArrayList("selectedResourceIds"),
                new Date(), BaseActivity.getApiUrl(), bookableDays);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The position is the page index, that is, days after the first page.
                getBaseActivity().setLastViewedDay(position);
            }
        });
        // With no stored day, the default 0 opens the first page.
        viewPager.setCurrentItem(args.getInt("lastViewedDay", 0));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.book, menu);
    }

    private BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Hands the business units that the filter loaded to every page, and reloads them if asked.
     */
    public void loadGroupActivities(boolean reload) {
        // The adapter is null before onCreateView, so calls made earlier are dropped.
        if (adapter != null) {
            adapter.updateBusinessUnits(getBaseActivity().getBusinessUnitIds());
            adapter.refresh(reload);
        }
    }

    public void refresh() {
        // Same as loadGroupActivities with reload set to true.
        loadGroupActivities(true);
    }

    public void updateFilter(List<Integer> units, List<Integer> products, List<Integer> resources) {
        if (adapter != null) {
            adapter.updateFilter(units, products, resources);
        }
    }

    public void clearBooked() {
        if (adapter != null) {
            adapter.clearBooked();
        }
    }

    public void changeDay(int daysToAdd) {
        if (viewPager != null) {
            // There is no bounds check here. ViewPager clamps the index to its page range, so on
            // the last of 7 pages (index 6), changeDay(1) stays on index 6.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + daysToAdd);
        }
    }
}
