/*
 * Robolectric tests that drive the configuration screens as a user would. Each test opens the
 * settings hub from the login screen's menu, clicks a row or menu item, takes the activity started
 * for a result, builds it from that same intent, acts on it, and hands its result back to the
 * parent. The helpers started, save, back and returnTo carry out that round trip. returnTo insists
 * the child is finishing and then idles the main looper, so the parent's reaction, such as
 * reloading a list, has run. List screens load their rows asynchronously, so awaitRows polls
 * through idleUntil. Settings are checked on screen, in SecurePreferences, and on other screens
 * that read them, such as the cloud login URL spinner and the security login database spinner.
 */
package evremex.Android.WorkOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import evremex.Android.WorkOrder.activity.AuthenticationURLListActivity;
import evremex.Android.WorkOrder.activity.ConfigurationActivity;
import evremex.Android.WorkOrder.activity.ConfigureAlertActivity;
import evremex.Android.WorkOrder.activity.ConfigureAuthURLActivity;
import evremex.Android.WorkOrder.activity.ConfigureDatabaseActivity;
import evremex.Android.WorkOrder.activity.ConfigureDisableUnassignedWONotificationActivity;
import evremex.Android.WorkOrder.activity.ConfigureWebServerActivity;
import evremex.Android.WorkOrder.activity.DashboardActivity;
import evremex.Android.WorkOrder.activity.DataStorageActivity;
import evremex.Android.WorkOrder.activity.DatabaseListActivity;
import evremex.Android.WorkOrder.activity.EvremexCloudLoginActivity;
import evremex.Android.WorkOrder.activity.LoginActivity;
import evremex.Android.WorkOrder.activity.SyncRecordCountActivity;
import evremex.Android.WorkOrder.activity.SystemInfoActivity;
import evremex.Android.WorkOrder.activity.VoyagerSecurityLoginActivity;
import evremex.Android.WorkOrder.activity.WebAddressListActivity;
import evremex.Android.WorkOrder.alarm.AlarmUtility;
import evremex.Android.WorkOrder.data.workorder.ScheduleDateTime;
import evremex.Android.WorkOrder.data.workorder.SyncLog;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.service.WorkOrderSyncService;
import evremex.Android.WorkOrder.utility.SecurePreferences;

