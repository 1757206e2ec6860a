/*
 * Drives the app's work-order screens end to end under Robolectric: each test logs a user in
 * through AppSession, works from the dashboard as a user would, and after a sync checks what the
 * server's Store holds. Robolectric starts no activity by itself, so next and edit build each
 * started screen from the intent its parent recorded and keep its controller in an
 * insertion-ordered map. cover, uncover, returnTo, back and sync then run the pause, stop, restart
 * and destroy steps Android would, keeping that map and the stopped set in line with the back
 * stack. Dialog helpers idle the main looper so that posted work has run before the next check,
 * and the tests lean on the seeded users, codes and setup.
 */
package evremex.Android.WorkOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import evremex.Android.WorkOrder.activity.AssetActivity;
import evremex.Android.WorkOrder.activity.CustomTableActivity;
import evremex.Android.WorkOrder.activity.DashboardActivity;
import evremex.Android.WorkOrder.activity.ItemTypeAddUPCActivity;
import evremex.Android.WorkOrder.activity.LaborInfoActivity;
import evremex.Android.WorkOrder.activity.MaterialInfoActivity;
import evremex.Android.WorkOrder.activity.SubTaskInfoActivity;
import evremex.Android.WorkOrder.activity.MainActivity;
import evremex.Android.WorkOrder.activity.WorkOrderListActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.adapter.WorkOrderListAdapter;
import evremex.Android.WorkOrder.data.workorder.SubTaskItem;
import evremex.Android.WorkOrder.fragment.ImageGalleryFragment;
import evremex.Android.WorkOrder.fragment.SortSelectDialogFragment;
import evremex.Android.WorkOrder.fragment.VoiceGalleryFragment;
import stubserver.Store;

