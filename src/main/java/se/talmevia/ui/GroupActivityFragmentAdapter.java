/*
 * Pages one GroupActivityListFragment per day, from the start date through numberOfDaysForward
 * days after it. getItem builds each page with its load date and the current filter, and records
 * it in a sparse array keyed by position. destroyItem removes the page from that array, so
 * updateFilter, refresh and clearBooked reach only pages that are currently alive. Pages created
 * later pick up the newest business units and filter from the adapter's fields.
 */
package se.talmevia.ui;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.talmevia.ui.fragment.GroupActivityListFragment;

public class GroupActivityFragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * Live pages by pager position; filled in getItem and emptied in destroyItem.
     */
    private final SparseArray<GroupActivityListFragment> fragments = new SparseArray<>();
    private final int numberOfDaysForward;
    private List<Integer> businessUnits;
    private final Date date;
    private List<Integer> selectedProducts;
    private List<Integer> selectedResources;
    private List<Integer> selectedBusinessUnits;
    private final String apiUrl;

    public GroupActivityFragmentAdapter(FragmentManager fm, List<Integer> units, List<Integer> selectedUnits,
                                        List<Integer> selectedProducts, List<Integer> selectedResources, Date date,
                                        String apiUrl, int numberOfDaysForward) {
        super(fm);
        this.businessUnits = units;

        this.selectedBusinessUnits = selectedUnits;
        this.selectedProducts = selectedProducts;
        this.selectedResources = selectedResources;

        this.date = date;
        this.numberOfDaysForward = numberOfDaysForward;
        this.apiUrl = apiUrl;
    }

    /**
     * Only stores the list: live pages keep their old units until refresh is called, while pages
     * built later in getItem get the new list at once.
     */
    public void updateBusinessUnits(List<Integer> businessUnits) {
        this.businessUnits = businessUnits;
    }

    public void updateFilter(List<Integer> selectedBusinessUnits, List<Integer> selectedProducts,
                             List<Integer> selectedResources) {

        this.selectedBusinessUnits = selectedBusinessUnits;
        this.selectedProducts = selectedProducts;
        this.selectedResources = selectedResources;

        // Live pages get the new filter now; pages built later read it from the fields set above.
        for (int i = 0; i < fragments.size(); i++) {
            int key = fragments.keyAt(i);
            GroupActivityListFragment fragment = fragments.get(key);
            fragment.setFilterParams(selectedBusinessUnits, selectedProducts, selectedResources);
        }
    }

    /**
     * Skipping the superclass restore means no saved fragment state comes back, so every page is
     * rebuilt through getItem and recorded in the fragments array.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader){
        //do nothing
    }

    @Override
    public Fragment getItem(int position) {
        GroupActivityListFragment groupActivityFragment = GroupActivityListFragment.newInstance(this.apiUrl, false);
        // The load date counts from the date passed in, as the page titles do.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Position 0 is the start date itself; position 2 is two days after it.
        cal.add(Calendar.DATE, position);
        groupActivityFragment.setLoadParams(cal.getTime(), businessUnits);
        groupActivityFragment.setFilterParams(this.selectedBusinessUnits, this.selectedProducts,
                this.selectedResources);
        this.fragments.put(position, groupActivityFragment);
        return groupActivityFragment;
    }

    public void refresh(boolean reload) {
        for (int i = 0; i < fragments.size(); i++) {
            int key = fragments.keyAt(i);
            GroupActivityListFragment fragment = fragments.get(key);
            // Keeps each page's own date and swaps in only the current business units; the page
            // reloads only when reload is true.
            fragment.setLoadParams(fragment.getDate(), businessUnits);
            if (reload) {
                fragment.refresh();
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed by position so that later loops never touch a destroyed page.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // The start day plus the days forward, e.g. numberOfDaysForward 6 gives 7 pages.
        return numberOfDaysForward + 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, position);
        String dateString = new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(cal.getTime());
        // Titles that begin with a letter get it upper-cased, e.g. "tue 4 mar" becomes "Tue 4
        // mar"; titles beginning with a digit are left as they are.
        if (!dateString.matches("^\\d.*"))
        {
            dateString = dateString.substring(0, 1).toUpperCase(Locale.getDefault()) + dateString.substring(1);
        }
        return dateString;
    }

    public void clearBooked() {
        for (int i = 0; i < fragments.size(); i++) {
            int key = fragments.keyAt(i);
            GroupActivityListFragment fragment = fragments.get(key);
            fragment.clearBooked();
        }
    }
}
