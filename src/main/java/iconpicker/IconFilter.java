package iconpicker;

import android.content.res.Resources;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters an IconAdapter down to the icons whose drawable name starts with the query, ignoring
 * case, the way the search suggestions match. A null or empty query restores every icon.
 */
public class IconFilter extends Filter {

    private final IconAdapter adapter;

    public IconFilter(IconAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        final List<Integer> matches = new ArrayList<>();
        final String prefix = constraint == null ? "" : constraint.toString().toLowerCase();
        final Resources resources = adapter.getContext().getResources();
        for (Integer icon : IconAdapter.icons) {
            if (resources.getResourceEntryName(icon).toLowerCase().startsWith(prefix)) {
                matches.add(icon);
            }
        }
        final FilterResults results = new FilterResults();
        results.values = matches;
        results.count = matches.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll((List<Integer>) results.values);
        adapter.notifyDataSetChanged();
    }
}
