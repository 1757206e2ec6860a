/*
 * Loads inventory transactions from the app's content provider into in-memory lists, with one
 * static method per kind of transaction. Each method reads a parent table through a Cursor. For
 * transfers, PO receives, check-in/outs and physical inventories it then runs a second query per
 * parent row to attach that parent's detail rows. The "ToPost" variants narrow the parent query to
 * rows whose status equals the Queued index or, for UPC additions and new item types, to rows with
 * no error message. Methods share no state: each opens and closes its own cursors, logs and
 * rethrows any exception, and returns an empty list rather than null when nothing matches.
 */
package evremex.Android.WorkOrder.utility;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.data.inventory.ICTransfer;
import evremex.Android.WorkOrder.data.inventory.ItemTypeAddUPC;
import evremex.Android.WorkOrder.data.inventory.NewItemType;
import evremex.Android.WorkOrder.data.inventory.POReceive;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventory;
import evremex.Android.WorkOrder.data.inventory.TransactionDetail;
import evremex.Android.WorkOrder.data.inventory.WOCheckInOut;
import evremex.Android.WorkOrder.data.inventory.WorkListDetail;
import evremex.Android.WorkOrder.provider.MaintenanceUris;

/**
 * Holder of static loaders with no fields to set up, so they can be called in any order and each
 * call queries the provider afresh.
 */
public class InventoryUtility {
	
	/**
	 * Tag used by every catch block in this class when logging an exception before rethrowing it.
	 */
	public final static String LOG_TAG = "InventoryUtility";
		
	// Get the list of ItemType Transfers and Details associated to each transfer
	public static ArrayList<ICTransfer> getICTransfers(Context context) 
			throws Exception {
		
		// The list stays empty if the provider returns a null cursor or no transfers, so callers
		// get an empty list rather than null.
		ArrayList<ICTransfer> ictransfers = new ArrayList<ICTransfer>();	
		Cursor itemtransferCursor = null;
		// One detail cursor is reused for all transfers: it is closed before each new query and
		// the last one is closed in finally, so at most one detail cursor is open at a time.
		Cursor transferdetailCursor = null;
				
		try {
			/* ItemType Transfers*/
			itemtransferCursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_ICTRANSFER_URI, 
					ICTransfer.Projection, null, null, null);
						
			// moveToFirst returns false on an empty result, which skips the do-while; without this
			// check the loop body would read a row that does not exist.
			if ((itemtransferCursor != null) && (itemtransferCursor.moveToFirst())){
				do {					
					// Built from the current parent row before the cursor advances; the
					// constructor reads the columns listed in ICTransfer.Projection.
					ICTransfer trfItem = new ICTransfer(itemtransferCursor);
					
					// Get each of the associated Transfer Details
					String selection = String.format("transferid" + 
							" = " + trfItem.getId());
					
					// Close the previous transfer's detail cursor before the reference is
					// replaced; otherwise it would be lost while still open, since finally only
					// sees the last one.
					if (transferdetailCursor != null)
						transferdetailCursor.close();
					
					// For a transfer whose getId() is 42 the selection reads "transferid = 42";
					// details come back ordered by itemtype ascending, while parents keep the
					// provider's default order because no sort order is passed.
					transferdetailCursor = context.getContentResolver().query(
							MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, 
							TransactionDetail.Projection, selection, null, "itemtype asc");
					
					// The getCount() check guarantees that the unchecked moveToFirst below lands
					// on a row. A transfer with no details is still added, with an empty detail
					// list.
					if ((transferdetailCursor != null) && (transferdetailCursor.getCount() > 0)) {
						transferdetailCursor.moveToFirst();
						
						do {
							// Each detail is built straight from the current detail row, unlike
							// getICTransfersToPost, which reloads each detail by lookup.
							TransactionDetail transferdetail = new TransactionDetail(transferdetailCursor);
							trfItem.getTransferDetails().add(transferdetail);
						} while (transferdetailCursor.moveToNext());										
					}						
					
					// Added only after its details are attached, so every returned transfer
					// carries its full detail list.
					ictransfers.add(trfItem);
					
				} while (itemtransferCursor.moveToNext());	
			}								
														
		} catch (Exception ex) {
			// String.valueOf turns a null message into the text "null" so a line is still logged;
			// the exception is then rethrown unchanged for the caller to handle.
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
			throw ex;
		}
		finally {
			// Runs on success and on failure; the null checks cover a query that returned null or
			// threw before assignment.
			if (itemtransferCursor != null)
				itemtransferCursor.close();				
				
			if (transferdetailCursor != null)
				transferdetailCursor.close();						
		}
		
