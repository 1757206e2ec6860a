package evremex.Android.WorkOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import evremex.Android.WorkOrder.activity.DashboardActivity;
import evremex.Android.WorkOrder.activity.LoginActivity;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import stubserver.Store;

/**
 * The timed sync of WorkOrderSyncService as the dashboard binds it, and the push-token
 * registration with its 5.4 version gate, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

	private Application app;
	private AppSession s;
	private Store store;
	private LocationManager locations;
	private final Location fix = new Location(LocationManager.GPS_PROVIDER);

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		s = new AppSession();
		store = s.server.store();
		// the technician allowed location, so a sync also sends where the phone is
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		fix.setLatitude(39.7817);
		fix.setLongitude(-89.6501);
		fix.setTime(System.currentTimeMillis());
	}

	@After
	public void tearDown() throws Exception {
		if (s.syncService != null)
			s.syncService.stopTimedSync();
		// a sync already under way, or one that a tick queued before the stop started, ends
		// before the next test
		waitWithGps(() -> !Global.isSyncing && Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("WorkOrderSyncService$SyncThread")));
		s.close();
	}

	// ---- timed sync ----

	@Test
	public void timedSyncSendsThePositionBroadcastsItsProgressAndNotifiesOnlyWhenWorkOrdersChange() {
		DashboardActivity dash = loginWithTimedSync();
		waitWithGps(() -> progress("No") >= 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		int fixes = store.gpsFixes("jsmith").size();

		synchronized (store) {
			store.workOrder("1003").assignedTo = "jsmith";
		}
		waitWithGps(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		Notification n = shadowOf(notifications).getNotification(1);
		assertEquals(app.getString(R.string.sync_success) + "\n" + app.getString(R.string.wos_added, 1), shadowOf(n).getContentText());
		assertEquals(DashboardActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		LoginAndSyncTest.assertCounts(dash, "3", "2", "0");
		assertTrue(store.gpsFixes("jsmith").size() > fixes);
		assertTrue(store.gpsFixes("jsmith").get(fixes).startsWith("39.7817,-89.6501,"));

		fix.setLatitude(39.7702);
		fix.setLongitude(-89.6603);
		int moved = store.gpsFixes("jsmith").size();
		waitWithGps(() -> store.gpsFixes("jsmith").size() > moved);
		assertTrue(store.gpsFixes("jsmith").get(moved).startsWith("39.7702,-89.6603,"));
	}

	@Test
	public void timedSyncSkipsItsTicksWhileASyncRuns() {
		loginWithTimedSync();
		// the first timed sync starts and waits for a GPS fix, which does not come yet
		AppSession.waitFor(() -> progress("Yes") == 1);
		long threeTicks = System.currentTimeMillis() + 3500;
		AppSession.waitFor(() -> System.currentTimeMillis() > threeTicks);
		assertEquals(1, progress("Yes"));
		assertEquals(0, progress("No"));

		// with the fix it ends, and the next tick syncs again
		waitWithGps(() -> progress("No") == 1);
		waitWithGps(() -> progress("Yes") == 2);
	}

	@Test
	public void invalidLoginStopsTheTimedSyncWithTheAppsDialog() {
		DashboardActivity dash = loginWithTimedSync();
		waitWithGps(() -> progress("No") >= 1);
		store.setUser("jsmith", "Password", "changed");
		waitWithGps(() -> invalidLogins() == 1);
		assertTrue(invalidLoginDialogs() > 0);
		assertEquals("", Global.Username());
		assertEquals("", new SecurePreferences(app).getDecryptedString("EncryptedUser", ""));

		// later ticks find no login and ask the server nothing
		long twoTicks = System.currentTimeMillis() + 2500;
		waitWithGps(() -> System.currentTimeMillis() > twoTicks);
		assertEquals(1, invalidLogins());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(dash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(dash.isFinishing());
	}

	// ---- push token ----

	@Test
	public void pushTokenGoesToAServerFrom54OnAndWithoutATokenTheDashboardRunsOn() {
		// no token yet, and Firebase cannot get one from here: the dashboard still binds its sync service
		DashboardActivity dash = s.toDashboard("jsmith", "maple123");
		assertNotNull(Global.getWOWebService());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertTrue(!(d instanceof AlertDialog) || !app.getString(R.string.error).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
		assertTrue(store.pushTokens("jsmith").isEmpty());

		plantToken("token-53");
		store.webServiceVersion = "5.3";
		LoginAndSyncTest.resetLogin(dash);
		dash = s.toDashboard("jsmith", "maple123");
		long aSecond = System.currentTimeMillis() + 1000;
		AppSession.waitFor(() -> System.currentTimeMillis() > aSecond);
		assertTrue(store.pushTokens("jsmith").isEmpty());

		plantToken("token-54");
		store.webServiceVersion = "5.4";
		LoginAndSyncTest.resetLogin(dash);
		s.toDashboard("jsmith", "maple123");
		AppSession.waitFor(() -> !store.pushTokens("jsmith").isEmpty());
		assertEquals(Collections.singletonList("token-54"), store.pushTokens("jsmith"));
	}

	// ---- helpers ----

	/**
	 * Logs in where the server asks for a sync every second, and chooses sync now, which restarts
	 * the timed sync with that interval (the dashboard bound the service before the login's
	 * interval was stored).
	 */
	private DashboardActivity loginWithTimedSync() {
		store.setUser("jsmith", "AutoSyncInterval", "1000");
		DashboardActivity dash = s.toDashboard("jsmith", "maple123");
		shadowOf(dash).clickMenuItem(R.id.sync_now);
		AppSession.waitFor(() -> !Global.isSyncing || progress("Yes") > 0);
		return dash;
	}

	/** Idles until the condition holds, the GPS giving a fix to whoever waits for one. */
	private void waitWithGps(BooleanSupplier condition) {
		AppSession.waitFor(() -> {
			shadowOf(locations).simulateLocation(fix);
			return condition.getAsBoolean();
		});
	}

	/** The sync service's progress broadcasts so far with this IsSyncing value. */
	private int progress(String isSyncing) {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (Global.PROGRESS_UPDATE_ACTION.equals(i.getAction()) && isSyncing.equals(i.getStringExtra("IsSyncing")))
				n++;
		return n;
	}

	/** The sync service's broadcasts that the server refused the login. */
	private int invalidLogins() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (Global.PROGRESS_UPDATE_ACTION.equals(i.getAction()) && i.getBooleanExtra("IsInvalidLogin", false))
				n++;
		return n;
	}

	private int invalidLoginDialogs() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && app.getString(R.string.common_invalid_login).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				n++;
		return n;
	}

	/**
	 * The push token Firebase got for this device at an earlier start, where it keeps it (its
	 * store for the app's sender id and scope "*", with this app version and a fresh time).
	 */
	private void plantToken(String token) {
		app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
				.putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*",
						"{\"token\":\"" + token + "\",\"appVersion\":\"1\",\"timestamp\":" + System.currentTimeMillis() + "}")
				.commit();
	}
}
