package evremex.Android.WorkOrder.alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.WorkOrderFileFilter;

public class AlarmUtility {

	private static final String LOG_TAG = "AlarmUtility";
	private static final long MILLISEC_IN_MINUTE = 1000L * 60L;


	/**
	 * Gets all assigned work orders and their schedules.
	 * Set alarm for each work order that has a future schedule.
	 *
	 * @param context Application Context object
	 * @throws Exception .
	 */
	public static void setAlarmForAllAssigned(Context context) throws Exception {
		Context mContext = context.getApplicationContext();
		SecurePreferences settings = new SecurePreferences(mContext);
		SecurePreferences.Editor editor = settings.edit();
		// Identifies the login the alarms belong to. For example, user "u1", webshare "ws", server
		// "db1" and database "main" give "u1:ws:db1:main". A change in this string is one of the
		// two triggers for a full reschedule below.
		String profileid = String.format("%s:%s:%s:%s",
				settings.getDecryptedString("EncryptedUser", ""),
				settings.getString("Webshare", ""),
				settings.getString("DBServer", ""),
				settings.getString("DBName", ""));

		Set<String> alarmKeys = settings.getStringSet("AlarmWOKeys", new HashSet<String>());

		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// Rescheduling happens only when alarms are enabled and either the profile differs from
		// the one saved last time or no keys are saved. Otherwise the method only re-saves the
		// profile, so repeated calls for the same login leave existing alarms alone.
		if (settings.getBoolean("AlarmEnabled", false)
				&& (!Common.equals(profileid, settings.getString("AlarmUserProfile", "")) || alarmKeys.isEmpty())) {

			// Without permission to schedule exact alarms, nothing is cancelled or scheduled and
			// the key set stays as it was. The profile is still saved at the end, so a later call
			// with the same profile and a non-empty key set skips this whole block.
			if (am.canScheduleExactAlarms()) {
				// Lead time in minutes before the appointment start; the default is 15.
				int minLeft = settings.getInt("AlarmMinutesBefore", 15);

				// Cancel any previously saved alarms
				for (String woCode : alarmKeys) {
					if (Common.isNumeric(woCode)) {
						cancelAlarm(mContext, Long.parseLong(woCode));
					}
				}
				((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

				// Get assigned orders and set an alarm for each
				String[] workOrderIds = Global.getAssignedWOKeys();
				// A fresh set, so codes of orders that are no longer assigned or are now overdue
				// are dropped when the set is saved.
				alarmKeys = new HashSet<>();

				for (String workOrderId : workOrderIds) {
					if (Common.isNumeric(workOrderId)) {
						WorkOrder wo;

						// If cache is not initialized we will pull all our information directly from the file.
						if (Global.cacheInitialized()) {
							wo = Global.getWorkOrderByCode(workOrderId);
						} else {
							// Returns null when no user or database is stored or no file matches;
							// the null check below then skips the order.
							wo = AlarmUtility.getAssignedWorkOrderFromDir(mContext, Long
									.parseLong(workOrderId));
						}

						// An order needs both a start date and a start time to get an alarm.
						if (wo == null || wo.getScheduleDateTime() == null
								|| Common.isEmpty(wo.getScheduleDateTime().getFromDate())
								|| Common.isEmpty(wo.getScheduleDateTime().getFromTime()))
							continue;

						Calendar today = Calendar.getInstance();
						Calendar start = Calendar.getInstance();
						// Date and time are joined with a space and parsed with the server format.
						// A ParseException leaves the method, so later orders are not scheduled
						// and neither the keys nor the profile are saved.
						Date dtFrom = Global.ServerDateTimeFormat().parse(wo.getScheduleDateTime()
								.getFromDate() + " " + wo.getScheduleDateTime().getFromTime());
						start.setTime(dtFrom);

						// Alarm is overdue, don't set
						if (start.before(today) || start.equals(today))
							continue;

						alarmKeys.add(wo.getWOCode());

						if (am == null) {
							am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
						}

						// AlarmManager matches PendingIntents by action, data, component and
						// request code, not by extras. The cancel paths can therefore rebuild this
						// intent without the minute, code and start extras that the receiver
						// reads.
						Intent i = new Intent(mContext, WorkAlarmReceiver.class).setData(Uri.parse("workorder://" + wo
								.getWOCode())).setAction(WorkAlarmReceiver.WORK_REMINDER)
								.putExtra("minute", minLeft).putExtra("woCode", workOrderId).putExtra("start", dtFrom.getTime());

						// Alarm goes off x minutes before start of appointment
						start.add(Calendar.MINUTE, -minLeft);

						// Example: a 10:00 start with minLeft 15 gives a trigger at 9:45. The
						// overdue check above tested the start, not the trigger, so a start 10
						// minutes away gives a trigger 5 minutes in the past, which AlarmManager
						// delivers right away. An equal PendingIntent replaces any earlier alarm
						// for the same order.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							// The request code is the hash of the code string. It must equal
							// String.valueOf(long).hashCode() in cancelAlarm, which holds when the
							// code has no leading zeros: "1042" parses to 1042 and prints back as
							// "1042".
							am.setExact(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(),
									PendingIntent.getBroadcast(mContext, workOrderId.hashCode(), i,
											PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
						} else {
							am.set(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(),
									PendingIntent.getBroadcast(mContext, workOrderId.hashCode(), i,
											PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
						}

						Log.d(LOG_TAG, "Set Alarm for WO #" + wo.getWOCode() + " for "
								+ Global.ServerTimeFormat().format(dtFrom) + " at "
								+ Global.ServerTimeFormat().format(start.getTime()));
					}
				}
				// end for
				editor.putStringSet("AlarmWOKeys", alarmKeys);
			}
		}
		// The profile is saved on every call, whether or not the alarms were rescheduled.
		editor.putString("AlarmUserProfile", profileid);
		editor.commit();
	}

	/**
	 * Sets or updates the alarm for a single work order.
	 *
	 * @param context   Application Context object
	 * @param mWorkOrder Work Order object
	 * @throws Exception .
	 */
	public static void updateAlarmForWorkOrder(Context context, WorkOrder mWorkOrder) throws Exception {
		Context mContext = context.getApplicationContext();
		SecurePreferences settings = new SecurePreferences(mContext);
		int minLeft = settings.getInt("AlarmMinutesBefore", 15);
		Set<String> alarmKeys = settings.getStringSet("AlarmWOKeys", new HashSet<>());

		// A non-numeric code or a missing start date or time skips scheduling, but the key set is
		// still written back unchanged at the end.
		if (Common.isNumeric(mWorkOrder.getWOCode()) &&
				mWorkOrder.getScheduleDateTime() != null
				&& !Common.isEmpty(mWorkOrder.getScheduleDateTime().getFromDate())
				&& !Common.isEmpty(mWorkOrder.getScheduleDateTime().getFromTime())) {
			Calendar today = Calendar.getInstance();
			Calendar start = Calendar.getInstance();
			AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			Date dtFrom = Global.ServerDateTimeFormat().parse(mWorkOrder.getScheduleDateTime()
					.getFromDate() + " " + mWorkOrder.getScheduleDateTime().getFromTime());
			// An overdue start returns before the save below, so on that path nothing is written.
			start.setTime(dtFrom);

			// Alarm is overdue, don't set
			if (start.before(today) || start.equals(today))
				return;

			Intent i = new Intent(mContext, WorkAlarmReceiver.class).setData(Uri.parse("workorder://" + mWorkOrder.getWOCode()))
					.setAction(WorkAlarmReceiver.WORK_REMINDER)
					.putExtra("minute", minLeft)
					.putExtra("woCode", mWorkOrder.getWOCode())
					.putExtra("start", dtFrom.getTime());

			// Alarm goes off x minutes before start of appointment
			start.add(Calendar.MINUTE, -minLeft);

			// The code is recorded before the permission check below, so it is saved even when no
			// exact alarm is set.
			if (!alarmKeys.contains(mWorkOrder.getWOCode())) {
				alarmKeys.add(mWorkOrder.getWOCode());
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (am.canScheduleExactAlarms()) {
					am.setExact(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(),
							PendingIntent.getBroadcast(mContext, mWorkOrder.getWOCode().hashCode(), i,
									PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				}
			} else {
				am.set(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(),
						PendingIntent.getBroadcast(mContext, mWorkOrder.getWOCode().hashCode(), i,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}

			Log.d(LOG_TAG, "Set Alarm for WO #" + mWorkOrder.getWOCode() + " for "
					+ Global.ServerTimeFormat().format(dtFrom) + " at "
					+ Global.ServerTimeFormat().format(start.getTime()));
		}

		SecurePreferences.Editor editor = settings.edit();
		editor.putStringSet("AlarmWOKeys", alarmKeys);
		editor.commit();
	}

	/**
	 * Cancels an alarm and the notification associated.
	 *
	 * @param context   Application Context object
	 * @param orderStub Work Order code
	 */
	public static void cancelAlarmForWorkOrder(Context context, long orderStub) {
		Context mContext = context.getApplicationContext();
		NotificationManager nm = (NotificationManager) mContext.getSystemService(
				Context.NOTIFICATION_SERVICE);
		SecurePreferences settings = new SecurePreferences(mContext);
		Set<String> alarmKeys = settings.getStringSet("AlarmWOKeys", new HashSet<String>());
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// Rebuilds the action, data and request code used when scheduling; these are enough for
		// AlarmManager to match the alarm.
		Intent i = new Intent(mContext, WorkAlarmReceiver.class).setData(Uri.parse("workorder://" + orderStub))
				.setAction(WorkAlarmReceiver.WORK_REMINDER);
		// Removing a code that is not in the set leaves the set unchanged.
		alarmKeys.remove(String.valueOf(orderStub));
		am.cancel(PendingIntent.getBroadcast(mContext, String.valueOf(orderStub).hashCode(),
				i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		// The tag is the order code and the id is REMINDER_NOTIFICATION, matching the pair used in
		// WorkAlarmReceiver.sendNotification.
		nm.cancel(String.valueOf(orderStub), WorkAlarmReceiver.REMINDER_NOTIFICATION);
		SecurePreferences.Editor editor = settings.edit();
		editor.putStringSet("AlarmWOKeys", alarmKeys);
		editor.commit();
		WorkAlarmReceiver.deleteWONotification(mContext, String.valueOf(orderStub));
		Log.d(LOG_TAG, "Cancelled Alarm for WO #" + orderStub);
	}

	/**
	 * Cancels an alarm.
	 *
	 * @param mContext  Application Context object
	 * @param orderStub Work Order code
	 */
	private static void cancelAlarm(Context mContext, long orderStub) {
		// Matches the alarm the same way as cancelAlarmForWorkOrder but leaves the key set and
		// notifications alone; each caller updates the set itself.
		mContext = mContext.getApplicationContext();
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(mContext, WorkAlarmReceiver.class).setData(Uri.parse("workorder://" + orderStub))
				.setAction(WorkAlarmReceiver.WORK_REMINDER);
		am.cancel(PendingIntent.getBroadcast(mContext, String.valueOf(orderStub).hashCode(),
				i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		Log.d(LOG_TAG, "Cancelled Alarm for WO #" + orderStub);
	}

	/**
	 * This cancels all alarms currently in effect.
	 *
	 * @param context Application Context object
	 */
	public static void cancelAllSavedAlarms(Context context) {
		SecurePreferences settings = new SecurePreferences(context);
		Set<String> alarmKeys = settings.getStringSet("AlarmWOKeys", new HashSet<String>());
		// With an empty set nothing happens, not even the remove. Notifications are not cleared
		// here.
		if (!alarmKeys.isEmpty()) {
			for (String key : alarmKeys) {
				if (!Common.isEmpty(key) && Common.isNumeric(key))
					cancelAlarm(context, Long.parseLong(key));
			}

			SecurePreferences.Editor editor = settings.edit();
			// The preference is removed rather than stored empty, so later reads fall back to
			// their default empty set.
			editor.remove("AlarmWOKeys");
			editor.commit();
		}
	}

	/**
	 * Reads an assigned work order from its file in the case that the cache has not been initialized.
	 *
	 * @param context       Application Context object
	 * @param workOrderCode work order code
	 * @return Work Order object
	 * @throws Exception .
	 */
	private static WorkOrder getAssignedWorkOrderFromDir(Context context, long workOrderCode) throws Exception {

		SecurePreferences settings = new SecurePreferences(context);
		String user = settings.getDecryptedString("EncryptedUser", "");
		String dbName = settings.getString("DBName", "");
		String storage = settings.getString("Storage", "");
		// Returns null when either the user or the database name is missing.
		if (!Common.isEmpty(user) && !Common.isEmpty(dbName)) {
			File env;
			// "SD Card" selects the app's external files directory, and falls back to internal
			// storage when getExternalFilesDir returns null because external storage is
			// unavailable.
			if (storage.equals("SD Card")) {
				env = context.getExternalFilesDir(null);
				if (env == null) {
					env = context.getApplicationContext().getFilesDir();
				}
			} else {
				env = context.getApplicationContext().getFilesDir();
			}
			// For example, <filesDir>/main/u1/MyWorkOrders for database "main" and user "u1".
			File dataDir = new File(env.getAbsolutePath() + File.separator + dbName
					+ File.separator + user + File.separator + "MyWorkOrders");
			if (!dataDir.exists()) {
				return null;
			}
			// For code 1042 the pattern handed to WorkOrderFileFilter is "1042_WOInfo_[01].xml".
			File[] files = dataDir.listFiles(
					new WorkOrderFileFilter(workOrderCode + "_WOInfo_[01].xml"));
			if (files.length > 1)
				Log.e(LOG_TAG, "Too many files found for Work Order #" + workOrderCode);

			if (files.length <= 0) {
				Log.e(LOG_TAG, "No file found for Work Order #" + workOrderCode);
				return null;
			}

			// When several files match, only the first one returned by listFiles is used, and
			// listFiles guarantees no order.
			return WorkOrder.buildWOFromXML(files[0]);
		}

		// No stored user or database name
		return null;
	}
}
