/*
 * Exercises splash, login chooser, classic and cloud logins, the dashboard and the full sync
 * against a local HTTP server held by AppSession, together with the web-service version gates and
 * the encrypted saved login. Each test gets a fresh AppSession in setUp, which tearDown stops and
 * closes. Screens are built with Robolectric from the intent the previous screen started, and
 * asynchronous work is awaited through AppSession.waitFor or settle before anything is asserted.
 * Server-side data is read and changed through the Store the server exposes, so a test can change
 * it between syncs and check what reaches the phone.
 */
package evremex.Android.WorkOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import evremex.Android.WorkOrder.activity.DashboardActivity;
import evremex.Android.WorkOrder.activity.EvremexCloudActivity;
import evremex.Android.WorkOrder.activity.EvremexCloudLoginActivity;
import evremex.Android.WorkOrder.activity.ICTransferListActivity;
import evremex.Android.WorkOrder.activity.LoginActivity;
import evremex.Android.WorkOrder.activity.SplashActivity;
import evremex.Android.WorkOrder.activity.VoyagerSecurityLoginActivity;
import evremex.Android.WorkOrder.activity.WorkOrderListActivity;
import evremex.Android.WorkOrder.data.workorder.WorkOrder;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.SetupUtility;
import evremex.Android.WorkOrder.data.configuration.DatabaseServer;
import stubserver.Store;

