/*
 * Binds the authentication URL rows from the content provider into a list through a CursorLoader,
 * checking the row whose id matches the stored default. A row tap moves the adapter's check mark
 * and saves that id through SetupUtility. The detail button and the menu both open
 * ConfigureAuthURLActivity for a result. That result restarts the loader and may move the check
 * mark to a returned id. The broadcast receiver listens only between onStart and onStop.
 */
package evremex.Android.WorkOrder.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.AuthenticationURLCursorAdapter;
import evremex.Android.WorkOrder.data.configuration.AuthenticationURL;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SetupUtility;

/**
 * Lists the stored authentication URLs and checks the default. Tapping a row makes it the default,
 * the detail button edits it and the menu adds a new one.
 */
public class AuthenticationURLListActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Both the edit launch and the new-config launch use this request code, so onActivityResult
	 * handles them the same way.
	 */
	public static final int CONFIGURE_AUTH_URL_ACTIVITY_CODE = 3;

	/**
	 * initLoader and restartLoader must use the same id, so that a restart replaces the loader
	 * that feeds this list.
	 */
	private static final int LOADER_ID = 8;

	public static final String LOG_TAG = "evremex.Android.WorkOrder.activity.AuthenticationURLListActivity";

	private ListView mAuthURLList;

	private AuthenticationURLCursorAdapter mAuthURLCursorAdapter;

	/**
	 * Built once for this activity; it is registered in onStart and unregistered in onStop, so it
	 * gets broadcasts only while the screen is visible.
	 */
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webaddress_list);
		try {
			// The action bar shows the title, so the layout's own title bar is hidden.
			findViewById(R.id.woTitleBar).setVisibility(View.GONE);
			this.setTitle(getResources().getString(R.string.authentication_url));
			mAuthURLList = (ListView) findViewById(R.id.webList);
			mAuthURLList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							try {
								mAuthURLCursorAdapter
										.setSelectedId(id);
								// The id passed in is the cursor row's id, which is the stored
								// URL's id; any failure is shown as an error dialog with the
								// exception message.
								SetupUtility.setDefaultAuthenticationURL(AuthenticationURLListActivity.this, id);
							} catch (Exception e) {
								Common.getSimpleAlertDialog(
										AuthenticationURLListActivity.this,
									getResources().getString(R.string.error), e.getMessage())
										.show();
							}
						}
					});
			// Starts with no cursor; rows appear only when onLoadFinished swaps one in.
			mAuthURLCursorAdapter = new AuthenticationURLCursorAdapter(this, null, 0);
			AuthenticationURL currentAuthURL = SetupUtility
					.getDefaultAuthenticationURL(this);
			// With no stored default, no row is checked until the user taps one.
			if (currentAuthURL != null)
			{
				mAuthURLCursorAdapter.setSelectedId(currentAuthURL
					.getId());
			}
			mAuthURLCursorAdapter
					.setOnConfigDetailButtonClick(new ConfigurationActivity.OnConfigDetailButtonClick() {
						@Override
						public void onButtonClicked(long authURLId) {
							Intent detailIntent = new Intent(
									AuthenticationURLListActivity.this,
									ConfigureAuthURLActivity.class);
							// Only the edit path sends "Id"; the menu's new-config path starts
							// the same screen without it.
							detailIntent.putExtra(
									"Id",
									authURLId);
							startActivityForResult(detailIntent,
									CONFIGURE_AUTH_URL_ACTIVITY_CODE);
							overridePendingTransition(
									R.anim.slide_in_bottom,
									R.anim.no_slide);
						}
					});
			mAuthURLList.setAdapter(mAuthURLCursorAdapter);
			// initLoader reuses a loader that already has this id, for example after a rotation,
			// instead of querying again.
			getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		} catch (Exception e) {
			// A setup failure is logged and shown, but the activity stays open.
			Log.e("evremex.Android.WorkOrder", "Error", e);
			Common.getSimpleAlertDialog(this,
					getResources().getString(R.string.error), e.getMessage())
					.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
				new IntentFilter("current_activity_intent_filter"));
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// The no_slide/slide_out_bottom pair undoes the slide_in_bottom used when this screen
		// opens the configuration screen.
		finish();
		overridePendingTransition(R.anim.no_slide, R.anim.slide_out_bottom);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.setup_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_new_config) {
			Intent intent = new Intent(this, ConfigureAuthURLActivity.class);
			startActivityForResult(intent, CONFIGURE_AUTH_URL_ACTIVITY_CODE);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_slide);
		}
		// Returns true for every item, so ids other than menu_new_config are also reported as
		// handled.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CONFIGURE_AUTH_URL_ACTIVITY_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra gives 0. Only a positive id moves the check mark, so 0 leaves
				// the current selection as it is.
				long newDefaultAuthURLID = data.getLongExtra("NewDefault", 0);
				if (newDefaultAuthURLID > 0) {
					mAuthURLCursorAdapter
							.setSelectedId(newDefaultAuthURLID);
				}
			}
			// The loader restarts on any result, cancel included, so added or edited rows show up;
			// the fresh cursor arrives through onLoadFinished.
			getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor returns the old cursor rather than closing it; the loader that delivered it
		// closes it.
		mAuthURLCursorAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter's cursor before the loader releases it, so the list stops reading
		// from it.
		mAuthURLCursorAdapter.swapCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loads every authentication URL row with no filter and default order.
		return new CursorLoader(this, MaintenanceUris.CONTENT_AUTHENTICATIONURL_URI,
				AuthenticationURL.Projection, null, null, null);
	}

}
