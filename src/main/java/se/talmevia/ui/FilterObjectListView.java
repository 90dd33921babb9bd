/*
 * A multiple-choice list of identifiable items with a text filter, whose selection is kept by item
 * id so that it survives filtering and data reloads. setData fills allData, visibleData and the id
 * map, and creates the adapter on first use. The adapter's filter rebuilds visibleData from
 * allData, and publishResults re-checks the visible rows from selectedIds. Clicks toggle ids in
 * selectedIds and report the selected items, looked up through idToData, to the listener.
 */
package se.talmevia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import se.talmevia.domain.Identifiable;
import se.talmevia.domain.IdentifiableWithUnit;
import se.talmevia.util.Utils;

public class FilterObjectListView<T extends Identifiable> extends ListView {

    /**
     * Maps each item's id, widened to long, to the item; setData fills it, and clicks use it to
     * turn selected ids back into items.
     */
    LinkedHashMap<Long, T> idToData;

    /**
     * allData is the full, unfiltered list that each filter pass reads; visibleData is what the
     * adapter shows.
     */
    List<T> allData;
    List<T> visibleData;
    /**
     * Holds selected ids, including ones the filter currently hides, in the order they were
     * selected or passed to setSelectedItems.
     */
    List<Long> selectedIds = new ArrayList<>();
    FilterObjectAdapter adapter;
    private SelectedItemsChangedListener<T> selectedItemsChangedListener;
    private String filterText = "";

    public FilterObjectListView(Context context) {
        super(context);
    }

    public FilterObjectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterObjectListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FilterObjectListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setSelectedItemsChangedListener(SelectedItemsChangedListener<T> listener) {
        this.selectedItemsChangedListener = listener;
    }

