/*
 * Shows a profile form for the chat user next to a navigation drawer. The form is filled from the
 * user held by the application's preference manager. Save validates the ID, name and phone fields
 * and stores the entered values, while Logout stores a user with every field blank; both then open
 * ChatActivity and close this screen. The drawer is built from the titles, icons and pageurl
 * arrays, and a tapped entry goes to openItem, which starts an activity, swaps in a fragment or
 * opens a page link by position.
 */
package vn.obbetia.skyworthservice;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import vn.obbetia.skyworthservice.livechat247.ChatUser;
import vn.obbetia.skyworthservice.livechat247.ObbetiaApplication;

@SuppressLint("NewApi")
public class LoginActivity extends Activity {
	private CustomAdapter adapter;
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	String[] menutitles, pageUrl;
	TypedArray menuIcons;
	private List<RowItem> rowItems;
	private ActionBarDrawerToggle mDrawerToggle;
	private EditText inputName, fullName, txtEmail, txtPhone;
	private Button btnSave, btnLogout;
	/**
	 * Set by openItem: after each call it is true only when the position was 9, because the reset
	 * after the switch overrides the true set for position 2.
	 */
	private boolean itMe ;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the layout is set; when it is null the four fields stay empty, as the block
		// below fills them only for a stored user.
		ChatUser user = ObbetiaApplication.getInstance().getPrefManager().getUser();
		setContentView(R.layout.activity_login);
		inputName = (EditText) findViewById(R.id.txtAgencyId);
		fullName = (EditText) findViewById(R.id.txtAgencyName);
		txtEmail =(EditText) findViewById(R.id.txtEmail);
		txtPhone =(EditText) findViewById(R.id.txtPhoneNumber);
		if (user !=null){
			 inputName.setText(user.getUserId());
			 fullName.setText(user.getFullName());
			 txtEmail.setText(user.getEmail());
			 txtPhone.setText(user.getPhoneNumber());
		}
		btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Login(0);
			}
		});
		btnLogout = (Button) findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Login(1);
			}
		});
		// Initialize menu
		menutitles = getResources().getStringArray(R.array.titles);
		menuIcons = getResources().obtainTypedArray(R.array.icons);
		pageUrl = getResources().getStringArray(R.array.pageurl);
				
		// Initialize nav drawer list
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_activated);
		mDrawerList = (ListView) findViewById(R.id.slider_list_activated);

		// Initialize var that contain list menu
		rowItems = new ArrayList<RowItem>();

		// loop with var to add item into array
		for (int i = 0; i < menutitles.length; i++) {
			// Uses the three-argument RowItem, so pageurl needs at least as many entries as
			// titles; the list index equals the drawer position that openItem later reads back.
			RowItem items = new RowItem(menutitles[i],
					menuIcons.getResourceId(i, -1), pageUrl[i]);
			rowItems.add(items);
		}

		// recycle the array
		menuIcons.recycle();

		// Initiallize adapter to add item into listview
		adapter = new CustomAdapter(getApplicationContext(), rowItems);

		// Initialize setup adapter to drawerlist
		mDrawerList.setAdapter(adapter);

		// On click item listener
		mDrawerList.setOnItemClickListener(new SlideitemListener());

		// Enabling action bar to navigation drawer toggle Icon
		getActionBar().setDisplayHomeAsUpEnabled(false);
		// Home taps then reach onOptionsItemSelected, where the drawer toggle consumes them.
		getActionBar().setHomeButtonEnabled(true);

		// Set custom title
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.mainactivity);
		actionBar.setCustomView(R.layout.actionbar_custom);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, // nav menu toggle icon
				R.string.app_name, // nav drawer open - description for
									// accessibility
				R.string.app_name // nav drawer close - description for
									// accessibility
		) {
			public void onDrawerClosed(View view) {
				// calling onPrepareOptionsMenu()
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				// calling onPrepareOptionsMenu()
				invalidateOptionsMenu();
			}

		};

		// Registering the toggle as the drawer listener is what makes the open and close callbacks
		// above run.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	class SlideitemListener implements ListView.OnItemClickListener {

		public SlideitemListener() {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			openItem(position);
		}
	}

	/**
	 * Named openItem, as Context.updateDisplay(int) is taken since API 34.
	 * The drawer is closed first. Position 2 swaps a fragment in place, 6 follows only "facebook:"
	 * links, 9 opens nothing, and unlisted positions open SecondActivity.
	 */
	private void openItem(int position) {

		mDrawerLayout.closeDrawer(mDrawerList);

		FragmentManager fragmentManager;
		FragmentTransaction fragmentTransaction;
		Intent intent = null;
		switch (position) {
		case 0: {
			intent = new Intent(LoginActivity.this, MainActivity.class);
			break;
		}
		case 2: {
			itMe = true;
			fragmentManager = getFragmentManager();
			Bundle data = new Bundle();
			data.putInt("pos", position);
			Fragment fragment = new ActivatedFragment();
			fragment.setArguments(data);
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.frame_container_activated,
					fragment);
			// Added to the back stack, so Back removes the ActivatedFragment before leaving the
			// activity; intent stays null, so nothing else starts.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		}
		case 3: {
			intent = new Intent(LoginActivity.this,
					CheckWarrantyActivity.class);
			break;
		}
		case 4: {
			intent = new Intent(LoginActivity.this,
					WarrantyRegistrationActivity.class);
			break;
		}
		case 6: {
			itMe = false;
			// Reads the URL stored for drawer row 6; every "facebook:" prefix is stripped, so
			// "facebook:12345" becomes id "12345". Any other URL is ignored and nothing opens.
			String url = rowItems.get(position).getPageUrl();
			if (url.indexOf("facebook:") > -1)
				openFacebookApp(url.replace("facebook:", ""));
			break;
		}
		case 7: {
			intent = new Intent(LoginActivity.this, ChatActivity.class);
			break;
		}
		case 9: {
			itMe = true;
			break;
		}
		default: {
			intent = new Intent(LoginActivity.this, SecondActivity.class);
			break;
		}
		}
		if (position!=9) itMe = false;
		// Cases 2, 6 and 9 leave intent null, so only the other positions start an activity.
		if (intent != null) {
			intent.putExtra("pos", position);
			startActivity(intent);
		}
	}

	/**
	 * Checks the ID, name and phone fields after trimming; email is optional. Each empty field
	 * adds its label, stripped of "*", plus a comma, and the regex drops one trailing or leading
	 * comma: labels A and C give "A,C," and then "A,C", appended to the prompt. The dialog is
	 * shown and false returned, so Login stops before storing.
	 */
	private boolean validateName() {
		String sMsg = "";
		String sValidateMsg = getResources().getString(R.string.msg_pls_enter);
		if (inputName.getText().toString().trim().isEmpty()) {
			sMsg += getResources().getString(R.string.agency_id)
					.replace("*", "") + ",";
		}
		
		if (fullName.getText().toString().trim().isEmpty()){
			sMsg += getResources().getString(R.string.agency_name)
					.replace("*", "") + ",";
		}
		if (txtPhone.getText().toString().trim().isEmpty()) {
			sMsg += getResources().getString(R.string.phone_number)
					.replace("*", "") + ",";
		}
		if (!sMsg.isEmpty()) {
			sMsg = sValidateMsg + sMsg.replaceAll(",$|^,", "");
			Utils.showDialog(LoginActivity.this,
					getResources().getString(R.string.information), sMsg);
			return false;
		}
		return true;
	}

	/**
	 * Flag 0 validates the form and stores the entered text as typed, untrimmed; any other flag
	 * skips validation and stores a user whose four fields are all empty. Either way ChatActivity
	 * starts next and finish removes this screen from the back stack.
	 */
	private void Login(int flag) {
		if (flag == 0 && !validateName()) return;	
		ChatUser user = new ChatUser();
		if (flag == 0) {
			user.setUserId(inputName.getText().toString());
			user.setFullName(fullName.getText().toString());
			user.setPhoneNumber(txtPhone.getText().toString());
			user.setEmail(txtEmail.getText().toString());
		}
		else{
			user.setUserId("");
			user.setFullName("");
			user.setPhoneNumber("");
			user.setEmail("");
		}
		// Storing user in shared preferences
		ObbetiaApplication.getInstance().getPrefManager().storeUser(user);		
		// Starting ChatActivity
		startActivity(new Intent(getApplicationContext(), ChatActivity.class));
		finish();
	}

	/**
	 * Makes the soft keyboard show only when the view actually took focus.
	 */
	private void requestFocus(View view) {
		if (view.requestFocus()) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	private void openFacebookApp(String id) {
		String facebookUrl = "https://www.facebook.com/"+ id;
		try {
			int versionCode = this.getApplicationContext()
					.getPackageManager()
					.getPackageInfo("com.facebook.katana", 0).versionCode;
			if (!id.isEmpty()) {
				// Open facebook page by its id
				Uri uri = Uri.parse("fb://page/" + id);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else if ((versionCode >= 3002850) && (facebookUrl.isEmpty() == false)) {
				// open page by URL
				Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else {
				// open page in an external browser.
				Uri uri = Uri.parse(facebookUrl);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Facebook App not installed : open facebook
			// mobile page in an external browser.
			Uri uri = Uri.parse(facebookUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Activate the navigation drawer toggle
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		// The settings item is consumed with no action.
		case R.id.action_settings:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// the settings item is always hidden
		menu.findItem(R.id.action_settings).setVisible(false);
		return super.onPrepareOptionsMenu(menu);

	}

}
