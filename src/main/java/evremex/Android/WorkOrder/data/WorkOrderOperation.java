package evremex.Android.WorkOrder.data;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.alarm.AlarmUtility;
import evremex.Android.WorkOrder.data.workorder.ScheduleDateTime;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WorkOrderFileFilter;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass.OperationTypeEnum;

/**
 * Applies one operation to the work order XML files, keeping each order in a single folder
 * (assigned, unassigned or completed) and updating the Global counters.
 */
public class WorkOrderOperation {

	private String mOperationType;
	private String mWorkOrderID;
	private WorkOrder mWorkOrder;
	private String mNewWorkOrderID;
	private boolean _isAssigned;
	
	
	
	/**
	 * Sets the operation type for performing work order file operations.
	 * 
	 * @param operationType The operation type value to set.
	 */
	public void setOperationType(String operationType) {
		mOperationType = operationType;
	}
	
	/**
	 * Gets the current operation type.
	 * 
	 * @return The current operation type.
	 */
	public String getOperationType() {
		return mOperationType;
	}
	
	/**
	 * Sets the work order ID of the current work order.
	 * 
	 * @param workOrderID The work order ID value to set.
	 */
	public void setWorkOrderID(String workOrderID) {
		mWorkOrderID = workOrderID;
	}
	
	/**
	 * Gets the current work order ID.
	 * 
	 * @return The current work order ID.
	 */
	public String getWorkOrderID() {
		return mWorkOrderID;
	}
	
	/**
	 * Sets the new work order ID of the current work order.
	 * 
	 * @param newWorkOrderID The new work order ID value to set.
	 */
	public void setNewWorkOrderID(String newWorkOrderID) {
		mNewWorkOrderID = newWorkOrderID;
	}
	
	/**
	 * Gets the new work order ID of the current work order.
	 * 
	 * @return The current new work order ID.
	 */
	public String getNewWorkOrderID() {
		return mNewWorkOrderID;
	}
	
	/**
	 * Sets the current work order object for applying the
	 * current work order operation.
	 * 
	 * @param workOrder The work order object to set as the 
	 *                  current work order.
	 */
	public void setWorkOrder(WorkOrder workOrder) {
		mWorkOrder = workOrder;
	}
	
	/**
	 * Gets the current work order object.
	 * 
	 * @return the current work order object.
	 */
	public WorkOrder getWorkOrder() {
		return mWorkOrder;
	}
	
	/**
	 * Sets the isAssigned flag, which helps to decide in which folder
	 * the work order operation should be applied.
	 * 
	 * @param isAssigned True or false, indicating whether the work
	 *                   order is assigned or unassigned.
	 */
	public void setIsAssigned(boolean isAssigned) {
		_isAssigned = isAssigned;
	}
	
	/**
	 * Gets the current value of the isAssigned flag.
	 * 
	 * @return The current value of the isAssigned flag.
	 */
	public boolean getIsAssigned() {
		return _isAssigned;
	}
	
