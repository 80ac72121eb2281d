package vn.obbetia.skyworthservice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Home rows: icon, title and description; the title view's tag holds the item's menu index.
 */
public class CustomAdapterEx extends CustomAdapter {

	public CustomAdapterEx(Context context, List<RowItem> rowItems) {
		super(context, rowItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		RowItem item = rowItems.get(position);
		TextView desc = (TextView) view.findViewById(R.id.desc);
		desc.setText(item.getDesc());
		desc.setVisibility(View.VISIBLE);
		view.findViewById(R.id.title).setTag(item.getIndex());
		return view;
	}
}
