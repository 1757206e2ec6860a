/*
 * Drives the launch path with Robolectric, starting the splash screen from a launcher intent and
 * building each next screen from the intent the previous one recorded: login chooser, classic
 * login, then the settings screen opened from the chooser's menu. Each step reads the intent the
 * step before it started, so the steps only work in this order.
 */
package evremex.Android.WorkOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import evremex.Android.WorkOrder.activity.ConfigurationActivity;
import evremex.Android.WorkOrder.activity.LoginActivity;
import evremex.Android.WorkOrder.activity.SplashActivity;
import evremex.Android.WorkOrder.activity.VoyagerSecurityLoginActivity;

/** The launch path: splash, login chooser, classic login and the settings hub, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchPathTest {

	@Test
	public void launcherOpensSplashThenLoginThenClassicLoginAndSettings() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		SplashActivity splash = controller.get();
		assertTrue(splash.findViewById(R.id.splash_screen) != null);
		// Stopping the splash before its delay runs out, then idling the looper for 3 seconds,
		// checks that a splash left in the background starts nothing.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Restart, resume and recreate bring the splash to the front again; recreate makes a new
		// instance, so the next line has to read it from the controller again.
		controller.restart().resume().recreate();
		splash = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Once the splash is back in front, the same 3-second idle lets it start the login chooser
		// and finish itself.
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		login.findViewById(R.id.tvVoyagerSecurityLogin).performClick();
		next = shadowOf(login).getNextStartedActivity();
		assertEquals(VoyagerSecurityLoginActivity.class.getName(), next.getComponent().getClassName());

		VoyagerSecurityLoginActivity classic = Robolectric.buildActivity(VoyagerSecurityLoginActivity.class, next).setup().get();
		// No server has been configured in this test, so the classic login's database spinner has
		// no entries.
		assertEquals(0, ((Spinner) classic.findViewById(R.id.spinDatabase)).getCount());

		// The settings screen is reached through the chooser's configure menu item, and its intent
		// is taken from the chooser as well.
		shadowOf(login).clickMenuItem(R.id.configure);
		next = shadowOf(login).getNextStartedActivity();
		ConfigurationActivity config = Robolectric.buildActivity(ConfigurationActivity.class, next).setup().get();
		// The version text and sync record count are checked as they appear when nothing has been
		// configured.
		assertEquals("1.0", ((TextView) config.findViewById(R.id.tvVersion)).getText().toString());
		assertEquals("25", ((TextView) config.findViewById(R.id.tvSyncRecordCount)).getText().toString());
	}
}
