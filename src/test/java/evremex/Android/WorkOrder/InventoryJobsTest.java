/*
 * Drives each inventory job end to end under Robolectric: every test logs in to the dashboard
 * through AppSession, walks menus, lookup dialogs, scanner results and child screens by hand, then
 * runs a sync and checks the server's store. Every AsyncTask is routed onto one worker thread and
 * counted in a shared static counter, so settle() can wait until all background work has ended
 * before the next step reads the screen. A finished child screen's result is handed to its parent
 * explicitly by back() and returned(), so each step must run in order: click, take the next
 * activity, settle, and return the result. Quantities asserted in one test follow from the
 * starting stock that other tests reveal; for example, FILTER-20 at MAIN is 35 after moving 5, so
 * it starts at 40.
 */
package evremex.Android.WorkOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import evremex.Android.WorkOrder.activity.DashboardActivity;
import evremex.Android.WorkOrder.activity.ICTransferListActivity;
import evremex.Android.WorkOrder.activity.ITAddNewListActivity;
import evremex.Android.WorkOrder.activity.ITAddUPCListActivity;
import evremex.Android.WorkOrder.activity.InventoryControlTransferActivity;
import evremex.Android.WorkOrder.activity.ItemTypeAddNewActivity;
import evremex.Android.WorkOrder.activity.ItemTypeAddUPCActivity;
import evremex.Android.WorkOrder.activity.POReceiveListActivity;
import evremex.Android.WorkOrder.activity.PhysicalInventoryActivity;
import evremex.Android.WorkOrder.activity.PhysicalInventoryGetActivity;
import evremex.Android.WorkOrder.activity.PhysicalInventoryListActivity;
import evremex.Android.WorkOrder.activity.PhysicalInventorySelectActivity;
import evremex.Android.WorkOrder.activity.PhysicalInventorySignatureActivity;
import evremex.Android.WorkOrder.activity.PhysicalInventorySignatureListActivity;
import evremex.Android.WorkOrder.activity.PurchaseOrderReceiveActivity;
import evremex.Android.WorkOrder.activity.TrackingInfoActivity;
import evremex.Android.WorkOrder.activity.TransactionDetailActivity;
import evremex.Android.WorkOrder.activity.WOCheckInOutActivity;
import evremex.Android.WorkOrder.activity.WOCheckInOutListActivity;
import evremex.Android.WorkOrder.activity.WorkListDetailActivity;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventoryLookup;
import evremex.Android.WorkOrder.data.setup.BaseLookupItem;
import evremex.Android.WorkOrder.fragment.LookupDialogFragment;
import evremex.Android.WorkOrder.webservice.WorkOrderItemTypeUPCWS;

