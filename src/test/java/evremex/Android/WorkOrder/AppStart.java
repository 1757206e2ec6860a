package evremex.Android.WorkOrder;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import evremex.Android.WorkOrder.activity.DashboardActivity;

/**
 * The README's start: the stand-in server and the app under Robolectric, from a configuration
 * link through the classic login to the dashboard after its first sync. User and password come
 * from -Duser= and -Dpassword= (a user of stubs/seed.xml by default).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppSession session = new AppSession();
		System.out.println("stand-in server on 127.0.0.1:" + session.server.getPort());
		try {
			DashboardActivity dashboard = session.toDashboard(System.getProperty("user", "jsmith"), System.getProperty("password", "maple123"));
			System.out.println("reached " + session.splash.getClass().getSimpleName() + ", " + session.login.getClass().getSimpleName()
					+ ", " + session.classicLogin.getClass().getSimpleName() + ", " + dashboard.getClass().getSimpleName());
			System.out.println("my work orders: " + ((TextView) dashboard.findViewById(R.id.mywo_count)).getText()
					+ ", unassigned: " + ((TextView) dashboard.findViewById(R.id.unassignedwo_count)).getText()
					+ ", completed: " + ((TextView) dashboard.findViewById(R.id.completedwo_count)).getText());
		} finally {
			session.close();
		}
	}
}
