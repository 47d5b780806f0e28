/*
 * Lets the user pick an image from a grid and returns its drawable resource id to the caller as
 * the "image_result" extra with RESULT_OK. The names from R.array.image_names are sorted
 * case-insensitively on a background task. Only after that sort finishes does typing in the
 * action-bar SearchView give prefix suggestions, which are found by binary search over the sorted
 * array and delayed through a Handler. Submitting a query or picking a suggestion filters the
 * grid's IconAdapter, and collapsing the search item clears that filter. The up button ends with
 * RESULT_CANCELED.
 */
package com.zenrotro.quicktask.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import com.zenrotro.quicktask.R;

import iconpicker.IconAdapter;

import java.util.Arrays;

public class SelectImageActivity extends Activity implements AdapterView.OnItemClickListener {

    private IconAdapter imageAdapter;
    private SimpleCursorAdapter suggestionAdapter;
    /**
     * Sorted in place by SortImagesTask, so the binary search in updateSuggestions gives correct
     * results only once sortDone is true.
     */
    private String[] imageNames;
    private SortImagesTask sortTask;
    /**
     * Set in onPostExecute. It gates suggestions and tells onDestroy whether the sort task still
     * needs cancelling.
     */
    private boolean sortDone = false;

    private Handler handler;
    private SearchRunnable searchRunnable;

    private SearchView searchView;

    /**
     * One instance is reused for every keystroke: the pending post is removed and the instance is
     * reposted with the newest query, so only the text left after a pause is searched.
     */
    private class SearchRunnable implements Runnable {

        private String query;

        public void setQuery(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            updateSuggestions(query);
        }
    }

    /**
     * Builds a cursor of every name that starts with query, ignoring case, and hands it to the
     * suggestion adapter. The array is sorted with the same comparator, so all matches form one
     * contiguous run that begins at the binary-search insertion point.
     */
    private void updateSuggestions(String query) {

        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, "imageName"});

        int insertionPoint = Arrays.binarySearch(imageNames, query, String.CASE_INSENSITIVE_ORDER);

        int idx;
        // A miss returns -(insertion point)-1, which is turned back here. Example: query "ca" over
        // {"apple","bird","cake","cat"} returns -3, so idx is 2, and the loop then adds "cake" and
        // "cat".
        if (insertionPoint < 0) {
            idx = (insertionPoint+1) * -1;
        } else {
            idx = insertionPoint;
        }

        while (idx < imageNames.length && imageNames[idx].toLowerCase().startsWith(query.toLowerCase())) {
            // The row id is the index in the sorted array. Picked suggestions are read back by the
            // imageName column, not by this id.
            cursor.addRow(new Object[]{idx, imageNames[idx]});
            idx++;
        }

        suggestionAdapter.changeCursor(cursor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_image_activity);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        GridView gridview = (GridView) findViewById(R.id.gridview);
        imageAdapter = new IconAdapter(this);
        gridview.setAdapter(imageAdapter);
        gridview.setOnItemClickListener(this);

        imageNames = getResources().getStringArray(R.array.image_names);
        handler = new Handler();
        searchRunnable = new SearchRunnable();
        sortTask = new SortImagesTask();
        // The task sorts this same array object in place, so imageNames itself becomes sorted.
        sortTask.execute(imageNames);

        String[] fromColumns = {"imageName"};
        int[] toViews = {android.R.id.text1};
        // Starts with no cursor. updateSuggestions supplies one after the first delayed query.
        suggestionAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                null,
                fromColumns,
                toViews,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search_menu);
        searchView = (SearchView) searchItem.getActionView();
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // A null constraint resets the grid filter when the search item collapses.
                imageAdapter.getFilter().filter(null);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                imageAdapter.getFilter().filter(query);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Before the sort finishes, text changes are ignored and no suggestions appear.
                if (sortDone) {
                    handler.removeCallbacks(searchRunnable);
                    searchRunnable.setQuery(newText);
                    // Removing the pending callback first means fast typing searches only once,
                    // 300 ms after the last change.
                    handler.postDelayed(searchRunnable, 300L);
                }

                return true;
            }
        });
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {

                Cursor cursor = (Cursor) suggestionAdapter.getItem(position);
                String name = cursor.getString(cursor.getColumnIndex("imageName"));

                // Passing true submits the query, so onQueryTextSubmit filters the grid by the
                // chosen name.
                searchView.setQuery(name, true);
                searchView.clearFocus();

                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {

                Cursor cursor = (Cursor) suggestionAdapter.getItem(position);
                String name = cursor.getString(cursor.getColumnIndex("imageName"));

                searchView.setQuery(name, true);
                searchView.clearFocus();

                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A finished task needs no cancel. An unfinished one is cancelled with interruption
        // allowed.
        if (!sortDone) {
            sortTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int idx, long id) {

        int drawableResId = imageAdapter.getItem(idx);
        // The result is put on the launching intent itself, which is then returned to the caller.
        getIntent().putExtra("image_result", drawableResId);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class SortImagesTask extends AsyncTask<String[], Void, Void> {

        @Override
        protected Void doInBackground(String[]... strings) {

            Arrays.sort(strings[0], String.CASE_INSENSITIVE_ORDER);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, the same thread on which onQueryTextChange
            // reads the flag.
            sortDone = true;
        }
    }
}
