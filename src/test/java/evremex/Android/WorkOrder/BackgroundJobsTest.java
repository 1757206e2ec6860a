/*
 * Robolectric tests that run the app's reminder alarms, home-screen widget, push-message handling
 * and per-user data store through its real activities, receivers and services, with no network.
 * setUp installs the content provider, allows exact alarms, reports no active network, and routes
 * bindService for WorkOrderSyncService to a service it creates itself. tearDown destroys that
 * service and clears Global's statics. Test data reach the app the way a sync would leave it:
 * work-order XML files in the per-user folder, WorkOrderOperation.updateFile for sync operations,
 * and SyncLog.write for log rows. Most tests call configure before login, because the dashboard
 * reads the database name, storage and reminder switch from SecurePreferences.
 */
package evremex.Android.WorkOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import evremex.Android.WorkOrder.activity.ConfigureAlertActivity;
import evremex.Android.WorkOrder.activity.DashboardActivity;
import evremex.Android.WorkOrder.activity.LoginActivity;
import evremex.Android.WorkOrder.activity.SplashActivity;
import evremex.Android.WorkOrder.activity.WorkOrderListActivity;
import evremex.Android.WorkOrder.activity.tabs.v11.MainTabActivity;
import evremex.Android.WorkOrder.alarm.WorkAlarmReceiver;
import evremex.Android.WorkOrder.data.WorkOrderOperation;
import evremex.Android.WorkOrder.data.workorder.ScheduleDateTime;
import evremex.Android.WorkOrder.data.workorder.SyncLog;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.db.tables.PhysicalInventoryTable;
import evremex.Android.WorkOrder.db.tables.TrackingInfoTable;
import evremex.Android.WorkOrder.db.tables.WorkListDetailTable;
import evremex.Android.WorkOrder.provider.MaintenanceContentProvider;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingService;
import evremex.Android.WorkOrder.service.WorkOrderSyncService;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.SetupUtility;
import evremex.Android.WorkOrder.widget.WOWidgetProvider;

