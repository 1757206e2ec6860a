/*
 * Builds the list of voice recordings for one work order. It merges files found in the work
 * order's local "NotSynced" and "Synced" folders with audio names listed on the work order that
 * are not on disk. Each row shows the name, the size in kB and a sync icon. Only a row flagged
 * through clickItem also shows buttons: play and delete when it has a local path, download when it
 * does not. Delete and DownloadTask change the shared _audioAttachments entries in place and then
 * call notifyDataSetChanged to redraw.
 */
package evremex.Android.WorkOrder.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.MediaDialog;
import evremex.Android.WorkOrder.data.workorder.AudioAttachment;
import evremex.Android.WorkOrder.data.workorder.AudioAttachment.SyncType;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.webservice.BaseWebServiceClass;
import evremex.Android.WorkOrder.webservice.WorkOrderAttachmentDLWS;

public class WorkOrderVoiceAdapter extends ArrayAdapter<AudioAttachment> {

	private int _resource;
	private ArrayList<AudioAttachment> _audioAttachments;
	private WorkOrder _wo;
	/**
	 * Maps each known file name to its local path, with an empty path for names that have no local
	 * file; the constructor uses it to skip work-order names already found on disk.
	 */
	private Hashtable<String, String> _audios;
	/**
	 * Locale number format capped at two fraction digits, so 12.3456 is shown as "12.35".
	 */
	private DecimalFormat decFormat;

