package evremex.Android.WorkOrder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.robolectric.shadows.ShadowAlertDialog;

import evremex.Android.WorkOrder.activity.EvremexCloudActivity;

/**
 * The browser behind the sign-in page's WebView, which under Robolectric loads no page: it
 * fetches the address the page was asked to load (from the sign-in stand-in), hands an HTTP
 * sign-in challenge to the page's WebViewClient and answers it with what the user types into the
 * page's sign-in dialog, and hands the redirect that follows to the WebViewClient.
 */
public class SignInBrowser {

	/** Signs in on the page with the user's name and password; returns what the WebViewClient answered for the redirect. */
	public static boolean signIn(EvremexCloudActivity page, String user, String password) throws Exception {
		return signIn(page, page, user, password);
	}

	/** Signs in on one page's request and hands the redirect to another page's WebViewClient. */
	public static boolean signIn(EvremexCloudActivity page, EvremexCloudActivity receiver, String user, String password) throws Exception {
		WebView web = page.findViewById(R.id.wvEvremexCloud);
		WebViewClient client = shadowOf(web).getWebViewClient();
		URL url = new URL(shadowOf(web).getLastLoadedUrl());
		String[] answer = new String[1];
		HttpURLConnection conn = get(url, null);
		if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			String realm = conn.getHeaderField("WWW-Authenticate").replaceAll(".*realm=\"([^\"]*)\".*", "$1");
			conn.disconnect();
			client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
				@Override
				public void proceed(String name, String pass) {
					answer[0] = name + ":" + pass;
				}
				@Override
				public void cancel() {
				}
			}, url.getHost(), realm);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.etUsername)).setText(user);
			((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			conn = get(url, "Basic " + Base64.getEncoder().encodeToString(answer[0].getBytes(StandardCharsets.UTF_8)));
		}
		assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, conn.getResponseCode());
		Uri to = Uri.parse(conn.getHeaderField("Location"));
		conn.disconnect();
		WebView toWeb = receiver.findViewById(R.id.wvEvremexCloud);
		return shadowOf(toWeb).getWebViewClient().shouldOverrideUrlLoading(toWeb, new WebResourceRequest() {
			@Override public Uri getUrl() { return to; }
			@Override public boolean isForMainFrame() { return true; }
			@Override public boolean isRedirect() { return true; }
			@Override public boolean hasGesture() { return false; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
	}

	private static HttpURLConnection get(URL url, String authorization) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setInstanceFollowRedirects(false);
		if (authorization != null)
			conn.setRequestProperty("Authorization", authorization);
		return conn;
	}
}