/** The background jobs that need no server: reminder alarms, widget, push messages, data store. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	/**
	 * USER and DB together name the per-user folder DB/USER/MyWorkOrders that putAssigned writes
	 * into, and the database file DB_USER.db that the data-store test checks.
	 */
	private static final String USER = "jsmith";
	private static final String DB = "WorkOrders";
	/**
	 * Milliseconds in a minute. The reminder tests expect a trigger 15 * MINUTE before the start,
	 * so a noon start fires at 11:45.
	 */
	private static final long MINUTE = 60_000L;

	private Application app;
	/**
	 * Created in setUp; its binder answers the dashboard's bindService, and tearDown destroys it.
	 */
	private ServiceController<WorkOrderSyncService> syncService;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Reset before as well as after, so statics left by any earlier test start cleared.
		resetGlobal();
		// Android creates the app's content providers when its process starts.
		Robolectric.setupContentProvider(MaintenanceContentProvider.class, MaintenanceUris.AUTHORITY);
		// Exact alarms are allowed, as Android allows them to an app targeting 29 (Robolectric's default is no).
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// Offline, so logging in runs no sync.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The system's part in the dashboard's bindService: it hands over the sync service's binder.
		syncService = Robolectric.buildService(WorkOrderSyncService.class).create();
		// From here on, binding to this component name returns the created service's binder
		// instead of finding no service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WorkOrderSyncService.class),
				syncService.get().onBind(null));
	}

	@After
	public void tearDown() {
		// Destroyed before the statics are reset.
		syncService.destroy();
		resetGlobal();
	}

	/** Global's session lives in statics, which outlast a test. */
	private static void resetGlobal() {
		Global.clearGlobalDataStructure();
		Global.isSyncing = false;
		Global.startedApp = false;
	}

	// ---- reminder alarms ----

	@Test
	public void reminderIsSetAtLoginFiresAndOpensTheWorkOrderAndAlertOffCancelsIt() throws Exception {
		configure(true);
		Date start = inDays(1);
		putAssigned("1001", start);
		putAssigned("1002", inDays(2));
		login();

		// The next scheduled alarm is the earliest one. 1001 starts at noon tomorrow and 1002 a
		// day later, so this alarm belongs to 1001 and should fire at 11:45 tomorrow.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(2, alarms().getScheduledAlarms().size());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(start.getTime() - 15 * MINUTE, alarm.triggerAtTime);

		// Delivers the alarm's PendingIntent. The idle then runs the work the receiver posted, so
		// the reminder notification exists before it is looked up.
		alarms().fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// Reminders are posted with the work-order code as tag and REMINDER_NOTIFICATION as id, so
		// each order has its own slot.
		Notification reminder = notifications().getNotification("1001", WorkAlarmReceiver.REMINDER_NOTIFICATION);
		assertEquals(app.getString(R.string.work_order_reminder), reminder.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("1001"));
		// The content intent carries a back stack. Its last two entries are the assigned list
		// below the details of 1001, so Back from the details leads to the list.
		Intent[] stack = shadowOf(reminder.contentIntent).getSavedIntents();
		Intent list = stack[stack.length - 2];
		Intent details = stack[stack.length - 1];
		assertEquals(WorkOrderListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(Global.ListType.Assigned.toString(), list.getStringExtra("ListType"));
		assertEquals(MainTabActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("1001", details.getStringExtra("WOID"));

		// The switch starts on because configure(true) stored AlarmEnabled, so one click turns it
		// off. Saving then removes every scheduled alarm and every shown reminder.
		ConfigureAlertActivity alert = Robolectric.buildActivity(ConfigureAlertActivity.class).setup().get();
		alert.findViewById(R.id.enabled).performClick();
		shadowOf(alert).clickMenuItem(R.id.save);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(0, notifications().size());
	}

	@Test
	public void noReminderForUnscheduledOrPastWorkOrders() throws Exception {
		configure(true);
		putAssigned("1001", inDays(2));
		putAssigned("1002", inDays(-1));
		putAssigned("1003", null);
		login();

		// 1002 started yesterday and 1003 has no schedule, so only 1001 gets an alarm.
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
		assertEquals(1, set.size());
		assertEquals("workorder://1001", shadowOf(set.get(0).operation).getSavedIntent().getDataString());
		// AlarmWOKeys holds the codes that currently have alarms.
		assertEquals(Collections.singleton("1001"), new SecurePreferences(app).getStringSet("AlarmWOKeys", null));
	}

	@Test
	public void syncMovesTheReminderOfARescheduledWorkOrderAndDropsItForARemovedOne() throws Exception {
		configure(true);
		putAssigned("1001", inDays(1));
		putAssigned("1002", inDays(1));
		login();

		Date later = inDays(3);
		// An Update with a new start moves the existing alarm. A Remove, applied with no schedule,
		// drops the alarm and the key.
		applySync("Update", "1001", later);
		applySync("Remove", "1002", null);

		List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
		assertEquals(1, set.size());
		assertEquals("workorder://1001", shadowOf(set.get(0).operation).getSavedIntent().getDataString());
		// The trigger now follows the new start: noon in three days minus 15 minutes.
		assertEquals(later.getTime() - 15 * MINUTE, set.get(0).triggerAtTime);
		assertEquals(Collections.singleton("1001"), new SecurePreferences(app).getStringSet("AlarmWOKeys", null));
	}

	// ---- widget ----

	@Test
	public void widgetShowsAssignedCountAfterLoginAndOpensTheListElseTheSplash() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The widget exists before any login, so its first rendering is the logged-out one.
		int id = widgets.createWidget(WOWidgetProvider.class, R.layout.app_count_widget);

		Robolectric.buildActivity(LoginActivity.class).setup();
		View widget = widgets.getViewFor(id);
		// Logged out: the count is hidden and a tap opens the splash screen.
		assertEquals(View.GONE, widget.findViewById(R.id.app_count).getVisibility());
		widget.findViewById(R.id.app_widget).performClick();
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// With reminders off, the count still covers every assigned order, including 1002 with no
		// schedule, so it reads 2.
		configure(false);
		putAssigned("1001", inDays(1));
		putAssigned("1002", null);
		login();
		widget = widgets.getViewFor(id);
		TextView count = widget.findViewById(R.id.app_count);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("2", count.getText().toString());
		widget.findViewById(R.id.app_widget).performClick();
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(WorkOrderListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(Global.ListType.Assigned.toString(), list.getStringExtra("ListType"));
	}

	// ---- push messages ----

	@Test
	public void pushShowsAToastOnTheOpenScreenElseANotificationThatOpensLogin() throws Exception {
		configure(false);
		DashboardActivity dash = login();
		// A task whose top activity is the dashboard makes the app look foreground, so a push
		// becomes a toast and nothing goes to the tray.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task(dash.getComponentName())));
		push("1001", "Leak in 4B", "Please call the tenant first");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please call the tenant first", ShadowToast.getTextOfLatestToast());
		assertEquals(0, notifications().size());

		// With no tasks the app is in the background. The message becomes a notification whose id
		// is the work-order number and whose tap opens the login screen.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		push("1001", "Leak in 4B", "Please call the tenant first");
		Notification n = notifications().getNotification(1001);
		assertEquals("Leak in 4B", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
		assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushNotificationsReplaceByWorkOrderAndGoToTheTrayWhenTheScreenIsOff() throws Exception {
		configure(false);
		DashboardActivity dash = login();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task(dash.getComponentName())));
		// The screen is off, so messages go to the tray even though the dashboard is on top, and
		// no toast appears.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

		push("1001", "First", "one");
		push("1001", "Second", "two");
		// A missing id and "0" both use notification id 2, so "Also general" replaces "General".
		// The two repeated 1001 messages share id 1001, which leaves two notifications.
		push(null, "General", "three");
		push("0", "Also general", "four");

		assertEquals(2, notifications().size());
		assertEquals("Second", notifications().getNotification(1001).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Also general", notifications().getNotification(2).extras.getString(Notification.EXTRA_TITLE));
		assertNull(ShadowToast.getLatestToast());

		// An empty id also lands on id 2, replacing the earlier general message.
		push("", "No id", "five");
		assertEquals(2, notifications().size());
		assertEquals("No id", notifications().getNotification(2).extras.getString(Notification.EXTRA_TITLE));
	}

	// ---- data store ----

	@Test
	public void configurationLivesInTheDefaultDatabaseAndSessionRowsInTheUsersDatabase() throws Exception {
		LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The configure link adds one web-server entry, stored in tech_default.db before anyone
		// logs in.
		SetupUtility.autoConfigure(loginScreen, Uri.parse("evremexworkorder://configure?Server=127.0.0.1"
				+ "&Webshare=ws&DBServer=localhost&DBName=" + DB + "&Platform=SQL&RecordNum=25&ServerAlias=Office"));
		assertEquals(1, SetupUtility.getWebServersCount(app));
		assertTrue(app.getDatabasePath("tech_default.db").exists());

		DashboardActivity dash = login(USER);
		// After login the count reads 0 and the log row lands in DB_USER.db, because the provider
		// now serves the user's database. Logging out switches it back to the default one.
		assertEquals(0, SetupUtility.getWebServersCount(app));
		logError();
		assertEquals(1, rows(MaintenanceUris.CONTENT_SYNCLOG_URL));
		assertTrue(app.getDatabasePath(DB + "_" + USER + ".db").exists());

		logout(dash);
		assertEquals(1, SetupUtility.getWebServersCount(app));
		assertEquals(0, rows(MaintenanceUris.CONTENT_SYNCLOG_URL));

		// a database of version 3 had no inventory tables yet
		SQLiteDatabase v3 = SQLiteDatabase.create(null);
		PhysicalInventoryTable.onUpgrade(v3, 3, 8);
		TrackingInfoTable.onUpgrade(v3, 3, 8);
		WorkListDetailTable.onUpgrade(v3, 3, 8);
		// sqlite_master lists the schema; the three table names must all be present as tables.
		assertEquals(3, DatabaseUtils.queryNumEntries(v3, "sqlite_master", "type = 'table' and name in (?, ?, ?)",
				new String[] { PhysicalInventoryTable.TABLE_NAME, TrackingInfoTable.TABLE_NAME, WorkListDetailTable.TABLE_NAME }));
	}

	@Test
	public void eachUserGetsBackOnlyTheirOwnRows() throws Exception {
		configure(false);
		DashboardActivity dash = login(USER);
		// The row written for USER must be invisible to mlopez and visible again when USER logs
		// back in.
		logError();
		logout(dash);

		dash = login("mlopez");
		assertEquals(0, rows(MaintenanceUris.CONTENT_SYNCLOG_URL));
		logout(dash);

		login(USER);
		assertEquals(1, rows(MaintenanceUris.CONTENT_SYNCLOG_URL));
	}

	// ---- helpers ----

	/** The login settings the configuration screens leave behind, and the reminder switch. */
	private void configure(boolean alertOn) {
		// These are the preferences the dashboard reads at login. commit writes them
		// synchronously, so they are in place before the activity starts.
		new SecurePreferences(app).edit().putString("DBName", DB).putString("DBServer", "localhost")
				.putString("Storage", Global.PHONE_MEMORY).putBoolean("AlarmEnabled", alertOn).commit();
	}

	/** An assigned work order as the sync writes it (WorkOrderOperation: buildXML into code_WOInfo_0.xml). */
	private void putAssigned(String code, Date start) throws Exception {
		// Created if missing. The file name is the code plus the suffix the sync uses for synced
		// orders.
		File dir = new File(app.getFilesDir(), DB + "/" + USER + "/MyWorkOrders");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, code + Global.SYNCED_WO_SUFFIX))) {
			// buildXML(true) produces the XML that the work-order list loads back.
			out.write(workOrder(code, start).buildXML(true).getBytes("UTF-8"));
		}
	}

	private static WorkOrder workOrder(String code, Date start) {
		WorkOrder wo = new WorkOrder(code);
		wo.setIsAssigned("Yes");
		// A null start leaves the order unscheduled, so it gets no reminder but still counts as
		// assigned.
		if (start != null) {
			ScheduleDateTime sdt = new ScheduleDateTime();
			// Date and time use Global's server formats, so the app parses back the same minute.
			sdt.setFromDate(Global.ServerDateFormat().format(start));
			sdt.setFromTime(Global.ServerTimeFormat().format(start));
			wo.setScheduleDateTime(sdt);
		}
		return wo;
	}

	/** One operation of a sync response, applied as the sync applies it. */
	private void applySync(String type, String code, Date start) throws Exception {
		WorkOrderOperation op = new WorkOrderOperation();
		op.setOperationType(type);
		op.setWorkOrderID(code);
		op.setIsAssigned(true);
		op.setWorkOrder(workOrder(code, start));
		// updateFile rewrites or deletes the order's file and moves or drops its alarm.
		op.updateFile(app);
	}

	/** The dashboard as the classic login screen starts it, offline so no sync runs. */
	private DashboardActivity login() {
		return login(USER);
	}

	private DashboardActivity login(String user) {
		// These extras stand in for what the login screen hands over. Connected "No", together
		// with the missing network, keeps the dashboard from syncing; 900000 ms is a 15-minute
		// auto-sync interval.
		Intent i = new Intent(app, DashboardActivity.class)
				.putExtra("init", "yes").putExtra("Username", user).putExtra("Password", "maple123")
				.putExtra("WSUrl", "http://127.0.0.1/ws").putExtra("DBServer", "localhost").putExtra("DBName", DB)
				.putExtra("Platform", "SQL").putExtra("Storage", Global.PHONE_MEMORY).putExtra("Records", 25)
				.putExtra("Alias", "").putExtra("CredentialName", "").putExtra("WebserviceVersion", "5.4")
				.putExtra("AutoSyncInterval", 900000L).putExtra("Base64Updates", false).putExtra("Connected", "No");
		return Robolectric.buildActivity(DashboardActivity.class, i).setup().get();
	}

	/** Back on the dashboard and yes to the question: the user logs out. */
	private void logout(DashboardActivity dash) {
		// Back on the dashboard asks whether to log out, and the positive button confirms. Idling
		// runs the logout work before the caller checks the result.
		dash.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A failed request's log row, as BaseWebServiceClass writes it. */
	private void logError() throws Exception {
		SyncLog log = new SyncLog();
		log.setLogType("Request Failed");
		log.setSyncResult("java.net.ConnectException");
		log.setURL("http://127.0.0.1/ws");
		log.setStackTrace("");
		log.setLogDate(new Date());
		log.write(app);
	}

	private int rows(Uri uri) {
		// Counts the rows the provider returns for the logged-in user's database.
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** A message as the push service hands it to the app's messaging service. */
	private void push(String woId, String title, String body) {
		// The sender id only satisfies the builder. The app reads the title, the message and the
		// optional work-order id from the data map.
		RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com")
				.addData("NotificationTitle", title).addData("NotificationMessage", body);
		if (woId != null)
			b.addData("NotificationWorkOrderId", woId);
		// A fresh service instance for each message, as the system would create one.
		WorkOrderFirebaseMessagingService service = Robolectric.buildService(WorkOrderFirebaseMessagingService.class).create().get();
		service.onMessageReceived(b.build());
	}

	private static ActivityManager.RunningTaskInfo task(ComponentName top) {
		// Only topActivity is set, which is the field the foreground test looks at.
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.topActivity = top;
		return info;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Noon some days away (schedules carry whole minutes; noon is clear of daylight-saving changes). */
	private static Date inDays(int days) {
		// Today plus the given days, at 12:00:00.000. inDays(-1) is always in the past; inDays(1)
		// is tomorrow noon.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
