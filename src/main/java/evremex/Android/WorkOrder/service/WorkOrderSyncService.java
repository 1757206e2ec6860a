/*
 * Runs a repeating background sync of work orders, attachments, asset changes and queued inventory
 * transactions with the server. A Timer fires every configured interval and posts to the
 * main-thread handler. If no sync is running and the device is online, the handler broadcasts a
 * progress start and launches a SyncThread. SyncThread calls doSync, which talks to the web
 * services in a fixed order and reduces everything to one result string. That string then drives,
 * back on the main thread, a progress-end broadcast, credential cleanup and a summary
 * notification. Global.isSyncing, the Global sync counters and the _location/dontWait pair are the
 * state shared across these threads.
 */
package evremex.Android.WorkOrder.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.DashboardActivity;
import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.inventory.ICTransfer;
import evremex.Android.WorkOrder.data.inventory.ItemTypeAddUPC;
import evremex.Android.WorkOrder.data.inventory.NewItemType;
import evremex.Android.WorkOrder.data.inventory.POReceive;
import evremex.Android.WorkOrder.data.inventory.PhysicalInventory;
import evremex.Android.WorkOrder.data.inventory.TrackingInfo;
import evremex.Android.WorkOrder.data.inventory.TransactionDetail;
import evremex.Android.WorkOrder.data.inventory.WOCheckInOut;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.data.workorder.WorkOrderSignature;
import evremex.Android.WorkOrder.handler.SignatureHandler;
import evremex.Android.WorkOrder.utility.AssetUtility;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.InventoryUtility;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WebserviceVersion;
import evremex.Android.WorkOrder.utility.WorkOrderFileFilter;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.GPSLocationWS;
import evremex.Android.WorkOrder.webservice.InventoryControlTransferWS;
import evremex.Android.WorkOrder.webservice.ItemTypeAddNewWS;
import evremex.Android.WorkOrder.webservice.ItemTypeAddUPCWS;
import evremex.Android.WorkOrder.webservice.PhysicalInventoryUpdateWorkListWS;
import evremex.Android.WorkOrder.webservice.PurchaseOrderReceiveWS;
import evremex.Android.WorkOrder.webservice.UpdateMeterCountWS;
import evremex.Android.WorkOrder.webservice.WorkOrderAttachmentsWS;
import evremex.Android.WorkOrder.webservice.WorkOrderCheckOutWS;
import evremex.Android.WorkOrder.webservice.WorkOrderSetupWS;
import evremex.Android.WorkOrder.webservice.WorkOrderSignatureWS;
import evremex.Android.WorkOrder.webservice.WorkOrderSyncAllWS;
import evremex.Android.WorkOrder.webservice.WorkOrderUpdateAssetWS;

public class WorkOrderSyncService extends Service {
	
	public static final String LOG_TAG = "WorkOrderSyncService";
	
	/**
	 * Built on the main thread where the service is created, so every Runnable posted here (timer
	 * checks, result handling, toasts) runs on the main thread.
	 */
	private Handler _handler = new Handler();
	/**
	 * Holds only the one-minute location timeout, so it can be cancelled from the listener without
	 * touching other posted work.
	 */
	private Handler locTimeout = new Handler();
	private Timer _timer;
	/**
	 * Written by the location listener on the main thread and read by the polling loop on the
	 * SyncThread; volatile makes those writes visible to the loop.
	 */
	private volatile Location _location = null;
	private LocationManager locManager;
	private LocationListener gpsLocationListener;
	private Runnable locRunnable;
	/**
	 * Set when waiting for a location fix should end without one (timeout, provider disabled or
	 * status 0); it also tells doSync to skip posting the device location.
	 */
	private volatile boolean dontWait = false;

	/**
	 * Bound clients receive this binder and use getService to reach this instance, for example to
	 * call initTimedSync or stopTimedSync.
	 */
	private final IBinder syncBinder = new SyncBinder();
	
	private static final String WOSYNCSERVICECHANNELID = "WOSyncServiceChannel";

