/*
 * Lists the scan records from the app database, one row per scan. onCreate takes a cursor from
 * UILApplication's database, hands it to a CursorAdapter, and shows the empty view instead when
 * there are no rows. bindView turns each row's columns into an outcome line and a detail line, and
 * onDestroy releases the cursor through the adapter.
 */
package com.talvivo.gloantivirus;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.systweak.androidantimalware.AppHelper;

/**
 * The scans the scanner recorded in MalwareDatabase, newest first: when, how it ended (stopped
 * or completed, with or without threats), how much was scanned and which threats were found.
 */
public class History extends BaseActivity {

    /**
     * Kept so that onDestroy can reach the cursor the adapter holds.
     */
    private HistoryAdapter adapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.history;
    }

    @Override
    protected boolean hasBackNavigation() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.history_title));
        ListView list = (ListView) findViewById(R.id.history_list);
        Cursor results = UILApplication.getInstance().database.getScanResults();
        adapter = new HistoryAdapter(this, results);
        list.setAdapter(adapter);
        // A null cursor is handled like an empty one; the adapter still receives it and simply
        // shows no rows.
        if (results == null || results.getCount() == 0) {
            list.setVisibility(View.GONE);
            findViewById(R.id.history_empty).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * One two-line row per recorded scan.
     */
    private class HistoryAdapter extends CursorAdapter {

        HistoryAdapter(Context context, Cursor cursor) {
            // Flags 0 register no content observer, so the list does not refresh by itself when
            // new scans are recorded while it is open.
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView outcomeTxt = (TextView) view.findViewById(android.R.id.text1);
            TextView detailsTxt = (TextView) view.findViewById(android.R.id.text2);
            // Read once per row and used only by the two threat outcomes.
            int malwareCount = cursor.getInt(cursor.getColumnIndex("malware_count"));
            outcomeTxt.setText(outcome(cursor.getInt(cursor.getColumnIndex("result_type")), malwareCount));

            String details = getString(R.string.history_details,
                    cursor.getString(cursor.getColumnIndex("date")),
                    cursor.getInt(cursor.getColumnIndex("total_count")),
                    cursor.getString(cursor.getColumnIndex("duration")));
            // Names are stored comma-terminated, e.g. "a,b,".
            String names = cursor.getString(cursor.getColumnIndex("malware_names"));
            if (!TextUtils.isEmpty(names)) {
                // Example: "a,b," loses its last comma to become "a,b" and is shown as "a, b". A
                // value without the trailing comma is used as it is.
                if (names.endsWith(",")) {
                    names = names.substring(0, names.length() - 1);
                }
                details = details + "\n" + getString(R.string.history_threats, names.replace(",", ", "));
            }
            detailsTxt.setText(details);
        }

        /**
         * resultType is the AppHelper.ScanType ordinal the scanner stored.
         */
        private String outcome(int resultType, int malwareCount) {
            // resultType must be a valid index into ScanType.values(); any other number throws.
            switch (AppHelper.ScanType.values()[resultType]) {
                case SI:
                    return getString(R.string.history_outcome_stopped_clean);
                case SCC:
                    return getString(R.string.history_outcome_completed_clean);
                case SIM:
                    return getString(R.string.history_outcome_stopped_threats, malwareCount);
                // Any other ScanType constant, including the completed-with-threats case, lands
                // here.
                default:
                    return getString(R.string.history_outcome_completed_threats, malwareCount);
            }
        }
    }
}