/**
 * Splash, login chooser, classic and cloud login, dashboard and the hard sync against
 * the stand-in server, with the version gates and the encrypted auto-login.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndSyncTest {

	private Application app;
	/**
	 * The per-test session; tests use its server, its sync service and the classic login screen
	 * its logIn helper last built.
	 */
	private AppSession s;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// a spinner reports its selection after the first layout, as on a device (i.e. after onResume)
		System.setProperty(REAL_SPINNER, "true");
		// Made after the spinner property is set, so every screen built during the test sees the
		// real spinner behaviour.
		s = new AppSession();
	}

	@After
	public void tearDown() throws Exception {
		// The timed sync is only stopped when a test bound the sync service, so no scheduled sync
		// keeps running after the session is closed on the next line.
		if (s.syncService != null)
			s.syncService.stopTimedSync();
		s.close();
		// Clears the property so it does not carry into other test classes run in the same JVM.
		System.clearProperty(REAL_SPINNER);
	}

	// ---- splash and link ----

	@Test
	public void linksOnColdStartsKeepTheirWholeSetupForTheLogins() throws Exception {
		// a new install opens a link with credentials, SSO token and authentication URL
		Robolectric.buildActivity(LoginActivity.class, s.openLink(Uri.parse(cloudLink("tenant1") + "&AuthenticationToken=sso-token"))).setup();
		// The first link's alias, credential name and SSO token land in the default database
		// server, with SSO switched on.
		DatabaseServer first = SetupUtility.getDefaultDBServer(app);
		assertEquals(List.of("Stand-in", "northwind", "sso-token", true), List.of(first.getAlias(), first.getCredentialName(), first.getAuthenticationToken(), first.getIsSSO()));
		assertEquals("tenant1", SetupUtility.getDefaultAuthenticationURL(app).getURL());

		// a second link in a new process adds to that setup
		AppSession.resetGlobal();
		// Resetting the global state and starting a process again clears what lives in memory,
		// while the setup stored by the first link stays.
		AppSession.startProcess();
		// A second link to the same server port, naming a second database with its own alias.
		Intent next = s.openLink(Uri.parse("evremexworkorder://configure?Server=http://127.0.0.1:" + s.server.getPort()
				+ "&Webshare=second&DBServer=localhost&DBName=Second&RecordNum=25&ServerAlias=Second"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		login.findViewById(R.id.tvVoyagerSecurityLogin).performClick();
		VoyagerSecurityLoginActivity classic = AppSession.next(login, VoyagerSecurityLoginActivity.class);
		Spinner databases = classic.findViewById(R.id.spinDatabase);
		// The database spinner lists both aliases, the first link's first, so the second link
		// added to the setup instead of replacing it.
		assertEquals(List.of("Stand-in", "Second"), List.of(databases.getItemAtPosition(0), databases.getItemAtPosition(1)));
		assertEquals(2, SetupUtility.getWebServersCount(app));
		// The first database still keeps the credential name its link gave it.
		assertEquals("northwind", DatabaseServer.getDatabaseServer(app, "Stand-in").getCredentialName());
	}

	@Test
	public void linkConfiguresTheServerBeforeLoginAndABadLinkOnlyGivesTheInvalidLinkMessage() throws Exception {
		// The configure link sends the user on to the login chooser once the server is set up.
		Intent next = s.openLink(s.configLink());
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		SecurePreferences prefs = new SecurePreferences(app);
		// The service URL is made from Server, then Webshare, then the fixed
		// pages/WOMobileWebService.aspx path.
		assertEquals("http://127.0.0.1:" + s.server.getPort() + "/workorder/pages/WOMobileWebService.aspx", prefs.getString("WSUrl", ""));
		assertEquals("WorkOrders", prefs.getString("DBName", ""));
		assertEquals(25, prefs.getInt("Records", 0));
		assertEquals("Phone Memory", prefs.getString("Storage", ""));

		// A link to a server this test does not run is refused with the invalid-link dialog, yet
		// the chooser still opens.
		next = s.openLink(Uri.parse("evremexworkorder://configure?Server=other.example&Webshare=wo&DBServer=db&DBName=Other"));
		assertEquals(app.getString(R.string.invalid_link), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The refused link adds no web server and leaves the stored database name as it was.
		assertEquals(1, SetupUtility.getWebServersCount(app));
		assertEquals("WorkOrders", prefs.getString("DBName", ""));
	}

	@Test
	public void linkWithAnHttpsServerKeepsItsSingleScheme() throws Exception {
		// The Server value already carries https, so the built URL is that value plus Webshare and
		// the page path, with no second scheme in front.
		s.openLink(Uri.parse("evremexworkorder://configure?Server=https://wo.example&Webshare=wo&DBServer=db&DBName=Other&RecordNum=25"));
		assertEquals("https://wo.example/wo/pages/WOMobileWebService.aspx", new SecurePreferences(app).getString("WSUrl", ""));
	}

	// ---- login chooser ----

	@Test
	public void chooserCarriesAnOldSetupOverOpensEitherLoginAndLaterGoesStraightToTheLastOne() throws Exception {
		// what an older version of the app left behind: a flat setup and a clear-text login
		app.getSharedPreferences(Global.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("Server", "http://127.0.0.1:" + s.server.getPort())
				.putString("Webshare", "workorder").putString("DBServer", "localhost").putString("DBName", "WorkOrders").putString("Platform", "SQL")
				.putString("Alias", "Old").putString("Username", "jsmith").putString("Password", "maple123").putInt("Records", 25)
				.putString("Storage", "Phone Memory").commit();
		// Opening the chooser over the flat preferences converts them and starts no screen,
		// because no login has been chosen yet.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNull(shadowOf(login).getNextStartedActivity());
		SecurePreferences prefs = new SecurePreferences(app);
		// The flat keys become the default web and database servers, and the clear-text password
		// key is removed; its value is kept only encrypted under EncryptedPassword.
		assertEquals("Old", SetupUtility.getDefaultWebServer(app).getAlias());
		assertEquals("WorkOrders", SetupUtility.getDefaultDBServer(app).getName());
		assertFalse(prefs.contains("Password"));
		assertEquals("maple123", prefs.getDecryptedString("EncryptedPassword", ""));

		login.findViewById(R.id.tvEvremexCloudLogin).performClick();
		// The cloud login's intent is taken here, so the next read finds the classic login started
		// by the click that follows.
		assertEquals(EvremexCloudLoginActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		login.findViewById(R.id.tvVoyagerSecurityLogin).performClick();
		VoyagerSecurityLoginActivity classic = AppSession.next(login, VoyagerSecurityLoginActivity.class);
		((EditText) classic.findViewById(R.id.etUsername)).setText("jsmith");
		((EditText) classic.findViewById(R.id.etPassword)).setText("maple123");
		// The click handler is called directly, with no view.
		classic.login(null);
		// Waits until the login request has ended before the started dashboard is checked.
		settle(classic);
		assertEquals(DashboardActivity.class.getName(), shadowOf(classic).getNextStartedActivity().getComponent().getClassName());

		// A later opening of the chooser skips the choice and starts the classic login that was
		// used last.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(VoyagerSecurityLoginActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- classic login ----

	@Test
	public void classicLoginOpensTheDashboardAndIsRefusedForAWrongPasswordOrAServerThatIsGone() {
		// logIn returns the intent the classic login started, or null when no screen was started.
		Intent dash = s.logIn("jsmith", "maple123");
		assertEquals(DashboardActivity.class.getName(), dash.getComponent().getClassName());
		assertEquals("jsmith", dash.getStringExtra("Username"));
		// The dashboard receives the version the server reported, the auto-sync interval in
		// milliseconds (900000 ms is 15 minutes) and Connected set to Yes.
		assertEquals("6.0", dash.getStringExtra("WebserviceVersion"));
		assertEquals(900000L, dash.getLongExtra("AutoSyncInterval", 0));
		assertEquals("Yes", dash.getStringExtra("Connected"));

		// A wrong password starts no dashboard, and the server's Invalid Login text is shown in a
		// dialog.
		assertNull(s.logIn("jsmith", "wrong"));
		assertEquals("Invalid Login", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// With the server stopped, the dialog shows the connection exception's text.
		s.server.stop();
		assertNull(s.logIn("jsmith", "maple123"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ConnectException"));
	}

	// ---- auto-login kept encrypted ----

	@Test
	public void autoLoginIsKeptEncryptedAndTheNextStartLogsInWithIt() {
		Intent next = s.openLink(s.configLink());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		login.findViewById(R.id.tvVoyagerSecurityLogin).performClick();
		VoyagerSecurityLoginActivity classic = AppSession.next(login, VoyagerSecurityLoginActivity.class);
		((EditText) classic.findViewById(R.id.etUsername)).setText("jsmith");
		((EditText) classic.findViewById(R.id.etPassword)).setText("maple123");
		// Saving the login is switched on before logging in, so this login is kept for the next
		// start.
		classic.saveLogin(null);
		classic.login(null);
		settle(classic);
		// The sync service is bound before the dashboard is built, and the wait that follows lets
		// its sync end before the stored preferences are read.
		s.bindSyncService();
		DashboardActivity dash = AppSession.next(classic, DashboardActivity.class);
		AppSession.waitFor(() -> !Global.isSyncing);

		// No stored value of any key contains the password in clear text, and the key for the
		// encrypted password is present.
		Map<String, ?> stored = app.getSharedPreferences(Global.PREFS_NAME, Context.MODE_PRIVATE).getAll();
		for (Object value : stored.values())
			assertFalse(String.valueOf(value).contains("maple123"));
		assertTrue(stored.containsKey("EncryptedPassword"));

		// log out with back: auto-login keeps the login for the next start
		dash.onBackPressed();
		// Confirming the exit dialog logs the user out and finishes the dashboard.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dash.isFinishing());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Three seconds covers the splash delay, after which the chooser goes straight to the
		// classic login.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		login = AppSession.next(splash, LoginActivity.class);
		classic = AppSession.next(login, VoyagerSecurityLoginActivity.class);
		// Both fields are filled from the saved, decrypted login.
		assertEquals("jsmith", ((EditText) classic.findViewById(R.id.etUsername)).getText().toString());
		assertEquals("maple123", ((EditText) classic.findViewById(R.id.etPassword)).getText().toString());
		classic.login(null);
		settle(classic);
		Intent again = shadowOf(classic).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("Yes", again.getStringExtra("Connected"));
	}

	// ---- classic login on an SSO database ----

	@Test
	public void classicLoginOnAnSsoDatabaseFromALinkSendsItsTokenForThePasswordAndAPasswordDatabaseDropsIt() {
		// The link carries an AuthenticationToken, so the database is set up for SSO and logIn is
		// given no password.
		Intent dash = s.logIn(Uri.parse(s.configLink() + "&AuthenticationToken=5f0c9a2e71d84b36"), "mlopez", null);
		// The password row is hidden while an SSO database is selected.
		assertEquals(View.GONE, s.classicLogin.findViewById(R.id.llPasswordRow).getVisibility());
		assertEquals(DashboardActivity.class.getName(), dash.getComponent().getClassName());
		assertEquals("mlopez", dash.getStringExtra("Username"));

		// a link adds a password database; choosing it shows an empty password field again
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, s.openLink(Uri.parse(s.configLink().toString().replaceAll("Stand-in|WorkOrders", "Second")))).setup().get();
		VoyagerSecurityLoginActivity classic = Robolectric.buildActivity(VoyagerSecurityLoginActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// The short idle lets the spinner report its selection after layout, because the real
		// spinner behaviour is switched on in setUp.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.GONE, classic.findViewById(R.id.llPasswordRow).getVisibility());
		Spinner databases = classic.findViewById(R.id.spinDatabase);
		// Selecting the database without a token brings the password row back, with an empty
		// field.
		databases.setSelection(((ArrayAdapter<String>) databases.getAdapter()).getPosition("Second"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, classic.findViewById(R.id.llPasswordRow).getVisibility());
		assertEquals("", ((EditText) classic.findViewById(R.id.etPassword)).getText().toString());
	}

	// ---- cloud login (tenant lookup) and sign-in page ----

	@Test
	public void cloudLoginLooksTheTenantUpSignsInOnItsPageAndSyncsAndARefusedAccountSignsInAgain() throws Exception {
		// The first link's unknown tenant stays the selected one, so the first Sign In looks it up
		// and the server's refusal comes back as a toast.
		s.openLink(cloudLink("nowhere"));
		EvremexCloudLoginActivity cloud = cloudLogin(cloudLink("tenant1"));
		cloud.login(null);
		AppSession.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Unknown tenant: nowhere"));

		Spinner tenants = cloud.findViewById(R.id.spinURL);
		// Selecting the tenant from the second link, which the server knows.
		tenants.setSelection(((ArrayAdapter<String>) tenants.getAdapter()).getPosition("tenant1"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the spinner reports a choice at its next layout
		EvremexCloudActivity page = signInPage(cloud);
		// The sign-in page loads the tenant's authorize endpoint under the address the lookup
		// returned.
		assertTrue(shadowOf((WebView) page.findViewById(R.id.wvEvremexCloud)).getLastLoadedUrl().startsWith(CLOUD_URL + "/yAuth2/identity/connect/authorize?"));

		// rpatel's cloud account signs in no work-order user: her token is refused and the page is shown again
		assertTrue(SignInBrowser.signIn(page, "rpatel", "elm555"));
		settle(page);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.not_signed_in), shadowOf(refused).getTitle());
		// Dismissing the refusal starts the sign-in page again.
		refused.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = shadowOf(page).getNextStartedActivity();
		assertEquals(EvremexCloudActivity.class.getName(), again.getComponent().getClassName());
		// single top: Android hands the intent to the running page, which keeps the sign-in address
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(again.getComponent(), 0).launchMode);
		// The running page is not finished, because it receives the new intent itself.
		assertFalse(page.isFinishing());

		// a redirect that answers another page's request is refused: its state is not the one this page sent
		EvremexCloudActivity other = signInPage(cloud);
		assertTrue(SignInBrowser.signIn(page, other, "akim", "birch789"));
		settle(other);
		assertEquals(app.getString(R.string.not_signed_in), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The first page is closed and the test carries on with the second.
		page.finish();
		page = other;

		// back on the cloud login, the stored token is refused again and the sign-in page opens anew
		page.finish();
		page = signInPage(cloud);
		// A cloud account that does map to a work-order user signs in on a new page.
		assertTrue(SignInBrowser.signIn(page, "akim", "birch789"));
		settle(page);
		s.bindSyncService();
		DashboardActivity dash = AppSession.next(page, DashboardActivity.class);
		AppSession.waitFor(() -> !Global.isSyncing);
		assertEquals("akim", Global.Username());
		// This user has no assigned work orders; the two unassigned ones come with the sync.
		assertCounts(dash, "0", "2", "0");
		SecurePreferences prefs = new SecurePreferences(app);
		// The cloud choice is stored, along with the tenant and the credential name, both
		// encrypted.
		assertTrue(prefs.getBoolean("UseEvremexCloud", false));
		assertEquals("tenant1", prefs.getDecryptedString("AccessDomain", ""));
		assertEquals("northwind", prefs.getDecryptedString("AccessAlias", ""));
	}

	// ---- cloud login with a stored token ----

	@Test
	public void cloudLoginReusesTheStoredTokenOfTheSameTenant() throws Exception {
		EvremexCloudLoginActivity cloud = cloudLogin(cloudLink("tenant1"));
		EvremexCloudActivity page = signInPage(cloud);
		SignInBrowser.signIn(page, "akim", "birch789");
		// The first sign-in stores the tenant's token that the next start reuses.
		settle(page);

		// next start: the chooser goes straight to the cloud login, which signs in with the token
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		cloud = AppSession.next(login, EvremexCloudLoginActivity.class);
		// Sign In on the same tenant uses the stored token, so no sign-in page opens before the
		// dashboard.
		cloud.login(null);
		settle(cloud);
		Intent dash = shadowOf(cloud).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), dash.getComponent().getClassName());
		assertEquals("akim", dash.getStringExtra("Username"));
		assertEquals("Yes", dash.getStringExtra("Connected"));
	}

	// ---- dashboard ----

	@Test
	public void dashboardShowsTheCountsOpensTheListsResetsTheLoginAndLogsOut() throws Exception {
		DashboardActivity dash = s.toDashboard("jsmith", "maple123");
		assertCounts(dash, "2", "2", "0");
		// Each list button starts the work-order list whose ListType is the type at the same index
		// as its count id.
		String[] types = {"Assigned", "Unassigned", "Completed"};
		int[] counts = {R.id.mywo_count, R.id.unassignedwo_count, R.id.completedwo_count};
		for (int i = 0; i < 3; i++) {
			button(dash, counts[i]).performClick();
			Intent list = shadowOf(dash).getNextStartedActivity();
			assertEquals(WorkOrderListActivity.class.getName(), list.getComponent().getClassName());
			assertEquals(types[i], list.getStringExtra("ListType"));
		}

		// Reset login clears the stored user and turns auto-login off.
		resetLogin(dash);
		SecurePreferences prefs = new SecurePreferences(app);
		assertEquals("", prefs.getDecryptedString("EncryptedUser", ""));
		assertFalse(prefs.getBoolean("AutoLogin", true));

		// another technician, who may not see unassigned work orders
		DashboardActivity other = s.toDashboard("mlopez", "oak456");
		// The second technician has one assigned work order and sees no unassigned ones.
		assertCounts(other, "1", "0", "0");
		button(other, R.id.unassignedwo_count).performClick();
		// For this user the unassigned button opens nothing and shows a message that viewing
		// unassigned work orders is not allowed.
		assertNull(shadowOf(other).getNextStartedActivity());
		assertEquals(app.getString(R.string.view_unassigned), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Back asks whether to exit; confirming it finishes the dashboard and clears the current
		// and the stored user.
		other.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exit), shadowOf(exit).getMessage());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(other.isFinishing());
		assertEquals("", Global.Username());
		assertEquals("", prefs.getDecryptedString("EncryptedUser", ""));
	}

	// ---- hard sync ----

	@Test
	public void hardSyncFillsTheListsAndAnEditOnThePhoneReachesTheServerAndComesBack() throws Exception {
		DashboardActivity dash = s.toDashboard("jsmith", "maple123");
		// The first sync reports 4 added: two assigned and two unassigned.
		assertEquals(app.getString(R.string.sync_success) + "\n" + app.getString(R.string.wos_added, 4), ShadowToast.getTextOfLatestToast());
		// Each work order is kept as <code>_WOInfo_0.xml in the folder of its list.
		for (String code : new String[] {"1001", "1002"})
			assertTrue(new File(Global.AssignedFolderPath(), code + "_WOInfo_0.xml").exists());
		for (String code : new String[] {"1004", "1005"})
			assertTrue(new File(Global.UnassignedFolderPath(), code + "_WOInfo_0.xml").exists());

		// the technician completes 1001 with a note, as the work order screen saves it
		WorkOrder wo = WorkOrder.buildWOFromXML(new File(Global.AssignedFolderPath(), "1001_WOInfo_0.xml"));
		wo.setType(Global.ListType.Assigned.toString());
		wo.getWorkOrderInformation().setTechnicianNotesNew("Replaced the igniter.");
		wo.setWOStatus("Work Completed");
		wo.setIsCompleted(true);
		wo.setCompletedDate(android.text.format.DateFormat.format("MM/dd/yyyy h:mm aa", new java.util.Date()).toString());
		wo.setSyncStatus("Queued");
		wo.save(dash);

		// Sync now sends the edit and the test waits for the sync to end before reading the
		// server's data.
		shadowOf(dash).clickMenuItem(R.id.sync_now);
		AppSession.waitFor(() -> !Global.isSyncing);
		Store store = s.server.store();
		// The server has the note and the completed flag.
		assertEquals("Replaced the igniter.", store.field("1001", "TechnicianNotes"));
		assertTrue(store.workOrder("1001").completed);
		// The sync moves 1001 from assigned to completed, so the counts go from 2, 2, 0 to 1, 2,
		// 1.
		assertCounts(dash, "1", "2", "1");
		// The saved edit leaves no second file for 1001 in the assigned folder.
		assertFalse(new File(Global.AssignedFolderPath(), "1001_WOInfo_1.xml").exists());
		// The completed copy that comes back from the server shows the note.
		WorkOrder back = WorkOrder.buildWOFromXML(new File(Global.CompletedFolderPath(), "1001_WOInfo_0.xml"));
		assertEquals("Replaced the igniter.", back.getWorkOrderInformation().getTechnicianNotesToDisplay());
	}

	@Test
	public void nextSyncKeepsAnUnchangedSetupAndTakesWorkOrdersTheServerAddedChangedOrClosed() throws Exception {
		DashboardActivity dash = s.toDashboard("jsmith", "maple123");
		File setup = new File(Global.AssignedFolderPath(), Global.WORK_ORDER_SETUP_FILE);
		// The setup file's bytes are saved so they can be compared after the next sync.
		byte[] setupBefore = Files.readAllBytes(setup.toPath());
		Store store = s.server.store();
		synchronized (store) {
			// The server assigns 1003 to this user, changes 1002's description and closes 1004,
			// while the store's lock is held.
			store.workOrder("1003").assignedTo = "jsmith";
			store.workOrder("1002").fields.put("BriefDesc", "Flush and refill water heater");
			store.workOrder("1004").completed = true;
		}

		shadowOf(dash).clickMenuItem(R.id.sync_now);
		AppSession.waitFor(() -> !Global.isSyncing);
		// The toast reports one work order added, one updated and one removed.
		assertEquals(app.getString(R.string.sync_success) + "\n" + app.getString(R.string.wos_added, 1) + "\n" + app.getString(R.string.wos_updated, 1)
				+ "\n" + app.getString(R.string.wos_removed, 1), ShadowToast.getTextOfLatestToast());
		// Assigned goes from 2 to 3 with 1003 added, and unassigned from 2 to 1 as 1004 is closed.
		assertCounts(dash, "3", "1", "0");
		assertTrue(new File(Global.AssignedFolderPath(), "1003_WOInfo_0.xml").exists());
		assertFalse(new File(Global.UnassignedFolderPath(), "1004_WOInfo_0.xml").exists());
		assertEquals("Flush and refill water heater",
				WorkOrder.buildWOFromXML(new File(Global.AssignedFolderPath(), "1002_WOInfo_0.xml")).getWorkOrderInformation().getBriefDescToDisplay());
		// The setup file has not changed, byte for byte, and it still allows unassigned work
		// orders to be viewed.
		assertTrue(java.util.Arrays.equals(setupBefore, Files.readAllBytes(setup.toPath())));
		assertTrue(Global.WOSetup(dash).CanViewUnassignedWOs());
	}

	@Test
	public void hardSyncWithTheServerGoneReportsTheErrorAndKeepsTheLists() {
		DashboardActivity dash = s.toDashboard("jsmith", "maple123");
		// Stopping the server makes the sync fail with a connection exception; the counts and the
		// four stored work-order keys stay as they were.
		s.server.stop();
		shadowOf(dash).clickMenuItem(R.id.sync_now);
		AppSession.waitFor(() -> !Global.isSyncing);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ConnectException"));
		assertCounts(dash, "2", "2", "0");
		assertEquals(4, Global.getAssignedWOKeys().length + Global.getUnassignedWOKeys().length);
	}

	// ---- version gates of the served WebServiceVersion ----

	@Test
	public void offlineLoginUsesTheLastServedVersionAndWithoutOneTheGatedMenusAskForAnUpdate() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// No active network, so the login goes through offline and shows the offline message.
		shadowOf(cm).setActiveNetworkInfo(null);
		DashboardActivity dash = s.toDashboard("jsmith", "maple123");
		assertEquals(app.getString(R.string.offline), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// No server has reported a version yet, so the transfer menu opens nothing and asks for a
		// web-service update.
		shadowOf(dash).clickMenuItem(R.id.transfer);
		assertNull(shadowOf(dash).getNextStartedActivity());
		assertEquals(app.getString(R.string.update_ws_version_transfers), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// online at a 3.2 server (the folders are there, so the lists come with sync now)
		shadowOf(cm).setActiveNetworkInfo(network);
		// The server reports 3.2 from now on.
		s.server.store().webServiceVersion = "3.2";
		dash = s.toDashboard("jsmith", "maple123");
		shadowOf(dash).clickMenuItem(R.id.sync_now);
		AppSession.waitFor(() -> !Global.isSyncing);
		// Reset login returns to the chooser, so the next toDashboard logs in again.
		resetLogin(dash);

		// offline again: the version that server served still opens what 3.2 allows

		shadowOf(cm).setActiveNetworkInfo(null);
		dash = s.toDashboard("jsmith", "maple123");
		shadowOf(dash).clickMenuItem(R.id.transfer);
		assertEquals(ICTransferListActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
		shadowOf(dash).clickMenuItem(R.id.unit_history);
		assertEquals(app.getString(R.string.no_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	// ---- helpers (also used by SyncServiceTest) ----

	static final String CLOUD_URL = "https://cloud.example";
	/**
	 * The system property that setUp sets and tearDown clears, read by Robolectric's spinner.
	 */
	private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

	/** Runs the main looper until a login or sign-in started from this screen has ended. */
	static void settle(Activity screen) {
		// The wait ends once a screen has been started or the latest dialog is not a progress
		// dialog, so it ends on success and on failure alike; with no dialog at all the instanceof
		// test is false and the wait ends at once.
		AppSession.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null
				|| !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
	}

	private Uri cloudLink(String tenant) {
		// The config link with the credential name and the tenant added as its authentication URL.
		return Uri.parse(s.configLink() + "&CredentialName=northwind&AuthenticationURL=" + tenant);
	}

	/** The cloud login, reached from the chooser after the link. */
	private EvremexCloudLoginActivity cloudLogin(Uri link) {
		// The link is opened first, so the chooser and the cloud login see its setup.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, s.openLink(link)).setup().get();
		login.findViewById(R.id.tvEvremexCloudLogin).performClick();
		return AppSession.next(login, EvremexCloudLoginActivity.class);
	}

	/** Sign In on the cloud login, and the sign-in page it opens at the address the tenant lookup gave. */
	private static EvremexCloudActivity signInPage(EvremexCloudLoginActivity cloud) {
		cloud.login(null);
		// The tenant lookup runs asynchronously, so this waits until the cloud login has started
		// the page.
		AppSession.waitFor(() -> shadowOf(cloud).peekNextStartedActivity() != null);
		return AppSession.next(cloud, EvremexCloudActivity.class);
	}

	/** The dashboard's button beside a list count (the buttons carry no id). */
	private static View button(DashboardActivity dash, int countId) {
		// The button is the first child of the count's parent view.
		return ((ViewGroup) dash.findViewById(countId).getParent()).getChildAt(0);
	}

	/** Dashboard menu reset login, which returns to the login chooser. */
	static void resetLogin(DashboardActivity dash) {
		shadowOf(dash).clickMenuItem(R.id.reset_login);
		Intent login = shadowOf(dash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Reset login must start the chooser with CLEAR_TOP so the screens above it are closed.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/**
	 * Compares the text of the three count views on the dashboard.
	 */
	static void assertCounts(DashboardActivity dash, String mine, String unassigned, String completed) {
		assertEquals(mine, ((TextView) dash.findViewById(R.id.mywo_count)).getText().toString());
		assertEquals(unassigned, ((TextView) dash.findViewById(R.id.unassignedwo_count)).getText().toString());
		assertEquals(completed, ((TextView) dash.findViewById(R.id.completedwo_count)).getText().toString());
	}
}
