/*
 * Opens the icon picker on its own and follows one search from a typed prefix to a chosen icon.
 * The grid starts with every bundled icon, and the search view suggests names. A submitted query
 * narrows the grid, and a tap finishes the activity with the icon's drawable id as its result.
 */
package com.zenrotro.quicktask.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.zenrotro.quicktask.R;

import iconpicker.IconAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zenrotro.quicktask.TaskerHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The icon picker: the grid of bundled icons, suggestions by name prefix, the filter on submit and
 * the chosen drawable handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectImageActivityTest {

    @Test
    public void suggestsByPrefixFiltersOnSubmitAndReturnsTheChosenIcon() throws Exception {
        final SelectImageActivity activity = Robolectric.buildActivity(SelectImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectImageActivity.class)).setup().get();
        final GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(IconAdapter.icons.length, grid.getCount());
        // The activity's private sortDone flag is read by reflection, and searching starts only
        // after it turns true.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "sortDone"));

        final SearchView search = (SearchView) shadowOf(activity).getOptionsMenu()
                .findItem(R.id.search_menu).getActionView();
        // The query is typed in upper case and not submitted; the expected names come back in
        // lower case and sorted.
        search.setQuery("WEATHER_S", false);
        // Moves the main looper clock 350 ms ahead so delayed suggestion work runs before the
        // cursor is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        final Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        final List<String> names = new ArrayList<>();
        while (suggestions.moveToNext()) {
            names.add(suggestions.getString(suggestions.getColumnIndex("imageName")));
        }
        assertEquals(List.of("weather_snowy", "weather_sunny", "weather_sunset", "weather_sunset_down",
                "weather_sunset_up"), names);

        // Submitting filters the grid itself; three of the five suggested names share the longer
        // prefix weather_suns.
        search.setQuery("weather_suns", true);
        waitFor(() -> grid.getCount() == 3);
        final Resources resources = activity.getResources();
        final ListAdapter icons = grid.getAdapter();
        for (int i = 0; i < icons.getCount(); i++) {
            // Grid items are drawable resource ids, checked here through their entry names.
            assertTrue(resources.getResourceEntryName((Integer) icons.getItem(i)).startsWith("weather_suns"));
        }

        final View second = grid.getAdapter().getView(1, null, grid);
        grid.performItemClick(second, 1, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The extra "image_result" carries the id of the tapped item at position 1.
        assertEquals(icons.getItem(1), shadowOf(activity).getResultIntent().getIntExtra("image_result", 0));
    }
}