/**
 * The configuration jobs: the settings hub reached from the login screen's
 * configure menu, its sub-screens, the QR auto-configure, and the system info screen of the
 * dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationJobsTest {

	/**
	 * Package of the barcode scanner. It gives the component, the intent action and the package
	 * that the app's QR request must match.
	 */
	private static final String ZXING = "com.google.zxing.client.android";

	/**
	 * JUnit builds a new instance for each test, so this always holds the current test's
	 * application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void endSession() {
		// Global is static and outlives the test; only the system info test fills it.
		Global.clearGlobalDataStructure();
	}

	// ---------------------------------------------------------------- authentication URLs

	@Test
	public void authenticationUrlsAreAddedListedMadeDefaultEditedAndDeleted() {
		ConfigurationActivity config = openConfiguration();
		AuthenticationURLListActivity list = clickFor(config, R.id.llAuthenticationURLs, AuthenticationURLListActivity.class);

		ConfigureAuthURLActivity add = menuFor(list, R.id.menu_new_config, ConfigureAuthURLActivity.class);
		// Saving an empty URL shows config_incomplete and leaves the screen open.
		shadowOf(add).clickMenuItem(R.id.save);
		assertMessage(R.string.config_incomplete);
		assertFalse(add.isFinishing());
		type(add, R.id.etAuthenticationURL, "tenant-one");
		// Saves, then passes the result back so the list reloads.
		save(list, add);
		addAuthURL(list, "tenant-two");

		ListView rows = list.findViewById(R.id.webList);
		awaitRows(rows, "tenant-one", "tenant-two");
		// The first URL added becomes the default and is the only row with a check mark.
		assertChecked(rows, 0);

		// A tap makes the row the default; the cloud login reads it from the preference.
		tapRow(rows, 1);
		assertChecked(rows, 1);
		assertEquals("tenant-two", prefs().getString("AuthenticationURL", ""));

		// Edit the first, then delete the default: the default falls back to the first row.
		ConfigureAuthURLActivity edit = detailFor(list, rows, 0, ConfigureAuthURLActivity.class);
		assertEquals("tenant-one", text(edit, R.id.etAuthenticationURL));
		type(edit, R.id.etAuthenticationURL, "tenant-uno");
		save(list, edit);
		awaitRows(rows, "tenant-uno", "tenant-two");
		// Row 1 is the current default, tenant-two. Deleting it moves the default to the remaining
		// row 0.
		ConfigureAuthURLActivity delete = detailFor(list, rows, 1, ConfigureAuthURLActivity.class);
		shadowOf(delete).clickMenuItem(R.id.delete);
		returnTo(list, delete);
		awaitRows(rows, "tenant-uno");
		assertChecked(rows, 0);

		back(config, list);
		// Back on the hub, the summary row shows the new default.
		assertEquals("tenant-uno", text(config, R.id.tvAuthenticationURL));
		// The cloud login lists the stored URLs and preselects the default.
		Spinner cloudURLs = Robolectric.buildActivity(EvremexCloudLoginActivity.class).setup().get().findViewById(R.id.spinURL);
		assertEquals(1, cloudURLs.getCount());
		assertEquals("tenant-uno", cloudURLs.getSelectedItem());
	}

	// ---------------------------------------------------------------- QR auto-configure

	@Test
	public void qrCodeAsksTheScannerAppAndConfiguresFromItsResultOrOffersToGetOne() {
		// Camera present. checkActivities(true) makes a start with no matching activity fail, as
		// on a device, which sends the menu click down the no-scanner path.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app).checkActivities(true);
		ConfigurationActivity config = openConfiguration();
		// A fresh install shows no web address, no database, phone storage and version 1.0.
		assertEquals(app.getString(R.string.no_default_webaddress), text(config, R.id.tvDefaultWebAddress));
		assertEquals(app.getString(R.string.no_default_database), text(config, R.id.tvDefaultDatabase));
		assertEquals("Phone Memory", text(config, R.id.tvDataStorage));
		assertEquals("1.0", text(config, R.id.tvVersion));

		// No scanner app installed: the app offers to get one.
		shadowOf(config).clickMenuItem(R.id.qrcode);
		// The dialog titled barcode_scanner offers the download.
		assertEquals(app.getString(R.string.barcode_scanner), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertMessage(R.string.download_scanner);

		ComponentName scanner = new ComponentName(ZXING, ZXING + ".CaptureActivity");
		// Registers the scanner's CaptureActivity with a SCAN filter in the default category, so
		// the second click resolves and starts the scan for a result.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter scan = new IntentFilter(ZXING + ".SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, scan);
		shadowOf(config).clickMenuItem(R.id.qrcode);
		Intent asked = shadowOf(config).getNextStartedActivityForResult().intent;
		assertEquals(ZXING + ".SCAN", asked.getAction());
		assertEquals(ZXING, asked.getPackage());
		// The app asks for QR mode only.
		assertEquals("QR_CODE_MODE", asked.getStringExtra("SCAN_MODE"));

		// The link carries no Platform, yet the platform is expected to be db_sql afterwards.
		String link = "evremexworkorder://configure?Server=wo.example.test&Webshare=wo&DBServer=sql01"
				+ "&DBName=maint&RecordNum=50&ServerAlias=Main&AuthenticationURL=tenant-one";
		// Delivers the scanner's result as if the scan had finished. SCAN_RESULT holds the scanned
		// text.
		shadowOf(config).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", link));

		assertEquals(app.getString(R.string.default_webaddress) + ": Main", text(config, R.id.tvDefaultWebAddress));
		assertEquals(app.getString(R.string.default_database) + ": Main", text(config, R.id.tvDefaultDatabase));
		assertEquals("tenant-one", text(config, R.id.tvAuthenticationURL));
		assertEquals("50", text(config, R.id.tvSyncRecordCount));
		assertEquals("https://wo.example.test/wo/pages/WOMobileWebService.aspx", prefs().getString("WSUrl", ""));
		assertEquals(app.getString(R.string.db_sql), prefs().getString("Platform", ""));
		// ServerAlias names both the web address and the database entries, so the security login
		// preselects Main.
		Spinner databases = Robolectric.buildActivity(VoyagerSecurityLoginActivity.class).setup().get().findViewById(R.id.spinDatabase);
		assertEquals("Main", databases.getSelectedItem());
	}

	// ---------------------------------------------------------------- web addresses

	@Test
	public void webAddressesAreAddedEditedMadeDefaultAndDeleted() {
		ConfigurationActivity config = openConfiguration();
		WebAddressListActivity list = clickFor(config, R.id.llWebAddressRow, WebAddressListActivity.class);
		addWebServer(list, "Main", "main.example.test", "wo");
		addWebServer(list, "Backup", "backup.example.test", "wo");
		ListView rows = list.findViewById(R.id.webList);
		awaitRows(rows, "Main", "Backup");
		// The first web address added becomes the default.
		assertChecked(rows, 0);

		// A new entry with another row's alias is refused.
		ConfigureWebServerActivity sameAlias = menuFor(list, R.id.menu_new_config, ConfigureWebServerActivity.class);
		type(sameAlias, R.id.txtAlias, "Main");
		type(sameAlias, R.id.txtServer, "other.example.test");
		type(sameAlias, R.id.txtWebshare, "wo");
		shadowOf(sameAlias).clickMenuItem(R.id.save);
		assertMessage(R.string.duplicate_webaddress_alias);
		assertFalse(sameAlias.isFinishing());
		// Back closes the refused screen without adding a row.
		back(list, sameAlias);

		// Another row's alias is refused; a free one is saved.
		ConfigureWebServerActivity edit = detailFor(list, rows, 1, ConfigureWebServerActivity.class);
		type(edit, R.id.txtAlias, "Main");
		shadowOf(edit).clickMenuItem(R.id.save);
		assertMessage(R.string.duplicate_webaddress_alias);
		assertFalse(edit.isFinishing());
		type(edit, R.id.txtAlias, "Spare");
		save(list, edit);
		awaitRows(rows, "Main", "Spare");

		// The default is now the renamed row. WSUrl is rebuilt from its unchanged server
		// backup.example.test, not from its alias.
		tapRow(rows, 1);
		assertChecked(rows, 1);
		assertEquals("https://backup.example.test/wo/pages/WOMobileWebService.aspx", prefs().getString("WSUrl", ""));

		// Deleting the default row 1 moves the default to Main and rebuilds WSUrl from Main's
		// server.
		ConfigureWebServerActivity delete = detailFor(list, rows, 1, ConfigureWebServerActivity.class);
		shadowOf(delete).clickMenuItem(R.id.delete);
		returnTo(list, delete);
		awaitRows(rows, "Main");
		assertChecked(rows, 0);
		assertEquals("https://main.example.test/wo/pages/WOMobileWebService.aspx", prefs().getString("WSUrl", ""));

		back(config, list);
		assertEquals(app.getString(R.string.default_webaddress) + ": Main", text(config, R.id.tvDefaultWebAddress));
	}

	// ---------------------------------------------------------------- databases

	@Test
	public void databasesAreAddedEditedMadeDefaultAndDeleted() {
		ConfigurationActivity config = openConfiguration();
		DatabaseListActivity list = clickFor(config, R.id.llDatabaseRow, DatabaseListActivity.class);
		// Platform position 0 is SQL and position 1 is Oracle; the edit screen below shows Oracle
		// for Test.
		addDatabase(list, "Live", "sql01", "maint", 0);
		addDatabase(list, "Test", "sql02", "maint", 1);
		ListView rows = list.findViewById(R.id.dbList);
		awaitRows(rows, "Live", "Test");
		assertChecked(rows, 0);

		// The same server, name and platform as another row is refused.
		ConfigureDatabaseActivity copy = menuFor(list, R.id.menu_new_config, ConfigureDatabaseActivity.class);
		// Same server sql01, database maint and platform as Live, so only the alias differs and
		// the entry is refused.
		fillDatabase(copy, "Copy", "sql01", "maint", 0);
		shadowOf(copy).clickMenuItem(R.id.save);
		assertMessage(R.string.duplicate_database_setup);
		// Closes the refused screen; no row is added.
		back(list, copy);

		// A new entry with another row's alias is refused.
		ConfigureDatabaseActivity sameAlias = menuFor(list, R.id.menu_new_config, ConfigureDatabaseActivity.class);
		fillDatabase(sameAlias, "Live", "sql03", "other", 0);
		shadowOf(sameAlias).clickMenuItem(R.id.save);
		assertMessage(R.string.duplicate_database_alias);
		assertFalse(sameAlias.isFinishing());
		back(list, sameAlias);

		ConfigureDatabaseActivity edit = detailFor(list, rows, 1, ConfigureDatabaseActivity.class);
		// The edit screen is filled from the stored row, including the platform spinner.
		assertEquals("sql02", text(edit, R.id.txtDBServer));
		assertEquals(app.getString(R.string.db_oracle), ((Spinner) edit.findViewById(R.id.spinPlatform)).getSelectedItem());
		// Live belongs to row 0, so the rename is refused; Staging is free and is saved.
		type(edit, R.id.txtAlias, "Live");
		shadowOf(edit).clickMenuItem(R.id.save);
		assertMessage(R.string.duplicate_database_alias);
		type(edit, R.id.txtAlias, "Staging");
		save(list, edit);
		awaitRows(rows, "Live", "Staging");

		// Making Staging the default copies its server and platform into the login preferences.
		tapRow(rows, 1);
		assertChecked(rows, 1);
		assertEquals("sql02", prefs().getString("DBServer", ""));
		assertEquals(app.getString(R.string.db_oracle), prefs().getString("Platform", ""));

		// Deleting Live leaves Staging as the only row.
		ConfigureDatabaseActivity delete = detailFor(list, rows, 0, ConfigureDatabaseActivity.class);
		shadowOf(delete).clickMenuItem(R.id.delete);
		returnTo(list, delete);
		awaitRows(rows, "Staging");

		back(config, list);
		assertEquals(app.getString(R.string.default_database) + ": Staging", text(config, R.id.tvDefaultDatabase));
		// The security login lists the one remaining database and preselects it.
		Spinner databases = Robolectric.buildActivity(VoyagerSecurityLoginActivity.class).setup().get().findViewById(R.id.spinDatabase);
		assertEquals(1, databases.getCount());
		assertEquals("Staging", databases.getSelectedItem());
	}

	// ---------------------------------------------------------------- sync record count

	@Test
	public void syncRecordCountRefusesZeroAndStoresAPositiveCount() {
		ConfigurationActivity config = openConfiguration();
		SyncRecordCountActivity count = clickFor(config, R.id.llViewRecordsRow, SyncRecordCountActivity.class);
		// The count starts at 25.
		assertEquals("25", text(count, R.id.etSyncRecordCount));

		type(count, R.id.etSyncRecordCount, "0");
		shadowOf(count).clickMenuItem(R.id.save);
		// Zero is refused with sync_count_error, and Records keeps 25.
		assertMessage(R.string.sync_count_error);
		assertEquals(25, prefs().getInt("Records", 0));

		type(count, R.id.etSyncRecordCount, "40");
		// A positive count is stored as an int, and the hub shows it.
		save(config, count);
		assertEquals(40, prefs().getInt("Records", 0));
		assertEquals("40", text(config, R.id.tvSyncRecordCount));
	}

	// ---------------------------------------------------------------- reminder alert

	@Test
	public void reminderAlertSetsTheMinutesBeforeAndTurningItOffCancelsTheSavedAlarms() throws Exception {
		// Lets the app schedule exact alarms; Robolectric's default is no.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		ConfigurationActivity config = openConfiguration();
		ConfigureAlertActivity alert = clickFor(config, R.id.llScheduledWOAlertRow, ConfigureAlertActivity.class);
		((CompoundButton) alert.findViewById(R.id.enabled)).setChecked(true);
		((Spinner) alert.findViewById(R.id.spinMinutesBefore)).setSelection(1);
		// Spinner position 1 is 30 minutes, which the status text shows as alert_on with 30.
		save(config, alert);
		assertEquals(app.getString(R.string.alert_on, 30), text(config, R.id.tvAlertStatus));

		// A work order saved with a schedule gets its reminder the stored minutes before.
		Calendar start = Calendar.getInstance();
		// Two days ahead at 10:00:00.000, so the start minute is exact.
		start.add(Calendar.DAY_OF_MONTH, 2);
		start.set(Calendar.HOUR_OF_DAY, 10);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// The alarm should fire 30 minutes before the start, at 09:30 two days ahead.
		AlarmUtility.updateAlarmForWorkOrder(app, scheduledWorkOrder("123", start.getTime()));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(start.getTimeInMillis() - 30 * 60 * 1000L, alarms.getScheduledAlarms().get(0).getTriggerAtMs());

		// Turning the switch off and saving cancels the alarm, removes AlarmWOKeys and stores
		// AlarmEnabled as false.
		alert = clickFor(config, R.id.llScheduledWOAlertRow, ConfigureAlertActivity.class);
		((CompoundButton) alert.findViewById(R.id.enabled)).setChecked(false);
		save(config, alert);
		assertEquals(app.getString(R.string.alert_off), text(config, R.id.tvAlertStatus));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(prefs().contains("AlarmWOKeys"));
		assertFalse(prefs().getBoolean("AlarmEnabled", true));
	}

	// ---------------------------------------------------------------- unassigned work-order notification

	@Test
	public void unassignedWorkOrderNotificationSettingIsStored() {
		ConfigurationActivity config = openConfiguration();
		// The setting starts off.
		assertEquals(app.getString(R.string.alert_off), text(config, R.id.tvUnassignedWONotificationStatus));
		ConfigureDisableUnassignedWONotificationActivity notice = clickFor(config, R.id.llDisableUnassignedWONotificationRow,
				ConfigureDisableUnassignedWONotificationActivity.class);
		((CompoundButton) notice.findViewById(R.id.enabled)).setChecked(true);
		// Checking the box stores true, and reopening the screen shows it still checked.
		save(config, notice);

		assertTrue(prefs().getBoolean("DisableUnassignedWONotification", false));
		assertEquals(app.getString(R.string.notification_on), text(config, R.id.tvUnassignedWONotificationStatus));
		notice = clickFor(config, R.id.llDisableUnassignedWONotificationRow, ConfigureDisableUnassignedWONotificationActivity.class);
		assertTrue(((CompoundButton) notice.findViewById(R.id.enabled)).isChecked());
	}

	// ---------------------------------------------------------------- data storage

	@Test
	public void dataStorageOnTheSdCardNeedsAMountedCard() {
		ConfigurationActivity config = openConfiguration();
		DataStorageActivity storage = clickFor(config, R.id.llDataStorageRow, DataStorageActivity.class);
		Spinner choice = storage.findViewById(R.id.spinStorage);

		// Position 1 is SD Card. With the card removed, saving shows config_ext_storage_error and
		// leaves the screen and Storage on Phone Memory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choice.setSelection(1);
		shadowOf(storage).clickMenuItem(R.id.save);
		assertMessage(R.string.config_ext_storage_error);
		assertEquals("Phone Memory", choice.getSelectedItem());
		assertEquals("Phone Memory", prefs().getString("Storage", ""));

		// With a mounted card the same choice is saved and shown on the hub.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choice.setSelection(1);
		save(config, storage);
		assertEquals("SD Card", prefs().getString("Storage", ""));
		assertEquals("SD Card", text(config, R.id.tvDataStorage));
	}

	// ---------------------------------------------------------------- system info

	@Test
	public void systemInfoShowsStorageUseExportsTheSyncLogsAndClearsThem() throws Exception {
		DashboardActivity dash = loginOffline();
		// The picture and voice files add up to the work-order size of 3000 + 1000 = 4000 bytes.
		// The 500-byte attachment is the asset size, and the total is 4500.
		writeBytes(new File(Global.PictureFolderPath(), "123/NotSynced/a.jpg"), 3000);
		writeBytes(new File(Global.VoiceFolderPath(), "123/Synced/b.aac"), 1000);
		writeBytes(new File(Global.AttachmentFolderPath(), "77/manual.pdf"), 500);
		// The sys_info menu item starts SystemInfoActivity, which is then built from that intent.
		shadowOf(dash).clickMenuItem(R.id.sys_info);
		Intent next = shadowOf(dash).getNextStartedActivity();
		assertEquals(SystemInfoActivity.class.getName(), next.getComponent().getClassName());
		SystemInfoActivity info = Robolectric.buildActivity(SystemInfoActivity.class, next).setup().get();
		assertEquals(Formatter.formatFileSize(info, 4000), text(info, R.id.tvWOSize));
		assertEquals(Formatter.formatFileSize(info, 500), text(info, R.id.tvAssetSize));
		assertEquals(Formatter.formatFileSize(info, 4500), text(info, R.id.tvTotalSize));

		// Two logged failures for the export, and a mounted card for its target.
		writeSyncLog("Request Failed", "java.net.ConnectException: refused");
		writeSyncLog("Request Failed", "java.net.SocketTimeoutException: timeout");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Without the storage permission the screen asks for it and exports once it is granted.
		info.findViewById(R.id.llExportErrorLogs).performClick();
		// The first click asks for WRITE_EXTERNAL_STORAGE instead of exporting.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(info).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Grants the permission and reports the grant back under the same request code, which
		// makes the screen export.
		info.onRequestPermissionsResult(shadowOf(info).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

		// The export writes one file under Maintenance/Logs in the first external files directory,
		// with a "Result - " line for each log row.
		File[] exported = new File(info.getExternalFilesDirs(null)[0], "Maintenance/Logs").listFiles();
		assertEquals(1, exported.length);
		String log = new String(Files.readAllBytes(exported[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("Result - java.net.ConnectException: refused"));
		assertTrue(log.contains("Result - java.net.SocketTimeoutException: timeout"));
		// The dialog names the exported file's canonical path.
		assertEquals(app.getString(R.string.logs_exported_to, exported[0].getCanonicalPath()),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		info.findViewById(R.id.llClearErrorLogs).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.confirm_delete_logs), shadowOf(confirm).getMessage().toString());
		// Confirming the question deletes the logs. Idling lets that work finish before the
		// logs_deleted message and the empty query are checked.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertMessage(R.string.logs_deleted);
		try (Cursor rows = app.getContentResolver().query(MaintenanceUris.CONTENT_SYNCLOG_URL, SyncLog.Projection, null, null, null)) {
			assertEquals(0, rows.getCount());
		}
	}

	// ================================================================ helpers

	/** The settings hub, from the configure menu of the login screen. */
	private ConfigurationActivity openConfiguration() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The configure menu item starts the hub. It is built from that intent so its extras
		// arrive.
		shadowOf(login).clickMenuItem(R.id.configure);
		Intent next = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(ConfigurationActivity.class, next).setup().get();
	}

	/** The dashboard, logged in offline with the extras the classic login hands over. */
	private DashboardActivity loginOffline() {
		// With no network and an unbindable sync service, the dashboard starts without syncing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The sync service is not run here.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, WorkOrderSyncService.class));
		// These extras stand in for what the classic login hands over. An AutoSyncInterval of 0
		// and Connected "No" keep automatic syncing out of the test.
		Intent login = new Intent(app, DashboardActivity.class)
				.putExtra("Username", "tech1").putExtra("Password", "pw").putExtra("WSUrl", "https://wo.example.test/wo/pages/WOMobileWebService.aspx")
				.putExtra("DBServer", "sql01").putExtra("DBName", "maint").putExtra("Platform", app.getString(R.string.db_sql))
				.putExtra("Storage", "Phone Memory").putExtra("Records", 25).putExtra("Alias", "Main").putExtra("CredentialName", "")
				.putExtra("WebserviceVersion", "").putExtra("AutoSyncInterval", 0L).putExtra("Base64Updates", false)
				.putExtra("Connected", "No").putExtra("init", "yes");
		return Robolectric.buildActivity(DashboardActivity.class, login).setup().get();
	}

	/** Clicks a row of the parent and starts the screen it asked for. */
	private <T extends Activity> T clickFor(Activity parent, int viewId, Class<T> screen) {
		parent.findViewById(viewId).performClick();
		// The click must have started the given screen for a result.
		return started(parent, screen);
	}

	private <T extends Activity> T menuFor(Activity parent, int itemId, Class<T> screen) {
		shadowOf(parent).clickMenuItem(itemId);
		return started(parent, screen);
	}

	/** The detail (edit) button of a list row. */
	private <T extends Activity> T detailFor(Activity parent, ListView rows, int position, Class<T> screen) {
		row(rows, position).findViewById(R.id.ivViewEditDetails).performClick();
		return started(parent, screen);
	}

	private <T extends Activity> T started(Activity parent, Class<T> screen) {
		// Takes the next intent started for a result and checks its target class. Building from
		// that same intent passes along the extras the parent put on it.
		Intent asked = shadowOf(parent).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), asked.getComponent().getClassName());
		return Robolectric.buildActivity(screen, asked).setup().get();
	}

	/** Save from the menu; the screen closes and its result goes back to the parent. */
	private void save(Activity parent, Activity child) {
		// Saving is expected to finish the child; returnTo asserts that it did.
		shadowOf(child).clickMenuItem(R.id.save);
		returnTo(parent, child);
	}

	private void back(Activity parent, Activity child) {
		// Back is expected to finish the child as well.
		child.onBackPressed();
		returnTo(parent, child);
	}

	private void returnTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The child's intent is the one the parent started, which lets receiveResult match it to
		// the parent's request. The child's result code and data are passed through unchanged.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Runs whatever the parent posted on receiving the result, such as reloading its list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void addAuthURL(AuthenticationURLListActivity list, String url) {
		// Adds one URL through the new-entry screen and returns to the list.
		ConfigureAuthURLActivity add = menuFor(list, R.id.menu_new_config, ConfigureAuthURLActivity.class);
		type(add, R.id.etAuthenticationURL, url);
		save(list, add);
	}

	private void addWebServer(WebAddressListActivity list, String alias, String server, String webshare) {
		// Fills alias, server and webshare on a new entry and saves it.
		ConfigureWebServerActivity add = menuFor(list, R.id.menu_new_config, ConfigureWebServerActivity.class);
		type(add, R.id.txtAlias, alias);
		type(add, R.id.txtServer, server);
		type(add, R.id.txtWebshare, webshare);
		save(list, add);
	}

	private void addDatabase(DatabaseListActivity list, String alias, String server, String name, int platform) {
		ConfigureDatabaseActivity add = menuFor(list, R.id.menu_new_config, ConfigureDatabaseActivity.class);
		fillDatabase(add, alias, server, name, platform);
		save(list, add);
	}

	private void fillDatabase(ConfigureDatabaseActivity screen, String alias, String server, String name, int platform) {
		type(screen, R.id.txtAlias, alias);
		type(screen, R.id.txtDBServer, server);
		type(screen, R.id.txtDBName, name);
		((Spinner) screen.findViewById(R.id.spinPlatform)).setSelection(platform);
	}

	/** Waits for the list's loader to deliver exactly these rows. */
	private void awaitRows(ListView rows, String... aliases) {
		// True only when the adapter holds exactly as many rows as aliases and each row's tvAlias
		// matches, in order.
		idleUntil(() -> {
			ListAdapter adapter = rows.getAdapter();
			if (adapter.getCount() != aliases.length)
				return false;
			for (int i = 0; i < aliases.length; i++)
				if (!aliases[i].equals(((TextView) row(rows, i).findViewById(R.id.tvAlias)).getText().toString()))
					return false;
			return true;
		});
	}

	private void tapRow(ListView rows, int position) {
		// Clicks with the row's view, position and adapter id, as a real tap would. Idling runs
		// the default-change work.
		rows.performItemClick(row(rows, position), position, rows.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertChecked(ListView rows, int position) {
		// Every row is checked: the given position must be VISIBLE and every other row INVISIBLE.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			assertEquals("check mark of row " + i, i == position ? View.VISIBLE : View.INVISIBLE,
					row(rows, i).findViewById(R.id.ivSelectedCheckMark).getVisibility());
	}

	private static View row(ListView rows, int position) {
		// Asks the adapter for a new view of the row instead of reading the ListView's children,
		// so it works whether or not the list has been laid out.
		return rows.getAdapter().getView(position, null, rows);
	}

	private static void idleUntil(BooleanSupplier done) {
		// Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
		// giving loader threads time to deliver.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set for the caller.
				Thread.currentThread().interrupt();
			}
		}
		// Fails if the condition never became true within the rounds.
		assertTrue(done.getAsBoolean());
	}

	/** The latest dialog is showing this message; it is closed for the next step. */
	private void assertMessage(int messageId) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must exist and still be showing, and its message must match the resource
		// text.
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(messageId), shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
	}

	private static void type(Activity screen, int fieldId, String value) {
		((EditText) screen.findViewById(fieldId)).setText(value);
	}

	private static String text(Activity screen, int viewId) {
		return ((TextView) screen.findViewById(viewId)).getText().toString();
	}

	private SecurePreferences prefs() {
		// A new instance each call, so every check reads the currently stored values.
		return new SecurePreferences(app);
	}

	private static WorkOrder scheduledWorkOrder(String code, Date start) {
		ScheduleDateTime schedule = new ScheduleDateTime();
		// Formatted with US date and 12-hour time patterns, so a 10:00 start becomes "10:00 AM".
		schedule.setFromDate(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(start));
		schedule.setFromTime(new SimpleDateFormat("hh:mm aa", Locale.US).format(start));
		WorkOrder wo = new WorkOrder(code);
		wo.setScheduleDateTime(schedule);
		return wo;
	}

	/** A row as the web-service layer logs a failed request. */
	private void writeSyncLog(String type, String result) throws Exception {
		SyncLog log = new SyncLog();
		log.setLogType(type);
		log.setSyncResult(result);
		log.setURL("https://wo.example.test/wo/pages/WOMobileWebService.aspx");
		log.setStackTrace("");
		log.setLogDate(new Date());
		log.write(app);
	}

	private static void writeBytes(File file, int size) throws Exception {
		// Parent folders are created first. The file holds size zero bytes, so its length equals
		// size.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
	}
}