	/**
	 * A fixed id, so each new result notification replaces the previous one instead of stacking.
	 */
	private final int AUTO_SYNC_NOTIFICATION_ID = 1;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// A failure here is logged and shown as a toast rather than crashing the service; in
			// that case no timer is scheduled.
			initTimedSync();
		} catch(Exception e){
			Log.e(LOG_TAG, getString(R.string.error), e);
			postMessage(e.getMessage());
		} 
	}
	
	@Override
	public void onDestroy() {	
		super.onDestroy();	
		
		// Cancelling stops future timer tasks only; a SyncThread that has already started runs to
		// completion.
		if (_timer != null) {
			_timer.cancel();
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return syncBinder;
	}
	
	public class SyncBinder extends Binder {
		public WorkOrderSyncService getService() {
            return WorkOrderSyncService.this;
        }
	}	
	
	/**
	 * Cancels any existing timer before creating a new one, so calling this again restarts the
	 * schedule with the currently stored interval instead of adding a second timer.
	 */
	public void initTimedSync() {
		if (_timer != null) {
			_timer.cancel();
		}
		
		_timer = new Timer();

		//1/2 Hour default
		long interval = new SecurePreferences(this).getLong("AutoSyncInterval", 1000 * 60 * 30);

		//Prevent erroneous intervals
		if(interval <= 0){
			interval = 1000 * 60 * 30;
		}
		
		// Runs on the Timer's own thread; the body only hands off to the main-thread handler.
		TimerTask doAsynchronousTask = new TimerTask() {       
	        @Override
	        public void run() {
	            _handler.post(new Runnable() {
	                public void run() {
	                    // A tick that finds a sync already in progress, or no connection, does
	                    // nothing and waits for the next tick.
	                    if(!Global.isSyncing && Global.isConnectedToInternet(getApplicationContext())){
	                        // Tells listening screens that a sync has started; SyncThread sends
	                        // the matching "No" broadcast when it finishes.
	                        Intent intent = new Intent("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");

	                        intent.putExtra("IsSyncing", "Yes");

	                        getApplicationContext().sendBroadcast(intent);
	                        // Network calls cannot run on the main thread, so the sync itself
	                        // happens on a new thread.
	                        new SyncThread().start();
	                    }
	                }
	            });
	        }
	    };
	    
	    // The first run comes one full interval after scheduling, not immediately; for the default
	    // that is after 30 minutes, then every 30 minutes.
	    _timer.schedule(doAsynchronousTask, interval, interval);		
	}
	
	public void stopTimedSync() {
		// The timer is not set to null, so initTimedSync can later replace it.
		if (_timer != null) {
			_timer.cancel();
		}
	}
	
	/**
	 * Performs one full sync and returns the text to report. The result is the success string, the
	 * collected InvalidWorkOrderInformation messages, or the message of the first exception. Any
	 * thrown error, including the "Invalid Login" and "Invalid Certificate" texts that SyncThread
	 * matches exactly, replaces whatever was collected so far. Steps after the main work order
	 * sync run only when it produced no message.
	 */
	private String doSync(){
		// Collects soft, per-item server messages; once this holds text after the main work order
		// sync, the file, asset and inventory steps are skipped.
		StringBuffer message = new StringBuffer();
		boolean setupUpdated = false;
		
		try {
			String[] assignedWOKeys = Global.getAssignedWOKeys();
			String[] unassignedWOKeys = Global.getUnassignedWOKeys();
			String[] completedWOKeys = Global.getCompletedWOKeys();
			
			// Order is assigned, then unassigned, then completed codes, and later any new codes
			// returned by the server; each folder step walks this list in that order.
			ArrayList<String> workOrdersToSync = new ArrayList<>();
			HashSet<String> woKeysThatFailed = new HashSet<>();
			
			for(int i=0;i<assignedWOKeys.length;i++){
				workOrdersToSync.add(assignedWOKeys[i]);
			}
			for(int i=0;i<unassignedWOKeys.length;i++){
				workOrdersToSync.add(unassignedWOKeys[i]);
			}
			//Collect the work orders whose last post failed
			for(int i=0;i<workOrdersToSync.size();i++){
				WorkOrder wo = Global.getWorkOrderByCode(workOrdersToSync.get(i));
				// Only assigned and unassigned work orders are checked, because completed keys are
				// added after this loop; the resulting set is passed to both WorkOrderSyncAllWS
				// calls.
				if(wo != null && wo.getResult().equalsIgnoreCase("failure")){
					woKeysThatFailed.add(workOrdersToSync.get(i));
				}
			}
			for(int i=0;i<completedWOKeys.length;i++){
				workOrdersToSync.add(completedWOKeys[i]);
			}
			
			//Flag that a sync is in progress
			Global.isSyncing = true;		

			// Setup is posted first. Login and certificate errors become fixed message texts that
			// SyncThread compares against, so changing them here breaks the logout and certificate
			// handling there.
			WorkOrderSetupWS setup = new WorkOrderSetupWS(this);
			
			BaseWebServiceClass.ResponseResult result = setup.SendWebServiceRequest();
			if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
				throw new Exception("Invalid Login");
			} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
				throw new Exception("Invalid Certificate");
			} else if(result.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
				throw new Exception(result.getMessage());
			}
			
			// Recorded before any later step can throw, so the finally block still reloads lookup
			// lists when setup changed but a later step failed.
			setupUpdated = setup.getIsSetupUpdated();
			
			//Only send the device location when the web service version is >= 2.0
			String ver = new SecurePreferences(this).getString("WebserviceVersion", "");
			WebserviceVersion wsVersion = new WebserviceVersion(ver);
			if(wsVersion.getMajor() >= 2){
				// Timeout action: if no fix has arrived, it stops listening and sets dontWait,
				// which ends the polling loop and skips the location post.
				locRunnable = new Runnable(){
                    @Override
                    public void run() {
                        if(_location == null){
                            dontWait = true;
                            locManager.removeUpdates(gpsLocationListener);
                        }
                    }
                };

                locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

                // Callbacks arrive on the main looper passed to requestLocationUpdates. Each path
                // that ends the wait also unregisters the listener and cancels the timeout, so
                // only one fix is ever taken per sync.
                gpsLocationListener = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        _location = location;
                        locManager.removeUpdates(gpsLocationListener);
                        locTimeout.removeCallbacks(locRunnable);
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        // A status of 0 ends the wait the same way the timeout does.
                        if(status == 0){
                            dontWait = true;
                            locManager.removeUpdates(gpsLocationListener);
                            locTimeout.removeCallbacks(locRunnable);
                        }
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        // A provider switched off mid-wait ends the wait without a location.
                        dontWait = true;
                        locManager.removeUpdates(gpsLocationListener);
                        locTimeout.removeCallbacks(locRunnable);
                    }
                };

                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // With enabledOnly set to true, this returns null when no enabled provider fits;
                // the whole location step is then skipped and the sync continues.
                String bestProvider = locManager.getBestProvider(criteria, true);
                if(bestProvider != null){
                    // Both fields persist between syncs, so they are reset first; otherwise a
                    // location from an earlier sync would end the loop at once and be posted
                    // again.
                    _location = null;
                    dontWait = false;
                    // Minimum time and distance of 0 ask for the first available fix. The main
                    // looper is given because this SyncThread has no looper of its own.
                    locManager.requestLocationUpdates(bestProvider, 0, 0, gpsLocationListener, Looper.getMainLooper());
                    // 1000 * 60 = 60,000 ms, so the sync waits at most about one minute for a fix.
                    locTimeout.postDelayed(locRunnable, 1000*60);
                    // Polls the two volatile fields until the listener supplies a location or one
                    // of the stop paths sets dontWait; this thread does no other work meanwhile.
                    while(_location == null && !dontWait){}
                    //Either a location arrived or waiting was given up.
                    if(!dontWait){
                        // Reached only when a fix arrived. A missing location never fails the
                        // sync, but a failed location post does.
                        Location oldLocation = _location;
                        GPSLocationWS gps = new GPSLocationWS(this, oldLocation);
                        result = gps.SendWebServiceRequest();
                        if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
                            throw new Exception("Invalid Login");
                        } else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
                            throw new Exception("Invalid Certificate");
                        } else if(result.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
                            throw new Exception(result.getMessage());
                        }
                    }
                }
			}
			
			// InvalidWorkOrderInformation is treated as a soft error and only recorded; on Ok,
			// codes of newly received work orders are appended so their NotSynced folders are
			// processed below.
			WorkOrderSyncAllWS ws = new WorkOrderSyncAllWS(this, woKeysThatFailed);
			result = ws.SendWebServiceRequest();
			if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.InvalidWorkOrderInformation.index()){
				message.append(result.getMessage() + "\n");
			} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
				throw new Exception("Invalid Login");
			} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
				throw new Exception("Invalid Certificate");
			} else if(result.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
				throw new Exception(result.getMessage());
			} else {
				ArrayList<String> newWorkOrders = ws.getNewWorkOrderCodes();
				for(int i=0;i<newWorkOrders.size();i++){
					workOrdersToSync.add(newWorkOrders.get(i));	        		
				}				
			}
			
			if(message.length() <= 0){
				//If anything is in the Not Synced folder in Pictures for each
				//work order we want to sync, try to sync it up.
				boolean findMore = false;
				
				// The work order currently in use is skipped in each folder pass, so its NotSynced
				// files stay in place for a later sync.
				for(int i=0;i<workOrdersToSync.size();i++){
					if(workOrdersToSync.get(i).equals(Global.WorkOrderCodeInUse)){
						continue;
					}
					
					String folderPath = Global.PictureFolderPath(workOrdersToSync.get(i), "NotSynced");
					File dir = new File(folderPath);
					
					if(dir.exists()){
						File[] files = dir.listFiles();
						
						// Every file in the folder is sent. Any single success sets findMore, and
						// a soft error is recorded without stopping the loop.
						for(int j=0;j<files.length;j++){
							File file = files[j];
							
							WorkOrderAttachmentsWS woaws = new WorkOrderAttachmentsWS(this, file, workOrdersToSync.get(i));
							BaseWebServiceClass.ResponseResult res = woaws.SendWebServiceRequest();
							if(res.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.InvalidWorkOrderInformation.index()){
								message.append(res.getMessage() + "\n");
							} else if(res.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
								throw new Exception("Invalid Login");
							} else if(res.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
								throw new Exception("Invalid Certificate");
							} else if(res.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
								throw new Exception(res.getMessage());
							} else {
								findMore = true;		        			
							}
						}
					}
				}
				
				for(int i=0;i<workOrdersToSync.size();i++){
					if(workOrdersToSync.get(i).equals(Global.WorkOrderCodeInUse)){
						continue;
					}
					
					// Same pattern as the picture pass, applied to the voice recording folder.
					String folderPath = Global.VoiceFolderPath(workOrdersToSync.get(i), "NotSynced");
					File dir = new File(folderPath);
					
					if(dir.exists()){
						File[] files = dir.listFiles();
						
						for(int j=0;j<files.length;j++){
							File file = files[j];
							
							WorkOrderAttachmentsWS woaws = new WorkOrderAttachmentsWS(this, file, workOrdersToSync.get(i));
							BaseWebServiceClass.ResponseResult res = woaws.SendWebServiceRequest();
							if(res.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.InvalidWorkOrderInformation.index()){
								message.append(res.getMessage() + "\n");
							} else if(res.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
								throw new Exception("Invalid Login");
							} else if(res.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
								throw new Exception("Invalid Certificate");
							} else if(res.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
								throw new Exception(res.getMessage());
							} else {
								findMore = true;		        			
							}
						}
					}
				}

				for(int i=0;i<workOrdersToSync.size();i++){
					if(workOrdersToSync.get(i).equals(Global.WorkOrderCodeInUse)){
						continue;
					}
					
					String folderPath = Global.SignatureFolderPath(workOrdersToSync.get(i), "NotSynced");
					File dir = new File(folderPath);
					
					if(dir.exists()){
						File[] signatureFiles = dir.listFiles();
						
						for(int j=0;j<signatureFiles.length;j++){
							// Only .png files are treated as signatures; other files in the
							// folder, including the XML data file, are skipped here.
							if(!signatureFiles[j].getName().contains(".png")){
								continue;
							}
							
							// Each signature image needs exactly one WOSignature.xml in the same
							// folder. Zero or several matches throw and abort the sync. The same
							// data file is parsed for every .png, so several images in one folder
							// are sent with the same signer name, date and work order id.
							File[] signatureDataFile = dir.listFiles(new WorkOrderFileFilter("WOSignature.xml"));
							
							if(signatureDataFile.length > 1){
								throw new Exception("Too many signature files found for Work Order #" + workOrdersToSync.get(i));
							} else if(signatureDataFile.length > 0){								
					            // A new parser and handler are built for each image, so no parsed
					            // state carries over between signatures.
					            SAXParserFactory saxPF = SAXParserFactory.newInstance();
					            SAXParser saxP = saxPF.newSAXParser();
					            XMLReader xmlR = saxP.getXMLReader();
					            // create handler instance
					            SignatureHandler signatureHandler = new SignatureHandler();
					            // assign handler
					            xmlR.setContentHandler(signatureHandler);
					            // Parse the xml-content using the SignatureHandler            
					            try (FileInputStream fis = new FileInputStream(signatureDataFile[0])) {
					                // The try-with-resources block closes the stream even when
					                // parsing throws.
					                xmlR.parse(new InputSource(fis));
					            }
					            
					            // get parsed signature object
					            WorkOrderSignature sig = signatureHandler.getSignature();
					            
					            // Sends the image file along with the signer name, signing date
					            // and work order id read from the XML.
					            WorkOrderSignatureWS wosws = new WorkOrderSignatureWS(this, signatureFiles[j], sig.getSignerName(), sig.getDateSigned(), sig.getWOId());
								BaseWebServiceClass.ResponseResult res = wosws.SendWebServiceRequest();
								if(res.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.InvalidWorkOrderInformation.index()){
									message.append(res.getMessage() + "\n");
								} else if(res.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
									throw new Exception("Invalid Login");
								} else if(res.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
									throw new Exception("Invalid Certificate");
								} else if(res.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
									throw new Exception(res.getMessage());
								} else {
									findMore = true;		        			
								}
					           
							} else {
								throw new Exception("No signature data file found for Work Order #" + workOrdersToSync.get(i));
							}						
						}
					}
				}
		        
		        // A second full sync runs only when at least one picture, voice or signature
		        // upload succeeded; it reuses the same failed-key set.
		        if(findMore){
		        	//Files were uploaded, so sync all work orders again.
		        	WorkOrderSyncAllWS wosaws = new WorkOrderSyncAllWS(this, woKeysThatFailed);
					result = wosaws.SendWebServiceRequest();
					if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.InvalidWorkOrderInformation.index()){
						message.append(result.getMessage() + "\n");
					} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
						throw new Exception("Invalid Login");
					} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
						throw new Exception("Invalid Certificate");
					} else if(result.getErrCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
						throw new Exception(result.getMessage());
					}
		        }
				
				//Update the meter count / gps location / asset tag if it needs to be updated
				ArrayList<Asset> updatedAssets = AssetUtility.getUpdatedAssets(this);
				// Each asset can carry up to three independent pending changes, and each one is
				// posted separately. For these calls, codes other than Ok, UpdateError,
				// LoginError, CertificateError and ApplicationError leave the change pending and
				// do not abort the sync.
				if(updatedAssets != null && updatedAssets.size() > 0){
					StringBuilder sb = new StringBuilder();
					for(int i=0;i<updatedAssets.size();i++){
						// Cleared for each asset so error text from one asset is not attached to
						// the next.
						sb.setLength(0);
						Asset a = updatedAssets.get(i);
						// A non-null new date marks a pending meter reading.
						if(a.getNewDateAsOf() != null){
							UpdateMeterCountWS wsh = new UpdateMeterCountWS(this, a);
							
							result = wsh.SendWebServiceRequest();
							if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
								// On success, the new reading becomes current and the pending
								// fields are cleared, so the next sync does not resend it.
								a.setCurrentMeterCount(a.getNewMeterCount());
								a.setDateAsOf(a.getNewDateAsOf());
								a.setNewDateAsOf(null);
								a.setNewMeterCount(0);
							} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.UpdateError.index()){
								sb.append(wsh.getErrorMessage()).append("\n");
							} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
								throw new Exception("Invalid Login");
							} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
								throw new Exception("Invalid Certificate");
							} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index()){
								throw new Exception(result.getMessage());
							}
						}
						// A new position counts as pending only when both latitude and longitude
						// are non-zero; a value of exactly 0 on either axis means nothing is sent.
						if(a.getNewLatitude() != 0 && a.getNewLongitude() != 0){
							GPSLocationWS wsh = new GPSLocationWS(this, a.getNewLatitude(), a.getNewLongitude(), a.getNewAltitude());
							wsh.setAssetServerId(a.getServerId());
							
							result = wsh.SendWebServiceRequest();
							if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
								// On success, the new coordinates become current and are reset to
								// 0, which is the "nothing pending" marker checked above.
								a.setCurrentLatitude(a.getNewLatitude());
								a.setCurrentLongitude(a.getNewLongitude());
								a.setCurrentAltitude(a.getNewAltitude());
								a.setNewLatitude(0);
								a.setNewLongitude(0);
								a.setNewAltitude(0);
							} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.UpdateError.index()){
								sb.append(wsh.getErrorMessage());
							} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
								throw new Exception("Invalid Login");
							} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
								throw new Exception("Invalid Certificate");
							} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index()){
								throw new Exception(result.getMessage());
							}
						}
						// A non-null new tag marks a pending tag change; on success it replaces
						// the original tag and is cleared.
						if(a.getAssetTagNew() != null){
							WorkOrderUpdateAssetWS wsh = new WorkOrderUpdateAssetWS(this, a);
							
							result = wsh.SendWebServiceRequest();
							if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
								a.setAssetTagOrig(a.getAssetTagNew());
								a.setAssetTagNew(null);
							} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.UpdateError.index()){
								sb.append(wsh.getErrorMessage());
							} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
								throw new Exception("Invalid Login");
							} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
								throw new Exception("Invalid Certificate");
							} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index()){
								throw new Exception(result.getMessage());
							}
						}
						
						// Trimming drops the trailing newline from a meter error; for example, a
						// meter error "A" followed by a tag error "B" gives "A\nB".
						String errMsg = sb.toString().trim();
						if(!Common.isEmpty(errMsg)){
							// Called only when some update failed, so an asset with no failures
							// keeps whatever error message it already had.
							a.setErrorMessage(errMsg);
						}
						// Every asset returned by getUpdatedAssets is written back, whether its
						// calls succeeded or not.
						a.write(this);
					}
				}

				
				//Sync item purchase order receives to the server.
				ArrayList<POReceive> pors = InventoryUtility.getPOReceivesToPost(this);
				// Each inventory queue below follows the same rule. Ok deletes the local record,
				// and UpdateError stores the server's message (most queues also mark the record
				// Pending) and writes it back. Login, certificate and application errors abort the
				// sync. Any other code leaves the record untouched for the next sync.
				if(pors != null && pors.size() > 0){
					for(int i=0;i<pors.size();i++){
						POReceive p = pors.get(i);
						PurchaseOrderReceiveWS wsh = new PurchaseOrderReceiveWS(this, p);
						result = wsh.SendWebServiceRequest();
						if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
							//If it was successful, delete the PO...
							p.delete(this);
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.UpdateError.index()){
							//If it was unsuccessful, set the Status to Pending and store the error message for the client to read.
							p.setErrorMsg(wsh.getErrorMessage());
							p.setStatus(Global.ICTransactionStatusType.Pending.index());
							p.write(this);
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
							throw new Exception("Invalid Login");
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
							throw new Exception("Invalid Certificate");
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index()){
							throw new Exception(result.getMessage());
						}
					}
				}
				
				//Sync item inventory control transfers to the server.
				ArrayList<ICTransfer> icts = InventoryUtility.getICTransfersToPost(this);
				if(icts != null && icts.size() > 0){
					for(int i=0;i<icts.size();i++){
						ICTransfer ict = icts.get(i);
						InventoryControlTransferWS wsh = new InventoryControlTransferWS(this, ict);
						result = wsh.SendWebServiceRequest();
						if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
							// Before the transfer record is deleted, every local asset whose
							// tracking id appears in the transfer details is moved to the
							// transfer's destination location; tracking ids with no matching asset
							// are skipped.
							for(TransactionDetail td : ict.getTransferDetails()){
								for(TrackingInfo ti : td.getTrackingIds()){
									Asset a = Asset.getAssetByTrackingId(this, ti.getTrackingId());
									if(a != null){
										a.setInventoryLocation(ict.getToLocation());
										a.write(this);
									}
								}
							}
							//If it was successful, delete the ICTransfer...
							ict.delete(this);
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.UpdateError.index()){
							//If it was unsuccessful, set the Status to Pending and store the error message for the client to read.
							ict.setErrorMsg(wsh.getErrorMessage());
							ict.setStatus(Global.ICTransactionStatusType.Pending.index());
							ict.write(this);
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
							throw new Exception("Invalid Login");
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
							throw new Exception("Invalid Certificate");
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index()){
							throw new Exception(result.getMessage());
						}
					}
				}
				
				//Sync item WOCheckInOuts to the server.
				ArrayList<WOCheckInOut> woctios = InventoryUtility.getWOCheckOutsToPost(this);
				if(woctios != null && woctios.size() > 0){
					for(int i=0;i<woctios.size();i++){
						WOCheckInOut wocto = woctios.get(i);
						WorkOrderCheckOutWS wsh = new WorkOrderCheckOutWS(this, wocto);
						result = wsh.SendWebServiceRequest();
						if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
							//If it was successful, delete the WOCheckInOut...
							wocto.delete(this);
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.UpdateError.index()){
							//If it was unsuccessful, set the Status to Pending and store the error message for the client to read.
							wocto.setErrorMsg(wsh.getErrorMessage());
							wocto.setStatus(Global.ICTransactionStatusType.Pending.index());
							wocto.write(this);
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
							throw new Exception("Invalid Login");
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
							throw new Exception("Invalid Certificate");
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index()){
							throw new Exception(result.getMessage());
						}
					}
				}
				
				//Sync item physical inventories to the server.
				ArrayList<PhysicalInventory> pis = InventoryUtility.getPhysicalInventoriesToPost(this);
				if(pis != null && pis.size() > 0){
					for(int i=0;i<pis.size();i++){
						PhysicalInventory pi = pis.get(i);
						PhysicalInventoryUpdateWorkListWS wsh = new PhysicalInventoryUpdateWorkListWS(this, pi);
						result = wsh.SendWebServiceRequest();
						if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
							//If it was successful, delete the physical inventory...
							pi.delete(this);
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.UpdateError.index()){
							//If it was unsuccessful, set the Status to Pending and store the error message for the client to read.
							pi.setErrorMsg(wsh.getErrorMessage());
							pi.setStatus(Global.ICTransactionStatusType.Pending.index());
							pi.write(this);
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
							throw new Exception("Invalid Login");
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
							throw new Exception("Invalid Certificate");
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index()){
							throw new Exception(result.getMessage());
						}
					}
				}
				
				//Sync item ItemTypeAddUPCs to the server.
				ArrayList<ItemTypeAddUPC> upcs = InventoryUtility.getItemTypeAddUPCsToPost(this);
				// Unlike the queues above, a failed UPC addition keeps its status and only gains
				// the error message.
				if(upcs != null && upcs.size() > 0){
					for(int i=0;i<upcs.size();i++){
						ItemTypeAddUPC upc = upcs.get(i);
						ItemTypeAddUPCWS wsh = new ItemTypeAddUPCWS(this, upc);
						result = wsh.SendWebServiceRequest();
						if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
							//If it was successful, delete the ItemTypeAddUPC...
							upc.delete(this);
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.UpdateError.index()){
							//If it was unsuccessful, store the error message for the client to read.
							upc.setErrorMsg(wsh.getErrorMessage());
							upc.write(this);
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
							throw new Exception("Invalid Login");
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
							throw new Exception("Invalid Certificate");
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index()){
							throw new Exception(result.getMessage());
						}
					}
				}
				
				//Sync item NewItemTypes to the server.
				ArrayList<NewItemType> nits = InventoryUtility.getNewItemTypesToPost(this);
				// As with UPC additions, a failed new item type keeps its status and only gains
				// the error message.
				if(nits != null && nits.size() > 0){
					for(int i=0;i<nits.size();i++){
						NewItemType nit = nits.get(i);
						ItemTypeAddNewWS wsh = new ItemTypeAddNewWS(this, nit);
						result = wsh.SendWebServiceRequest();
						if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()){
							//If it was successful, delete the NewItemType...
							nit.delete(this);
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.UpdateError.index()){
							//If it was unsuccessful, store the error message for the client to read.
							nit.setErrorMsg(wsh.getErrorMessage());
							nit.write(this);
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()){
							throw new Exception("Invalid Login");
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()){
							throw new Exception("Invalid Certificate");
						} else if(result.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.ApplicationError.index()){
							throw new Exception(result.getMessage());
						}
					}
				}
			}
		} catch(Exception e){
			// Any exception discards the soft messages collected earlier and reports only this
			// exception's message.
			message = new StringBuffer();
			message.append(e.getMessage());
		}finally{
			try{
				// Runs whether or not the sync failed. The work order cache is reloaded from local
				// data, and lookup lists are reloaded only when setup reported a change. An empty
				// message is then replaced by the success string that SyncThread compares against.
				Global.initWOCache(this);				
				if (setupUpdated) { Global.initializeLookupListsSAX(this); }
				if(message.toString().trim().equals("")){message.append(getResources().getString(R.string.sync_success));}
			} catch(Exception e){
				// If the reload itself fails, its message replaces the sync result.
				message = new StringBuffer();
				message.append(e.getMessage());
			}
		}
			
		// Cleared only after the cache reload, so a timer tick that arrives during the reload
		// still sees a sync in progress.
		Global.isSyncing = false;
		return message.toString();
	}

	private void createNotificationChannel(){
		// Notification channels exist only from API 26 (O) onward; older versions use the builder
		// without a channel.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.sync_notification);
			String description = getString(R.string.sync_notification_details);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(WOSYNCSERVICECHANNELID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Runs one sync away from the main thread and then hands the result to the main thread for
	 * broadcasts and the notification.
	 */
	private class SyncThread extends Thread{
		public void run(){
			try {
				Common.checkGlobalStructure(getApplicationContext());
				
				boolean useEvremexCloud = new SecurePreferences(getApplicationContext()).getBoolean("UseEvremexCloud", false);
				
				// A sync runs only with a non-empty username and either a non-empty password or
				// the cloud-login preference set; otherwise only the progress-end broadcast is
				// sent, so the UI stops showing progress.
				if(!Global.Username().equals("") && (!Global.Password().equals("") || useEvremexCloud)){
					final String resultMsg = doSync();
			    	
					// Result handling is posted to the main thread because it sends broadcasts,
					// reads resources and posts notifications and toasts.
					_handler.post(new Runnable() {
						public void run() {
							final Context ctx = getApplicationContext();

							try {
								// An exact match on the text thrown by doSync. Global data is
								// cleared, and the stored encrypted credentials are removed unless
								// the AutoLogin preference is set.
								if(resultMsg.equals("Invalid Login")){
									Global.clearGlobalDataStructure();
									Global.startedApp = true;
									
									SecurePreferences prefs = new SecurePreferences(ctx);
									
									if(!prefs.getBoolean("AutoLogin", false)){
							        	SecurePreferences.Editor editor = prefs.edit();
									    editor.removeEncrypted("EncryptedUser");
									    editor.removeEncrypted("EncryptedPassword");
									    editor.commit();
									}

								}
								
								// Always sent from here, so screens waiting on the start broadcast
								// learn the sync ended; flags are added for a login or certificate
								// failure.
								Intent intent2 = new Intent("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");
						    	
								intent2.putExtra("IsSyncing", "No");
								
								if(resultMsg.equals("Invalid Login")){
									intent2.putExtra("IsInvalidLogin", true);
								}
								if(resultMsg.equalsIgnoreCase("Invalid Certificate")){
									intent2.putExtra("IsInvalidCertificate", true);
								}

								ctx.sendBroadcast(intent2);

								final String message = resultMsg;

								// The channel is created before any notification is built.
								createNotificationChannel();

								//If we are excluding non-user work orders from the counts, set them to 0 here.
								if(new SecurePreferences(ctx).getBoolean("DisableUnassignedWONotification", false)){
									// With the preference set, unassigned work orders are taken
									// out of the totals; for example, 5 added of which 2 were
									// unassigned leaves woAddedCount at 3.
									Global.woAddedCount -= Global.woUnassignedAddedCount;
									Global.woRemovedCount -= Global.woUnassignedRemovedCount;
									Global.woUpdatedCount -= Global.woUnassignedUpdatedCount;
									Global.woUnassignedAddedCount = 0;
									Global.woUnassignedRemovedCount = 0;
									Global.woUnassignedUpdatedCount = 0;
								}

								// A notification is built only when the sync did not report plain
								// success or when some counter is non-zero.
								if (!message.equals(getResources().getString(R.string.sync_success))
										|| !Global.allSyncCountsZero()) {
									NotificationManager notifications = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
									NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext(), WOSYNCSERVICECHANNELID)
											.setTicker(getResources().getString(R.string.sync_results))
											.setAutoCancel(true);

									// Extra default alerts are applied only when new work orders
									// were added.
									if(Global.woAddedCount > 0){mBuilder.setDefaults(-1);}

									Intent notificationIntent =
											new Intent(getBaseContext(), DashboardActivity.class);
									// Tapping the notification opens the dashboard and clears
									// activities stacked above it.
									notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

									PendingIntent contentIntent =
											PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

									// For a successful sync, one line is appended for each
									// non-zero counter.
									String actualMessage = message;

									if (message.equals(getResources().getString(R.string.sync_success))) {
										if (Global.allSyncCountsZero()) {
											actualMessage = actualMessage + "\n" + getResources().getString(R.string.no_changes);
										} else {
											if (Global.woAddedCount > 0) {
												actualMessage = actualMessage + "\n" + getResources().getString(R.string.wos_added, Global.woAddedCount);
											}
											if (Global.woUpdatedCount > 0) {
												actualMessage = actualMessage + "\n" + getResources().getString(R.string.wos_updated, Global.woUpdatedCount);
											}
											if (Global.woSyncedCount > 0) {
												actualMessage = actualMessage + "\n" + getResources().getString(R.string.wos_synced, Global.woSyncedCount);
											}
											if (Global.woRemovedCount > 0) {
												actualMessage = actualMessage + "\n" + getResources().getString(R.string.wos_removed, Global.woRemovedCount);
											}
										}
									}

									// Counters are reset here, before the network-error check
									// below, so a suppressed notification still clears them.
									Global.clearSyncCounts();

									// Connection, timeout and SSL failures are matched as
									// substrings of the message; for example, a message containing
									// "java.net.UnknownHostException" produces no notification at
									// all.
									if (actualMessage.contains("Connection timed out")
											|| actualMessage.contains("java.lang.Exception: Server Error")
											|| actualMessage.contains("java.net.ConnectException")
											|| actualMessage.contains("java.net.UnknownHostException")
											|| actualMessage.contains("java.net.SocketException")
											|| actualMessage.contains("java.net.SocketTimeoutException")
											|| actualMessage.contains("javax.net.ssl.SSLException")
											|| actualMessage.contains("javax.net.ssl.SSLHandshakeException")) {
										return;
									}

									mBuilder.setContentIntent(contentIntent)
											.setContentTitle(getResources().getString(R.string.result))
											.setContentText(actualMessage);
									// Lollipop and later get a separate notification icon; older
									// versions use the app icon.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
										mBuilder.setSmallIcon(R.drawable.notif_tools);
									} else {
										mBuilder.setSmallIcon(R.drawable.app_icon);
									}

									// Reusing AUTO_SYNC_NOTIFICATION_ID replaces the previous sync
									// notification.
									notifications.notify(AUTO_SYNC_NOTIFICATION_ID, mBuilder.build());
								}
							} catch(Exception e){
								// Failures while handling the result are logged and shown as a
								// toast.
								Log.e(LOG_TAG, ctx.getResources().getString(R.string.error), e);
								postMessage(e.toString());
							}
						}
					});
						
				} else {
					Intent intent2 = new Intent("evremex.Android.WorkOrder.PROGRESS_UPDATE_ACTION");

					intent2.putExtra("IsSyncing", "No");
						
					getApplicationContext().sendBroadcast(intent2);
				}
		    } catch(Exception ee){
		    	// Exceptions escaping the thread are only printed to the stack trace.
		    	ee.printStackTrace();
		    } 
		}
	}	

	/**
	 * Safe to call from any thread because the Toast is always shown from the main-thread handler.
	 */
	private void postMessage(final String message){
		_handler.post(new Runnable() {
			public void run() {
				Toast.makeText(WorkOrderSyncService.this, message, Toast.LENGTH_SHORT).show();
            }
		});
	}
}
