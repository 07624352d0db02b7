/*
 * Shows the failed-delete records from the app database as a checkable list and lets the user
 * remove the ones they select. LoadFailuresTask reads all records off the UI thread. Then, on the
 * UI thread, it refills the activity's failures list and installs a new adapter and row-click
 * listener. The select buttons set the checked flag on every FailedItem in failures. The remove
 * button passes the checked items to RemoveFailuresTask, which deletes them by file name and then
 * starts a new LoadFailuresTask so the list is rebuilt from the database. The failures list is
 * shared by the activity, the adapter and both tasks, and its contents are only replaced in
 * LoadFailuresTask.onPostExecute.
 */
package com.obvinia.android;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.obvinia.android.data.AMDatabase;
import com.obvinia.android.data.FailedDeleteEntry;

import java.util.ArrayList;
import java.util.List;

public class FailedDeleteActivity extends ListActivity {

    public final static String TAG = FailedDeleteEntry.class.toString();
    private Button selectAllButton = null;
    private Button selectNoneButton = null;
    private Button removeSelectedButton = null;
    /**
     * The list object stays the same for the activity's life. Each load clears and refills it, and
     * each adapter built in LoadFailuresTask wraps this instance, so flag changes made here appear
     * in the list after notifyDataSetChanged.
     */
    private ArrayList<FailedItem> failures = new ArrayList<>();


    /**
     * Changes the model items rather than the row views, then asks the adapter to redraw so each
     * visible CheckBox picks up the new flag.
     */
    private void setAllSelected(boolean isSelected){
        ListView lv = findViewById(android.R.id.list);
        FailedDeleteAdapter adapter = (FailedDeleteAdapter) lv.getAdapter();

        for(int i = 0, len = failures.size(); i < len; i++){
            FailedItem item = failures.get(i);
            item.setChecked(isSelected);
        }

        // No adapter yet while the list is loading.
        if (adapter != null) adapter.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_failed);

        selectAllButton = findViewById(R.id.failed_select_all);
        selectNoneButton = findViewById(R.id.failed_select_none);
        removeSelectedButton = findViewById(R.id.failed_remove_selected_rows);

        setTitle("Malware files that could not be removed");

        // set the contents
        new LoadFailuresTask().execute(this);

        // The listeners are attached while the first load is still running. Until its
        // onPostExecute runs, failures is empty, so select all or none does nothing and remove
        // only triggers a reload.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAllSelected(true);
            }
        });

        selectNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAllSelected(false);
            }
        });

        removeSelectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListView lv = findViewById(android.R.id.list);
                FailedDeleteAdapter adapter = (FailedDeleteAdapter) lv.getAdapter();

                // get a list of all selected items
                ArrayList<FailedItem> removeItems = new ArrayList<>();

                // Checked items are gathered into a separate list, and the task's constructor
                // copies it again, so the task works on a fixed set of items.
                for(int i = 0, len = failures.size(); i < len; i++){
                    FailedItem item = failures.get(i);

                    if(item.isChecked()){
                        removeItems.add(failures.get(i));
                    }
                }

                new RemoveFailuresTask(removeItems).execute(FailedDeleteActivity.this);
            }
        });
    }


    /**
     * Static, so it reaches the activity only through the execute argument. It deletes rows in the
     * background and hands the activity on to onPostExecute, which starts the reload.
     */
    public static class RemoveFailuresTask extends AsyncTask<FailedDeleteActivity, Void, FailedDeleteActivity> {

        private ArrayList<FailedItem> items = new ArrayList<>();

        /**
         * The items are copied into the task's own list; an empty list skips the deletes but still
         * leads to a reload.
         */
        public RemoveFailuresTask(List<FailedItem> _items){
            this.items.addAll(_items);
        }


        @Override
        protected FailedDeleteActivity doInBackground(FailedDeleteActivity... contexts) {
            FailedDeleteActivity self = null;

            // With no argument, self stays null and nothing is deleted; null then reaches
            // LoadFailuresTask, which only logs.
            if (contexts.length > 0) {
                self = contexts[0];
            }

            try {
                Log.d(TAG, "Removing failures");

                if (self == null) {
                    Log.e(TAG, "Unable to remove failures");
                } else {
                    if (items.size() > 0) {
                        AMDatabase db = AMDatabase.peekInstance();
                        for (FailedItem item : items) {
                            // One delete per checked item, matched by file name. An exception ends
                            // the loop with earlier deletes already done, and it is only logged,
                            // so onPostExecute still reloads.
                            db.failedDeleteDao().deleteByFileName(item.getName());
                        }
                    }
                }
            }catch(Exception err){
                Log.e(TAG, "Unable to remove failures", err);
            }

            return self;
        }

        @Override
        protected void onPostExecute(FailedDeleteActivity self){
            try {
                // The reload runs after both successful and failed deletes, so the list is rebuilt
                // from what the database now holds.
                new LoadFailuresTask().execute(self);
            }catch(Exception err){
                Log.e(TAG, "Unable to remove failures", err);
            }
        }
    }





    /**
     * All database work happens in doInBackground; the activity's views and failures list are only
     * touched in onPostExecute, on the UI thread.
     */
    public static class LoadFailuresTask extends AsyncTask<FailedDeleteActivity, Void, FailedDeleteActivity> {
        // Loaded off the UI thread, and handed to the list that the adapter shows on it.
        private final ArrayList<FailedItem> loaded = new ArrayList<>();

        @Override
        protected FailedDeleteActivity doInBackground(FailedDeleteActivity... contexts)
        {
            FailedDeleteActivity self = null;

            if(contexts.length > 0)
            {
                self = contexts[0];
            }

            try {
                Log.d(TAG, "Loading data");

                if (self == null) {
                    Log.e(TAG, "Unable to get data");
                } else {
                    AMDatabase db = AMDatabase.peekInstance();
                    List<FailedDeleteEntry> entries = db.failedDeleteDao().getAll();

                    // A null result from getAll leaves loaded empty, so the list is shown empty.
                    if(entries != null) {
                        for (FailedDeleteEntry entry : entries) {
                            loaded.add(new FailedItem(entry.getFileName()));
                        }
                    }
                }
            }catch(Exception err){
                Log.e(TAG, "Unable to load data", err);
            }

            return self;
        }


        @Override
        protected void onPostExecute(FailedDeleteActivity self){
            try {
                Log.d(TAG, "Loading data");

                if (self == null) {
                    Log.e(TAG, "Unable to get data");
                } else {
                    // The same list is cleared and refilled rather than replaced, so
                    // setAllSelected and the remove handler, which read self.failures, see the new
                    // data.
                    self.failures.clear();
                    self.failures.addAll(loaded);
                    // Each load installs a new adapter and click listener, replacing the previous
                    // ones.
                    FailedDeleteAdapter adapter = new FailedDeleteAdapter(self.failures, self);
                    ListView lv = self.findViewById(android.R.id.list);
                    lv.setAdapter(adapter);

                    lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            FailedItem item = (FailedItem) parent.getAdapter().getItem(position);
                            CheckBox checkBox = view.findViewById(R.id.failed_delete_item_checkbox);

                            // Each tap flips both the model flag and the row's CheckBox, so the
                            // flag that the remove button reads and the visible box stay in step.
                            if(item.isChecked()){
                                checkBox.setChecked(false);
                                item.setChecked(false);
                            }else{
                                checkBox.setChecked(true);
                                item.setChecked(true);
                            }
                        }
                    });
                }
            }catch(Exception err){
                Log.e(TAG, "Unable to load data", err);
            }
        }
    }
}
