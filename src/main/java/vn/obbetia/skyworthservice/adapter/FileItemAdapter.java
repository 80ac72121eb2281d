/*
 * Shows attached files by name, one row per FileAttach, and drops an entry when its row is tapped.
 * The adapter keeps the ArrayList it was given, so a removal here also changes the caller's list.
 */
package vn.obbetia.skyworthservice.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import vn.obbetia.skyworthservice.R;
import vn.obbetia.skyworthservice.livechat247.FileAttach;

public class FileItemAdapter extends ArrayAdapter<FileAttach> {
    private ArrayList<FileAttach> fileArrayList;
    private final Context context;

    public FileItemAdapter(Context context, ArrayList<FileAttach> values) {
        super(context, R.layout.list_item_file, values);
        fileArrayList = values;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Casts the context to Activity to get its inflater, so the adapter must be built with
            // an Activity context; rows passed in as convertView are reused.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_item_file, parent, false);
        }
        FileAttach itemObject = fileArrayList.get(position);
        TextView textView = (TextView) convertView.findViewById(R.id.filename);
        textView.setText(itemObject.getFileName());
        // The listener captures this call's position; removing that item and notifying redraws the
        // list with later items shifted up by one.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fileArrayList.remove(position);
                notifyDataSetChanged();

            }
        });
        return convertView;
    }

    public static class ViewHolder {
        public TextView textView;
        public Button button;
    }
}