	/**
	 * Updates the internal file system based on the current WorkOrderOperation
	 * object and its properties (work order ID, operation type, assigned boolean
	 * and work order object).
	 * 
	 * @param context The context from which the method is called.
	 * @throws Exception If anything goes wrong updating the file system.
	 */
	public void updateFile(Context context) throws Exception {
		File woAssignedFolder, woUnassignedFolder, woCompletedFolder, wo0File, wo1File, completedWOFile = null;
		
		try {
			// Clean up the external storage folder as needed.
			if (_isAssigned) {
				// From here on, woAssignedFolder means the folder this order belongs in and
				// woUnassignedFolder means the opposite one. When _isAssigned is false the two
				// paths swap.
				woAssignedFolder = new File(Global.AssignedFolderPath());
				woUnassignedFolder = new File(Global.UnassignedFolderPath());						
			} else {
				woAssignedFolder = new File(Global.UnassignedFolderPath());
				woUnassignedFolder = new File(Global.AssignedFolderPath());						
			}
			
			if (!woAssignedFolder.exists()) {
				if (!woAssignedFolder.mkdirs()) {
					throw new IOException("Failed to make directory " + woAssignedFolder.getName());
				}
			}
			
			woCompletedFolder = new File(Global.CompletedFolderPath());
			// This is the default completed file. Complete rebuilds it from the WO code when the
			// id is not numeric.
			completedWOFile = new File(woCompletedFolder.getAbsolutePath() + File.separator + mWorkOrderID + "_WOInfo_0.xml");
			
			WorkOrder oldWO = null;
			boolean isFreshWO = false;

			// mOperationType must not be null. Later, for assigned orders,
			// OperationTypeEnum.valueOf needs it to match a constant name exactly.
			if (mOperationType.equals(OperationTypeEnum.Update.toString())) {								
				// Check for old and new versions of the WO.								
				wo0File = new File(woAssignedFolder.getAbsolutePath() + File.separator + mWorkOrderID + "_WOInfo_0.xml");
 				wo1File = new File(woAssignedFolder.getAbsolutePath() + File.separator + mWorkOrderID + "_WOInfo_1.xml");
 				
 				// If a _1 file exists, it is read as the previous version before being deleted,
 				// and the order counts as synced rather than added.
 				if (wo1File.exists()) {
 					oldWO = WorkOrder.buildWOFromXML(wo1File);

 					if (!wo1File.delete()) {
	 					throw new IOException("Failed to delete file " + wo1File.getName());
	 				}
 					
 					isFreshWO = true;
 					Global.woSyncedCount++;
 				}
 				
 				// The file is created empty here and filled at the end of this branch.
 				if (!wo0File.exists()) {
 					if (!wo0File.createNewFile()) {
	 					throw new IOException("Failed to create file " + wo0File.getName());
	 				}
 					
 					// Count the WO as added only when no WOInfo_1 file was found.
 					if (!isFreshWO) {
 						if (!_isAssigned) {
 							Global.woUnassignedAddedCount++;
 						}
 						
 						Global.woAddedCount++;
 					}
 				} else {
 					// The WO0 file already exists: use it as the old version
 					// if none was loaded yet and count the WO as updated.
 					if (oldWO == null) {
 						oldWO = WorkOrder.buildWOFromXML(wo0File);
 					}
 					
 					if (!_isAssigned) {
 						Global.woUnassignedUpdatedCount++;
 					}
 					
 					Global.woUpdatedCount++;
 				}
 	 				
 				// See if cross-over needs to happen as well.
 				File[] files = woUnassignedFolder.listFiles(new WorkOrderFileFilter(mWorkOrderID + "_WOInfo_[01].xml"));
 				
 				if (files != null && files.length > 0) {
 					boolean removedCounted = false;
 					for (File file : files) {
 						if (file.exists()) {
 							if (!file.delete()) {
 								throw new IOException("Failed to delete file " + file.getName());
 							}
 							
 							// If we're removing from the assigned folder,
 		 					// then increment the "removed" count.
 		 					if (!removedCounted && woUnassignedFolder.getPath().endsWith(Global.AssignedFolderPath())) {
 		 						Global.woRemovedCount++;
 		 						removedCounted = true;
 		 					}
 						}
 					}
 				}
 				
 				// Delete any completed folder WO file.
				if (completedWOFile.exists()) {
					if (!completedWOFile.delete()) {
						throw new IOException("Failed to delete file " + completedWOFile.getName());
					}
				}
 				
 				// Written after all cleanup. Any existing contents of the _0 file are replaced.
 				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(wo0File));
 				try {
 					bos.write(mWorkOrder.buildXML(true).getBytes());
 				} finally {
 					bos.close();
 				}
			} else if (mOperationType.equals(OperationTypeEnum.Remove.toString())
					|| mOperationType.equals(OperationTypeEnum.New.toString())
					|| mOperationType.equals(OperationTypeEnum.UnassignedToAssigned.toString())) {
				// Remove, New and UnassignedToAssigned all start by deleting both files in the
				// target folder.
				wo0File = new File(woAssignedFolder.getAbsolutePath() + File.separator + mWorkOrderID + "_WOInfo_0.xml");
				wo1File = new File(woAssignedFolder.getAbsolutePath() + File.separator + mWorkOrderID + "_WOInfo_1.xml");
	
				if (wo1File.exists()) {
					if (!wo1File.delete()) {
						throw new IOException("Failed to delete file " + wo1File.getName());
					}
				}
				
				if (wo0File.exists()) {
					if (!wo0File.delete()) {
						throw new IOException("Failed to delete file " + wo0File.getName());
					}
				}
				
				if (mOperationType.equals(OperationTypeEnum.Remove.toString())) {
					if (!_isAssigned) {
						Global.woUnassignedRemovedCount++;
					}
					
					Global.woRemovedCount++;
					
					// Clean up any attachments and calls.
					Common.removeAttachments(mWorkOrderID);
					Common.removeCalls(context, mWorkOrderID);
					
					File[] removeFiles = woUnassignedFolder.listFiles(new WorkOrderFileFilter(mWorkOrderID + "_WOInfo_[01].xml"));
					
					if (removeFiles != null && removeFiles.length > 0) {
						for (File removeFile : removeFiles) {
							if (removeFile.delete() == false) {
								throw new IOException("Failed to delete file" + removeFile.getName());
							}
						}
					}
					
					removeFiles = woCompletedFolder.listFiles(new WorkOrderFileFilter(mWorkOrderID + "_WOInfo_[01].xml"));
					
					if (removeFiles != null && removeFiles.length > 0) {
						for (File removeFile : removeFiles) {
							if (removeFile.delete() == false) {
								throw new IOException("Failed to delete file" + removeFile.getName());
							}
						}
					}
				} else if (mOperationType.equals(OperationTypeEnum.New.toString())) {								
					// Rename the picture and voice folders to match the new work order ID.
					File oldPictureDir = new File(Global.PictureFolderPath(mWorkOrderID));
					
					if (oldPictureDir.exists()) {
						File newPictureDir = new File(Global.PictureFolderPath(mNewWorkOrderID));
						
						if (!oldPictureDir.renameTo(newPictureDir)) {
							throw new IOException("Failed to rename picture folder for WO#" + mNewWorkOrderID);
						}
					}
				
					File oldVoiceDir = new File(Global.VoiceFolderPath(mWorkOrderID));
					
					if (oldVoiceDir.exists()) {					
						File newVoiceDir = new File(Global.VoiceFolderPath(mNewWorkOrderID));
						
						if (!oldVoiceDir.renameTo(newVoiceDir)) {
							throw new IOException("Failed to rename voice folder for WO#" + mNewWorkOrderID);
						}
					}
				} else if (mOperationType.equals(OperationTypeEnum.UnassignedToAssigned.toString())) {
					// Remove the WOInfo_1.xml file from the other folder.
					File oldWO1 = new File(woUnassignedFolder.getAbsolutePath() + File.separator + mWorkOrderID + "_WOInfo_1.xml");
					
					if (oldWO1.exists()) {					
						if (!oldWO1.delete()) {
							throw new IOException("Failed to delete file " + oldWO1.getName());
						}
					}
				}
								
				// Delete any completed folder WO file.
				if (completedWOFile.exists()) {
					if (!completedWOFile.delete()) {
						throw new IOException("Failed to delete file " + completedWOFile.getName());
					}
				}
			} else if (mOperationType.equals(OperationTypeEnum.Complete.toString())) {
				Global.woSyncedCount++;

				if (!woCompletedFolder.exists()) {
					if (!woCompletedFolder.mkdirs()) {
						throw new IOException("Failed to make directory " + woCompletedFolder.getName());
					}
				}
				
				// If the work order ID is numeric, then use it.  Otherwise
				// use the work order code.
				String woIdToUse = Common.isNumeric(mWorkOrderID) ? mWorkOrderID : mWorkOrder.getWOCode();
				completedWOFile = new File(woCompletedFolder.getAbsolutePath() + File.separator + woIdToUse + "_WOInfo_0.xml");

				// Despite its name, wo0File here points to the _1 file in the target folder.
				wo0File = new File(woAssignedFolder.getAbsolutePath() + File.separator + mWorkOrderID + "_WOInfo_1.xml");
				wo1File = new File(woUnassignedFolder.getAbsolutePath() + File.separator + mWorkOrderID + "_WOInfo_1.xml");

				// Delete the WO_1 files in both folders if they exist.
				if (wo0File.exists()) {
					if (!wo0File.delete()) {
						throw new IOException("Failed to delete file " + wo0File.getName());
					}
				}

				if (wo1File.exists()) {
					if (!wo1File.delete()) {
						throw new IOException("Failed to delete file " + wo1File.getName());
					}
				}

				// The completed file is overwritten if it already exists.
				if (!completedWOFile.exists()) {
					if (!completedWOFile.createNewFile()) {
						throw new IOException("Failed to create file " + completedWOFile.getName());
					}
				}
				
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(completedWOFile));
				try {
					bos.write(mWorkOrder.buildXML(true).getBytes());
				} finally {
					bos.close();
				}
				
				// The attachment folders are renamed to the WO code, matching the completed file
				// name.
				if (!Common.isNumeric(mWorkOrderID)) {
					// Rename the attachments folders to match the work order code.
					File oldPictureDir = new File(Global.PictureFolderPath(mWorkOrderID));
					
					if (oldPictureDir.exists()) {
						File newPictureDir = new File(Global.PictureFolderPath(mWorkOrder.getWOCode()));
						
						if (!oldPictureDir.renameTo(newPictureDir)) {
							throw new IOException("Failed to rename picture folder for WO#" + mWorkOrder.getWOCode());
						}
					}
				
					File oldVoiceDir = new File(Global.VoiceFolderPath(mWorkOrderID));
					
					if (oldVoiceDir.exists()) {					
						File newVoiceDir = new File(Global.VoiceFolderPath(mWorkOrder.getWOCode()));
						
						if (!oldVoiceDir.renameTo(newVoiceDir)) {
							throw new IOException("Failed to rename voice folder for WO#" + mWorkOrder.getWOCode());
						}
					}
				}
			}
			
