/*
 * Shows the attachments of one asset in a list and opens the tapped one in an outside viewer app.
 * A tap stores the row id. handleAttachmentClick then checks storage permission; if it is missing,
 * it asks for it and onRequestPermissionsResult calls it again. With permission, it looks up the
 * attachment and either opens the local file or first downloads it with
 * DownloadAttachmentAsyncTask, whose onPostExecute opens it on success. openAttachment copies the
 * file to a fixed temporary name and starts a viewer through a FileProvider URI, and
 * onActivityResult deletes that copy when the viewer returns.
 */
package evremex.Android.WorkOrder.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.adapter.AttachmentAdapter;
import evremex.Android.WorkOrder.data.asset.Asset;
import evremex.Android.WorkOrder.data.asset.Attachment;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.WorkOrderAttachmentDLWS;

public class AttachmentListFragment extends ListFragment {
	
	public static final String TAG = "attachment_list";
	public static final String LOG_TAG = "AttachmentListFragment";
	
	private Asset mAsset;
	private AttachmentAdapter mAdapter;
	private long mAssetId;
	/**
	 * Row id of the last tapped item, kept so the permission callback can retry the same
	 * attachment after the user grants access.
	 */
	private long mLastAttachmentId;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult matches them to pick which
	 * temporary copy to delete.
	 */
	public static final int PDF_CODE = 1;
	public static final int JPG_CODE = 2;
	/**
	 * Has the same value 1 as PDF_CODE, but permission results and activity results come back
	 * through separate callbacks.
	 */
	private static final int STORAGE_PERMISSIONS_REQUEST = 1;

	/**
	 * Reassigned and overwritten on every open, so only the most recent copy of each type is
	 * tracked.
	 */
	private File mTempPDFFile;
	private File mTempJPGFile;
	private Uri mUri = null;
	
	/**
	 * The asset id goes into the arguments under "assetid", which onActivityCreated reads back, so
	 * it survives the fragment being recreated.
	 */
	public static AttachmentListFragment getInstance(long assetId) {
		AttachmentListFragment fragment = new AttachmentListFragment();
		
		Bundle args = new Bundle();
		args.putLong("assetid", assetId);
		fragment.setArguments(args);
		
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.attachment_list, null);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			Bundle args = getArguments();
			// A missing key yields 0, which is then passed to Asset.getAsset as is.
			mAssetId = args.getLong("assetid", 0);
			
			mAsset = Asset.getAsset(getActivity(), mAssetId);
			