/**
 * The inventory jobs, from the dashboard's inventory menu through the app's own screens,
 * against the stand-in server; what is submitted is posted by the next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryJobsTest {

	/** AsyncTasks started and not yet run through (they run one at a time, as AsyncTask.execute runs them). */
	private static final AtomicInteger tasks = new AtomicInteger();
	/**
	 * One thread per test, so AsyncTasks run one at a time in the order they were handed over; it
	 * is shut down in close().
	 */
	private ExecutorService worker;
	/**
	 * Session that logs in and owns the server whose store() every assertion reads.
	 */
	private AppSession s;
	/**
	 * Screen the login lands on; every job starts from its menu, and sync() clicks its sync_now
	 * item.
	 */
	private DashboardActivity dash;

	/**
	 * The executor override is installed before AppSession is created, so any AsyncTask started
	 * during login already goes through the counted worker.
	 */
	@Before
	public void logIn() throws Exception {
		worker = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			// Counted when handed over, not when it starts, so a task still queued behind another
			// keeps settle() waiting.
			tasks.incrementAndGet();
			worker.execute(() -> {
				try {
					r.run();
				} finally {
					// Runs even when the task throws; without it the counter would stay above zero
					// and settle() would not return.
					tasks.decrementAndGet();
				}
			});
		});
		s = new AppSession();
		dash = s.toDashboard("jsmith", "maple123");
	}

	@After
	public void close() {
		s.close();
		// Interrupts anything still running so no worker thread outlives the test.
		worker.shutdownNow();
	}

	@Test
	public void transferMovesLinesFromLookupAndScanWithTrackedItems() {
		// Transfer from MAIN to TRUCK2: one line picked from the item type lookup, one scanned
		// with a tracked item.
		ICTransferListActivity list = menu(dash, R.id.transfer, ICTransferListActivity.class);
		InventoryControlTransferActivity transfer = menu(list, R.id.menu_new_transfer, InventoryControlTransferActivity.class);
		text(transfer, R.id.txtFromLocation, "MAIN");
		text(transfer, R.id.txtToLocation, "TRUCK2");
		click(transfer, R.id.save);

		TransactionDetailActivity line = menu(transfer, R.id.new_item, TransactionDetailActivity.class);
		line.gotoItemTypeLookupList(line.findViewById(R.id.etItemType));
		pick(line, "FILTER-20");
		text(line, R.id.etQuantity, "5");
		back(transfer, line, R.id.save);

		// The scanned UPC is resolved by the server, so the new line arrives already filled with
		// DISPOSAL-05.
		IntentForResult scan = scan(transfer);
		TransactionDetailActivity scanned = scanned(transfer, scan, "070330506008");
		assertEquals("DISPOSAL-05", ((EditText) scanned.findViewById(R.id.etItemType)).getText().toString());
		scanned.findViewById(R.id.trackingBtn).performClick();
		// The tracking ids load in the background; settle lets the lookup list fill before pick
		// reads it.
		settle();
		pick(scanned, "DSP-0002");
		back(transfer, scanned, R.id.save);

		click(transfer, R.id.submit);
		// Submitting only closes the document; nothing reaches the server until sync().
		assertTrue(transfer.isFinishing());
		sync();
		// MAIN drops from 40 to 35 and TRUCK2 gains the 5; the last argument is the delta for
		// comparing doubles.
		assertEquals(35, s.server.store().stock("FILTER-20", "MAIN"), 0);
		assertEquals(5, s.server.store().stock("FILTER-20", "TRUCK2"), 0);
		// A tracked item counts as one unit, so moving DSP-0002 adds 1 at TRUCK2 and sets that
		// id's location.
		assertEquals(1, s.server.store().stock("DISPOSAL-05", "TRUCK2"), 0);
		assertEquals("TRUCK2", s.server.store().trackedLocation("DISPOSAL-05", "DSP-0002"));
	}

	@Test
	public void receiveAddsLinesOfScannedPurchaseOrderWithNewTrackedItems() {
		POReceiveListActivity list = menu(dash, R.id.receive, POReceiveListActivity.class);
		PurchaseOrderReceiveActivity receive = menu(list, R.id.menu_new_receive, PurchaseOrderReceiveActivity.class);
		receive.findViewById(R.id.lblPO).performClick();
		IntentForResult po = shadowOf(receive).getNextStartedActivityForResult();
		// The scanner returns "PO4001" and the field shows "4001", so the prefix is stripped
		// before the PO number is shown.
		shadowOf(receive).receiveResult(po.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PO4001"));
		assertEquals("4001", ((EditText) receive.findViewById(R.id.txtPO)).getText().toString());
		receive.findViewById(R.id.lblInvLocation).performClick();
		pick(receive, "TRUCK2");
		click(receive, R.id.save);

		TransactionDetailActivity line = menu(receive, R.id.new_item, TransactionDetailActivity.class);
		line.gotoItemTypeLookupList(null);
		pick(line, "VALVE-12");
		// Two taps on increment give a quantity of 2, which the sync adds at TRUCK2.
		line.findViewById(R.id.tvIncrement).performClick();
		line.findViewById(R.id.tvIncrement).performClick();
		back(receive, line, R.id.save);

		TransactionDetailActivity scanned = scanned(receive, scan(receive), "070330506008");
		// A scanned line starts at 1; one more tap makes 2, so the tracking screen below offers
		// two rows, one per unit.
		scanned.findViewById(R.id.tvIncrement).performClick();
		scanned.findViewById(R.id.trackingBtn).performClick();
		TrackingInfoActivity tracking = AppSession.next(scanned, TrackingInfoActivity.class);
		ViewGroup rows = tracking.findViewById(R.id.llTrackingInfoTable);
		assertEquals(2, rows.getChildCount());
		for (int i = 0; i < 2; i++) {
			// Ids DSP-0010 and DSP-0011 with serials GD50-88010 and GD50-88011.
			text(rows.getChildAt(i), R.id.etTrackingId, "DSP-001" + i);
			text(rows.getChildAt(i), R.id.etSerialNumber, "GD50-8801" + i);
		}
		// Results are returned innermost first: tracking to the line, then the line to the receive
		// document.
		back(scanned, tracking, R.id.save);
		back(receive, scanned, R.id.save);

		click(receive, R.id.submit);
		sync();
		assertEquals(2, s.server.store().stock("VALVE-12", "TRUCK2"), 0);
		assertEquals(2, s.server.store().stock("DISPOSAL-05", "TRUCK2"), 0);
		// DSP-0011 is the id typed in the second row.
		assertEquals("TRUCK2", s.server.store().trackedLocation("DISPOSAL-05", "DSP-0011"));
	}

	@Test
	public void checkOutTakesStockToAWorkOrderAndCheckInBringsItBack() {
		// Work order scanned as "WO1001" is stored as "1001", the key workOrder() is asked with
		// below.
		WOCheckInOutActivity out = newCheckInOut("WO1001", "TRUCK1");
		TransactionDetailActivity line = menu(out, R.id.new_item, TransactionDetailActivity.class);
		line.gotoItemTypeLookupList(null);
		pick(line, "FILTER-20");
		text(line, R.id.etQuantity, "2");
		back(out, line, R.id.save);
		// The scanned UPC is VALVE-12; the line is saved untouched, so it carries 1 unit.
		back(out, scanned(out, scan(out), "036000291452"), R.id.save);
		click(out, R.id.submit);
		sync();
		// TRUCK1 goes from 6 to 4 FILTER-20 and from 3 to 2 VALVE-12; the work order records 2
		// FILTER-20 issued.
		assertEquals(4, s.server.store().stock("FILTER-20", "TRUCK1"), 0);
		assertEquals(2, s.server.store().stock("VALVE-12", "TRUCK1"), 0);
		assertEquals(2, s.server.store().workOrder("1001").issued.get("FILTER-20"), 0);

		WOCheckInOutActivity in = newCheckInOut("WO1001", "TRUCK1");
		line = menu(in, R.id.new_item, TransactionDetailActivity.class);
		line.gotoItemTypeLookupList(null);
		pick(line, "FILTER-20");
		// One tap on decrement gives -1; a check in/out line takes a negative quantity, and it
		// brings stock back.
		line.findViewById(R.id.tvDecrement).performClick();
		assertEquals("-1", ((EditText) line.findViewById(R.id.etQuantity)).getText().toString());
		back(in, line, R.id.save);
		click(in, R.id.submit);
		sync();
		// The returned unit raises TRUCK1 from 4 to 5 and lowers the issued count from 2 to 1.
		assertEquals(5, s.server.store().stock("FILTER-20", "TRUCK1"), 0);
		assertEquals(1, s.server.store().workOrder("1001").issued.get("FILTER-20"), 0);
	}

	@Test
	public void newItemTypeWithScannedUpcIsPostedBySync() throws Exception {
		ITAddNewListActivity list = menu(dash, R.id.newitemtype, ITAddNewListActivity.class);
		ItemTypeAddNewActivity item = menu(list, R.id.menu_new_itemtype, ItemTypeAddNewActivity.class);
		View upc = item.findViewById(R.id.etUPC);
		// The scanner result fills the UPC field; the item type is then created with it.
		item.gotoScanUPC(upc);
		IntentForResult scan = shadowOf(item).getNextStartedActivityForResult();
		shadowOf(item).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "012000161155"));
		item.gotoInvLocationLookupList(upc);
		pick(item, "TRUCK2");
		text(item, R.id.etCode, "HINGE-03");
		text(item, R.id.etDescription, "Door hinge 3 in");
		text(item, R.id.etMake, "Acme Hardware");
		text(item, R.id.etModel, "DH3");
		text(item, R.id.etBill, "4.50");
		text(item, R.id.etCost, "2.25");
		// Three taps give a quantity of 3, which the sync places at TRUCK2.
		for (int i = 0; i < 3; i++)
			item.findViewById(R.id.tvIncrement).performClick();
		click(item, R.id.save);
		assertTrue(item.isFinishing());
		sync();
		assertEquals(3, s.server.store().stock("HINGE-03", "TRUCK2"), 0);
		// The new UPC now resolves on the server to the new code.
		assertEquals("HINGE-03", upcLookup("012000161155"));
	}

	@Test
	public void newUpcForAScannedItemTypeIsPostedBySync() throws Exception {
		ITAddUPCListActivity list = menu(dash, R.id.addupc, ITAddUPCListActivity.class);
		ItemTypeAddUPCActivity add = menu(list, R.id.menu_new_addupc, ItemTypeAddUPCActivity.class);
		// The first scan is the UPC being added; the second is a UPC that already belongs to an
		// item type.
		add.findViewById(R.id.btnScanUPC).performClick();
		IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
		shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "012000161155"));
		add.findViewById(R.id.btnScanItemType).performClick();
		scan = shadowOf(add).getNextStartedActivityForResult();
		shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "012345678905"));
		// The second scan is resolved in the background; settle before reading the item type it
		// fills in.
		settle();
		assertEquals("FILTER-20", ((EditText) add.findViewById(R.id.txtItemType)).getText().toString());
		click(add, R.id.save);
		assertTrue(add.isFinishing());
		sync();
		assertEquals("FILTER-20", upcLookup("012000161155"));
	}

	@Test
	public void physicalCountOfAWorkListSetsOnHandStock() {
		// Work list WL-A of count PI-MAIN-Q1 at MAIN has two lines: FILTER-20 first, then
		// VALVE-12.
		PhysicalInventoryActivity pi = physicalInventory("MAIN", "PI-MAIN-Q1", "WL-A");
		ListView lines = pi.findViewById(R.id.lvDetailsList);
		assertEquals(2, lines.getAdapter().getCount());
		WorkListDetailActivity count = row(pi, lines, 0, WorkListDetailActivity.class);
		assertEquals("FILTER-20", ((TextView) count.findViewById(R.id.etItemType)).getText().toString());
		text(count, R.id.etQuantity, "38");
		text(count, R.id.etDetailNotes, "Two filters damaged");
		back(pi, count, R.id.save);

		IntentForResult scan = scan(pi);
		// A scanned UPC opens that item's count screen directly, with no row to tap.
		shadowOf(pi).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "036000291452"));
		count = AppSession.next(pi, WorkListDetailActivity.class);
		assertEquals("VALVE-12", ((TextView) count.findViewById(R.id.etItemType)).getText().toString());
		// Fifteen taps give a count of 15.
		for (int i = 0; i < 15; i++)
			count.findViewById(R.id.tvIncrement).performClick();
		back(pi, count, R.id.save);

		// A signature is needed before submit is accepted, as the next test shows.
		sign(pi, "Jordan Smith");
		click(pi, R.id.submit);
		assertTrue(pi.isFinishing());
		sync();
		// A count sets on-hand stock rather than adding to it: MAIN's 40 FILTER-20 become the
		// counted 38.
		assertEquals(38, s.server.store().stock("FILTER-20", "MAIN"), 0);
		assertEquals(15, s.server.store().stock("VALVE-12", "MAIN"), 0);
	}

	@Test
	public void countIsSubmittedOnlyWithItsRequiredSignature() {
		PhysicalInventoryActivity pi = physicalInventory("TRUCK1", "PI-TRUCK1", "WL-T1");
		// Without a signature, submit shows signatures_required and leaves the screen open.
		click(pi, R.id.submit);
		assertFalse(pi.isFinishing());
		assertEquals(pi.getString(R.string.signatures_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		sign(pi, "Jordan Smith");
		click(pi, R.id.submit);
		assertTrue(pi.isFinishing());
		sync();
		assertEquals("Jordan Smith", s.server.store().workList("PI-TRUCK1", "WL-T1", "Signer1Name"));
		// The signature is stored as MIME Base64 text of a PNG image, whose header holds "PNG" in
		// bytes 1 to 3.
		byte[] png = Base64.getMimeDecoder().decode(s.server.store().workList("PI-TRUCK1", "WL-T1", "Signature1"));
		assertEquals("PNG", new String(png, 1, 3));
		// VALVE-12 at TRUCK1 is unchanged at the 3 it starts with.
		assertEquals(3, s.server.store().stock("VALVE-12", "TRUCK1"), 0);
	}

	@Test
	public void transferLocationsMustBeKnownAndDifferentAndKeepTrackedLines() {
		ICTransferListActivity list = menu(dash, R.id.transfer, ICTransferListActivity.class);
		InventoryControlTransferActivity transfer = menu(list, R.id.menu_new_transfer, InventoryControlTransferActivity.class);
		text(transfer, R.id.txtFromLocation, "MAIN");
		// The same location at both ends is refused first; DOCK is then refused as an unknown
		// location.
		text(transfer, R.id.txtToLocation, "MAIN");
		refused(transfer, R.id.save, transfer.getString(R.string.duplicate_inv_loc));
		text(transfer, R.id.txtToLocation, "DOCK");
		refused(transfer, R.id.save, transfer.getString(R.string.invalid_inv_loc));
		text(transfer, R.id.txtToLocation, "TRUCK2");
		click(transfer, R.id.save);

		TransactionDetailActivity line = scanned(transfer, scan(transfer), "070330506008");
		line.findViewById(R.id.trackingBtn).performClick();
		settle();
		pick(line, "DSP-0001");
		back(transfer, line, R.id.save);
		ListView lines = transfer.findViewById(R.id.lvDetailsList);
		// The saved line appears in the list only after it reloads in the background; wait for one
		// row before tapping it.
		AppSession.waitFor(() -> lines.getAdapter().getCount() == 1);
		line = row(transfer, lines, 0, TransactionDetailActivity.class);
		// The reopened line's tracking ids are picked again from the lookup before it is saved.
		line.findViewById(R.id.trackingBtn).performClick();
		settle();
		pick(line, "DSP-0001");
		pick(line, "DSP-0002");
		back(transfer, line, R.id.save);
		click(transfer, R.id.edit);
		// While the lines hold tracked items, moving the document's from-location is refused.
		text(transfer, R.id.txtFromLocation, "TRUCK1");
		refused(transfer, R.id.save, transfer.getString(R.string.invalid_location_change_tracked));
	}

	@Test
	public void lineQuantitiesAndTrackingIdsAreCheckedAndARescanCountsOneMore() {
		InventoryControlTransferActivity transfer = newTransfer("MAIN", "TRUCK2");
		TransactionDetailActivity line = menu(transfer, R.id.new_item, TransactionDetailActivity.class);
		// A code that no item type has is refused before the quantity is checked.
		text(line, R.id.etItemType, "NO-SUCH");
		text(line, R.id.etQuantity, "1");
		refused(line, R.id.save, line.getString(R.string.invalid_item_type));
		line.gotoItemTypeLookupList(null);
		pick(line, "DISPOSAL-05");
		// Zero, then a negative quantity, are each refused with their own message.
		text(line, R.id.etQuantity, "0");
		refused(line, R.id.save, line.getString(R.string.quantiy_value_error));
		text(line, R.id.etQuantity, "-2");
		refused(line, R.id.save, line.getString(R.string.quantity_neg_error));
		text(line, R.id.etQuantity, "2");
		line.findViewById(R.id.trackingBtn).performClick();
		settle();
		pick(line, "DSP-0001");
		// Two units of a tracked type need two ids; with one picked, must_choose_id is formatted
		// with 2.
		refused(line, R.id.save, line.getString(R.string.must_choose_id, 2));
		pick(line, "DSP-0002");
		back(transfer, line, R.id.save);

		TransactionDetailActivity scanned = scanned(transfer, scan(transfer), "012345678905");
		assertEquals("1", ((EditText) scanned.findViewById(R.id.etQuantity)).getText().toString());
		IntentForResult again = scan(scanned);
		shadowOf(scanned).receiveResult(again.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "012345678905"));
		// Scanning the same UPC again on the open line adds one: 1 becomes 2.
		assertEquals("2", ((EditText) scanned.findViewById(R.id.etQuantity)).getText().toString());
		again = scan(scanned);
		// Scanning a different UPC replaces the line's item type, and a tracked type shows the
		// tracking button.
		shadowOf(scanned).receiveResult(again.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "070330506008"));
		settle();
		assertEquals("DISPOSAL-05", ((EditText) scanned.findViewById(R.id.etItemType)).getText().toString());
		assertEquals(View.VISIBLE, scanned.findViewById(R.id.trackingBtn).getVisibility());
	}

	@Test
	public void scannedUpcThatNoItemTypeHasOffersToAddIt() {
		InventoryControlTransferActivity transfer = newTransfer("MAIN", "TRUCK2");
		IntentForResult scan = scan(transfer);
		// This UPC belongs to no item type, so the app offers to add it.
		shadowOf(transfer).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "099999999993"));
		settle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(transfer.getString(R.string.add_upc_item, "099999999993"), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Accepting opens the add-UPC screen with the scanned code filled in.
		ItemTypeAddUPCActivity add = AppSession.next(transfer, ItemTypeAddUPCActivity.class);
		assertEquals("099999999993", ((EditText) add.findViewById(R.id.txtUPC)).getText().toString());
	}

	@Test
	public void countsOfTrackedItemsAreZeroOrOneAndCountsOffTheSystemNeedNotes() {
		PhysicalInventoryActivity pi = physicalInventory("MAIN", "PI-MAIN-Q1", "WL-B");
		WorkListDetailActivity count = row(pi, pi.findViewById(R.id.lvDetailsList), 0, WorkListDetailActivity.class);
		assertEquals("DISPOSAL-05", ((TextView) count.findViewById(R.id.etItemType)).getText().toString());
		// A tracked item can only count 0 or 1, so 2 is refused.
		text(count, R.id.etQuantity, "2");
		refused(count, R.id.save, count.getString(R.string.invalid_inventory_quantity));
		text(count, R.id.etQuantity, "1");
		// A count of 1 is allowed but refused without a note, since it differs from what the
		// system holds.
		refused(count, R.id.save, count.getString(R.string.notes_mandatory));
		text(count, R.id.etDetailNotes, "One unit missing");
		back(pi, count, R.id.save);
	}

	@Test
	public void refusedPostsStayOnTheDeviceWithTheServersMessage() {
		// TRUCK1 holds only 3 VALVE-12, so asking for 5 is refused by the server when synced.
		InventoryControlTransferActivity transfer = newTransfer("TRUCK1", "MAIN");
		TransactionDetailActivity line = menu(transfer, R.id.new_item, TransactionDetailActivity.class);
		line.gotoItemTypeLookupList(null);
		pick(line, "VALVE-12");
		text(line, R.id.etQuantity, "5");
		back(transfer, line, R.id.save);
		click(transfer, R.id.submit);

		ITAddNewListActivity items = menu(dash, R.id.newitemtype, ITAddNewListActivity.class);
		ItemTypeAddNewActivity item = menu(items, R.id.menu_new_itemtype, ItemTypeAddNewActivity.class);
		// Fields are typed directly, with no lookups; VALVE-12 already exists, so the server
		// refuses this one too.
		text(item, R.id.etInvLocation, "MAIN");
		text(item, R.id.etUPC, "012000161155");
		text(item, R.id.etCode, "VALVE-12");
		text(item, R.id.etDescription, "Shut-off valve");
		text(item, R.id.etQuantity, "1");
		click(item, R.id.save);
		sync();
		// After the first sync both posts are refused: TRUCK1 still holds 3 and both documents
		// stay on the device.
		assertEquals(3, s.server.store().stock("VALVE-12", "TRUCK1"), 0);

		ListView transfers = menu(dash, R.id.transfer, ICTransferListActivity.class).findViewById(R.id.inventoryList);
		AppSession.waitFor(() -> transfers.getAdapter().getCount() == 1);
		// The list screen opened by menu() is reached through the list view's context.
		transfer = row((Activity) transfers.getContext(), transfers, 0, InventoryControlTransferActivity.class);
		assertEquals("Only 3 of VALVE-12 at TRUCK1.", ((TextView) transfer.findViewById(R.id.lblTransferErrorMessage)).getText().toString());
		ListView lines = transfer.findViewById(R.id.lvDetailsList);
		AppSession.waitFor(() -> lines.getAdapter().getCount() == 1);
		line = row(transfer, lines, 0, TransactionDetailActivity.class);
		text(line, R.id.etQuantity, "3");
		back(transfer, line, R.id.save);
		// Editing the line clears the server's message from the document.
		assertEquals(View.GONE, transfer.findViewById(R.id.lblTransferErrorMessage).getVisibility());
		click(transfer, R.id.submit);
		ListView newItems = menu(dash, R.id.newitemtype, ITAddNewListActivity.class).findViewById(R.id.inventoryList);
		AppSession.waitFor(() -> newItems.getAdapter().getCount() == 1);
		item = row((Activity) newItems.getContext(), newItems, 0, ItemTypeAddNewActivity.class);
		assertEquals("Item type VALVE-12 already exists.", ((TextView) item.findViewById(R.id.lblAddNewItemTypeErrorMessage)).getText().toString());
		// Only the resubmitted transfer is posted: TRUCK1 drops from 3 to 0 and MAIN goes from 15
		// to 18.
		sync();
		assertEquals(0, s.server.store().stock("VALVE-12", "TRUCK1"), 0);
		assertEquals(18, s.server.store().stock("VALVE-12", "MAIN"), 0);
	}

	// ---- helpers ----

	/** A new transfer from the inventory menu with its locations typed in and saved. */
	private InventoryControlTransferActivity newTransfer(String from, String to) {
		ICTransferListActivity list = menu(dash, R.id.transfer, ICTransferListActivity.class);
		InventoryControlTransferActivity transfer = menu(list, R.id.menu_new_transfer, InventoryControlTransferActivity.class);
		text(transfer, R.id.txtFromLocation, from);
		text(transfer, R.id.txtToLocation, to);
		click(transfer, R.id.save);
		return transfer;
	}

	/** Clicks a menu item whose action is refused: the activity stays, showing the message. */
	private static void refused(Activity a, int item, String message) {
		click(a, item);
		// Relies on the latest alert dialog being the one this click showed.
		assertFalse("still open", a.isFinishing());
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A physical inventory fetched from the inventory menu: location, codes, count and work list picked from lookups. */
	private PhysicalInventoryActivity physicalInventory(String location, String code, String workList) {
		PhysicalInventoryListActivity list = menu(dash, R.id.physicalInventory, PhysicalInventoryListActivity.class);
		PhysicalInventoryGetActivity get = menu(list, R.id.menu_new_physinv, PhysicalInventoryGetActivity.class);
		get.gotoInvLocationLookupList(get.findViewById(R.id.etInvLocation));
		pick(get, location);
		// The count codes for the picked location load in the background before the select screen
		// opens.
		get.findViewById(R.id.btnGetPhysInvCodes).performClick();
		settle();
		PhysicalInventorySelectActivity select = AppSession.next(get, PhysicalInventorySelectActivity.class);
		select.findViewById(R.id.tvPhysicalInventoryLabel).performClick();
		pick(select, code);
		select.findViewById(R.id.tvWorkListLabel).performClick();
		pick(select, workList);
		select.findViewById(R.id.btnWorkListDetails).performClick();
		settle();
		return AppSession.next(select, PhysicalInventoryActivity.class);
	}

	/** Signs the first signature slot of a physical inventory with a drawn stroke. */
	private static void sign(PhysicalInventoryActivity pi, String name) {
		PhysicalInventorySignatureListActivity list = menu(pi, R.id.signatures, PhysicalInventorySignatureListActivity.class);
		// The first slot asks for the signer's name in a dialog; accepting it opens the signing
		// pad.
		list.findViewById(R.id.imgSigner1).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.signerName)).setText(name);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		PhysicalInventorySignatureActivity pad = AppSession.next(list, PhysicalInventorySignatureActivity.class);
		settle();
		View view = pad.findViewById(R.id.viewSignature);
		// Three points, (10,10), (80,40) and (150,60), for down, move and up, stamped 0, 10 and 20
		// ms after the down time of 0.
		int[] xy = {10, 10, 80, 40, 150, 60};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], xy[2 * i], xy[2 * i + 1], 0));
		pad.findViewById(R.id.saveBtn).performClick();
		// The pad returns to the signature list; pressing back closes the list, and its result
		// goes to the physical inventory.
		returned(list, pad);
		list.onBackPressed();
		returned(pi, list);
	}

	/** Taps a row of a list and starts the activity it opened. */
	private static <T extends Activity> T row(Activity a, ListView lv, int position, Class<T> type) {
		// The row view is built fresh from the adapter (no view to reuse) and passed with its
		// position and id, as a real tap would.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
		T next = AppSession.next(a, type);
		settle();
		return next;
	}

	/** The item type the server finds for a UPC, asked through the app's own lookup request. */
	private String upcLookup(String upc) throws Exception {
		// Built with the dashboard as its context; a non-zero error code fails the test before the
		// code is read.
		WorkOrderItemTypeUPCWS ws = new WorkOrderItemTypeUPCWS(dash, upc);
		assertEquals(0, ws.SendWebServiceRequest().getErrCode());
		return ws.getItemTypeCode();
	}

	/** A new check in/out from the inventory menu, for a scanned work order at a location picked from the lookup. */
	private WOCheckInOutActivity newCheckInOut(String woBarcode, String location) {
		WOCheckInOutListActivity list = menu(dash, R.id.checkout, WOCheckInOutListActivity.class);
		WOCheckInOutActivity doc = menu(list, R.id.menu_new_checkout, WOCheckInOutActivity.class);
		doc.findViewById(R.id.lblWO).performClick();
		IntentForResult wo = shadowOf(doc).getNextStartedActivityForResult();
		shadowOf(doc).receiveResult(wo.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", woBarcode));
		doc.findViewById(R.id.lblInvLocation).performClick();
		pick(doc, location);
		click(doc, R.id.save);
		return doc;
	}

	/** Clicks a menu item the activity shows and starts the activity it opened. */
	private static <T extends Activity> T menu(Activity a, int item, Class<T> type) {
		click(a, item);
		T next = AppSession.next(a, type);
		settle();
		return next;
	}

	private static void click(Activity a, int item) {
		// Background work from earlier steps must end first, or the menu may be built from stale
		// state.
		settle();
		// clickMenuItem alone would call the handler even for an item the activity never adds, so
		// the menu is built and prepared as for display, and the item must be in it.
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		assertNotNull("menu item shown", m.findItem(item));
		// Settles again afterwards so work the click started is done before the caller goes on.
		shadowOf(a).clickMenuItem(item);
		settle();
	}

	/** Idles the main looper until no AsyncTask is running or waiting. */
	private static void settle() {
		// Checks again after waitFor, repeating if a new task was started in between, for example
		// by a result delivered on the main looper.
		do
			AppSession.waitFor(() -> tasks.get() == 0);
		while (tasks.get() != 0);
	}

	private static void text(Activity a, int id, String value) {
		// Searches from the decor view so that one helper serves whole screens and single rows,
		// such as tracking rows.
		text(a.getWindow().getDecorView(), id, value);
	}

	private static void text(View v, int id, String value) {
		((EditText) v.findViewById(id)).setText(value);
	}

	/** Clicks the child's menu item (it finishes) and hands its result to the parent. */
	private static void back(Activity parent, Activity child, int item) {
		click(child, item);
		returned(parent, child);
	}

	/** Hands a finished child's result to its parent. */
	private static void returned(Activity parent, Activity child) {
		// The parent gets the intent the child was started with, plus the child's result code and
		// data.
		assertTrue("closed", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Runs the parent's result handling and anything it posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks scan: the external scanner app is asked (Play services are missing). */
	private static IntentForResult scan(Activity a) {
		click(a, R.id.scan);
		IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		// The request must be the ZXing scan action; receiveResult then answers it as the scanner
		// app would.
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		return scan;
	}

	/** The scanner app hands back a code; the UPC lookup opens a line with its item type. */
	private static TransactionDetailActivity scanned(Activity a, IntentForResult scan, String code) {
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		// The UPC lookup runs in the background and then opens the line; the second settle waits
		// for the line's own loading.
		settle();
		TransactionDetailActivity line = AppSession.next(a, TransactionDetailActivity.class);
		settle();
		return line;
	}

	/** Taps the row with that value in the lookup list the activity shows. */
	private static void pick(FragmentActivity a, String value) {
		// Lets the lookup dialog fragment be committed and shown before it is found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(LookupDialogFragment.class.getName())).getDialog();
		ListView lv = d.findViewById(R.id.lvlookup);
		// Rows are matched by code for physical inventory lookups and by value for every other
		// row; any other row type throws ClassCastException.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (value.equals(lv.getAdapter().getItem(i) instanceof PhysicalInventoryLookup ? ((PhysicalInventoryLookup) lv.getAdapter().getItem(i)).getCode()
					: ((BaseLookupItem) lv.getAdapter().getItem(i)).getValue())) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// No row matched, so the test fails and names the missing value.
		throw new AssertionError(value + " not in the lookup list");
	}

	/** Runs the dashboard's sync now and waits for it to end. */
	private void sync() {
		// Clicks the dashboard's item directly, without the menu check in click(), and waits until
		// Global.isSyncing turns false.
		shadowOf(dash).clickMenuItem(R.id.sync_now);
		AppSession.waitFor(() -> !Global.isSyncing);
	}
}