			// For assigned work orders with alarms enabled, create, update
			// or cancel the work order's alarm.
			if (_isAssigned) {
				SecurePreferences sp = new SecurePreferences(context);
				boolean alarmEnabled = sp.getBoolean("AlarmEnabled", false);
				if (alarmEnabled) {
					checkForAlarm(context, OperationTypeEnum.valueOf(mOperationType), mWorkOrder, oldWO);
				}
			}			
		} catch (Exception ex) {		
			// The exception is rethrown unchanged. Files deleted or renamed before the failure
			// stay that way.
			throw ex;
		}
	}
	
	/*
	 * Creates, deletes, or updates an alarm according to the passed parameters.
	 * 
	 * Parameters:
	 *   context - The Activity context.
	 *   operationType - The work order operation type.
	 *   workOrder - The work order with which to delete or create an alarm.
	 *   oldWorkOrder - The old work order being updated.
	 */
	private void checkForAlarm(Context context, OperationTypeEnum operationType, WorkOrder workOrder, WorkOrder oldWorkOrder) throws Exception {
		ScheduleDateTime sdt;
		
		// Alarms are keyed by the numeric id, so non-numeric ids are skipped before Long.parseLong
		// could fail on them.
		if (!Common.isNumeric(mWorkOrderID)) {
			return;
		}
		
		switch (operationType) {
			case Complete:
			case Remove:
				AlarmUtility.cancelAlarmForWorkOrder(context, Long.parseLong(mWorkOrderID));
				break;
			case UnassignedToAssigned:
				// The alarm follows the order's own assigned flag, compared case-insensitively
				// with "yes".
				if ("yes".equalsIgnoreCase(workOrder.getIsAssigned())) {
					AlarmUtility.updateAlarmForWorkOrder(context, workOrder);
				} else {
					AlarmUtility.cancelAlarmForWorkOrder(context, Long.parseLong(mWorkOrderID));
				}
				break;
			case Update:
				sdt = workOrder.getScheduleDateTime();
				
				if (sdt != null && !Common.isEmpty(sdt.getFromTime())) {
					// The alarm is rescheduled only when there is no previous version or the from
					// time has changed. A missing or empty from time cancels it.
					if (oldWorkOrder == null || !sdt.fromDateTimeEquals(oldWorkOrder.getScheduleDateTime())) {
						AlarmUtility.updateAlarmForWorkOrder(context, workOrder);
					}
				} else {
					AlarmUtility.cancelAlarmForWorkOrder(context, Long.parseLong(mWorkOrderID));
				}
				break;
			// New and any other types leave alarms unchanged.
			default:
				break;
		}		
	}
	
}