/**
 * The work-order jobs (work orders, labor and material lines), from the dashboard of a user logged in
 * against the stand-in server: the three lists, the detail tabs and their actions.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderJobsTest {

	/**
	 * The session holding the server and the app's login; it stays null until logIn runs, which is
	 * why close checks it.
	 */
	private AppSession s;
	/**
	 * The dashboard reached by logIn; list() invokes its button handlers and sync() clicks its
	 * sync menu item, and it is never put in controllers.
	 */
	private DashboardActivity dash;
	/** The screens opened over the dashboard, oldest first, each still on the back stack. */
	private final Map<android.app.Activity, ActivityController<?>> controllers = new LinkedHashMap<>();
	/** Those of them covered by a later screen (paused and stopped). */
	private final Set<android.app.Activity> stopped = new HashSet<>();

	/** Starts the stand-in and the app, logs the user in and waits on the dashboard for the first sync. */
	private void logIn(String user, String password) throws Exception {
		// Every test calls logIn first; all the helpers below assume s and dash are set.
		s = new AppSession();
		dash = s.toDashboard(user, password);
	}

	/**
	 * Runs after every test, including one that failed before logIn assigned s.
	 */
	@After
	public void close() {
		if (s != null)
			s.close();
	}

	@Test
	public void listsAreSortedAndSearched() throws Exception {
		// In seed order jsmith's own list reads 1001, 1002; after the sort-by-work-order pick it
		// reads 1002, 1001.
		logIn("jsmith", "maple123");
		WorkOrderListActivity assigned = list("gotoMyWorkOrders");
		assertEquals(List.of("1001", "1002"), codes(assigned));
		shadowOf(assigned).clickMenuItem(R.id.wo_sort);
		pick(assigned.getString(R.string.sort_by_wo));
		assertEquals(List.of("1002", "1001"), codes(assigned));

		shadowOf(assigned).clickMenuItem(R.id.wo_search);
		// The search dialog is posted by the menu click, so the looper must run before
		// getLatestDialog can return it.
		idle();
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.txtLookupSearch)).setText("water heater");
		ListView found = search.findViewById(R.id.lvlookup);
		// The lookup fills its list in the background, so the test polls until only one row
		// matches the typed text; tapping it opens 1002.
		AppSession.waitFor(() -> found.getAdapter().getCount() == 1);
		shadowOf(found).performItemClick(0);
		// next() first asserts that the started intent targets MainTabActivity, then builds and
		// sets up that screen.
		MainTabActivity tab = next(assigned, MainTabActivity.class);
		assertEquals("WO #1002", tab.getTitle().toString());

		// the saved sort order holds for the other lists too
		assertEquals(List.of("1005", "1004"), codes(list("gotoUnassignedWorkOrders")));

		// a tap in the sort dialog that a recreated list restored closes it
		WorkOrderListActivity mine = list("gotoMyWorkOrders");
		// Opens the sort dialog on the fresh list, then recreates the list with the dialog still
		// up.
		shadowOf(mine).clickMenuItem(R.id.wo_sort);
		idle();
		// recreate() returns a new activity instance while the map is still keyed by the old one,
		// so later steps reach the controller through controllers.get(mine), not through turned.
		WorkOrderListActivity turned = (WorkOrderListActivity) controllers.get(mine).recreate().get();
		// pick finds the restored sort dialog as the latest dialog holding a lookup list and taps
		// the row.
		pick(turned.getString(R.string.sort_by_wo));
		// After the tap the recreated list no longer holds the sort fragment under its tag.
		assertNull(turned.getSupportFragmentManager().findFragmentByTag(SortSelectDialogFragment.TAG));

		// a search dialog that a recreated list restored closes, with no error
		shadowOf(turned).clickMenuItem(R.id.wo_search);
		idle();
		Dialog shown = ShadowDialog.getLatestDialog();
		// A second recreation, this time with the search dialog up.
		turned = (WorkOrderListActivity) controllers.get(mine).recreate().get();
		idle();
		assertNull(turned.getSupportFragmentManager().findFragmentByTag(SortSelectDialogFragment.TAG)); // the list's tag for both dialogs
		// No new dialog appeared during the recreation: the latest one is still the search dialog
		// opened before it.
		assertEquals(shown, ShadowDialog.getLatestDialog());

		// a closed list's rows count down no more
		TextView left = ((ListView) turned.findViewById(R.id.lvWorkOrder)).getChildAt(0).findViewById(R.id.lblTimeLeft);
		// While the list is live the first row's time-left label holds text.
		assertFalse(left.getText().toString().isEmpty());
		// The recreated list is closed through its controller, the way Android would close it.
		controllers.get(mine).pause().stop().destroy();
		// The label is cleared and two minutes of looper time pass; any timer still updating the
		// row would have written it again.
		left.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals("", left.getText().toString());
	}

	@Test
	public void detailTabsShowTheWorkOrder() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoMyWorkOrders", "1001");
		// 1001's main tab shows its description, property code and name, and status.
		assertEquals("No heat in unit", text(tab, R.id.txtBriefDesc));
		assertEquals("MAPLE", text(tab, R.id.txtProperty));
		assertEquals("Maple Court Apartments", text(tab, R.id.txtPropertyName));
		assertEquals("In Progress", text(tab, R.id.txtStatus));
		TabHost host = tab.findViewById(android.R.id.tabhost);
		// 1001 has one labor line, one material line, one image and one voice note; badge() gives
		// "" where the count is hidden.
		assertEquals(List.of("1", "1", "1", "1"), List.of(badge(host, "labor"), badge(host, "materials"), badge(host, "image"), badge(host, "voice")));
		// 1001 has no subtasks, so no subtask tab spec is added at all.
		assertNull(shadowOf(host).getSpecByTag("subtask"));
		host.setCurrentTabByTag("labor");
		assertEquals(1, ((ListView) tab.findViewById(R.id.lvLabor)).getAdapter().getCount());
		host.setCurrentTabByTag("materials");
		assertEquals(1, ((ListView) tab.findViewById(R.id.lvMaterials)).getAdapter().getCount());
		host.setCurrentTabByTag("image");
		// The image and voice tabs show fragments in realtabcontent instead of lists.
		assertTrue(tab.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof ImageGalleryFragment);
		host.setCurrentTabByTag("voice");
		assertTrue(tab.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof VoiceGalleryFragment);

		MainTabActivity withSubtask = open("gotoMyWorkOrders", "1002");
		host = withSubtask.findViewById(android.R.id.tabhost);
		// 1002 has one subtask, so its tab exists and its badge reads 1.
		assertEquals("1", badge(host, "subtask"));
		host.setCurrentTabByTag("subtask");
		assertEquals(1, ((ListView) withSubtask.findViewById(R.id.lvSubTask)).getAdapter().getCount());
	}

	@Test
	public void infoTabActionsHandOnToOtherApps() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoMyWorkOrders", "1001");
		tab.findViewById(R.id.lkupAddress).performClick();
		// A tap on the address asks first; only the positive answer starts the maps intent.
		assertEquals(tab.getString(R.string.go_to_maps), message(latestAlert()));
		yes(latestAlert());
		Intent map = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The URI is the assertion message, so a failure shows what was built; spaces in the
		// address become plus signs in the geo query.
		assertTrue(map.getData().toString(), map.getData().toString().startsWith("geo:0,0?q=100+Maple+Ave+Apt+A101"));

		// CALL_PHONE is granted before the tap, and the test expects the call intent after the
		// confirmation.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		tab.findViewById(R.id.lkupCallerPhone).performClick();
		yes(latestAlert());
		Intent call = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Non-digits are stripped so the check holds however the number is formatted in the tel
		// URI.
		assertEquals("2175550101", call.getData().getSchemeSpecificPart().replaceAll("[^0-9]", ""));

		tab.findViewById(R.id.lkupCallerEmail).performClick();
		// The e-mail tap goes through a chooser; the send intent itself is its EXTRA_INTENT.
		Intent chooser = shadowOf(tab).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("dana.reyes@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		tab.findViewById(R.id.lkupBriefDesc).performClick();
		// The description and access-entry taps show the full texts in a dialog.
		assertEquals("Furnace runs but blows cold air.", message(latestAlert()));
		tab.findViewById(R.id.lkupAccessEntry).performClick();
		assertEquals("Dog in back bedroom.", message(latestAlert()));

		tab.findViewById(R.id.lblAsset).performClick();
		// The asset screen is started asynchronously, so the test polls until the started intent
		// exists.
		AppSession.waitFor(() -> shadowOf(tab).peekNextStartedActivity() != null);
		Intent asset = shadowOf(tab).getNextStartedActivity();
		assertEquals(AssetActivity.class.getName(), asset.getComponent().getClassName());
		// The asset code is passed to AssetActivity as the assetCode extra.
		assertEquals("HVAC-A101", asset.getStringExtra("assetCode"));

		// the due date has passed (03/05/2024); 1002 is due in 2030
		assertEquals(tab.getString(R.string.overdue_label), text(tab, R.id.tvDueDate));
		MainTabActivity later = open("gotoMyWorkOrders", "1002");
		// A due date ahead shows a count of days such as "12 days"; the text is the assertion
		// message.
		assertTrue(text(later, R.id.tvDueDate), text(later, R.id.tvDueDate).matches("[0-9]+ days"));
	}

	@Test
	public void newWorkOrderFromDashboardIsQueuedAndSentBySync() throws Exception {
		logIn("jsmith", "maple123");
		// The handler is called directly, so null stands for the tapped view.
		dash.gotoAddWorkOrders(null);
		MainTabActivity tab = next(dash, MainTabActivity.class);
		// A work order made on the phone gets a local code, NewWO_ with a counter that starts here
		// at 1.
		assertEquals("WO #NewWO_1", tab.getTitle().toString());
		MainActivity main = edit(tab);
		main.findViewById(R.id.lblProperty).performClick();
		pick("MAPLE");
		main.findViewById(R.id.lblUnit).performClick();
		pick("A102");
		// Scanning tag TAG-5002 fills the asset; its code WH-A102 appears only after a lookup,
		// hence the poll.
		scan(main, R.id.scan_asset, "TAG-5002");
		AppSession.waitFor(() -> text(main, R.id.txtAsset).equals("WH-A102"));
		// Category is chosen before subcategory; select waits for what each choice loads.
		select(main, R.id.spinPriority, "High");
		select(main, R.id.spinCategory, "Plumbing");
		select(main, R.id.spinSubCategory, "Leak");
		((EditText) main.findViewById(R.id.txtBriefDesc)).setText("Leak under the sink");
		shadowOf(main).clickMenuItem(R.id.save);
		// errorShown is the failure message, so a refused save reports the dialog's title and
		// text.
		assertTrue(errorShown(), main.isFinishing());
		// returnTo closes the edit screen and hands its result to the tab.
		returnTo(tab, main);
		// Still unassigned, the new work order joins the unassigned list after the seeded 1004 and
		// 1005.
		assertEquals(List.of("1004", "1005", "NewWO_1"), codes(list("gotoUnassignedWorkOrders")));
		// Until a sync it only waits in the local queue.
		assertEquals("Queued", Global.getWorkOrderByCode("NewWO_1").getSyncStatus());

		sync();
		// The server gave the created work order the code 1008.
		Store.WorkOrder created = s.server.store().workOrder("1008");
		assertEquals("Leak under the sink", created.field("BriefDesc"));
		assertEquals("A102", created.field("Unit"));
		assertEquals("WH-A102", created.field("Asset"));
		assertEquals("Leak", created.field("SubCategory"));
		// It was sent with no assignee.
		assertEquals("", created.assignedTo);
		// After the sync the list shows the server's code in place of NewWO_1.
		assertEquals(List.of("1004", "1005", "1008"), codes(list("gotoUnassignedWorkOrders")));
	}

	@Test
	public void newWorkOrderFromDetailMenuTakesAPickUpTemplate() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoMyWorkOrders", "1001");
		// A new work order for the unit starts from 1001's property and unit, MAPLE and A101.
		shadowOf(tab).clickMenuItem(R.id.main_new_wo_unit);
		MainTabActivity added = next(tab, MainTabActivity.class);
		MainActivity main = edit(added);
		assertEquals("MAPLE", text(main, R.id.txtProperty));
		assertEquals("A101", text(main, R.id.txtUnit));
		shadowOf(main).clickMenuItem(R.id.load_template);
		pick("FILTER-CHANGE");
		AppSession.waitFor(() -> text(main, R.id.txtTemplate).equals("FILTER-CHANGE"));
		assertEquals("Replace air filter", text(main, R.id.txtBriefDesc));
		// Loading the template sets the description and category.
		assertEquals("HVAC", ((Spinner) main.findViewById(R.id.spinCategory)).getSelectedItem());
		// Robolectric's spinner reports a choice made in code at once (Android does so at the next
		// layout), so the subcategory reload that the template means to skip runs and resets it
		select(main, R.id.spinSubCategory, "Filter");
		shadowOf(main).clickMenuItem(R.id.save);
		assertTrue(errorShown(), main.isFinishing());
		// The tab for the new work order is recreated instead of being resumed through returnTo;
		// its title still shows the local code.
		MainTabActivity again = (MainTabActivity) controllers.get(added).recreate().get();
		assertEquals("WO #NewWO_1", again.getTitle().toString());
		// the template's pick-up puts it on the user's own list
		assertTrue(codes(list("gotoMyWorkOrders")).contains("NewWO_1"));

		sync();
		Store.WorkOrder created = s.server.store().workOrder("1008");
		assertEquals("jsmith", created.assignedTo);
		assertEquals("FILTER-CHANGE", created.field("TemplateCode"));
		assertEquals("Filter", created.field("SubCategory"));
		assertEquals("A101", created.field("Unit"));
		// The template brought one material line, item type FILTER-20.
		assertEquals(1, created.items.size());
		assertEquals("FILTER-20", created.items.get(0).get("ItemTypeCode"));
	}

	@Test
	public void editedMainInformationReachesTheServer() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoMyWorkOrders", "1001");
		// The edit menu item starts MainActivity for a result; edit() builds it from that recorded
		// request.
		shadowOf(tab).clickMenuItem(R.id.edit);
		MainActivity main = edit(tab);
		main.findViewById(R.id.lblBuilding).performClick();
		// Building, then unit, then tenant are each chosen from a lookup.
		pick("B");
		main.findViewById(R.id.lblUnit).performClick();
		pick("B204");
		main.findViewById(R.id.trTenant).performClick();
		pick("t0000204");
		((EditText) main.findViewById(R.id.txtAsset)).setText("");
		select(main, R.id.spinPriority, "Emergency");
		select(main, R.id.spinCategory, "Plumbing");
		select(main, R.id.spinSubCategory, "Clog");
		select(main, R.id.spinStatus, "On Hold");
		select(main, R.id.spinReason, "Waiting for parts");
		// The problem description is typed into a text-area dialog and kept with its positive
		// button.
		main.findViewById(R.id.tvProblemDescLabel).performClick();
		AlertDialog notes = latestAlert();
		((EditText) notes.findViewById(R.id.etTextArea)).setText("Drain line clogged.");
		yes(notes);
		// The user-defined rows trUserDefined3 and trUserDefined4 are read back below as the
		// fields UserDefined2 and UserDefined3.
		main.findViewById(R.id.trUserDefined3).performClick();
		pick("No");
		main.findViewById(R.id.trUserDefined4).performClick();
		pick("NORTH-HVAC");
		shadowOf(main).clickMenuItem(R.id.save);
		assertTrue(errorShown(), main.isFinishing());
		returnTo(tab, main);
		// Back on the tab, the main information shows the new unit before any sync.
		assertEquals("B204", text(tab, R.id.txtUnit));

		sync();
		Store store = s.server.store();
		// Each pair is a server field name and its expected value; the name is the assertion
		// message, so a failure says which field.
		for (String[] f : new String[][] {{"BuildingCode", "B"}, {"Unit", "B204"}, {"BillTo", "t0000204"}, {"Priority", "Emergency"},
				{"Category", "Plumbing"}, {"SubCategory", "Clog"}, {"Status", "On Hold"}, {"Reason", "Waiting for parts"},
				{"ProblemDesc", "Drain line clogged."}, {"UserDefined2", "No"}, {"UserDefined3", "NORTH-HVAC"}})
			assertEquals(f[0], f[1], store.field("1001", f[0]));
	}

	@Test
	public void pickedUpWorkOrderIsAssignedAtTheServer() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoUnassignedWorkOrders", "1004");
		shadowOf(tab).clickMenuItem(R.id.main_pick_up);
		// Picking up closes the detail screen at once.
		assertTrue(tab.isFinishing());
		// back() returns to the unassigned list, which no longer shows 1004.
		assertEquals(List.of("1005"), codes((WorkOrderListActivity) back()));
		// The picked-up work order is on the user's own list before any sync.
		assertEquals(List.of("1001", "1002", "1004"), codes(list("gotoMyWorkOrders")));

		sync();
		assertEquals("jsmith", s.server.store().workOrder("1004").assignedTo);
		// At the server the pick-up assigns 1004 to the user and sets it to Scheduled.
		assertEquals("Scheduled", s.server.store().field("1004", "Status"));
		assertEquals(List.of("1001", "1002", "1004"), codes(list("gotoMyWorkOrders")));
	}

	@Test
	public void discardAndRemoveDeleteTheLocalCopy() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoMyWorkOrders", "1002");
		// Discarding first asks with the discard message.
		shadowOf(tab).clickMenuItem(R.id.main_discard);
		assertEquals(tab.getString(R.string.discard_msg), message(latestAlert()));
		yes(latestAlert());
		assertTrue(tab.isFinishing());
		assertEquals(List.of("1001"), codes((WorkOrderListActivity) back()));
		// Discarding deletes the work order's local file, named code_WOInfo_0.xml, from the
		// assigned folder.
		assertFalse(new java.io.File(Global.AssignedFolderPath(), "1002_WOInfo_0.xml").exists());

		// Remove is offered from the completed list, so 1001 is completed and synced first.
		complete("1001");
		sync();
		MainTabActivity done = open("gotoCompletedWorkOrders", "1001");
		shadowOf(done).clickMenuItem(R.id.main_remove);
		assertEquals(tab.getString(R.string.remove_msg), message(latestAlert()));
		yes(latestAlert());
		// The completed list is empty after the removal.
		assertEquals(List.of(), codes(list("gotoCompletedWorkOrders")));
	}

	@Test
	public void selectedCompletedWorkOrdersAreDeleted() throws Exception {
		logIn("jsmith", "maple123");
		complete("1001");
		complete("1002");
		sync();
		// The completion reached the server before the local delete.
		assertTrue(s.server.store().workOrder("1001").completed);
		WorkOrderListActivity completed = list("gotoCompletedWorkOrders");
		assertEquals(List.of("1001", "1002"), codes(completed));
		ListView lv = completed.findViewById(R.id.lvWorkOrder);
		// The row may not be laid out yet; the adapter then builds its view so the long-click
		// listener gets one.
		View row = lv.getChildAt(0) != null ? lv.getChildAt(0) : lv.getAdapter().getView(0, null, lv);
		// A long press on the first row and then a tap on the second come before the button bar
		// shows.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, lv.getItemIdAtPosition(0));
		shadowOf(lv).performItemClick(1);
		android.view.ViewGroup bar = completed.findViewById(R.id.llButtonBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar's buttons are matched by caption, and the one reading the delete string is
		// clicked.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((TextView) bar.getChildAt(i)).getText().toString().equals(completed.getString(R.string.delete)))
				bar.getChildAt(i).performClick();
		assertEquals(List.of(), codes(completed));
		assertEquals(List.of(), codes(list("gotoCompletedWorkOrders")));
		// Deleting empties the completed folder on the device as well.
		assertEquals(0, new java.io.File(Global.CompletedFolderPath()).list().length);
	}

	@Test
	public void customTableIsFetchedAndPosted() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoMyWorkOrders", "1001");
		// The table is opened from the work order's menu item captioned Cost Details; its server
		// name is WOCOST.
		CustomTableActivity table = customTable(tab, "Cost Details");
		assertEquals("North HVAC Supply", tagged(table, "Vendor").getText().toString());
		tagged(table, "Vendor").setText("Acme Plumbing");
		tagged(table, "Amount").setText("210.75");
		shadowOf(table).clickMenuItem(R.id.save_data);
		// A successful post is confirmed by a toast, which is polled for since the post runs in
		// the background.
		AppSession.waitFor(() -> table.getString(R.string.data_posted).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Acme Plumbing", s.server.store().customTable("1001", "WOCOST").get("Vendor"));
		assertEquals("210.75", s.server.store().customTable("1001", "WOCOST").get("Amount"));
		// A larger amount is tried next.
		tagged(table, "Amount").setText("12345678.90");
		shadowOf(table).clickMenuItem(R.id.save_data);
		// Waits until no progress dialog is showing, then checks that this value was stored too.
		AppSession.waitFor(() -> !(latestAlert() instanceof ProgressDialog) || !latestAlert().isShowing());
		assertEquals(errorShown(), "12345678.90", s.server.store().customTable("1001", "WOCOST").get("Amount"));

		// a required column left empty gives the app's message and is not posted
		tagged(table, "Vendor").setText("");
		shadowOf(table).clickMenuItem(R.id.save_data);
		assertTrue(errorShown(), message(latestAlert()).contains(table.getString(R.string.mandatory_fields)));
		// A refused save posts nothing, so Vendor keeps the previous value.
		assertEquals("Acme Plumbing", s.server.store().customTable("1001", "WOCOST").get("Vendor"));
	}

	@Test
	public void enRouteNoticeIsRecordedAgainstTheWorkOrder() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoMyWorkOrders", "1001");
		tab.findViewById(R.id.btnEnRoute).performClick();
		AlertDialog notice = latestAlert();
		((EditText) notice.findViewById(R.id.etETA)).setText("15 minutes");
		((EditText) notice.findViewById(R.id.etTechName)).setText("John Smith");
		((EditText) notice.findViewById(R.id.etCallback)).setText("555-0101");
		// 555-0101 has seven digits.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// fewer than ten digits: the app's message, and the notice stays open
		assertEquals(tab.getString(R.string.callback_number_error), message(latestAlert()));
		((EditText) notice.findViewById(R.id.etCallback)).setText("(217) 555-0199");
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An accepted notice closes the dialog once posted.
		AppSession.waitFor(() -> !notice.isShowing());
		// The server records one notice text built from name, ETA and callback number.
		assertEquals(List.of("John Smith en route, ETA 15 minutes, callback (217) 555-0199"), s.server.store().enRouteNotices("1001"));
	}

	@Test
	public void laborLinesAreRecordedAndSent() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoMyWorkOrders", "1001");
		TabHost host = tab.findViewById(android.R.id.tabhost);
		host.setCurrentTabByTag("labor");
		// the open time log of the seed gets its finish
		ListView labor = tab.findViewById(R.id.lvLabor);
		shadowOf(labor).performItemClick(0);
		LaborInfoActivity log = laborScreen(tab);
		// Month 2 is March, since months count from 0: this picks March 4, 2024.
		pickDate(log, R.id.lblDateOut, 2024, 2, 4);
		pickTime(log, R.id.lblTimeOut, 11, 30);
		shadowOf(log).clickMenuItem(R.id.save);
		assertTrue(errorShown(), log.isFinishing());
		returnTo(tab, log);

		shadowOf(tab).clickMenuItem(R.id.menu_new_labor);
		LaborInfoActivity added = laborScreen(tab);
		pickDate(added, R.id.lblDateIn, 2024, 2, 5);
		pickTime(added, R.id.lblTimeIn, 8, 0);
		pickDate(added, R.id.lblDateOut, 2024, 2, 5);
		pickTime(added, R.id.lblTimeOut, 9, 15);
		((EditText) added.findViewById(R.id.txtNotes)).setText("Replaced igniter");
		shadowOf(added).clickMenuItem(R.id.save);
		assertTrue(errorShown(), added.isFinishing());
		returnTo(tab, added);
		// One seeded line plus the new one.
		assertEquals("2", badge(host, "labor"));

		sync();
		Store.WorkOrder wo = s.server.store().workOrder("1001");
		assertEquals(2, wo.timeLogs.size());
		// Times are sent in 12-hour form, so 11:30 arrives as "11:30 AM"; the seed line comes
		// first.
		assertEquals("11:30 AM", wo.timeLogs.get(0).get("ActFinishTime"));
		// The new line's date, picked as 2024, 2, 5, is sent as 03/05/2024.
		assertEquals("03/05/2024", wo.timeLogs.get(1).get("ActStartDate"));
		assertEquals("09:15 AM", wo.timeLogs.get(1).get("ActFinishTime"));
		// The labor line's notes reach the server as the work order's TechnicianNotes.
		assertEquals("Replaced igniter", wo.field("TechnicianNotes"));
	}

	@Test
	public void materialLinesFromLookupsAndAScannedUpc() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoMyWorkOrders", "1001");
		TabHost host = tab.findViewById(android.R.id.tabhost);
		host.setCurrentTabByTag("materials");
		shadowOf(tab).clickMenuItem(R.id.menu_new_material);
		MaterialInfoActivity item = materialScreen(tab);
		item.findViewById(R.id.lblInvLocation).performClick();
		pick("MAIN");
		item.findViewById(R.id.lblItemType).performClick();
		pick("VALVE-12");
		((EditText) item.findViewById(R.id.txtQuantity)).setText("2");
		shadowOf(item).clickMenuItem(R.id.save);
		assertTrue(errorShown(), item.isFinishing());
		returnTo(tab, item);

		shadowOf(tab).clickMenuItem(R.id.menu_new_material);
		MaterialInfoActivity scanned = materialScreen(tab);
		// The second material screen starts with the inventory location chosen on the first.
		assertEquals("MAIN", text(scanned, R.id.txtInvLocation));
		// The UPC 012345678905 resolves to item type FILTER-20 and its description after a lookup,
		// hence the poll.
		scan(scanned, R.id.material_scan, "012345678905");
		AppSession.waitFor(() -> text(scanned, R.id.txtItemType).equals("FILTER-20"));
		assertEquals("Air filter 20x20x1", text(scanned, R.id.txtDescription));
		// One tap of the increment gives the quantity 1 sent below.
		scanned.findViewById(R.id.tvIncrement).performClick();
		shadowOf(scanned).clickMenuItem(R.id.save);
		assertTrue(errorShown(), scanned.isFinishing());
		returnTo(tab, scanned);
		// One seeded line plus the two added here.
		assertEquals("3", badge(host, "materials"));

		sync();
		List<Map<String, String>> items = s.server.store().workOrder("1001").items;
		// Index 0 is the seeded line, so the new lines are at 1 and 2.
		assertEquals(3, items.size());
		assertEquals(List.of("VALVE-12", "MAIN", "2"), List.of(items.get(1).get("ItemTypeCode"), items.get(1).get("InvLocationCode"), items.get(1).get("Quantity")));
		assertEquals(List.of("FILTER-20", "MAIN", "1"), List.of(items.get(2).get("ItemTypeCode"), items.get(2).get("InvLocationCode"), items.get(2).get("Quantity")));
	}

	@Test
	public void subtaskStatusAndNotesShowInTheListAndAreSentAfterAPickUp() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoUnassignedWorkOrders", "1005");
		TabHost host = tab.findViewById(android.R.id.tabhost);
		host.setCurrentTabByTag("subtask");
		shadowOf((ListView) tab.findViewById(R.id.lvSubTask)).performItemClick(0);
		SubTaskInfoActivity subtask = next(tab, SubTaskInfoActivity.class);
		// The subtask screen loads first, so the test waits until its svSubTask view shows.
		AppSession.waitFor(() -> subtask.findViewById(R.id.svSubTask).getVisibility() == View.VISIBLE);
		assertEquals("Check disposal switch", text(subtask, R.id.txtBriefDesc));
		select(subtask, R.id.spinStatus, "In Progress");
		((EditText) subtask.findViewById(R.id.txtNotes)).setText("Switch replaced");
		shadowOf(subtask).clickMenuItem(R.id.save);
		assertTrue(errorShown(), subtask.isFinishing());
		// back() closes the finished subtask screen without handing a result; the list row still
		// shows the new status.
		back();
		SubTaskItem row = (SubTaskItem) ((ListView) tab.findViewById(R.id.lvSubTask)).getAdapter().getItem(0);
		assertEquals("In Progress", row.getStatusToDisplay());

		host.setCurrentTabByTag("main");
		shadowOf(tab).clickMenuItem(R.id.main_pick_up);
		sync();
		// The subtask's status and notes are sent with the work order once it is picked up and
		// synced.
		Map<String, String> stored = s.server.store().workOrder("1005").subTasks.get(0);
		assertEquals("In Progress", stored.get("SubTaskStatus"));
		assertEquals("Switch replaced", stored.get("SubTaskTechNotes"));
	}

	// ---- the rules these jobs rest on ----

	@Test
	public void editScreenRequiresItsFieldsAndSendsOnlyWhatWasFilled() throws Exception {
		logIn("jsmith", "maple123");
		dash.gotoAddWorkOrders(null);
		MainTabActivity tab = next(dash, MainTabActivity.class);
		MainActivity main = edit(tab);
		// The first refused save names the missing property.
		assertEquals(main.getString(R.string.required_prop), refusedSave(main));
		main.findViewById(R.id.lblProperty).performClick();
		// With OAK chosen, unit A101 is refused as not belonging to it.
		pick("OAK");
		((EditText) main.findViewById(R.id.txtUnit)).setText("A101");
		assertEquals(main.getString(R.string.invalid_unit), refusedSave(main));
		((EditText) main.findViewById(R.id.txtUnit)).setText("");
		((EditText) main.findViewById(R.id.txtAsset)).setText("NO-SUCH-ASSET");
		// An asset code that the setup does not know is refused.
		assertEquals(main.getString(R.string.invalid_asset), refusedSave(main));
		((EditText) main.findViewById(R.id.txtAsset)).setText("");
		select(main, R.id.spinPriority, "Low");
		select(main, R.id.spinCategory, "Appliance");
		// With priority and category set, only the brief description is still missing.
		assertEquals(main.getString(R.string.required_brief_desc), refusedSave(main));

		// the subcategory is not required (setup CategorySubcategoryRequired 1): left blank, it is sent blank
		((EditText) main.findViewById(R.id.txtBriefDesc)).setText("Check appliances");
		shadowOf(main).clickMenuItem(R.id.save);
		assertTrue(errorShown(), main.isFinishing());
		sync();
		// errorShown is the failure message, should the sync have left the new work order off the
		// server.
		assertNotNull(errorShown(), s.server.store().workOrder("1008"));
		assertEquals("Check appliances", s.server.store().field("1008", "BriefDesc"));
		assertEquals("", s.server.store().field("1008", "SubCategory"));
	}

	@Test
	public void statusRestrictionsAndCompletionRequirements() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoMyWorkOrders", "1002");
		shadowOf(tab).clickMenuItem(R.id.edit);
		MainActivity main = edit(tab);
		// from Scheduled only the statuses the setup allows (the current one stays shown first)
		assertEquals(List.of("Scheduled", "In Progress", "On Hold", "Work Completed"), entries(main, R.id.spinStatus));
		select(main, R.id.spinStatus, "On Hold");
		// On Hold needs a reason; the message names the status.
		assertEquals(main.getString(R.string.required_reason, "On Hold"), refusedSave(main));

		select(main, R.id.spinStatus, "Work Completed");
		select(main, R.id.spinCategory, "HVAC");
		// Completing under HVAC needs an image, under Electrical a signature; Plumbing needs
		// neither, so that save goes through.
		assertEquals(main.getString(R.string.img_required), refusedSave(main));
		select(main, R.id.spinCategory, "Electrical");
		assertEquals(main.getString(R.string.sig_required), refusedSave(main));
		select(main, R.id.spinCategory, "Plumbing");
		shadowOf(main).clickMenuItem(R.id.save);
		assertTrue(errorShown(), main.isFinishing());
		returnTo(tab, main);

		sync();
		assertTrue(s.server.store().workOrder("1002").completed);
		assertEquals(List.of("1002"), codes(list("gotoCompletedWorkOrders")));
		// Once synced as completed, 1002 moves from the user's list to the completed list.
		assertEquals(List.of("1001"), codes(list("gotoMyWorkOrders")));
	}

	@Test
	public void laborRefusesAnEndBeforeItsStartAndCompletionNeedsTheCategorysSignature() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoUnassignedWorkOrders", "1004");
		((TabHost) tab.findViewById(android.R.id.tabhost)).setCurrentTabByTag("labor");
		shadowOf(tab).clickMenuItem(R.id.menu_new_labor);
		LaborInfoActivity log = laborScreen(tab);
		// Same day, end 9:00 before start 10:00, is refused.
		pickDate(log, R.id.lblDateIn, 2024, 2, 6);
		pickTime(log, R.id.lblTimeIn, 10, 0);
		pickDate(log, R.id.lblDateOut, 2024, 2, 6);
		pickTime(log, R.id.lblTimeOut, 9, 0);
		assertEquals(log.getString(R.string.start_before_end), refusedSave(log));
		// With the end at 11:00 the times pass.
		pickTime(log, R.id.lblTimeOut, 11, 0);
		// 1004 is Electrical, whose setup asks for a signature before completion
		((android.widget.CheckBox) log.findViewById(R.id.chkComplete)).setChecked(true);
		// With the complete box checked, save is refused with the signature message.
		assertEquals(log.getString(R.string.sig_required), refusedSave(log));
		((android.widget.CheckBox) log.findViewById(R.id.chkComplete)).setChecked(false);
		shadowOf(log).clickMenuItem(R.id.save);
		assertTrue(errorShown(), log.isFinishing());
	}

	@Test
	public void clockInIsEnforcedAndWarnsOfARunningPunchOnAnotherWorkOrder() throws Exception {
		logIn("tnguyen", "cedar321");
		// clocked in on 1000 (seed), the technician clocks in on 1004 as well
		MainTabActivity tab = open("gotoUnassignedWorkOrders", "1004");
		((TabHost) tab.findViewById(android.R.id.tabhost)).setCurrentTabByTag("labor");
		// For this user the labor tab offers clock in in place of adding a labor line.
		assertTrue(menuHas(tab, R.id.clock_in));
		assertFalse(menuHas(tab, R.id.menu_new_labor));
		shadowOf(tab).clickMenuItem(R.id.clock_in);
		// The warning names the work order with the running punch, 1000.
		assertEquals(tab.getString(R.string.running_punch_clock, "1000"), message(latestAlert()));
		yes(latestAlert());
		LaborInfoActivity in = laborScreen(tab);
		// The clock-in line's start date cannot be tapped to change it.
		assertFalse(in.findViewById(R.id.lblDateIn).isClickable());
		shadowOf(in).clickMenuItem(R.id.save);
		assertTrue(errorShown(), in.isFinishing());

		MainTabActivity running = open("gotoMyWorkOrders", "1000");
		((TabHost) running.findViewById(android.R.id.tabhost)).setCurrentTabByTag("labor");
		shadowOf((ListView) running.findViewById(R.id.lvLabor)).performItemClick(0);
		LaborInfoActivity out = laborScreen(running);
		// Clocking out ends the running punch on 1000.
		shadowOf(out).clickMenuItem(R.id.clock_out);
		assertTrue(errorShown(), out.isFinishing());

		sync();
		Map<String, String> punch = s.server.store().workOrder("1000").timeLogs.get(0);
		// The seed's start date stays on the punch, which now has a finish date.
		assertEquals("03/06/2024", punch.get("ActStartDate"));
		assertFalse(punch.get("ActFinishDate").isEmpty());
		Store.WorkOrder started = s.server.store().workOrder("1004");
		assertEquals(1, started.timeLogs.size());
		// The punch started on 1004 is sent still open.
		assertTrue(started.timeLogs.get(0).get("ActFinishDate").isEmpty());
	}

	@Test
	public void materialLinesAreCheckedAgainstTheSetupAndAnUnknownUpcOffersToAddIt() throws Exception {
		logIn("jsmith", "maple123");
		MainTabActivity tab = open("gotoMyWorkOrders", "1001");
		((TabHost) tab.findViewById(android.R.id.tabhost)).setCurrentTabByTag("materials");
		shadowOf(tab).clickMenuItem(R.id.menu_new_material);
		MaterialInfoActivity item = materialScreen(tab);
		item.findViewById(R.id.lblInvLocation).performClick();
		pick("MAIN");
		((EditText) item.findViewById(R.id.txtItemType)).setText("SERVICE-CALL");
		((EditText) item.findViewById(R.id.txtQuantity)).setText("1");
		// a non-inventory item type cannot come from an inventory location
		assertEquals(item.getString(R.string.invalid_item_type), refusedSave(item));
		((EditText) item.findViewById(R.id.txtItemType)).setText("VALVE-12");
		((EditText) item.findViewById(R.id.txtQuantity)).setText("0");
		// A quantity of 0 is refused.
		assertEquals(item.getString(R.string.quantiy_value_error), refusedSave(item));

		// A UPC that the setup does not know.
		scan(item, R.id.material_scan, "999999999999");
		// The not-found dialog comes after a lookup, so the test polls for its title.
		AppSession.waitFor(() -> item.getString(R.string.item_type_not_found).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		yes(latestAlert());
		Intent addUpc = shadowOf(item).getNextStartedActivity();
		assertEquals(ItemTypeAddUPCActivity.class.getName(), addUpc.getComponent().getClassName());
		// The add-UPC screen gets the scanned UPC as its UPC extra.
		assertEquals("999999999999", addUpc.getStringExtra("UPC"));
	}

	// ---- helpers ----

	private WorkOrderListActivity list(String dashboardButton) {
		try {
			// The dashboard handler is found by name and called through reflection; any exception
			// is wrapped so callers need not declare it.
			DashboardActivity.class.getMethod(dashboardButton, View.class).invoke(dash, (View) null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The list screen that the handler started is built and kept in the map.
		return next(dash, WorkOrderListActivity.class);
	}

	/** Opens the work order from the list that the dashboard button shows. */
	private MainTabActivity open(String dashboardButton, String code) {
		WorkOrderListActivity list = list(dashboardButton);
		ListView lv = list.findViewById(R.id.lvWorkOrder);
		// indexOf gives -1 for a code not in the list.
		shadowOf(lv).performItemClick(codes(list).indexOf(code));
		return next(list, MainTabActivity.class);
	}

	/** The count shown on a tab's indicator. */
	private static String badge(TabHost host, String tag) {
		// The tab's indicator view holds the count label.
		View indicator = shadowOf(shadowOf(host).getSpecByTag(tag)).getIndicatorAsView();
		TextView count = indicator.findViewById(R.id.attachment_count);
		// A hidden count reads as "".
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	private static AlertDialog latestAlert() {
		// The looper runs first, so a dialog posted by the last action is already there.
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void yes(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper runs so the work the click posted is done before the caller goes on.
		idle();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** The edit screen the work order's screen started, once it has loaded the setup. */
	private MainActivity edit(MainTabActivity tab) {
		idle();
		// The request is peeked, not taken, so returnTo can later take it to deliver the result.
		Intent intent = shadowOf(tab).peekNextStartedActivityForResult().intent;
		// The tab is paused and stopped before the edit screen is set up.
		cover(tab);
		// setup() runs create, start and resume on the edit screen.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity main = c.get();
		// svMain shows once the screen has loaded the setup.
		AppSession.waitFor(() -> main.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		controllers.put(main, c);
		return main;
	}

	/** Starts the activity that the given one started last, keeping it to run its lifecycle later. */
	private <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
		// Peeked to check the target type; getNextStartedActivity below then takes the same intent
		// off the queue.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		cover(from);
		// The controller is kept under the new activity, so later steps can run its lifecycle.
		ActivityController<T> c = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
		controllers.put(c.get(), c);
		idle();
		return c.get();
	}

	/**
	 * Hands the finished screen's result back to the screen that started it and brings that one
	 * to the front again, as Android does.
	 */
	private void returnTo(android.app.Activity parent, android.app.Activity child) {
		// The child leaves the map and is destroyed before the parent gets its result.
		controllers.remove(child).pause().stop().destroy();
		// receiveResult needs the parent's for-result request, here the next one still recorded,
		// with the child's result code and data.
		shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent,
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// The parent comes back to the front only after its result arrives.
		uncover(parent);
	}

	/** A screen (other than the dashboard) goes behind the one it starts. */
	private void cover(android.app.Activity a) {
		// The dashboard is never in the map, so it is never paused; stopped.add returns false for
		// a screen already covered, so it is not paused twice.
		if (controllers.containsKey(a) && stopped.add(a))
			controllers.get(a).pause().stop();
	}

	private void uncover(android.app.Activity a) {
		// Only a screen that cover stopped is restarted and resumed.
		if (stopped.remove(a))
			controllers.get(a).restart().resume();
		idle();
	}

	/** Leaves the newest screen (which has finished itself or is left with back) for the one below. */
	private android.app.Activity back() {
		// The map keeps insertion order, so its last key is the newest screen; with no screen open
		// open.get fails.
		List<android.app.Activity> open = new ArrayList<>(controllers.keySet());
		android.app.Activity top = open.get(open.size() - 1);
		// A screen that already finished itself gets no back press.
		if (!top.isFinishing())
			top.onBackPressed();
		controllers.remove(top).pause().stop().destroy();
		// With one screen open there is none below it; the dashboard, never stopped, is not
		// resumed, and null is returned.
		android.app.Activity below = open.size() > 1 ? open.get(open.size() - 2) : null;
		if (below != null)
			uncover(below);
		return below;
	}

	/** Chooses a spinner entry as the user would, and waits for what the choice loads. */
	private static void select(android.app.Activity a, int spinnerId, String value) {
		Spinner spinner = a.findViewById(spinnerId);
		// The last matching entry wins; with none, position stays -1 and the assertion names the
		// missing value.
		int position = -1;
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).toString().equals(value))
				position = i;
		assertTrue("no " + value, position >= 0);
		spinner.setSelection(position);
		// A hundred milliseconds of looper time lets the posted selection handling run.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		View loaded = a.findViewById(R.id.svMain);
		// Screens without svMain skip the wait; the others hide it while the choice reloads.
		if (loaded != null)
			AppSession.waitFor(() -> loaded.getVisibility() == View.VISIBLE);
	}

	/** Completes a work order through its edit screen (status Work Completed) and leaves it. */
	private void complete(String code) {
		MainTabActivity tab = open("gotoMyWorkOrders", code);
		shadowOf(tab).clickMenuItem(R.id.edit);
		MainActivity main = edit(tab);
		select(main, R.id.spinStatus, "Work Completed");
		shadowOf(main).clickMenuItem(R.id.save);
		assertTrue(errorShown(), main.isFinishing());
		returnTo(tab, main);
	}

	/** Opens a custom table from the work order's menu item of that caption. */
	private CustomTableActivity customTable(MainTabActivity tab, String caption) {
		// A fresh menu is prepared by the screen itself, so the items it adds at that moment, with
		// their captions, can be searched.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(tab);
		tab.onPrepareOptionsMenu(menu);
		android.view.MenuItem item = null;
		for (int i = 0; i < menu.size(); i++)
			if (caption.contentEquals(menu.getItem(i).getTitle()))
				item = menu.getItem(i);
		assertNotNull("no menu item " + caption, item);
		tab.onOptionsItemSelected(item);
		CustomTableActivity table = next(tab, CustomTableActivity.class);
		// The table's fields are built after its data arrives, so the test waits for the Vendor
		// field.
		AppSession.waitFor(() -> table.findViewById(R.id.tblPage).findViewWithTag("Vendor") != null);
		return table;
	}

	private static EditText tagged(android.app.Activity a, String tag) {
		// Each field in the table page is tagged with its column name.
		return a.findViewById(R.id.tblPage).findViewWithTag(tag);
	}

	private LaborInfoActivity laborScreen(MainTabActivity tab) {
		LaborInfoActivity log = next(tab, LaborInfoActivity.class);
		AppSession.waitFor(() -> log.findViewById(R.id.svLabor).getVisibility() == View.VISIBLE);
		return log;
	}

	private MaterialInfoActivity materialScreen(MainTabActivity tab) {
		MaterialInfoActivity item = next(tab, MaterialInfoActivity.class);
		AppSession.waitFor(() -> item.findViewById(R.id.svMaterial).getVisibility() == View.VISIBLE);
		return item;
	}

	/** Taps a date label and sets the date in the picker that opens (month from 0). */
	private static void pickDate(android.app.Activity a, int labelId, int year, int month, int day) {
		a.findViewById(labelId).performClick();
		idle();
		// The picker just opened is the latest dialog.
		android.app.DatePickerDialog d = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		// The positive button hands the chosen date to the screen.
		yes(d);
	}

	private static void pickTime(android.app.Activity a, int labelId, int hour, int minute) {
		a.findViewById(labelId).performClick();
		idle();
		android.app.TimePickerDialog d = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		yes(d);
	}

	/** Taps the scan menu item and answers as the scanner app does with the scanned text. */
	private static void scan(android.app.Activity a, int menuId, String contents) {
		shadowOf(a).clickMenuItem(menuId);
		// The request must use the scanner's SCAN action; the answer carries the text as
		// SCAN_RESULT with RESULT_OK.
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
		shadowOf(a).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
		idle();
	}

	/** Taps save and returns the app's message; the screen stays open. */
	private static String refusedSave(android.app.Activity a) {
		shadowOf(a).clickMenuItem(R.id.save);
		// A refused save leaves the screen open; the alert then holds the reason.
		assertFalse(a.isFinishing());
		return message(latestAlert());
	}

	private static List<String> entries(android.app.Activity a, int spinnerId) {
		Spinner spinner = a.findViewById(spinnerId);
		List<String> list = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++)
			list.add(spinner.getItemAtPosition(i).toString());
		return list;
	}

	/** Whether the screen's options menu, as it prepares it now, offers that item. */
	private static boolean menuHas(android.app.Activity a, int id) {
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(a);
		// Asks the screen to prepare a fresh menu, so the result follows its current state.
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(id) != null;
	}

	/** Goes back to the dashboard, closing the screens opened over it, and syncs from its menu. */
	private void sync() {
		// The screens are closed newest first, each finished before its lifecycle ends.
		List<ActivityController<?>> open = new ArrayList<>(controllers.values());
		for (int i = open.size() - 1; i >= 0; i--) {
			open.get(i).get().finish();
			// A stopped screen is only destroyed, since it was already paused and stopped; the
			// rest are paused and stopped first.
			if (stopped.remove(open.get(i).get()))
				open.get(i).destroy();
			else
				open.get(i).pause().stop().destroy();
		}
		// The loop emptied the stopped set; clearing the map leaves only the dashboard, which the
		// next list() starts from.
		controllers.clear();
		// The dashboard was never paused, so its menu click syncs at once.
		shadowOf(dash).clickMenuItem(R.id.sync_now);
		AppSession.waitFor(() -> !Global.isSyncing);
	}

	private static String errorShown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Used as an assertion message: the latest alert's title and text, or "no dialog".
		return d == null ? "no dialog" : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> codes(WorkOrderListActivity list) {
		ListAdapter a = ((ListView) list.findViewById(R.id.lvWorkOrder)).getAdapter();
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			codes.add(((WorkOrderListAdapter.WorkOrderListItem) a.getItem(i)).getWOCode());
		return codes;
	}

	/** Taps the row showing that text (or lookup value) in the lookup dialog shown last. */
	private static void pick(String text) {
		// Lookups fill in the background, so this waits for a dialog holding the lookup list.
		AppSession.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lvlookup) != null);
		ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lvlookup);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			// Setup lookup rows match by their value, other rows by their text.
			String value = item instanceof evremex.Android.WorkOrder.data.setup.BaseLookupItem
					? ((evremex.Android.WorkOrder.data.setup.BaseLookupItem) item).getValue() : item.toString();
			if (value.equals(text)) {
				shadowOf(lv).performItemClick(i);
				idle();
				return;
			}
		}
		// No row with that text fails the test, naming the text.
		throw new AssertionError("no row " + text);
	}

	private static void idle() {
		// Runs every task queued on the main looper, including those posted while it runs.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
