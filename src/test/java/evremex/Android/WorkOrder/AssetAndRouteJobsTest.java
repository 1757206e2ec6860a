/*
 * Robolectric tests that drive the work order app from a logged-in dashboard through the asset
 * screens and the route screen, then check the text shown and, after a sync, the server's stored
 * records. Each test gets its own AppSession and dashboard from logIn, and close ends the session
 * and resets PlayServices.present. Most helpers start from the shared fields s and dash, so they
 * rely on logIn having run. The helpers idle the main looper or pass a condition to
 * AppSession.waitFor before reading a fragment, list or dialog, because transactions, downloads
 * and server calls finish after the click that starts them. Server-side checks always come after
 * sync(), since edits made on a screen reach s.server.store() only then.
 */
package evremex.Android.WorkOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.activity.AssetActivity;
import evremex.Android.WorkOrder.activity.AssetLocationActivity;
import evremex.Android.WorkOrder.activity.BarcodeCaptureActivity;
import evremex.Android.WorkOrder.activity.AssetMapActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MapTabActivity;
import evremex.Android.WorkOrder.data.PropertyMarker;
import evremex.Android.WorkOrder.activity.DashboardActivity;
import evremex.Android.WorkOrder.activity.EntityLookupActivity;
import evremex.Android.WorkOrder.activity.WorkOrderListActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.fragment.AssetInfoFragment;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.fragment.WorkOrderSearchDialogFragment;
import evremex.Android.WorkOrder.view.TouchInterceptor;
import devicestubs.Maps;
import devicestubs.PlayServices;
import devicestubs.Scanner;