		return ictransfers;		
	}
	
	
	// Get the list of queued ItemType Transfers and Details associated to each transfer
	public static ArrayList<ICTransfer> getICTransfersToPost(Context context) 
			throws Exception {
		
		ArrayList<ICTransfer> ictransfers = new ArrayList<ICTransfer>();	
		Cursor itemtransferCursor = null;
		Cursor transferdetailCursor = null;
				
		try {
			/* ItemType Transfers*/
			String where = String.format("status" + " = " + 
					Global.ICTransactionStatusType.Queued.index());
			
			// The where clause is built from the Queued index, e.g. an index of 1 would yield
			// "status = 1", so transfers in any other status are left out.
			itemtransferCursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_ICTRANSFER_URI, 
					ICTransfer.Projection, where, null, null);
						
			if ((itemtransferCursor != null) && (itemtransferCursor.moveToFirst())){
				do {					
					ICTransfer trfItem = new ICTransfer(itemtransferCursor);
					
					// Get each of the associated Transfer Details
					String selection = String.format("transferid" + 
							" = " + trfItem.getId());
					
					if (transferdetailCursor != null)
						transferdetailCursor.close();
					
					// Same per-transfer detail query as in getICTransfers, linked by transferid
					// and sorted by itemtype.
					transferdetailCursor = context.getContentResolver().query(
							MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, 
							TransactionDetail.Projection, selection, null, "itemtype asc");
					
					if ((transferdetailCursor != null) && (transferdetailCursor.getCount() > 0)) {												
						transferdetailCursor.moveToFirst();
						
						do {
							// Passes the first column of the detail row to
							// TransactionDetail.getTransactionDetail, which loads the detail again
							// from that value; this adds one lookup per detail while the detail
							// cursor stays open.
							TransactionDetail transferdetail = TransactionDetail.getTransactionDetail(context, transferdetailCursor.getLong(0));
							trfItem.getTransferDetails().add(transferdetail);
						} while (transferdetailCursor.moveToNext());										
					}						
					
					// Queued transfers are added even when no details were found.
					ictransfers.add(trfItem);
					
				} while (itemtransferCursor.moveToNext());	
			}								
														
		} catch (Exception ex) {
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
			throw ex;
		}
		finally {
			if (itemtransferCursor != null)
				itemtransferCursor.close();				
				
			if (transferdetailCursor != null)
				transferdetailCursor.close();						
		}
		
		return ictransfers;		
	}
	

	
	
	// Get the list of PO Receives and Details associated to each receive
	public static ArrayList<POReceive> getPOReceives(Context context) 
			throws Exception {
		
		// Same two-level pattern as getICTransfers, but details are linked by receiveid and
		// collected into each receive's receive-details list.
		ArrayList<POReceive> porecieves = new ArrayList<POReceive>();	
		Cursor receiveCursor = null;
		Cursor receivedetailCursor = null;
				
		try {
			/* PO Receives*/
			receiveCursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_PORECEIVE_URI, 
					POReceive.Projection, null, null, null);
						
			// A null cursor or an empty receive table leaves the list empty.
			if ((receiveCursor != null) && (receiveCursor.moveToFirst())){
				do {					
					POReceive revItem = new POReceive(receiveCursor);
					
					// Get each of the associated Receive Details
					String selection = String.format("receiveid" + 
							" = " + revItem.getId());
					
					// Closes the previous receive's detail cursor so that only the current one is
					// held.
					if (receivedetailCursor != null)
						receivedetailCursor.close();
					
					// Receive 7 gives the selection "receiveid = 7"; the same transaction-detail
					// URI serves transfers, receives and check-in/outs, which are told apart only
					// by the link column matched.
					receivedetailCursor = context.getContentResolver().query(
							MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, 
							TransactionDetail.Projection, selection, null, "itemtype asc");
					
					if ((receivedetailCursor != null) && (receivedetailCursor.getCount() > 0)) {
						receivedetailCursor.moveToFirst();
						
						do {
							// reload each detail by its id
							TransactionDetail receivedetail = TransactionDetail.getTransactionDetail(context, receivedetailCursor.getLong(0));
							// Each detail is reloaded through getTransactionDetail from column 0
							// rather than built from the row, so the attached object is whatever
							// that lookup returns for the value.
							revItem.getReceiveDetails().add(receivedetail);
						} while (receivedetailCursor.moveToNext());										
					}						
					
					porecieves.add(revItem);
					
				} while (receiveCursor.moveToNext());	
			}								
														
		} catch (Exception ex) {
			// Logged and rethrown; finally still closes whichever of the two cursors were opened.
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
			throw ex;
		}
		finally {
			if (receiveCursor != null)
				receiveCursor.close();				
				
			if (receivedetailCursor != null)
				receivedetailCursor.close();						
		}
		
		return porecieves;		
	}
	
	
	// Get the list of queued PO Receives and Details associated to each receive
	public static ArrayList<POReceive> getPOReceivesToPost(Context context) 
			throws Exception {
		
		ArrayList<POReceive> porecieves = new ArrayList<POReceive>();	
		Cursor receiveCursor = null;
		Cursor receivedetailCursor = null;
				
		try {
			/* PO Receives*/
			String where = String.format("status" + " = " + 
					Global.ICTransactionStatusType.Queued.index());
			
			// Only receives whose status equals the Queued index are read; from here on the steps
			// match getPOReceives.
			receiveCursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_PORECEIVE_URI, 
					POReceive.Projection, where, null, null);
						
			if ((receiveCursor != null) && (receiveCursor.moveToFirst())){
				do {					
					POReceive revItem = new POReceive(receiveCursor);
					
					// Get each of the associated Receive Details
					String selection = String.format("receiveid" + 
							" = " + revItem.getId());
					
					if (receivedetailCursor != null)
						receivedetailCursor.close();
					
					receivedetailCursor = context.getContentResolver().query(
							MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, 
							TransactionDetail.Projection, selection, null, "itemtype asc");
					
					// A queued receive with no matching detail rows keeps an empty receive-details
					// list.
					if ((receivedetailCursor != null) && (receivedetailCursor.getCount() > 0)) {							
						receivedetailCursor.moveToFirst();
						
						do {
							// reload each detail by its id
							TransactionDetail receivedetail = TransactionDetail.getTransactionDetail(context, receivedetailCursor.getLong(0));
							revItem.getReceiveDetails().add(receivedetail);
						} while (receivedetailCursor.moveToNext());										
					}						
					
					// The result keeps the provider's default row order, since no sort order is
					// passed for receives.
					porecieves.add(revItem);
					
				} while (receiveCursor.moveToNext());	
			}								
														
		} catch (Exception ex) {
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
			throw ex;
		}
		finally {
			if (receiveCursor != null)
				receiveCursor.close();				
				
			if (receivedetailCursor != null)
				receivedetailCursor.close();						
		}
		
		return porecieves;		
	}
	
	
	// Get the list of WoCheckInOuts and Details associated to each check-in/out
	public static ArrayList<WOCheckInOut> getWOCheckOuts(Context context) 
			throws Exception {
		
		// Loads every row the check-in/out URI returns, with no where clause on the parent query.
		ArrayList<WOCheckInOut> wchckouts = new ArrayList<WOCheckInOut>();	
		Cursor wocheckoutCursor = null;
		Cursor wocheckoutdetailCursor = null;
				
		try {			
			wocheckoutCursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_WOCHECKINOUT_URI, 
					WOCheckInOut.Projection, null, null, null);
						
			if ((wocheckoutCursor != null) && (wocheckoutCursor.moveToFirst())){
				do {					
					WOCheckInOut wco = new WOCheckInOut(wocheckoutCursor);
					
					// Get each of the associated checkin/out Details
					String selection = String.format("checkinoutid" + 
							" = " + wco.getId());
					
					if (wocheckoutdetailCursor != null)
						wocheckoutdetailCursor.close();
					
					// Details are matched on checkinoutid, e.g. "checkinoutid = 15" for parent 15,
					// and sorted by itemtype.
					wocheckoutdetailCursor = context.getContentResolver().query(
							MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, 
							TransactionDetail.Projection, selection, null, "itemtype asc");
					
					if ((wocheckoutdetailCursor != null) && (wocheckoutdetailCursor.getCount() > 0)) {
						wocheckoutdetailCursor.moveToFirst();
						
						do {
							// Built directly from the row, as in getICTransfers; the receive
							// loaders instead reload each detail by lookup.
							TransactionDetail wcod = new TransactionDetail(wocheckoutdetailCursor);
							wco.getCheckInOutDetails().add(wcod);
						} while (wocheckoutdetailCursor.moveToNext());										
					}						
					
					wchckouts.add(wco);
					
				} while (wocheckoutCursor.moveToNext());	
			}								
														
		} catch (Exception ex) {
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
			throw ex;
		}
		finally {
			if (wocheckoutCursor != null)
				wocheckoutCursor.close();				
				
			if (wocheckoutdetailCursor != null)
				wocheckoutdetailCursor.close();						
		}
		
		return wchckouts;		
	}
	
	
	// Get the list of queued WoCheckInOuts and Details associated to each check-in/out
	public static ArrayList<WOCheckInOut> getWOCheckOutsToPost(Context context) 
			throws Exception {
		
		ArrayList<WOCheckInOut> wchckouts = new ArrayList<WOCheckInOut>();	
		Cursor wocheckoutCursor = null;
		Cursor wocheckoutdetailCursor = null;
				
		try {
			String where = String.format(
					"status" + " = " + 
					Global.ICTransactionStatusType.Queued.index());
			
			// Same Queued status filter as the other ToPost loaders, applied to the check-in/out
			// table.
			wocheckoutCursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_WOCHECKINOUT_URI, 
					WOCheckInOut.Projection, where, null, null);
						
			if ((wocheckoutCursor != null) && (wocheckoutCursor.moveToFirst())){
				do {					
					WOCheckInOut wco = new WOCheckInOut(wocheckoutCursor);
					
					// Get each of the associated checkin/out Details
					String selection = String.format("checkinoutid" + 
							" = " + wco.getId());
					
					// Previous detail cursor is closed before the next parent's query replaces it.
					if (wocheckoutdetailCursor != null)
						wocheckoutdetailCursor.close();
					
					wocheckoutdetailCursor = context.getContentResolver().query(
							MaintenanceUris.CONTENT_TRANSACTIONDETAIL_URI, 
							TransactionDetail.Projection, selection, null, "itemtype asc");
					
					if ((wocheckoutdetailCursor != null) && (wocheckoutdetailCursor.getCount() > 0)) {
						wocheckoutdetailCursor.moveToFirst();
						
						do {
							// Same row-based construction as getWOCheckOuts, so the queued and
							// unfiltered check-in/out lists hold detail objects built the same
							// way.
							TransactionDetail wcod = new TransactionDetail(wocheckoutdetailCursor);
							wco.getCheckInOutDetails().add(wcod);
						} while (wocheckoutdetailCursor.moveToNext());										
					}						
					
					wchckouts.add(wco);
					
				} while (wocheckoutCursor.moveToNext());	
			}								
														
		} catch (Exception ex) {
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
			throw ex;
		}
		finally {
			if (wocheckoutCursor != null)
				wocheckoutCursor.close();				
				
			if (wocheckoutdetailCursor != null)
				wocheckoutdetailCursor.close();						
		}
		
		return wchckouts;		
	}
	

	
	
	// Get all ItemTypeAddUPCs
	public static ArrayList<ItemTypeAddUPC> getItemTypeAddUPCs(Context context) 
			throws Exception {
		
		// Single-level load: one cursor and one object per row, with no detail query.
		ArrayList<ItemTypeAddUPC> addUPCs = new ArrayList<ItemTypeAddUPC>();
		
		Cursor addUPCCursor = null;
		
		try {		
			addUPCCursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_ITEMTYPEADDUPC_URI, 
					ItemTypeAddUPC.Projection, null, null, null);

			// A null cursor or zero rows returns the empty list.
			if ((addUPCCursor != null) && (addUPCCursor.moveToFirst())){
				do {					
					ItemTypeAddUPC itemUPC = new ItemTypeAddUPC(addUPCCursor);
					addUPCs.add(itemUPC);					
				} while (addUPCCursor.moveToNext());		
			}																				
		} catch (Exception ex) {
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
			throw ex;
		}
		finally {
			// Closed in finally so the cursor is released even if the ItemTypeAddUPC constructor
			// throws.
			if (addUPCCursor != null) {
				addUPCCursor.close();
			}
		}				
		
		return addUPCs;
	}
	
	// Get all ItemTypeAddUPCs, minus those that have an error message
	public static ArrayList<ItemTypeAddUPC> getItemTypeAddUPCsToPost(Context context) 
			throws Exception {
		
		ArrayList<ItemTypeAddUPC> addUPCs = new ArrayList<ItemTypeAddUPC>();
		
		Cursor addUPCCursor = null;
		
		try {		
			// Rows whose errormsg column is set are excluded, so only UPC additions without a
			// recorded error reach the post list.
			String where = String.format("errormsg" + " IS NULL ");
			
			addUPCCursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_ITEMTYPEADDUPC_URI, 
					ItemTypeAddUPC.Projection, where, null, null); 

			// Same row-to-object loop as getItemTypeAddUPCs; only the where clause differs.
			if ((addUPCCursor != null) && (addUPCCursor.moveToFirst())){
				do {					
					ItemTypeAddUPC itemUPC = new ItemTypeAddUPC(addUPCCursor);
					addUPCs.add(itemUPC);					
				} while (addUPCCursor.moveToNext());		
			}																				
		} catch (Exception ex) {
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
			throw ex;
		}
		finally {
			if (addUPCCursor != null) {
				addUPCCursor.close();
			}
		}				
		
		return addUPCs;
	}
	
	
	// Get all NewItemTypes
	public static ArrayList<NewItemType> getNewItemTypes(Context context) 
			throws Exception {
		
		// Single-level load of every row from the add-item-type URI, with no filter and no detail
		// query.
		ArrayList<NewItemType> newItemTypes = new ArrayList<NewItemType>();
		
		Cursor newItemTypeCursor = null;
		
		try {		
			newItemTypeCursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_ADDITEMTYPE_URI, 
					NewItemType.Projection, null, null, null); 

			// A null cursor or zero rows returns the empty list.
			if ((newItemTypeCursor != null) && (newItemTypeCursor.moveToFirst())){
				do {					
					NewItemType addItemType = new NewItemType(newItemTypeCursor);
					newItemTypes.add(addItemType);					
				} while (newItemTypeCursor.moveToNext());		
			}																				
		} catch (Exception ex) {
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
			throw ex;
		}
		finally {
			if (newItemTypeCursor != null) {
				newItemTypeCursor.close();
			}
		}				
		
		return newItemTypes;
	}
	
	
	// Get all NewItemTypesToPost, minus those that have an error message
	public static ArrayList<NewItemType> getNewItemTypesToPost(Context context) 
			throws Exception {
		
		ArrayList<NewItemType> newItemTypes = new ArrayList<NewItemType>();
		
		Cursor newItemTypeCursor = null;
		
		try {		
			// Same errormsg IS NULL filter as getItemTypeAddUPCsToPost, applied to new item types.
			String where = String.format("errormsg" + " IS NULL ");
			
			newItemTypeCursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_ADDITEMTYPE_URI, 
					NewItemType.Projection, where, null, null); 

			if ((newItemTypeCursor != null) && (newItemTypeCursor.moveToFirst())){
				do {					
					NewItemType addItemType = new NewItemType(newItemTypeCursor);
					newItemTypes.add(addItemType);					
				} while (newItemTypeCursor.moveToNext());		
			}																				
		} catch (Exception ex) {
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
			throw ex;
		}
		finally {
			// The cursor is released whether the loop finishes or throws.
			if (newItemTypeCursor != null) {
				newItemTypeCursor.close();
			}
		}				
		
		return newItemTypes;
	}
	

	// Get the list of Physical Inventories and Details associated to each inventory
	public static ArrayList<PhysicalInventory> getPhysicalInventories(Context context) 
			throws Exception {
		
		// Physical inventories link to work-list details, not transaction details, so the second
		// query targets a different URI and returns ids only.
		ArrayList<PhysicalInventory> physicalInventories = new ArrayList<PhysicalInventory>();	
		Cursor physicalInventoryCursor = null;
		Cursor physicalInventoryDetailCursor = null;
				
		try {			
			physicalInventoryCursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_PHYSICALINVENTORY_URI, 
					PhysicalInventory.Projection, null, null, null);
						
			if ((physicalInventoryCursor != null) && (physicalInventoryCursor.moveToFirst())){
				do {					
					PhysicalInventory pinv = new PhysicalInventory(physicalInventoryCursor);
					
					// Get the ids of the associated work list details
					String selection = String.format("physinvid" + 
							" = " + pinv.getId());
					
					if (physicalInventoryDetailCursor != null)
						physicalInventoryDetailCursor.close();
					
					// The projection asks only for the table-qualified work-list detail id, so
					// column 0 of each row is that id; inventory 3 gives the selection "physinvid
					// = 3", and with no sort order the details keep the provider's default order.
					physicalInventoryDetailCursor = context.getContentResolver().query(
							MaintenanceUris.CONTENT_WORKLISTDETAIL_URI, new String[] {"worklistdetail._id"}, 
							selection, null, null);
					
					// Resolve each detail by hand
					if ((physicalInventoryDetailCursor != null) && (physicalInventoryDetailCursor.getCount() > 0)) {
						physicalInventoryDetailCursor.moveToFirst();
						
						// Each id goes to WorkListDetail.getWorkListDetail, which runs its own
						// lookup, so an inventory with n details costs n extra queries on top of
						// the id query.
						do {
							// only need the WLDDetailID here!
							WorkListDetail wldItem = WorkListDetail.getWorkListDetail(context, physicalInventoryDetailCursor.getLong(0));
							pinv.getWorkListDetails().add(wldItem);
						} while (physicalInventoryDetailCursor.moveToNext());										
					}						
					
					// Inventories with no linked work-list details are still returned, with an
					// empty list.
					physicalInventories.add(pinv);
					
				} while (physicalInventoryCursor.moveToNext());	
			}								
														
		} catch (Exception ex) {
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
			throw ex;
		}
		finally {
			if (physicalInventoryCursor != null)
				physicalInventoryCursor.close();				
				
			if (physicalInventoryDetailCursor != null)
				physicalInventoryDetailCursor.close();						
		}
		
		return physicalInventories;		
	}
	
	
	// Get the list of queued Physical Inventories and Details associated to each inventory
	public static ArrayList<PhysicalInventory> getPhysicalInventoriesToPost(Context context) 
			throws Exception {
		
		ArrayList<PhysicalInventory> physicalInventories = new ArrayList<PhysicalInventory>();	
		Cursor physicalInventoryCursor = null;
		Cursor physicalInventoryDetailCursor = null;
				
		try {			
			String where = String.format(
					"status" + " = " + 
					Global.ICTransactionStatusType.Queued.index());
			
			// Only inventories whose status equals the Queued index are read; the detail
			// resolution below matches getPhysicalInventories.
			physicalInventoryCursor = context.getContentResolver().query(
					MaintenanceUris.CONTENT_PHYSICALINVENTORY_URI, 
					PhysicalInventory.Projection, where, null, null);
						
			if ((physicalInventoryCursor != null) && (physicalInventoryCursor.moveToFirst())){
				do {					
					PhysicalInventory pinv = new PhysicalInventory(physicalInventoryCursor);
					
					// Get the ids of the associated work list details
					String selection = String.format("physinvid" + 
							" = " + pinv.getId());
					
					if (physicalInventoryDetailCursor != null)
						physicalInventoryDetailCursor.close();
					
					// Same id-only work-list detail query, filtered by the queued inventory's id.
					physicalInventoryDetailCursor = context.getContentResolver().query(
							MaintenanceUris.CONTENT_WORKLISTDETAIL_URI, new String[] {"worklistdetail._id"}, 
							selection, null, null);
					
					// Resolve each detail by hand
					if ((physicalInventoryDetailCursor != null) && (physicalInventoryDetailCursor.getCount() > 0)) {
						physicalInventoryDetailCursor.moveToFirst();
						
						do {
							// only need the WLDDetailID here!
							WorkListDetail wldItem = WorkListDetail.getWorkListDetail(context, physicalInventoryDetailCursor.getLong(0));
							// Details are attached in cursor order, so the list order follows the
							// provider's default for the work-list detail URI.
							pinv.getWorkListDetails().add(wldItem);
						} while (physicalInventoryDetailCursor.moveToNext());										
					}					
					
					physicalInventories.add(pinv);
					
				} while (physicalInventoryCursor.moveToNext());	
			}								
														
		} catch (Exception ex) {
			Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
			throw ex;
		}
		finally {
			if (physicalInventoryCursor != null)
				physicalInventoryCursor.close();				
				
			if (physicalInventoryDetailCursor != null)
				physicalInventoryDetailCursor.close();						
		}
		
		// Empty list, not null, when no queued inventories exist.
		return physicalInventories;		
	}
}
