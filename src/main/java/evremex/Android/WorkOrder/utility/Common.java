package evremex.Android.WorkOrder.utility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.activity.LoginActivity;
import evremex.Android.WorkOrder.db.tables.CallCenterCallTable;
import evremex.Android.WorkOrder.provider.MaintenanceContentProvider;
import evremex.Android.WorkOrder.provider.MaintenanceUris;

/**
 * Static helpers shared by the whole app: dialogs, string checks, server date formats, device
 * checks and clean-up of the files kept for a work order or an asset.
 */
public final class Common {

	public static final String XML_HEADER = "<?xml version='1.0' encoding='utf-8'?>";

	/**
	 * Server formats, US locale. Shared instances: SimpleDateFormat is not thread-safe.
	 */
	public static final SimpleDateFormat DateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	public static final SimpleDateFormat DateTimeWithSecondsFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static List<Camera.Size> mPictureSizes;

	private Common() {
	}

	public interface OnInvalidCertificateAcceptance {
		void accepted();
	}

	public interface OnLoadingListener {
		void onLoadStart();
		void onLoadFinish(boolean success);
	}

	/**
	 * Colour of the priority strip in the work order list; the setup sends the constant's name.
	 */
	public enum PriorityDrawableColorEnum {
		Default(R.drawable.priority_default),
		Red(R.drawable.priority_red),
		Orange(R.drawable.priority_orange),
		Yellow(R.drawable.priority_yellow),
		Green(R.drawable.priority_green),
		Blue(R.drawable.priority_blue);

		private final int drawable;

		PriorityDrawableColorEnum(int drawable) {
			this.drawable = drawable;
		}

		public int listDrawable() {
			return this.drawable;
		}
	}