/**
 * The asset jobs and the route job, from the dashboard and the
 * assigned list against the stand-in server. The device's Play services, map, geocoder and
 * scanner are the stand-ins in stubs/java/devicestubs; the test sets Play services present where
 * a map or the in-app scanner is used, grants the permissions and plays the GPS receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetAndRouteJobsTest {

	/**
	 * The session of the current test; its server's store() holds the records that assertions read
	 * back after a sync.
	 */
	private AppSession s;
	/**
	 * The dashboard reached at login; openLookup, openRoute, scanTag, sync and the scan helpers
	 * all navigate from it.
	 */
	private DashboardActivity dash;

	/**
	 * Runs before every test, so every test builds a new AppSession and logs in again.
	 */
	@Before
	public void logIn() throws Exception {
		s = new AppSession();
		dash = s.toDashboard("jsmith", "maple123");
	}

	/**
	 * Runs after every test, even when it fails.
	 */
	@After
	public void close() {
		s.close();
		// PlayServices.present is static and devicePlaysMaps sets it to true; without this reset a
		// later test would begin with Play services present, and the permission test's check that
		// no activity starts before Play services appear would fail.
		PlayServices.present = false;
	}

	// ---- asset lookup by property and unit ----

	@Test
	public void assetLookupListsTheAssetsOfTheChosenPropertyAndUnitAndOpensOne() {
		// Opens the asset lookup from the dashboard's asset_list menu item and waits for its
		// controls to show.
		EntityLookupActivity lookup = openLookup(R.id.asset_list);
		// Tapping the property label shows the lookup dialog, and pick taps the row whose value is
		// MAPLE.
		lookup.findViewById(R.id.lblProperty).performClick();
		pick(lookup, "MAPLE");
		lookup.findViewById(R.id.lblUnit).performClick();
		// The unit dialog is checked for before pick, because pick calls getDialog on the result
		// of lookupDialog and would throw if no dialog were shown yet.
		AppSession.waitFor(() -> lookupDialog(lookup) != null);
		pick(lookup, "A102");
		ListFragment list = pull(lookup, "asset_list");
		// Exactly one asset has both that property and that unit.
		assertEquals(1, list.getListAdapter().getCount());

		shadowOf(list.getListView()).performItemClick(0);
		AssetInfoFragment info = assetInfo(lookup);
		assertEquals("WH-A102", text(info.getView(), R.id.txtAssetCode));
		assertEquals("Water heater", text(info.getView(), R.id.txtAssetName));
		assertEquals("TAG-5002", text(info.getView(), R.id.txtAssetTag));
		// Coordinates are parsed and compared within 1e-4, so the assertion does not depend on how
		// many digits the screen prints.
		assertEquals(39.7819, Double.parseDouble(text(info.getView(), R.id.txtLatitude)), 1e-4);
		assertEquals(-89.6498, Double.parseDouble(text(info.getView(), R.id.txtLongitude)), 1e-4);
		assertEquals("Assets > WH-A102", text(lookup.findViewById(android.R.id.content), R.id.bread_crumb));
	}

	@Test
	public void lookupsRefuseToPullWithoutTheirPropertyOrUnit() {
		// The get-data button is pressed while the property field is empty.
		EntityLookupActivity assets = openLookup(R.id.asset_list);
		assets.findViewById(R.id.get_data_btn).performClick();
		assertEquals(assets.getString(R.string.property_required), latestDialogMessage());

		// Unit history needs both a property and a unit; with only the property filled it shows
		// its own message.
		EntityLookupActivity units = openLookup(R.id.unit_history);
		((EditText) units.findViewById(R.id.txtProperty)).setText("MAPLE");
		units.findViewById(R.id.get_data_btn).performClick();
		assertEquals(units.getString(R.string.prop_unit_req), latestDialogMessage());
	}

	// ---- asset detail ----

	@Test
	public void meterCountAndNewTagEditedOnTheAssetPageReachTheServerWithTheNextSync() {
		// Row 0 of the assigned list is the work order whose asset is HVAC-A101, as the next
		// assertion checks.
		AssetActivity page = assetPageOfWorkOrder(0);
		AssetInfoFragment info = assetInfo(page);
		assertEquals("HVAC-A101", text(info.getView(), R.id.txtAssetCode));
		assertEquals("1200", text(info.getView(), R.id.txtMeteredCount));

		// The edit_asset menu item puts the page into edit mode, where the new meter count and tag
		// fields are typed into.
		shadowOf(page).clickMenuItem(R.id.edit_asset);
		((EditText) info.getView().findViewById(R.id.etNewMeterCount)).setText("1350");
		((EditText) info.getView().findViewById(R.id.etAssetTag)).setText("TAG-5001B");
		// Saving updates the page's tag at once, while the server keeps the old values until the
		// sync below.
		shadowOf(page).clickMenuItem(R.id.save_asset);
		assertEquals("TAG-5001B", text(info.getView(), R.id.txtAssetTag));

		sync();
		assertEquals("1350", s.server.store().asset("5001", "MeterCount"));
		// The meter date is checked only for being non-empty, because its value depends on when
		// the save ran.
		assertFalse(s.server.store().asset("5001", "MeterDate").isEmpty());
		assertEquals("TAG-5001B", s.server.store().asset("5001", "Tag"));
	}

	@Test
	public void theAssetPagesMenuOpensItsAttachmentAttributesAndHistory() {
		// The attachment download needs write access to external storage, so the permission is
		// granted before the page opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AssetActivity page = assetPageOfWorkOrder(1);
		AssetInfoFragment info = assetInfo(page);
		assertEquals("WH-A102", text(info.getView(), R.id.txtAssetCode));

		// popup opens the attachments page from the options menu and waits until its list has
		// loaded.
		ListFragment attachments = (ListFragment) popup(page, info, R.id.attachments, "attachment_list");
		assertEquals("Assets > WH-A102 > Attachments", text(page.findViewById(android.R.id.content), R.id.bread_crumb));
		assertEquals(1, attachments.getListAdapter().getCount());
		shadowOf(attachments.getListView()).performItemClick(0);
		// The viewer is started only after the download finishes, so the test waits for a started
		// activity instead of reading one right away.
		AppSession.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// Back leaves the attachments page and returns to the asset page.
		page.onBackPressed();

		// a download that ends after its list was left opens nothing, and keeps the file
		File kept = new File(Global.AttachmentFolderPath()).listFiles()[0].listFiles()[0];
		// The downloaded file, found as the first entry of the first folder under the attachment
		// folder, is deleted, so the next tap must download it again.
		kept.delete();
		attachments = (ListFragment) popup(page, info, R.id.attachments, "attachment_list");
		// The attachment is tapped and the list is left at once, before the download can end.
		shadowOf(attachments.getListView()).performItemClick(0);
		page.onBackPressed();
		// The condition is that the file exists again and no AsyncTask thread is still active, so
		// the download has ended before the check below.
		AppSession.waitFor(() -> kept.exists() && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		// The download completed, but because its list was gone no viewer activity was started.
		assertNull(shadowOf(page).getNextStartedActivity());

		Fragment attributes = popup(page, info, R.id.attributes, "asset_attribute");
		// dump writes every TextView as [text], so each attribute shows as a label followed by its
		// value.
		assertTrue(dump(attributes.getView()).startsWith("[Make:][Acme Water][Capacity:][40 gal][:][]"));
		page.onBackPressed();

		ListFragment history = (ListFragment) popup(page, info, R.id.history, "history_list");
		assertEquals(1, history.getListAdapter().getCount());
		shadowOf(history.getListView()).performItemClick(0);
		// The history row's click pushes a fragment, so the looper is idled before the
		// history_info page is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment item = page.getSupportFragmentManager().findFragmentByTag("history_info");
		assertEquals("1002", text(item.getView(), R.id.lblHistoryCode));
		assertEquals("Flush water heater", text(item.getView(), R.id.txtHistoryDesc));
		// The info table lists label and value pairs; only the status pair is checked.
		assertTrue(dump(item.getView().findViewById(R.id.info_table)).contains("[Status][Scheduled]"));
		assertEquals("Assets > WH-A102 > Maintenance History > Work Order", text(page.findViewById(android.R.id.content), R.id.bread_crumb));
	}

	@Test
	public void theAssetPageStartsANewWorkOrderForTheAssetAndQueuesItsTransfer() {
		EntityLookupActivity lookup = openLookup(R.id.asset_list);
		((EditText) lookup.findViewById(R.id.txtProperty)).setText("OAK");
		ListFragment list = pull(lookup, "asset_list");
		assertEquals(2, list.getListAdapter().getCount());
		shadowOf(list.getListView()).performItemClick(0);
		AssetInfoFragment info = assetInfo(lookup);
		assertEquals("DSP-T2", text(info.getView(), R.id.txtAssetCode));

		// The add_wo menu item starts the work order screen with the shown asset's asset, property
		// and unit, and with an empty WOID extra.
		shadowOf(lookup).clickMenuItem(R.id.add_wo);
		Intent add = shadowOf(lookup).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("", add.getStringExtra("WOID"));
		assertEquals("DSP-T2", add.getStringExtra("Asset"));
		assertEquals("OAK", add.getStringExtra("Property"));
		assertEquals("T2", add.getStringExtra("Unit"));

		// The transfer item shows the lookup dialog of locations; picking MAIN only queues the
		// transfer, and the server sees it after the sync.
		shadowOf(lookup).clickMenuItem(R.id.transfer);
		pick(lookup, "MAIN");
		assertEquals(lookup.getString(R.string.transfer_queued), latestDialogMessage());
		sync();
		assertEquals("MAIN", s.server.store().trackedLocation("DISPOSAL-05", "DSP-0003"));
	}

	@Test
	public void aNewTagTheServerRefusesStaysPendingWithTheServersMessageOnTheAssetPage() {
		EntityLookupActivity lookup = openLookup(R.id.asset_list);
		((EditText) lookup.findViewById(R.id.txtProperty)).setText("MAPLE");
		// Row 1 of the MAPLE list is asset 5002, WH-A102.
		shadowOf(pull(lookup, "asset_list").getListView()).performItemClick(1);
		AssetInfoFragment info = assetInfo(lookup);
		shadowOf(lookup).clickMenuItem(R.id.edit_asset);
		((EditText) info.getView().findViewById(R.id.etAssetTag)).setText("TAG-5001");
		shadowOf(lookup).clickMenuItem(R.id.save_asset);
		sync();
		// After the sync the server still holds the asset's old tag.
		assertEquals("TAG-5002", s.server.store().asset("5002", "Tag"));

		// The list is pulled again and the same asset is reopened, so the page shows what the app
		// kept after the sync.
		shadowOf(pull(lookup, "asset_list").getListView()).performItemClick(1);
		AssetInfoFragment shown = assetInfo(lookup);
		assertEquals("WH-A102", text(shown.getView(), R.id.txtAssetCode));
		assertEquals("TAG-5001", text(shown.getView(), R.id.txtAssetTag));
		// The refused tag stays on the page with the server's message shown beside it.
		assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.tvErrorMessage).getVisibility());
		assertTrue(text(shown.getView(), R.id.tvErrorMessage).contains("TAG-5001 cannot be used"));
	}

	// ---- scan an asset tag from the dashboard ----

	@Test
	public void aTagScannedFromTheDashboardOpensItsAssetPage() {
		// scanFromDashboard makes Play services present and grants the camera, so the in-app
		// reader is used.
		AssetActivity page = scanFromDashboard("TAG-5002");
		AssetInfoFragment info = assetInfo(page);
		assertEquals("WH-A102", text(info.getView(), R.id.txtAssetCode));
		assertEquals("A102", text(info.getView(), R.id.txtUnit));
		assertEquals("Assets > WH-A102", text(page.findViewById(android.R.id.content), R.id.bread_crumb));
	}

	@Test
	public void aTagNoAssetCarriesIsReportedWithTheTag() {
		// Without that setup, scanTag checks that the scan item starts the external scan action
		// and returns the tag through it.
		scanTag("TAG-9999");
		assertEquals(dash.getString(R.string.no_asset, "TAG-9999"), latestDialogMessage());
		// No asset page is started for an unknown tag.
		assertEquals(null, shadowOf(dash).peekNextStartedActivity());
	}

	// ---- asset map ----

	@Test
	public void theAssetMapShowsTheAssetsThatHaveAPositionAndAnInfoWindowTapOpensTheAsset() {
		// The map needs Play services and the location permission before the menu item opens the
		// map screen.
		devicePlaysMaps();
		shadowOf(dash).clickMenuItem(R.id.asset_map);
		AssetMapActivity screen = AppSession.next(dash, AssetMapActivity.class);
		Maps map = Maps.last();
		// One marker is drawn for each asset with a position, and three assets have one.
		AppSession.waitFor(() -> map.markers().size() == 3);
		// Refresh asks the server again and draws the assets anew
		List<String> shown = new ArrayList<>();
		// The ids of the first markers are kept so the refresh can be shown to replace every
		// marker.
		map.markers().forEach(m -> shown.add(m.getId()));
		shadowOf(screen).clickMenuItem(R.id.asset_refresh);
		// The condition holds only after three markers are drawn and none of them has an id seen
		// before the refresh.
		AppSession.waitFor(() -> map.markers().size() == 3 && map.markers().stream().noneMatch(m -> shown.contains(m.getId())));
		// A TreeMap sorts the markers by title, so the key list below has a fixed order whatever
		// order they were drawn in.
		Map<String, Marker> pins = new TreeMap<>();
		for (Marker m : map.markers())
			pins.put(m.getTitle(), m);
		assertEquals("[DSP-T2, HVAC-A101, WH-A102]", pins.keySet().toString());
		assertEquals(new LatLng(39.7701, -89.6602), pins.get("DSP-T2").getPosition());

		// Tapping a marker opens its info window; tapping that opens the asset lookup at the asset.
		map.tap(pins.get("DSP-T2"));
		// The info window shows the asset's name with its code in parentheses.
		assertEquals("Garbage disposal (DSP-T2)", text(map.infoWindow, R.id.iw_name));
		map.tapInfoWindow(pins.get("DSP-T2"));
		// The lookup is started after the tap has been handled, so the test waits for a started
		// activity before taking it.
		AppSession.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		EntityLookupActivity lookup = AppSession.next(screen, EntityLookupActivity.class);
		AssetInfoFragment info = assetInfo(lookup);
		assertEquals("DSP-T2", text(info.getView(), R.id.txtAssetCode));
		assertEquals("Assets > DSP-T2", text(lookup.findViewById(android.R.id.content), R.id.bread_crumb));
	}

	@Test
	public void theAssetMapAsksForTheLocationPermissionAndOpensOnlyWithPlayServices() {
		// With no location permission yet, the menu item asks for it instead of opening the map.
		shadowOf(dash).clickMenuItem(R.id.asset_map);
		PermissionsRequest asked = shadowOf(dash).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		// Robolectric records the permission request as a started activity; taking it here leaves
		// the queue empty for the peek below.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dash).getNextStartedActivity().getAction());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The result is granted, but Play services are absent, so no map starts and a dialog is
		// shown.
		dash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(null, shadowOf(dash).peekNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		devicePlaysMaps();
		// The same granted result, now with Play services present, starts the map screen.
		dash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(AssetMapActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- asset GPS position ----

	@Test
	public void anAssetsPositionOpensAtItsStoredPointAndAGpsFixSavedReachesTheServerWithTheNextSync() {
		AssetActivity page = scanFromDashboard("TAG-5002");
		AssetInfoFragment info = assetInfo(page);
		info.getView().findViewById(R.id.asset_location_edit).performClick();
		// The location edit button starts AssetLocationActivity for a result; Robolectric only
		// records the intent.
		IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
		// The location screen is built from the recorded intent, so it receives the asset's data
		// as the app would pass it.
		AssetLocationActivity where = Robolectric.buildActivity(AssetLocationActivity.class, asked.intent).setup().get();
		Maps map = Maps.last();
		// One marker is drawn at the asset's stored point.
		AppSession.waitFor(() -> map.markers().size() == 1);
		assertEquals("WH-A102", text(where.findViewById(android.R.id.content), R.id.txtAsset));
		assertEquals(39.7819, Double.parseDouble(text(where.findViewById(android.R.id.content), R.id.txtLatitude)), 1e-4);
		assertEquals(39.7819, map.markers().get(0).getPosition().latitude, 1e-4);
		assertEquals(-89.6498, map.markers().get(0).getPosition().longitude, 1e-4);

		// The fix is delivered before the update button is pressed, so the button moves the marker
		// to it.
		gpsFix(39.7702, -89.6603, 176.0);
		where.findViewById(R.id.btn_update_location).performClick();
		assertEquals(new LatLng(39.7702, -89.6603), map.markers().get(0).getPosition());
		// Saving finishes the location screen with its result set.
		shadowOf(where).clickMenuItem(R.id.save);
		assertTrue(where.isFinishing());
		// The result is passed back by hand, which updates the latitude on the asset page.
		shadowOf(page).receiveResult(asked.intent, shadowOf(where).getResultCode(), shadowOf(where).getResultIntent());
		assertEquals(39.7702, Double.parseDouble(text(info.getView(), R.id.txtLatitude)), 1e-4);

		sync();
		assertEquals(39.7702, Double.parseDouble(s.server.store().asset("5002", "Latitude")), 1e-4);
		assertEquals(-89.6603, Double.parseDouble(s.server.store().asset("5002", "Longitude")), 1e-4);
		// The altitude reaching the server is the 176.0 of the GPS fix, not a value typed on a
		// screen.
		assertEquals(176.0, Double.parseDouble(s.server.store().asset("5002", "Altitude")), 1e-4);
	}

	// ---- unit history ----

	@Test
	public void unitHistoryListsTheWorkOrdersOfAPropertyAndUnitAndOpensOne() {
		// Unit history needs both a property and a unit in its fields before pulling.
		EntityLookupActivity lookup = openLookup(R.id.unit_history);
		((EditText) lookup.findViewById(R.id.txtProperty)).setText("MAPLE");
		((EditText) lookup.findViewById(R.id.txtUnit)).setText("A101");
		ListFragment list = pull(lookup, "history_list");
		// Two work orders exist for MAPLE unit A101.
		assertEquals(2, list.getListAdapter().getCount());

		shadowOf(list.getListView()).performItemClick(0);
		// The row click pushes the history_info fragment, so the looper is idled before looking it
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment item = lookup.getSupportFragmentManager().findFragmentByTag("history_info");
		assertEquals("1001", text(item.getView(), R.id.lblHistoryCode));
		assertEquals("No heat in unit", text(item.getView(), R.id.txtHistoryDesc));
		assertTrue(dump(item.getView().findViewById(R.id.info_table)).contains("[Status][In Progress]"));
		assertEquals("Unit > MAPLE:A101 > Maintenance History > Work Order", text(lookup.findViewById(android.R.id.content), R.id.bread_crumb));
	}

	// ---- route the assigned work orders ----

	@Test
	public void routingTheAssignedWorkOrdersVisitsTheNearestAddressFirstAndAStopsMarkerOpensItsWorkOrders() {
		MapTabActivity route = openRoute();
		// Before any route has been saved for the list, the route button reads Calculate.
		assertEquals("Calculate", text(route.findViewById(android.R.id.content), R.id.btnRoute));

		route.findViewById(R.id.btnRoute).performClick();
		awaitRoute(route);
		// openRoute puts the GPS fix nearer A102 than A101, so A102 is visited first, and the
		// route ends back at the origin.
		assertEquals("[origin, A102, A101, origin]", stops(route));
		// The map: the origin, the lettered stops and the line through them.
		Maps map = Maps.last();
		List<Marker> pins = map.markers();
		assertEquals(3, pins.size());
		// Marker 0 is the origin, placed at the GPS fix given by openRoute.
		assertEquals(new LatLng(39.784, -89.648), pins.get(0).getPosition());
		assertEquals(new LatLng(39.7819, -89.6498), pins.get(1).getPosition());
		assertEquals(new LatLng(39.7817, -89.6501), pins.get(2).getPosition());
		// The map holds one polyline, origin to A to B and back to origin, so its first and last
		// points are equal.
		assertEquals(Arrays.asList(Arrays.asList(pins.get(0).getPosition(), pins.get(1).getPosition(), pins.get(2).getPosition(), pins.get(0).getPosition())), map.polylines());

		// Tapping stop A lists its work order; picking it opens the work order.
		map.tap(pins.get(1));
		// The marker tap shows a dialog fragment, so the looper is idled before it is looked up by
		// its TAG.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment wos = (DialogFragment) route.getSupportFragmentManager().findFragmentByTag(WorkOrderSearchDialogFragment.TAG);
		ListView found = wos.getDialog().findViewById(R.id.lvlookup);
		// Only one work order, 1002, is at stop A.
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(found.getChildAt(0), 0, 0);
		Intent opened = shadowOf(route).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("1002", opened.getStringExtra("WOID"));

		ListView rows = routeList(route);
		// The route list has four rows, origin, A, B and origin again, the same as the stops.
		assertEquals(4, rows.getAdapter().getCount());
		assertEquals("A", text(rows.getChildAt(1), R.id.tvLetter));
		assertEquals("MAPLE", text(rows.getChildAt(1), R.id.tvAddressName));
		assertTrue(text(rows.getChildAt(1), R.id.tvAddressInfo).startsWith("100 Maple Ave Apt A102"));

		// A row's map button asks the maps app for directions from the stop before it.
		rows.getChildAt(1).findViewById(R.id.mapIcon).performClick();
		Intent directions = shadowOf(route).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
		assertEquals("http://maps.google.com/maps?saddr=39.784,-89.648&daddr=39.7819,-89.6498&mode=driving", directions.getDataString());
	}

	@Test
	public void aStopDraggedToAnotherPlaceKeepsThatOrderAndASavedOrderComesBack() {
		MapTabActivity route = openRoute();
		route.findViewById(R.id.btnRoute).performClick();
		awaitRoute(route);
		ListView rows = routeList(route);

		// Sort mode relabels the button Done and enables the drag handles.
		route.findViewById(R.id.btnSort).performClick();
		assertEquals("Done", text(route.findViewById(android.R.id.content), R.id.btnSort));
		// Row 1 (stop A) is dropped on row 2, so the two stops swap and the route is drawn again
		// in that order.
		drag((TouchInterceptor) rows, 1, 2);
		awaitRoute(route);
		assertEquals("[origin, A101, A102, origin]", stops(route));
		// Leaving sort mode and pressing save stores the order; the buttons then read Delete and
		// Load Route.
		route.findViewById(R.id.btnSort).performClick();
		route.findViewById(R.id.btnSaveDelete).performClick();
		assertEquals("Delete", text(route.findViewById(android.R.id.content), R.id.btnSaveDelete));
		assertEquals("Load Route", text(route.findViewById(android.R.id.content), R.id.btnRoute));

		// Back leaves the route screen; openRoute then opens it again from the same assigned list.
		route.onBackPressed();
		MapTabActivity again = openRoute();
		assertEquals("Load Route", text(again.findViewById(android.R.id.content), R.id.btnRoute));
		// Load Route brings back the saved, dragged order instead of the order sorted by distance.
		again.findViewById(R.id.btnRoute).performClick();
		awaitRoute(again);
		assertEquals("[origin, A101, A102, origin]", stops(again));
	}

	@Test
	public void theOriginsMarkerOpensTheOriginDialogAndAnAddressTypedThereBecomesTheRoutesStart() {
		MapTabActivity route = openRoute();
		route.findViewById(R.id.btnRoute).performClick();
		awaitRoute(route);

		// Marker 0 is the origin; tapping it shows the dialog tagged location_dialog_fragment.
		Maps.last().tap(Maps.last().markers().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment origin = (DialogFragment) route.getSupportFragmentManager().findFragmentByTag("location_dialog_fragment");
		Dialog d = origin.getDialog();
		((EditText) d.findViewById(R.id.address_bar)).setText("8 Oak Ridge Rd, Springfield");
		// The address is geocoded and becomes the route's new start.
		d.findViewById(R.id.btn_find_address).performClick();
		awaitRoute(route);
		// The find button is waited on between two awaitRoute calls, so a route rebuild that
		// follows the geocoding result is waited out too.
		AppSession.waitFor(() -> d.findViewById(R.id.btn_find_address).isEnabled());
		awaitRoute(route);
		assertEquals("[origin, A101, A102, origin]", stops(route));
		// The origin's title is the typed address; trim drops any padding around it.
		assertEquals("8 Oak Ridge Rd, Springfield", route.getMapData().getRouteList().get(0).getTitle().trim());

		// a blank address only says so, and the dialog closes cleanly afterwards
		((EditText) d.findViewById(R.id.address_bar)).setText(" ");
		d.findViewById(R.id.btn_find_address).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_address), latestDialogMessage());
		// The dialog is dismissed and the looper idled so the dismissal runs inside this test.
		origin.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAddressTheGeocoderCannotFindIsLeftOutAndTheDateFilterKeepsOnlyThatDay() {
		// Work order 1001 is given an address the geocoder cannot find, and the sync sends it to
		// the app.
		s.server.store().workOrder("1001").fields.put("Address1", "9 Elm St");
		sync();
		MapTabActivity route = openRoute();
		route.findViewById(R.id.btnRoute).performClick();
		awaitRoute(route);
		// That work order is left out of the stops and listed among the non-locatable ones.
		assertEquals("[origin, A102, origin]", stops(route));
		assertEquals(1, route.getMapData().getNonLocatableWOs().size());

		// The address is restored and synced again before the date filter is tried.
		s.server.store().workOrder("1001").fields.put("Address1", "100 Maple Ave Apt A101");
		sync();
		Spinner days = route.findViewById(R.id.spin_filter_by_day);
		assertEquals("06/15/2030", days.getAdapter().getItem(1));
		// Item 1 of the day filter is a single date; choosing it keeps only the work orders on
		// that day.
		days.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		route.findViewById(R.id.btnRoute).performClick();
		awaitRoute(route);
		// After the address fix nothing is non-locatable, and 1001 is missing from the stops only
		// because of its date.
		assertEquals(0, route.getMapData().getNonLocatableWOs().size());
		assertEquals(3, days.getAdapter().getCount());
		assertEquals("[origin, A102, origin]", stops(route));
	}

	// ---- helpers ----

	/** The device has Play services, grants the location permission and has GPS on. */
	private static void devicePlaysMaps() {
		// PlayServices.present is a static flag read by the Play services code the app calls, and
		// close resets it.
		PlayServices.present = true;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** The GPS receiver reports a fix. */
	private static void gpsFix(double lat, double lng, double alt) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAltitude(alt);
		// The fix is stamped with the current time, so code that checks its age sees a recent fix.
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The shadow LocationManager hands the fix to registered listeners; idling then runs
		// whatever they post to the main looper.
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the assigned list from the dashboard and its route menu item. The device has Play
	 * services and a GPS fix nearer unit A102 (of work order 1002) than A101 (of 1001).
	 */
	private MapTabActivity openRoute() {
		// Each call makes Play services present and reports a fix, so the route's origin is always
		// this point.
		devicePlaysMaps();
		gpsFix(39.7840, -89.6480, 150.0);
		dash.gotoMyWorkOrders(null);
		WorkOrderListActivity list = AppSession.next(dash, WorkOrderListActivity.class);
		shadowOf(list).clickMenuItem(R.id.wo_route);
		MapTabActivity route = AppSession.next(list, MapTabActivity.class);
		// The route button stays disabled until the screen has its work orders and fix; waiting
		// for it keeps the first click from being lost.
		AppSession.waitFor(() -> route.findViewById(R.id.btnRoute).isEnabled());
		return route;
	}

	/** Shows the route tab; returns its list, laid out. */
	private static ListView routeList(MapTabActivity route) {
		((TabHost) route.findViewById(android.R.id.tabhost)).setCurrentTabByTag("route");
		// The list only has child rows once it has been laid out, and getChildAt returns null
		// before that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return route.findViewById(R.id.lvRoute);
	}

	/** Drags a row of the list by its handle and drops it on another row. */
	private static void drag(TouchInterceptor rows, int from, int to) {
		// Rows are laid out first, since the handle and the target row are read from the list's
		// children.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View handle = rows.getChildAt(from).findViewById(R.id.drag_sort_handle);
		Rect r = new Rect();
		// The handle's rect is moved into the list's coordinates so the touch lands on the handle.
		handle.getDrawingRect(r);
		rows.offsetDescendantRectToMyCoords(handle, r);
		View target = rows.getChildAt(to);
		// The drop point is the vertical middle of the target row, e.g. a row with top 96 and
		// height 48 gives y = 120.
		float y = target.getTop() + target.getHeight() / 2f;
		// Down, move and up are sent at times 0, 10 and 20 on the same x, so the list sees one
		// drag from the handle to the target row.
		rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, r.exactCenterX(), y, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, r.exactCenterX(), y, 0));
	}

	private static void awaitRoute(MapTabActivity route) {
		// The looper is idled first, so a route build posted by the last click has already shown
		// its progress bar before the check for GONE; otherwise the check could pass before the
		// build starts.
		shadowOf(Looper.getMainLooper()).idle();
		AppSession.waitFor(() -> route.findViewById(R.id.loading_progress_bar).getVisibility() == View.GONE);
	}

	/** The route's stops by the unit in their address ("origin" for the start and end). */
	private static String stops(MapTabActivity route) {
		List<String> names = new ArrayList<>();
		for (PropertyMarker m : route.getMapData().getRouteList()) {
			// A null title counts as empty and so gives origin; a title containing A101 or A102
			// gives that unit.
			String t = m.getTitle() == null ? "" : m.getTitle();
			names.add(t.contains("A101") ? "A101" : t.contains("A102") ? "A102" : "origin");
		}
		return names.toString();
	}

	/** Opens the lookup screen from a dashboard menu item and waits for its setup to load. */
	private EntityLookupActivity openLookup(int menuItem) {
		// The screen started by the menu item is taken from the dashboard with AppSession.next.
		shadowOf(dash).clickMenuItem(menuItem);
		EntityLookupActivity lookup = AppSession.next(dash, EntityLookupActivity.class);
		// The entity controls are shown only once the lookup's setup has loaded, so fields set
		// before that could be lost.
		AppSession.waitFor(() -> lookup.findViewById(R.id.llEntityControls).getVisibility() == View.VISIBLE);
		return lookup;
	}

	/** Presses the pull button and waits for the list page with that tag to finish loading. */
	private static ListFragment pull(EntityLookupActivity lookup, String tag) {
		lookup.findViewById(R.id.get_data_btn).performClick();
		// The list fragment is added by a transaction, so the looper is idled before it is found
		// by tag.
		shadowOf(Looper.getMainLooper()).idle();
		ListFragment list = (ListFragment) lookup.getSupportFragmentManager().findFragmentByTag(tag);
		// Loading counts as over when the button is enabled again, the list has an adapter, and
		// the loading view is gone or missing.
		AppSession.waitFor(() -> lookup.findViewById(R.id.get_data_btn).isEnabled() && list.getListAdapter() != null && loaded(list.getView()));
		return list;
	}

	/** The asset page shown, once its lists have loaded. */
	private static AssetInfoFragment assetInfo(FragmentActivity a) {
		// The fragment is waited on first, then the condition is that the latest alert dialog is
		// not a showing ProgressDialog.
		AppSession.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("asset_info") != null);
		AppSession.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				|| !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return (AssetInfoFragment) a.getSupportFragmentManager().findFragmentByTag("asset_info");
	}

	/** Opens an assigned work order from the dashboard's list and taps its asset label. */
	private AssetActivity assetPageOfWorkOrder(int row) {
		dash.gotoMyWorkOrders(null);
		WorkOrderListActivity list = AppSession.next(dash, WorkOrderListActivity.class);
		// The row index picks which assigned work order opens; 0 and 1 are used by the tests.
		shadowOf((ListView) list.findViewById(R.id.lvWorkOrder)).performItemClick(row);
		MainTabActivity wo = AppSession.next(list, MainTabActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		wo.findViewById(R.id.lblAsset).performClick();
		// The asset label starts the asset page only after its work, so the test waits for a
		// started activity before taking it.
		AppSession.waitFor(() -> shadowOf(wo).peekNextStartedActivity() != null);
		return AppSession.next(wo, AssetActivity.class);
	}

	/** Scans from the dashboard with the in-app reader, the tag held up to the camera; returns the asset page opened. */
	private AssetActivity scanFromDashboard(String tag) {
		devicePlaysMaps();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Scanner.heldUp is the tag the camera reader returns.
		Scanner.heldUp = tag;
		shadowOf(dash).clickMenuItem(R.id.scan_asset);
		Intent scan = shadowOf(dash).getNextStartedActivity();
		// The reader is built from the intent the dashboard started, and is run until it finishes
		// by itself.
		ActivityController<BarcodeCaptureActivity> reader = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup();
		AppSession.waitFor(reader.get()::isFinishing);
		// The rest of the reader's lifecycle is run before its result is passed back.
		reader.pause().stop().destroy();
		shadowOf(dash).receiveResult(scan, shadowOf(reader.get()).getResultCode(), shadowOf(reader.get()).getResultIntent());
		// The dashboard looks the tag up and then starts the asset page, so the test waits for
		// that start.
		AppSession.waitFor(() -> shadowOf(dash).peekNextStartedActivity() != null);
		return AppSession.next(dash, AssetActivity.class);
	}

	private void scanTag(String tag) {
		// Nothing here grants the camera or makes Play services present, so the external scan
		// intent is expected.
		shadowOf(dash).clickMenuItem(R.id.scan_asset);
		IntentForResult scan = shadowOf(dash).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// The same intent is taken from the started-activity queue, so it is not left there for
		// the test's later peek.
		assertEquals(scan.intent, shadowOf(dash).getNextStartedActivity());
		// The result carries the tag in SCAN_RESULT as the external scanner returns it.
		shadowOf(dash).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", tag));
		// The tag lookup shows a progress dialog; the wait ends when none is showing.
		AppSession.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				|| !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** Runs the dashboard's sync now and waits for it to end. */
	private void sync() {
		shadowOf(dash).clickMenuItem(R.id.sync_now);
		// Global.isSyncing is a static flag; the wait ends when it is false.
		AppSession.waitFor(() -> !Global.isSyncing);
	}

	private static DialogFragment lookupDialog(FragmentActivity a) {
		// The dialog is added by a transaction, so the looper is idled before it is found by tag;
		// the result is null when no dialog is shown.
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(LookupDialogFragment.class.getName());
	}

	/** Taps the row with that value in the lookup list the activity shows. */
	private static void pick(FragmentActivity a, String value) {
		Dialog d = lookupDialog(a).getDialog();
		ListView lv = d.findViewById(R.id.lvlookup);
		// The rows are searched by their lookup value, not by their shown text.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (value.equals(((BaseLookupItem) lv.getAdapter().getItem(i)).getValue())) {
				// A row view is built from the adapter for the click; idling lets the pick's
				// effects run before the caller goes on.
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// A value missing from the list fails the test instead of picking nothing.
		throw new AssertionError(value + " not in the lookup list");
	}

	/** Opens an item of the asset page's popup menu; returns the page it pushes. */
	private static Fragment popup(FragmentActivity a, AssetInfoFragment info, int item, String tag) {
		// The options button shows a popup menu; its listener is then called directly with the
		// chosen item.
		info.getView().findViewById(R.id.btnOptions).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
		shadowOf(Looper.getMainLooper()).idle();
		Fragment page = a.getSupportFragmentManager().findFragmentByTag(tag);
		// Only list pages are waited on until loaded; any other page is returned as soon as it is
		// found.
		if (page instanceof ListFragment)
			AppSession.waitFor(() -> ((ListFragment) page).getListAdapter() != null && loaded(page.getView()));
		return page;
	}

	private static boolean loaded(View page) {
		View loading = page.findViewById(R.id.llEntityListLoading);
		// A page without a loading view counts as loaded.
		return loading == null || loading.getVisibility() == View.GONE;
	}

	private static String dump(View v) {
		// Each TextView, EditText included, is written as [text], so an empty one gives [].
		if (v instanceof TextView)
			return "[" + ((TextView) v).getText() + "]";
		StringBuilder b = new StringBuilder();
		// Children are visited in order, depth first, so the string follows the layout's order.
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				b.append(dump(((android.view.ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	private static String text(View root, int id) {
		// The view with that id must exist under root and be a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String latestDialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no alert dialog has been shown.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}
}