    /**
     * Replaces the data while keeping the same visibleData instance, since the adapter holds it by
     * reference, and tells the adapter. allData gets a new list, so a filter pass still reading the
     * old one on its worker thread is not disturbed.
     */
    public void setData(ArrayList<T> newData) {
        if (idToData == null) {
            idToData = new LinkedHashMap<>();
        } else {
            idToData.clear();
        }
        if (visibleData == null) {
            visibleData = new ArrayList<>(newData);
        } else {
            visibleData.clear();
            visibleData.addAll(newData);
        }
        allData = new ArrayList<>(newData);

        // Each item must have a non-null id; when two items share an id, the later one is kept in
        // the map.
        for (T t : newData) {
            idToData.put(t.getId().longValue(), t);
        }

        if (adapter == null) {
            adapter = new FilterObjectAdapter(getContext(),
                    android.R.layout.simple_list_item_multiple_choice,
                    android.R.id.text1);
            setChoiceMode(CHOICE_MODE_MULTIPLE);
            setTextFilterEnabled(true);
            setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Restores the checked marks from selectedIds, because ListView keeps checks by position
        // and positions change with new data.
        for (int i = 0; i < visibleData.size(); i++) {
            setItemChecked(i, selectedIds.contains(getItemIdAtPosition(i)));
        }
    }

    /**
     * Before setData has created the adapter, the call is ignored and the text is not kept.
     */
    public void setFilter(String filterText) {
        if (adapter != null) {
            this.filterText = filterText;
            this.adapter.getFilter().filter(filterText);
        }
    }

    /**
     * Runs the filter again with the last text, so changes to the business units or the selection
     * are taken into account.
     */
    public void updateFilter() {
        if (adapter != null) {
            this.adapter.getFilter().filter(this.filterText);
        }
    }

    /**
     * Returns the selected ids rather than the ListView's own checked positions, so selected items
     * hidden by the filter are included.
     */
    public long[] getCheckedItemIds() {
        long[] a = new long[selectedIds.size()];
        for (int i = 0; i < selectedIds.size(); i++) {
            a[i] = selectedIds.get(i);
        }
        return a;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // selectedIds.remove(id) boxes the long to a Long and removes by value, not by index, so a
        // click toggles the id in or out.
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
        if (selectedItemsChangedListener != null) {
            // Builds the selection in selectedIds order. An id that is not in idToData, such as
            // one set through setSelectedItems but absent from the data, gives a null entry.
            List<T> selection = new ArrayList<>(selectedIds.size());
            for (Long i : selectedIds) {
                selection.add(idToData.get(i));
            }
            selectedItemsChangedListener.onSelectedItemsUpdated(selection);
        }
        return super.performItemClick(view, position, id);
    }

    /**
     * Overrides ListView so that the checked state comes from selectedIds, using the adapter id
     * for that visible position.
     */
    public boolean isItemChecked(int i) {
        return selectedIds.contains(adapter.getItemId(i));
    }

    public void setSelectedItems(List<Integer> integers) {
        selectedIds = new ArrayList<>();
        for (Integer i : integers) {
            selectedIds.add(i.longValue());
        }
        if (visibleData != null) {
            for (int i = 0; i < visibleData.size(); i++) {
                setItemChecked(i, selectedIds.contains(getItemIdAtPosition(i)));
            }
        }
    }


    public interface SelectedItemsChangedListener<T> {
        public void onSelectedItemsUpdated(List<T> selectedItems);
    }

    class FilterObjectAdapter extends ArrayAdapter<T> implements Filterable {
        private Filter filter;

        FilterObjectAdapter(Context c, int i, int id) {
            super(c, i, id, visibleData);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            // Returns -1 for a position past the end of visibleData; for example, with 3 visible
            // items, position 3 gives -1.
            return visibleData.size() >= position + 1 ? visibleData.get(position).getId() : -1;
        }

        public Filter getFilter() {
            if (filter == null) {
                filter = new Filter() {
                    CharSequence lastFilter;

                    @Override
                    protected FilterResults performFiltering(CharSequence charSequence) {
                        FilterResults filterResults = new FilterResults();

                        try {
                            List<T> filteredObjects = new ArrayList<>();
                            for (T t : allData) {
                                // The text match is a case-insensitive substring test on toString,
                                // so "yo" keeps "Yoga"; empty text lets every item through.
                                if (!Utils.isEmpty(charSequence) && !t.toString().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                                    continue;
                                }
                                // The view's context must be a BaseActivity, since the selected
                                // business unit ids come from it.
                                BaseActivity activity = (BaseActivity) getContext();
                                ArrayList<Integer> businessUnitIds = activity.getSelectedBusinessUnitIds();
                                // unselected items with units are only shown when they share a selected business unit
                                if (!selectedIds.contains(t.getId().longValue()) && businessUnitIds.size() > 0 && (t instanceof IdentifiableWithUnit) && (((IdentifiableWithUnit) t).getUnits() != null)) {
                                    // Example: selected units [3] and item units [1, 3] leave [3]
                                    // after retainAll, so the item is shown, while item units [1,
                                    // 2] hide it. Selected items, items without units, and every
                                    // item when no units are selected all pass.
                                    List<Integer> ids = new ArrayList<Integer>(((IdentifiableWithUnit) t).getUnits());
                                    ids.retainAll(businessUnitIds);
                                    if (ids.size() > 0) {
                                        filteredObjects.add(t);
                                    }
                                } else {
                                    filteredObjects.add(t);
                                }

                            }
                            lastFilter = charSequence;
                            filterResults.values = filteredObjects;
                            filterResults.count = filteredObjects.size();
                        } catch (Exception e) {
                            Log.d("brpdebug", "stuff", e);
                        }
                        return filterResults;
                    }

                    @Override
                    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                        // Runs on the UI thread. visibleData is refilled in place because the
                        // adapter holds that list, and then the checks are reapplied by position.
                        visibleData.clear();
                        visibleData.addAll((Collection<? extends T>) filterResults.values);
                        notifyDataSetChanged();
                        for (int i = 0; i < visibleData.size(); i++) {
                            setItemChecked(i, selectedIds.contains(getItemId(i)));
                        }
                    }
                };
            }
            return filter;
        }
    }
}
