/*
 * Builds a home screen that lists each entry with a non-empty description from the titles, icons_1
 * and descriptions resource arrays. Rows come from CustomAdapterEx but are inflated one by one
 * into a plain LinearLayout instead of a ListView, so all of them exist at once. Tapping a row's
 * title reads a position from that title's tag and hands it to updateDisplay, which starts an
 * activity with the position as the "pos" extra.
 */
package vn.obbetia.skyworthservice;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
	private CustomAdapterEx adapter;
	private ListView mDrawerList;
	private List<RowItem> rowItems;
	private LinearLayout mLinearLayout;	
	View rootView;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.home_fragment, container, false);		
		String[] menutitles = getResources().getStringArray(R.array.titles);
		TypedArray menuIcons = getResources().obtainTypedArray(R.array.icons_1);
		String[] descs = getResources().getStringArray(R.array.descriptions);
		rowItems = new ArrayList<RowItem>();

		// Walks descs, so titles and icons_1 must have at least as many entries. Index i goes to
		// RowItem unchanged, so skipped entries leave gaps instead of renumbering: with descs {"",
		// "a", "b"} the rows get 1 and 2.
		for (int i = 0; i < descs.length; i++) {
			if (!descs[i].isEmpty()) {
				RowItem items = new RowItem(menutitles[i],
						menuIcons.getResourceId(i, -1), "", descs[i], i); 
				rowItems.add(items);
			}
		}
		// Released once every icon id is read; getResourceId yields -1 for an entry that has no
		// resource.
		menuIcons.recycle();

		// Initialize an Adapter
		adapter = new CustomAdapterEx(rootView.getContext(), rowItems);

		// get LinearLayout
		mLinearLayout = (LinearLayout) rootView.findViewById(R.id.ln_layout);

		// Get adapter's count
		int adapterCount = adapter.getCount();

		// Create as many items as the Adapter has
		for (int i = 0; i < adapterCount; i++) {

			// getView() Will return the view with your design plus the data
			View v = adapter.getView(i, null, null);

			// set click listener on the title text view
			TextView tv = (TextView) v.findViewById(R.id.title);
			// Only the title text reacts to taps; the rest of the row has no listener.
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
					int pos=0;
					// findViewById also matches the view it is called on, so this reads the tapped
					// title's own tag. A missing or empty tag leaves pos at 0, which updateDisplay
					// ignores, and a non-numeric tag makes parseInt throw NumberFormatException.
					Object tag=v.findViewById(R.id.title).getTag();
					if (tag != null && !tag.toString().isEmpty()){
						 pos = Integer.parseInt(tag.toString());
					}					
					updateDisplay(pos);										
				}

			});

			mLinearLayout.addView(v);
		}
		return rootView;
	}
	private void updateDisplay(int position) {	
		if (position < 1 ) return ;		
		Intent intent = null;
				
		// Positions 2, 3, 4 and 7 open their own screens. Any other position from 1 up opens
		// SecondActivity, and each screen receives the position as "pos".
		switch (position) {			
			case 2: {
				intent = new Intent(rootView.getContext(), ActivatedActivity.class);
				break;
			}
			case 3: {
				intent = new Intent(rootView.getContext(), CheckWarrantyActivity.class);
				break;
			}
			case 4: {
				intent = new Intent(rootView.getContext(), WarrantyRegistrationActivity.class);
				break;
			}
		
			case 7: {
				intent = new Intent(rootView.getContext(), ChatActivity.class);
				break;
			}			
			default: {
				intent = new Intent(rootView.getContext(), SecondActivity.class);
				break;
			}
		}
		
		if (intent != null){
			intent.putExtra("pos", position);			
			startActivity(intent);
		}
	}	
	/**
	 * Forwards a list item's position to updateDisplay unchanged.
	 */
	class SlideitemListener implements ListView.OnItemClickListener {
		public SlideitemListener() {}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
			updateDisplay(position);			
		}
	}	
}