			mAdapter = new AttachmentAdapter(getActivity(), mAsset);
			setListAdapter(mAdapter);
		} catch (Exception e) {	
			// On any setup failure the error is logged and shown, and the list is left without an
			// adapter.
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// The id comes from the adapter's getItemId and is used as the attachment's id in
			// Attachment.getAttachment.
			mLastAttachmentId = id;
			
			handleAttachmentClick();

		} catch (Exception e) {	
			Log.e(LOG_TAG, getResources().getString(R.string.error), e);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
		}
	}

	private void handleAttachmentClick() {
		int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// If permission not granted request permission at run time
		if (permissionCheck == PackageManager.PERMISSION_GRANTED){
			// Ids of 0 or less do nothing: no lookup, download or message.
			if (mLastAttachmentId > 0) {
				try {
					Attachment a = Attachment.getAttachment(this.getActivity(), mLastAttachmentId);

					// The folder is keyed by the asset's server id; onPostExecute builds the same
					// path, so a downloaded file is found here on the next tap.
					String fileUrl = Global.AttachmentFolderPath(Long.toString(mAsset.getServerId()));

					File f = new File(fileUrl, a.getFileName());

					if (f.exists()) {
						openAttachment(a, f);
					} else {
						new DownloadAttachmentAsyncTask(a).execute();
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, getResources().getString(R.string.error), e);
					Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
				}
			}
		} else if (permissionCheck == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// Calling the fragment's own requestPermissions sends the answer to this fragment's
			// onRequestPermissionsResult rather than only to the activity.
			requestPermissions (new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the grant case retries; a denial or a cancelled request (empty arrays) leaves the
		// tap unanswered.
		if (requestCode == STORAGE_PERMISSIONS_REQUEST) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				handleAttachmentClick();
			}
		}
	}

	/**
	 * Shows a progress dialog that cannot be cancelled, runs the download request off the main
	 * thread, and returns "" when no exception occurred or the exception text otherwise. The web
	 * service's own error code is judged later in onPostExecute.
	 */
	private class DownloadAttachmentAsyncTask extends AsyncTask<Void, Void, String> {
		private WorkOrderAttachmentDLWS webService;
		private final ProgressDialog progressDialog = new ProgressDialog(AttachmentListFragment.this.getActivity());
		/**
		 * Captured when the task is created, on the main thread, for use in doInBackground.
		 */
		private Context context = getActivity();
		private Attachment mAttachment;
		
		public DownloadAttachmentAsyncTask(Attachment a) {
			super();
			
			mAttachment = a;
		}
			
		@Override
		protected void onPreExecute()
		{
			this.progressDialog.setMessage(getResources().getString(R.string.downloading));
			this.progressDialog.setCancelable(false);
	        this.progressDialog.show();
		}
		
	    protected String doInBackground(final Void... args)
	    {
	    	try {
				this.webService = new WorkOrderAttachmentDLWS(context, Long.toString(mAsset.getServerId()), mAttachment.getFileName(), "28");
				
				this.webService.SendWebServiceRequest();
				
				return "";
			} catch (Exception e) {
				String error = e.toString();
				// Clearing the service makes onPostExecute skip the error-code branch, so only the
				// exception text is shown.
				this.webService = null;
				return error;
			} finally {
			      if (this.progressDialog.isShowing()) {
			          this.progressDialog.dismiss();
			      }
			}
	    }
	    
	    protected void onPostExecute(final String result)
	    {
	    	// A screen left during the download has no activity to show anything in; the file is
	    	// kept, so a later tap opens it.
	    	if (!isAdded())
	    		return;

	        // A non-empty result can only be exception text from doInBackground.
	        if ((result != null) && (!result.equals("")))
	        {
	        	Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error),  result).show();
	        }
	        
	        if (this.webService != null) {
	        	// Login and certificate errors get their own dialogs, Ok opens the file, and any
	        	// other code shows the service's error message.
	        	if (this.webService.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError.index()) {
	        		Common.getInvalidLoginAlertDialog(getActivity()).show();
	        	} else if (this.webService.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError.index()) {
	        		Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
	        			
	        			@Override
	        			public void accepted() {
	        				// A fresh task is needed because an AsyncTask instance can be executed
	        				// only once.
	        				new DownloadAttachmentAsyncTask(mAttachment).execute();
	        			}
	        		}).show();
	        	}else if (this.webService.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
					try {
						String fileUrl = Global.AttachmentFolderPath(Long.toString(mAsset.getServerId()));

						File f = new File(fileUrl, mAttachment.getFileName());

						// Redraws the rows so the list reflects the newly downloaded file.
						mAdapter.notifyDataSetChanged();
						setListAdapter(mAdapter);

						openAttachment(mAttachment, f);
					} catch (Exception e) {
						Log.e(LOG_TAG, getResources().getString(R.string.error), e);
						Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), e.toString()).show();
					}
	    		} else {
	    			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), this.webService.getErrorMessage()).show();
	    		}
	        }
	    }
	}
	
	/**
	 * Copies the stored file to a temporary file chosen by attachment type and asks an outside app
	 * to view it. Both temporary names are deleted first whatever the type. A type that is neither
	 * PDF nor Image opens the input stream but copies and launches nothing.
	 */
	private void openAttachment(Attachment a, File f) {
		FileInputStream fi = null;
        FileOutputStream fo = null;
		
		try {
			// Temporary copies go to the app's external files dir on KitKat and later, otherwise to the external storage root.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
				// Index 0 of getExternalFilesDirs is the primary external storage, so no storage
				// permission beyond the app's own is needed for this folder.
				mTempPDFFile = new File(getActivity().getExternalFilesDirs(null)[0], "tmpAttachment.pdf");
			}else{
				mTempPDFFile = new File(Environment.getExternalStorageDirectory(), "tmpAttachment.pdf");
			}
			

			// Removes a copy left over when an earlier viewer never returned a result.
			if (mTempPDFFile.exists())
				mTempPDFFile.delete();

			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
				mTempJPGFile = new File(getActivity().getExternalFilesDirs(null)[0], "tmpAttachment.jpg");
			}else{
				mTempJPGFile = new File(Environment.getExternalStorageDirectory(), "tmpAttachment.jpg");
			}
			
			if (mTempJPGFile.exists())
				mTempJPGFile.delete();

			fi = new FileInputStream(f);
			
			try {
				byte[] buffer = new byte[2048];

				int inc = 0;

				if(a.getType().equals(Global.AttachmentType.PDF.toString())){
					mTempPDFFile.createNewFile();

					fo = new FileOutputStream(mTempPDFFile);

					// read returns -1 at end of stream, which ends the loop; for example a
					// 5000-byte file is written as 2048, 2048 and 904 bytes.
					while ((inc = fi.read(buffer, 0,buffer.length)) > 0) {
						fo.write(buffer, 0, inc);
					}
					
					fo.close();
					fi.close();

					Intent intent = new Intent(Intent.ACTION_VIEW);

					// The authority is the package name plus ".fileprovider", which must match the
					// FileProvider authority configured for the app, or getUriForFile throws.
					mUri = FileProvider.getUriForFile(getActivity(),
							getActivity().getApplicationContext()
							.getPackageName() + ".fileprovider", mTempPDFFile);
					intent.setDataAndType(mUri, "application/pdf");
					
					// On Lollipop and older the grant rides on the intent flags. Newer versions
					// grant read and write on the URI to every package that can handle the intent.
					if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP ){
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}else{
						List<ResolveInfo> resInfoList = getActivity().getPackageManager()
								.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
						
						// If nothing resolves, the list is empty and startActivityForResult throws
						// ActivityNotFoundException, which the catch below turns into a dialog.
						for (ResolveInfo resolveInfo : resInfoList) {
						    String packageName = resolveInfo.activityInfo.packageName;
						    getActivity().grantUriPermission(packageName, mUri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}

					}
					
					// The code routes the viewer's return to onActivityResult, which deletes the
					// temporary PDF.
					startActivityForResult(intent, PDF_CODE);

				}else if(a.getType().equals(Global.AttachmentType.Image.toString())){

					mTempJPGFile.createNewFile();

					fo = new FileOutputStream(mTempJPGFile);

					while ((inc = fi.read(buffer, 0,buffer.length)) > 0) {
						fo.write(buffer, 0, inc);
					}
					
					fo.close();
					fi.close();
					Intent intent = new Intent(Intent.ACTION_VIEW);


					mUri = FileProvider.getUriForFile(getActivity(),
							getActivity().getApplicationContext()
							.getPackageName() + ".fileprovider", mTempJPGFile); 
					intent.setDataAndType(mUri, "image/*");
					if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP ){
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}else{
						List<ResolveInfo> resInfoList = getActivity().getPackageManager()
								.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
						
						for (ResolveInfo resolveInfo : resInfoList) {
							String packageName = resolveInfo.activityInfo.packageName;
							getActivity().grantUriPermission(packageName, mUri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}

					}
					startActivityForResult(intent, JPG_CODE);
				}
			}catch (ActivityNotFoundException exc) {
				// The same message is shown whether no viewer was found for a PDF or for an image.
				Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.download_pdf_app)).show();
			}	
		}catch (Exception ex) {
			Log.e(LOG_TAG, getResources().getString(R.string.error), ex);
			Common.getSimpleAlertDialog(getActivity(), getResources().getString(R.string.error), ex.toString()).show();
		}finally {
			// The streams may already be closed after a successful copy; these closes only matter
			// when an exception cut the copy short, and their own errors are ignored.
			try {
				if (fo != null)
					fo.close();
			} catch (Exception ex) {}
			
			try {
				if (fi != null)
					fi.close();
			} catch (Exception ex) {}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The copy is deleted whatever resultCode the viewer returns.
		if (requestCode == PDF_CODE) {
			 if (mTempPDFFile != null && mTempPDFFile.exists()) {
				 mTempPDFFile.delete();				 
			 }
		} else if (requestCode == JPG_CODE) {
			 if (mTempJPGFile != null && mTempJPGFile.exists()) {
				 mTempJPGFile.delete();
			 }
		}
	}
}
