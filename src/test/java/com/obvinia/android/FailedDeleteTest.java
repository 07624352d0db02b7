/*
 * Robolectric tests for the screen that lists rows of the failed_delete table and is reached from
 * the main screen's options menu. The setup writes three paths straight into the SQLite file,
 * opens the screen through its menu item, and keeps the screen's ListView in a field that the
 * checked helper and each test read. The tests tap rows and press the select-all, select-none and
 * remove-selected buttons. They then compare checkbox states, the list count and what the DAO
 * returns afterwards.
 */
package com.obvinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.obvinia.android.data.AMDatabase;
import com.obvinia.android.data.FailedDeleteEntry;
import com.obvinia.device.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FailedDeleteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private ListView list;

    @Before
    public void openFromTheMenu() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.boot(app, tmp.getRoot());
        // The result of this read is thrown away and only the call's side effect matters:
        // openDatabase below passes flags 0, which opens read-write without the create flag, so
        // the database file must already exist.
        Host.offMain(() -> AMDatabase.getInstance(app).failedDeleteDao().getAll());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("am_database").getPath(), null, 0);
        // The rows go in this order, and the tests expect the list to show them in the same order,
        // which puts b.apk at position 1.
        for (String name : new String[]{"/storage/a.apk", "/storage/b.apk", "/storage/c.apk"}) {
            db.execSQL("INSERT INTO failed_delete (file_name) VALUES (?)", new Object[]{name});
        }
        db.close();
        MainActivity main = Host.openMainScreen(app);
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        // performIdentifierAction sends the item through the activity's menu handling the same way
        // a tap on it would.
        menu.performIdentifierAction(R.id.menu_failed, 0);
        Host.waitIdle(app, 5000);
        // The list is looked up only once, here; a test that launches its own activity must look
        // it up again, as the loading test does.
        list = Host.current().findViewById(android.R.id.list);
    }

    /**
     * row is an index among the ListView's child views, not an adapter position, so the row's view
     * must already be laid out.
     */
    private boolean checked(int row) {
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.failed_delete_item_checkbox)).isChecked();
    }

    @Test
    public void listsTheFailedDeletesAndTappingARowTogglesIt() throws Exception {
        assertTrue(Host.current() instanceof FailedDeleteActivity);
        assertEquals(3, list.getCount());
        assertEquals("/storage/b.apk", ((TextView) list.getChildAt(1).findViewById(R.id.failed_delete_item_name)).getText().toString());

        // Position 1 and id 1 both point at b.apk. The second tap must clear the box again, and
        // row 0 is never touched.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(checked(1));
        assertFalse(checked(0));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertFalse(checked(1));
    }

    @Test
    public void selectAllWhileTheListIsStillLoadingLeavesTheLoadedRowsUnchecked() throws Exception {
        CountDownLatch loading = new CountDownLatch(1);
        // execute() queues this task on AsyncTask's default serial executor, so any AsyncTask the
        // activity starts waits behind it until the latch opens.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    loading.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        FailedDeleteActivity activity = (FailedDeleteActivity) Host.launch(FailedDeleteActivity.class, new Intent(app, FailedDeleteActivity.class));
        try {
            activity.findViewById(R.id.failed_select_all).performClick();
        } finally {
            loading.countDown();
        }
        // Loading can only finish after the latch opens. All three rows must then arrive
        // unchecked, so a select-all pressed before the data existed must not mark rows that load
        // later.
        Host.waitIdle(app, 5000);

        list = activity.findViewById(android.R.id.list);
        assertEquals(3, list.getCount());
        assertFalse(checked(0) || checked(1) || checked(2));
    }

    @Test
    public void selectAllNoneAndRemoveSelected() throws Exception {
        Host.current().findViewById(R.id.failed_select_all).performClick();
        Host.pump(app);
        assertTrue(checked(0) && checked(1) && checked(2));
        Host.current().findViewById(R.id.failed_select_none).performClick();
        Host.pump(app);
        assertFalse(checked(0) || checked(1) || checked(2));

        // Rows 0 and 2 are ticked, so removal must leave only b.apk, both in the table and in the
        // adapter.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        Host.current().findViewById(R.id.failed_remove_selected_rows).performClick();
        Host.waitIdle(app, 5000);

        List<String> left = new ArrayList<>();
        // DAO reads go through Host.offMain here as in the setup, so the database is not touched
        // from the main thread.
        for (FailedDeleteEntry entry : Host.offMain(() -> AMDatabase.getInstance(app).failedDeleteDao().getAll())) {
            left.add(entry.getFileName());
        }
        assertEquals(List.of("/storage/b.apk"), left);
        assertEquals(1, list.getCount());
    }
}