	public WorkOrderVoiceAdapter(Context context, int resource,
			WorkOrder workOrderAttachment) {
		// No objects are passed to super, so the base adapter's own list stays empty; getCount and
		// getItem below are overridden to read _audioAttachments instead.
		super(context, resource);

		_resource = resource;
		_wo = workOrderAttachment;

		decFormat = (DecimalFormat) DecimalFormat.getNumberInstance();
		decFormat.setMaximumFractionDigits(2);

		_audioAttachments = new ArrayList<AudioAttachment>();
		_audios = new Hashtable<String, String>();

		// get list of recorded audio files and add them to the array
		if (_wo != null) {
			// A missing folder ends up as an empty array, so the loop below runs zero times.
			File root = new File(Global.VoiceFolderPath(_wo.getWOCode(), "NotSynced"));
			File[] list = null;
			if (root.listFiles() != null)
				list = root.listFiles();
			if (root.exists())
				list = root.listFiles();
			else
				list = new File[] {};

			// Each file found becomes a NotSynced entry with its real size, and its name is
			// recorded in _audios.
			for (int i = 0; i < list.length; i++) {
				_audios.put(list[i].getName(), list[i].getPath());
				AudioAttachment audioAttachment = new AudioAttachment();
				audioAttachment.setFileName(list[i].getName());
				audioAttachment.setFilePath(list[i].getPath());
				audioAttachment.setFileSize(list[i].length());
				audioAttachment.setType(SyncType.NotSynced);
				_audioAttachments.add(audioAttachment);
			}

			// Same scan for the Synced folder; a name found in both folders gives two entries, and
			// _audios keeps the Synced path.
			root = new File(Global.VoiceFolderPath(_wo.getWOCode(), "Synced"));
			list = null;
			if (root.listFiles() != null)
				list = root.listFiles();
			if (root.exists())
				list = root.listFiles();
			else
				list = new File[] {};

			for (int i = 0; i < list.length; i++) {
				_audios.put(list[i].getName(), list[i].getPath());
				AudioAttachment audioAttachment = new AudioAttachment();
				audioAttachment.setFileName(list[i].getName());
				audioAttachment.setFilePath(list[i].getPath());
				audioAttachment.setFileSize(list[i].length());
				audioAttachment.setType(SyncType.Synced);
				_audioAttachments.add(audioAttachment);
			}
			ArrayList<String> temp = _wo.getVoiceAttachments();
			if (temp != null) {
				for (int i = 0; i < temp.size(); i++) {
					// A work-order name is added only if it was not found on disk and its
					// lowercased text contains .3gp, .amr, .wav or .aac anywhere. For example,
					// "Note.AMR" is added and "clip.mp4" is skipped. The empty path makes
					// downloaded() return false for it.
					if (!_audios.containsKey(temp.get(i)) && (temp.get(i).toLowerCase().contains(".3gp") || temp.get(i).toLowerCase().contains(".amr") || temp.get(i).toLowerCase().contains(".wav") || temp.get(i).toLowerCase().contains(".aac"))) {
						_audios.put(temp.get(i), "");
						AudioAttachment audioAttachment = new AudioAttachment();
						audioAttachment.setFileName(temp.get(i));
						audioAttachment.setFilePath("");
						audioAttachment.setFileSize(0);
						audioAttachment.setType(SyncType.NotDownloaded);
						_audioAttachments.add(audioAttachment);
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		return _audioAttachments.size();
	}

	@Override
	public AudioAttachment getItem(int position) {
		return _audioAttachments.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Rows are recycled, so every call below resets the text, icon, background, button
		// visibility and listeners rather than trusting the old row's state.
		View list_row = convertView;
		if (list_row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			list_row = inflater.inflate(_resource, null);
		}

		String fileN = _audioAttachments.get(position).getFileName();
		// Entries with size 0, such as NotDownloaded ones, get no size suffix. The size is divided
		// by 1000, so 25600 bytes shows as " - ( 25.6 kB)".
		if (_audioAttachments.get(position).getFileSize() > 0) {
			double size = _audioAttachments.get(position).getFileSize();
			size /= 1000;
			fileN += String.format(" - ( %s kB)", decFormat.format(size));
		}
		((TextView) list_row.findViewById(R.id.tvAudioName)).setText(fileN);

		ImageView sourceIcon = (ImageView) list_row
				.findViewById(R.id.src_status);

		// The last branch covers NotDownloaded.
		if (_audioAttachments.get(position).getType() == SyncType.Synced) {
			sourceIcon.setImageResource(R.drawable.synced_icon);
		} else if (_audioAttachments.get(position).getType() == SyncType.NotSynced) {
			sourceIcon.setImageResource(R.drawable.not_synced_icon);
		} else {
			sourceIcon.setImageResource(R.drawable.tobe_synced_icon);
		}

		// Even and odd positions get alternating backgrounds.
		if (position % 2 == 0) {
			list_row.setBackgroundResource(R.drawable.list_selector_background_even);
		} else {
			list_row.setBackgroundResource(R.drawable.list_selector_background_odd);
		}

		final AudioAttachment attachment = getItem(position);
		// Buttons appear only on a clicked row: play and delete when the entry has a local path,
		// download otherwise.
		if (attachment.isClicked()) {
			if (downloaded(position)) {
				list_row.findViewById(R.id.btnPlay).setVisibility(View.VISIBLE);
				list_row.findViewById(R.id.btnDel).setVisibility(View.VISIBLE);
				list_row.findViewById(R.id.btnDownloadAudio).setVisibility(
						View.GONE);
			} else {
				list_row.findViewById(R.id.btnPlay).setVisibility(View.GONE);
				list_row.findViewById(R.id.btnDel).setVisibility(View.GONE);
				list_row.findViewById(R.id.btnDownloadAudio).setVisibility(
						View.VISIBLE);
			}
		} else {
			list_row.findViewById(R.id.btnPlay).setVisibility(View.GONE);
			list_row.findViewById(R.id.btnDownloadAudio).setVisibility(View.GONE);
			list_row.findViewById(R.id.btnDel).setVisibility(View.GONE);
		}

		((View) list_row.findViewById(R.id.btnPlay))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Passes the path, name and size as extras to MediaDialog; any failure is
						// logged and shown in an error dialog.
						try {
							Intent intent = new Intent(getContext(),
									MediaDialog.class);
							intent.putExtra("filepath", attachment.getFilePath());
							intent.putExtra("name", attachment.getFileName());
							intent.putExtra("size", attachment.getFileSize());
							getContext().startActivity(intent);
						} catch (Exception e) {
							Log.e("evremex.Android.WorkOrder", "Error", e);
							Common.getSimpleAlertDialog(
									getContext(), getContext().getResources()
											.getString(R.string.error),
									e.getMessage()).show();
						}
					}
				});

		((View) list_row.findViewById(R.id.btnDel))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// A file that no longer exists is not an error; only a failed delete
							// of an existing file throws, and the catch below turns that into an
							// alert carrying the delete_failed text.
							File file = new File(attachment.getFilePath());
							if (file.exists() && !file.delete())
								throw new IOException(getContext()
										.getResources().getString(
												R.string.delete_failed));

							// Local-only recordings leave the list. Synced ones stay as
							// NotDownloaded with an empty path and size 0, so the row offers
							// download again.
							if (attachment.getType() == SyncType.NotSynced) {
								_audioAttachments.remove(attachment);
							} else {
								attachment.setFileSize(0);
								attachment.setType(SyncType.NotDownloaded);
								attachment.setFilePath("");
							}

							notifyDataSetChanged();
						} catch (Exception e) {
							Log.e("evremex.Android.WorkOrder", "Error", e);
							Common.getSimpleAlertDialog(
									getContext(), getContext().getResources()
											.getString(R.string.error),
									e.getMessage()).show();
						}
					}
				});

		((View) list_row.findViewById(R.id.btnDownloadAudio))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Each click starts a new task, because an AsyncTask instance can be
							// executed once.
							new DownloadTask()
									.execute(new AudioAttachment[] { attachment });
						} catch (Exception e) {
							Log.e("evremex.Android.WorkOrder", "Error", e);
							Common.getSimpleAlertDialog(
									getContext(), getContext().getResources()
											.getString(R.string.error),
									e.getMessage()).show();
						}
					}
				});

		return list_row;
	}

	/**
	 * Clears the flag on every entry; the rows change only on the next redraw.
	 */
	public void unClickAll() {
		for (AudioAttachment audio : _audioAttachments) {
			audio.setClicked(false);
		}
	}

	/**
	 * Sets the flag that getView reads to show buttons for this row; it does not redraw by itself.
	 */
	public void clickItem(int position) {
		_audioAttachments.get(position).setClicked(true);
	}

	/**
	 * An entry counts as downloaded when its path is non-empty, the convention the constructor,
	 * delete and DownloadTask all set.
	 */
	public boolean downloaded(int position) {
		return !_audioAttachments.get(position).getFilePath().equals("");
	}

	/**
	 * Downloads one attachment through the web service off the UI thread behind a non-cancelable
	 * progress dialog, then reports the outcome on the UI thread.
	 */
	private class DownloadTask extends
			AsyncTask<AudioAttachment, String, String> {
		private final ProgressDialog _pd;
		private AudioAttachment _selectedAudio;
		private WorkOrderAttachmentDLWS _ws;

		public DownloadTask() {
			_pd = new ProgressDialog(getContext());
		}

		@Override
		protected void onPreExecute() {
			_pd.setMessage(getContext().getResources().getString(
					R.string.downloading));
			_pd.setCancelable(false);
			_pd.show();
		}

		@Override
		protected String doInBackground(AudioAttachment... params) {
			String result = "";
			try {
				// Only the first attachment passed to execute is used.
				_selectedAudio = params[0];
				// check the connection to the network
				if (Global.isConnectedToInternet(getContext()
						.getApplicationContext())) {
					// create new WS
					_ws = new WorkOrderAttachmentDLWS(getContext(),
							_wo.getWOCode(), _selectedAudio.getFileName(), "25");
					// The request runs synchronously on the worker thread. On Ok, the path is set
					// to the Synced folder plus the file name, which is where the constructor
					// scans. Size and type are set later in onPostExecute.
					BaseWebServiceClass.ResponseResult wsResult = _ws.SendWebServiceRequest();
					if (wsResult.getErrCode() == BaseWebServiceClass.ResponseErrorCodeEnum.Ok
							.index()) {
						result = getContext().getResources().getString(
								R.string.download_success);
						String _filepath = Global.VoiceFolderPath(_wo.getWOCode(), "Synced")
								+ File.separator + _selectedAudio.getFileName();
						_selectedAudio.setFilePath(_filepath);
					} else {
						result = wsResult.getMessage();
					}
				} else {
					result = getContext().getResources().getString(
							R.string.no_connection);
				}
			} catch (Exception e) {
				Log.e("evremex.Android.WorkOrder", "Error", e);
				result = e.getMessage();
				// Clearing _ws makes onPostExecute show a plain error with this message. With no
				// connection _ws is never created, so that case also ends in an error dialog, with
				// the no_connection text.
				_ws = null;
			}
			if (_pd.isShowing())
				_pd.dismiss();
			return result;
		}

		@Override
		protected void onPostExecute(String resultMsg) {
			// Outcome by state: a null _ws gives an error dialog, LoginError gives the login
			// dialog, and CertificateError gives a prompt. Any other non-Ok code gives an alert
			// with the service message, and Ok updates the entry.
			if (_ws == null)
				Common.getSimpleAlertDialog(
						getContext(),
						getContext().getResources().getString(R.string.error),
						resultMsg).show();
			else if (_ws.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.LoginError
					.index())
				Common.getInvalidLoginAlertDialog(getContext()).show();
			else if (_ws.getErrorCode() == BaseWebServiceClass.ResponseErrorCodeEnum.CertificateError
					.index()) {
				Common
						.getInvalidCertificateAlertDialog(getContext(),
								new Common.OnInvalidCertificateAcceptance() {
									@Override
									public void accepted() {
										// Once the certificate is accepted, a fresh task retries
										// the same attachment.
										new DownloadTask()
												.execute(new AudioAttachment[] { _selectedAudio });
									}
								}).show();
			} else if (_ws.getErrorCode() != BaseWebServiceClass.ResponseErrorCodeEnum.Ok.index()) {
				Common.getSimpleAlertDialog(
						getContext(),
						getContext().getResources().getString(
								android.R.string.dialog_alert_title), resultMsg).show();
			} else {
				// The size comes from the downloaded attachment's length; the Synced type then
				// gives the row the synced icon and the play and delete buttons.
				_selectedAudio.setFileSize(_ws.getAttachment().length());
				_selectedAudio.setType(SyncType.Synced);
				notifyDataSetChanged();
				Toast.makeText(getContext(), resultMsg, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
