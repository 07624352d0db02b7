package com.obvinia.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each FailedItem as its file name with a checkbox.
 */
public class FailedDeleteAdapter extends BaseAdapter {
    private final List<FailedItem> items;
    private final Context context;

    public FailedDeleteAdapter(List<FailedItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an id names a different item once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row keeps its old views, and only the text and checkbox below are set again.
        if (row == null) {
            // Passing parent with false applies its layout parameters without attaching the row.
            // The list attaches the row itself.
            row = LayoutInflater.from(context).inflate(R.layout.failed_delete_item, parent, false);
        }
        FailedItem item = items.get(position);
        ((TextView) row.findViewById(R.id.failed_delete_item_name)).setText(item.getName());
        ((CheckBox) row.findViewById(R.id.failed_delete_item_checkbox)).setChecked(item.isChecked());
        return row;
    }
}
