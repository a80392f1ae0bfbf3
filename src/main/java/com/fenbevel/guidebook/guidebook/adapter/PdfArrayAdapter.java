/*
 * Adapter that shows each string of the given list in the txt TextView of the list_item layout,
 * one row per entry. The list is read by position when a row is built, so changes to it appear
 * when rows are next drawn.
 */
package com.fenbevel.guidebook.guidebook.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenbevel.guidebook.guidebook.R;

import java.util.List;

public class PdfArrayAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final List<String> list;

    public PdfArrayAdapter(Activity context, List<String> list) {
        super(context, R.layout.list_item, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call and the passed-in recycled view is not reused.
        View rowView = inflater.inflate(R.layout.list_item, null, true);
        TextView txtTitle = rowView.findViewById(R.id.txt);

        txtTitle.setText(list.get(position));
        return rowView;
    }


}
