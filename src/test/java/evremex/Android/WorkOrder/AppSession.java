package evremex.Android.WorkOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import evremex.Android.WorkOrder.activity.DashboardActivity;
import evremex.Android.WorkOrder.activity.LoginActivity;
import evremex.Android.WorkOrder.activity.SplashActivity;
import evremex.Android.WorkOrder.activity.VoyagerSecurityLoginActivity;
import evremex.Android.WorkOrder.provider.MaintenanceContentProvider;
import evremex.Android.WorkOrder.provider.MaintenanceUris;
import evremex.Android.WorkOrder.service.WorkOrderSyncService;
import stubserver.WorkOrderStubServer;

/**
 * The app as its users start it, against the stand-in server: a configuration link opens the
 * splash, then the login chooser, the classic login with a user's name and password typed in,
 * and the dashboard after its first sync. Tests of the jobs start from here.
 */
public class AppSession {

	public final WorkOrderStubServer server;
	public SplashActivity splash;
	public LoginActivity login;
	public VoyagerSecurityLoginActivity classicLogin;
	public DashboardActivity dashboard;
	public WorkOrderSyncService syncService;

	public AppSession() throws Exception {
		resetGlobal();
		startProcess();
		server = WorkOrderStubServer.start(0);
	}

	/** The link that configures the app for the stand-in (the manifest's VIEW filter). */
	public Uri configLink() {
		return Uri.parse("evremexworkorder://configure?Server=http://127.0.0.1:" + server.getPort()
				+ "&Webshare=workorder&DBServer=localhost&DBName=WorkOrders&Platform=SQL&RecordNum=25&ServerAlias=Stand-in");
	}

	/** Splash opened by the configuration link; returns the intent it starts (the login chooser). */
	public Intent openLink(Uri link) {
		splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return shadowOf(splash).getNextStartedActivity();
	}

	/** Configures by link, passes the chooser and types the user in; returns the login screen's next intent. */
	public Intent logIn(String user, String password) {
		return logIn(configLink(), user, password);
	}

	/** As logIn, by the given link; a null password leaves the field as the screen filled it (an SSO database's token). */
	public Intent logIn(Uri link, String user, String password) {
		Intent next = openLink(link);
		login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// after an earlier login the chooser opens the saved choice itself
		next = shadowOf(login).getNextStartedActivity();
		if (next == null) {
			login.findViewById(R.id.tvVoyagerSecurityLogin).performClick();
			next = shadowOf(login).getNextStartedActivity();
		}
		classicLogin = Robolectric.buildActivity(VoyagerSecurityLoginActivity.class, next).setup().get();
		((EditText) classicLogin.findViewById(R.id.etUsername)).setText(user);
		if (password != null)
			((EditText) classicLogin.findViewById(R.id.etPassword)).setText(password);
		classicLogin.login(null);
		waitFor(() -> shadowOf(classicLogin).peekNextStartedActivity() != null
				|| !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(classicLogin).getNextStartedActivity();
	}

	/** Logs in and opens the dashboard, waiting for its first sync to end. */
	public DashboardActivity toDashboard(String user, String password) {
		Intent next = logIn(user, password);
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		bindSyncService();
		dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
		waitFor(() -> !Global.isSyncing);
		return dashboard;
	}

	/** Lets bindService reach the real WorkOrderSyncService, as Android would. */
	public void bindSyncService() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkOrderSyncService.class);
		syncService = Robolectric.buildService(WorkOrderSyncService.class, intent).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				intent.getComponent(), syncService.onBind(intent));
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Starts the activity that the given activity started last, as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Global's session lives in statics, which outlast a test. */
	static void resetGlobal() {
		Global.clearGlobalDataStructure();
		Global.clearSyncCounts();
		Global.isSyncing = false;
		Global.startedApp = false;
		Global.setWOWebService(null);
	}

	/**
	 * What Android does when the app's process starts: it creates the manifest's content
	 * providers, the app's own and FirebaseInitProvider, which sets up Firebase from the app's
	 * google-services values. A new process also has no Firebase objects or FileProvider folders
	 * of an earlier test, which Robolectric's shared classes would otherwise keep.
	 */
	static void startProcess() {
		stopFirebase();
		// FileProvider keeps the folders it resolved (those of an earlier test) in a static cache.
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		Robolectric.setupContentProvider(MaintenanceContentProvider.class, MaintenanceUris.AUTHORITY);
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "evremex.Android.WorkOrder.firebaseinitprovider");
	}

	/** Drops Firebase's process-wide objects (its apps and its token store), so no later test inherits them. */
	static void stopFirebase() {
		FirebaseApp.clearInstancesForTest();
		for (Field f : FirebaseInstanceId.class.getDeclaredFields())
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType().getName().startsWith("com.google.firebase.iid.")) {
				f.setAccessible(true);
				ReflectionHelpers.setStaticField(f, null);
			}
	}

	public void close() {
		// the background tasks the test started end and hand on their results first, since the
		// tests share one main looper: none reaches into the next test
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		server.stop();
		stopFirebase();
	}
}