	/**
	 * An OK dialog, built but not shown. A dialog needs an activity window, so for any other
	 * context show() puts the title and message up as a toast instead.
	 */
	public static AlertDialog getSimpleAlertDialog(Context ctx, String title, String message) {
		AlertDialog ad;
		if (ctx instanceof Activity) {
			ad = new AlertDialog.Builder(ctx).create();
		} else {
			final String text = isEmpty(message) ? title : title + "\n" + message;
			ad = new AlertDialog(ctx) {
				@Override
				public void show() {
					Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
				}
			};
		}
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setButton(DialogInterface.BUTTON_NEUTRAL, ctx.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
		return ad;
	}

	/**
	 * The server rejected the stored login. OK ends the session the way the sync service does
	 * after an "Invalid Login" and returns to the login screen.
	 */
	public static AlertDialog getInvalidLoginAlertDialog(final Context ctx) {
		AlertDialog ad = new AlertDialog.Builder(ctx).create();
		ad.setTitle(ctx.getString(R.string.common_invalid_login));
		ad.setMessage(ctx.getString(R.string.common_invalid_login_msg));
		ad.setButton(DialogInterface.BUTTON_NEUTRAL, ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Global.clearGlobalDataStructure();
				Global.startedApp = true;

				SecurePreferences prefs = new SecurePreferences(ctx);
				if (!prefs.getBoolean("AutoLogin", false)) {
					SecurePreferences.Editor editor = prefs.edit();
					editor.removeEncrypted("EncryptedUser");
					editor.removeEncrypted("EncryptedPassword");
					editor.commit();
				}

				gotoLogin(ctx);
			}
		});
		return ad;
	}

	/**
	 * The server's certificate matched no pin. Yes adds that certificate's key to the pins, so
	 * that it alone is trusted until logout, and lets the caller repeat its request; No only
	 * closes the dialog.
	 */
	public static AlertDialog getInvalidCertificateAlertDialog(Context ctx, final OnInvalidCertificateAcceptance onAccept) {
		AlertDialog ad = new AlertDialog.Builder(ctx).create();
		ad.setTitle(ctx.getString(R.string.common_invalid_certificate));
		ad.setMessage(ctx.getString(R.string.common_invalid_certificate_msg));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Global.AddCertPK(Global.RejectedCertPK);
				onAccept.accepted();
			}
		});
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(android.R.string.no), (DialogInterface.OnClickListener) null);
		return ad;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True when the whole string is a number, optionally signed, with or without decimals: work
	 * order and detail ids ("1042") as well as the coordinates of an asset ("-89.6501").
	 */
	public static boolean isNumeric(String s) {
		return s != null && s.matches("-?\\d+(\\.\\d+)?");
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The current time in UTC, in the server's date-time format with seconds.
	 */
	public static String getGMTDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(new Date());
	}

	public static boolean isPlayServicesAvailable(Context ctx) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
	}

	/**
	 * Like isPlayServicesAvailable, but tells the user: the library's own dialog when the user can
	 * fix the problem, a plain message otherwise.
	 */
	public static boolean checkPlayServices(Activity activity) {
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int result = api.isGooglePlayServicesAvailable(activity);
		if (result == ConnectionResult.SUCCESS)
			return true;

		if (api.isUserResolvableError(result)) {
			api.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
		} else {
			getSimpleAlertDialog(activity, activity.getString(R.string.error), activity.getString(R.string.common_play_services_unavailable)).show();
		}
		return false;
	}

	public static boolean hasLocationPermission(Context ctx) {
		return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isLocationServicesEnabled(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * A session that was started and has since lost its user (the sync service clears it after an
	 * "Invalid Login") sends the user back to the login screen. Returns true when it did.
	 */
	public static boolean checkLoginAuthenticationOnResume(Activity activity) {
		if (Global.startedApp && isEmpty(Global.Username())) {
			gotoLogin(activity);
			return true;
		}
		return false;
	}

	private static void gotoLogin(Context ctx) {
		Intent intent = new Intent(ctx, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
		if (ctx instanceof Activity)
			((Activity) ctx).finish();
	}

	/**
	 * Rebuilds Global from the stored login after the process was restarted, the way the dashboard
	 * builds it at login. Nothing is done while Global holds a session, or after a session was
	 * ended on purpose (startedApp with no user), or when no login is stored.
	 */
	public static void checkGlobalStructure(Context ctx) throws Exception {
		if (Global.startedApp || (Global.cacheInitialized() && !isEmpty(Global.Username())))
			return;

		SecurePreferences prefs = new SecurePreferences(ctx);
		String user = prefs.getDecryptedString("EncryptedUser", "");
		if (isEmpty(user))
			return;

		MaintenanceContentProvider.openUserDatabase(ctx);

		Global.clearGlobalDataStructure();
		if (prefs.getBoolean("UseEvremexCloud", false)) {
			Global.initGlobalDataStructure(ctx.getApplicationContext(), "", user, "", "", prefs.getDecryptedString("AccessDBName", ""),
					"", "", prefs.getInt("Records", -1), "", "");
		} else {
			Global.initGlobalDataStructure(ctx.getApplicationContext(), prefs.getString("WSUrl", ""), user, prefs.getDecryptedString("EncryptedPassword", ""),
					prefs.getString("DBServer", ""), prefs.getString("DBName", ""), prefs.getString("Platform", ""), prefs.getString("Storage", ""),
					prefs.getInt("Records", -1), prefs.getString("Alias", ""), prefs.getString("CredentialName", ""));
		}
	}

	/**
	 * A random id made on first use and kept in the preferences, so it stays the same for this
	 * installation.
	 */
	public static synchronized String getDeviceId(Context ctx) {
		SecurePreferences prefs = new SecurePreferences(ctx);
		String id = prefs.getString(Global.PREFS_DEVICE_ID, "");
		if (isEmpty(id)) {
			id = UUID.randomUUID().toString();
			SecurePreferences.Editor editor = prefs.edit();
			editor.putString(Global.PREFS_DEVICE_ID, id);
			editor.commit();
		}
		return id;
	}

	/**
	 * Picture sizes of the first camera, read once. Null while unknown (no camera, or the camera
	 * could not be opened).
	 */
	public static synchronized List<Camera.Size> getSupportedPictureSizes() {
		if (mPictureSizes == null && Camera.getNumberOfCameras() > 0) {
			Camera camera = null;
			try {
				camera = Camera.open(0);
				mPictureSizes = camera.getParameters().getSupportedPictureSizes();
			} catch (RuntimeException e) {
				// camera in use or not permitted
			} finally {
				if (camera != null)
					camera.release();
			}
		}
		return mPictureSizes;
	}

	/**
	 * Deletes the picture, voice and signature folders of a work order.
	 */
	public static void removeAttachments(String woCode) {
		deleteRecursive(new File(Global.PictureFolderPath(woCode)));
		deleteRecursive(new File(Global.VoiceFolderPath(woCode)));
		deleteRecursive(new File(Global.SignatureFolderPath(woCode)));
	}

	public static void removeAssetAttachments(String assetServerId) {
		deleteRecursive(new File(Global.AttachmentFolderPath(assetServerId)));
	}

	/**
	 * Empties the asset attachment folder; the folder itself stays.
	 */
	public static void clearAssetAttachments() {
		File[] files = new File(Global.AttachmentFolderPath()).listFiles();
		if (files != null)
			for (File f : files)
				deleteRecursive(f);
	}

	private static void deleteRecursive(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File child : files)
				deleteRecursive(child);
		f.delete();
	}

	/**
	 * Deletes the stored call-center calls of a work order.
	 */
	public static void removeCalls(Context ctx, String woCode) {
		ctx.getContentResolver().delete(MaintenanceUris.CONTENT_CALLCENTERCALL_URI,
				CallCenterCallTable.COLUMN_WO_ID + " = ?", new String[] { woCode });
	}

	/**
	 * Draws a view that is not attached to a window (e.g. a marker layout) into a bitmap of its
	 * own size, at most the screen's.
	 */
	public static Bitmap convertViewToBitmap(Context ctx, View v) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void CompatSetBackground(Context ctx, View v, int drawableResId) {
		v.setBackground(ContextCompat.getDrawable(ctx, drawableResId));
	}

	/**
	 * Escapes the five predefined XML entities. Null gives "", so an unset value is written as an
	 * empty element rather than the text "null".
	 */
	public static String getXMLPredefinedEntities(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Date picker whose start date survives recreation in the arguments. The listener does not;
	 * the caller sets it after newInstance.
	 */
	public static class DatePickerDialogFragment extends DialogFragment {
		private DatePickerDialog.OnDateSetListener mListener;

		public static DatePickerDialogFragment newInstance(int year, int month, int day) {
			DatePickerDialogFragment fragment = new DatePickerDialogFragment();
			Bundle args = new Bundle();
			args.putInt("year", year);
			args.putInt("month", month);
			args.putInt("day", day);
			fragment.setArguments(args);
			return fragment;
		}

		public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
			mListener = listener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			return new DatePickerDialog(getActivity(), mListener, args.getInt("year"), args.getInt("month"), args.getInt("day"));
		}
	}

	public static class TimePickerDialogFragment extends DialogFragment {
		private TimePickerDialog.OnTimeSetListener mListener;

		public static TimePickerDialogFragment newInstance(int hourOfDay, int minute) {
			TimePickerDialogFragment fragment = new TimePickerDialogFragment();
			Bundle args = new Bundle();
			args.putInt("hour", hourOfDay);
			args.putInt("minute", minute);
			fragment.setArguments(args);
			return fragment;
		}

		public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
			mListener = listener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			return new TimePickerDialog(getActivity(), mListener, args.getInt("hour"), args.getInt("minute"),
					android.text.format.DateFormat.is24HourFormat(getActivity()));
		}
	}
}
