package com.obvinia.android;

import android.app.ListActivity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the saved scans, newest first, with their counts.
 */
public class ScanHistoryActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_scan_history);

        DatabaseHelper helper = new DatabaseHelper(this);
        // The rows are copied into strings before the list is shown, so the database is open only
        // for this query.
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> rows = new ArrayList<>();
        try {
            for (ContentValues scan : helper.getScans(db)) {
                // Locale.ENGLISH keeps the digits ASCII on any device locale. A NULL count column
                // gives null, which %d prints as the word null.
                rows.add(String.format(Locale.ENGLISH, "%s: %d infections, %d applications, %d files scanned",
                        scan.getAsString("scan_finished"), scan.getAsInteger("infections"),
                        scan.getAsInteger("packages_scanned"), scan.getAsInteger("files_scanned")));
            }
        } finally {
            db.close();
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
