/*
 * Hosts a WebView that runs a cloud sign-in page and then finishes sign-in natively. onCreate
 * clears cookies and saved WebView credentials, builds an EvremexCloud from the stored
 * authentication URL and the "AuthURL" intent extra, and loads its page. When the page navigates
 * to the custom callback scheme, the URL fragment goes to EvremexCloud, the access domain and
 * alias are saved to SecurePreferences, and a LoginTask runs the login web service off the UI
 * thread. Its result opens DashboardActivity, restarts this activity after an invalid login,
 * offers certificate acceptance and a retry, or shows the error and closes.
 */
package evremex.Android.WorkOrder.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import evremex.Android.WorkOrder.Global;
import evremex.Android.WorkOrder.R;
import evremex.Android.WorkOrder.data.EvremexCloud;
import evremex.Android.WorkOrder.data.configuration.AuthenticationURL;
import evremex.Android.WorkOrder.data.configuration.DatabaseServer;
import evremex.Android.WorkOrder.service.WorkOrderFirebaseMessagingBroadcastReceiver;
import evremex.Android.WorkOrder.utility.Common;
import evremex.Android.WorkOrder.utility.SecurePreferences;
import evremex.Android.WorkOrder.utility.SetupUtility;
import evremex.Android.WorkOrder.webservice.LoginWS;

public class EvremexCloudActivity extends Activity {

	private static final String LOG_TAG = "EvremexCloudActivity";
	/**
	 * Bound to this activity and registered only between onStart and onStop.
	 */
	private final WorkOrderFirebaseMessagingBroadcastReceiver mBroadcastReceiver = new WorkOrderFirebaseMessagingBroadcastReceiver(this);
	private WebView mWebView;
	/**
	 * Created in onCreate before the page loads, and the URL callback that uses it only fires
	 * after that load.
	 */
	private EvremexCloud mEvremexCloud;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.evremex_cloud);

		try {
			mWebView = findViewById(R.id.wvEvremexCloud);
			mWebView.getSettings().setBuiltInZoomControls(false);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
					Uri uri = request.getUrl();
					String urlString = uri.toString();
					boolean shouldOverrideUrlLoading = false;
					if (urlString != null && urlString.startsWith("yardimaint://yardicloud")) {
						// Passes the part of the callback URL after '#' to EvremexCloud for
						// parsing.
						mEvremexCloud.parseUrlFragment(EvremexCloudActivity.this, uri.getFragment());
						AuthenticationURL defaultAuthenticationURL = null;
						DatabaseServer defaultDBServer = null;
						// SetupUtility defaults take priority; if a lookup throws or returns null,
						// the stored "AuthenticationURL" or "CredentialName" preference is used
						// instead, or an empty string if that is unset.
						try {
							defaultAuthenticationURL = SetupUtility.getDefaultAuthenticationURL(EvremexCloudActivity.this);
							defaultDBServer = SetupUtility.getDefaultDBServer(EvremexCloudActivity.this);
						} catch (Exception e) {
							// Fall back to the stored preferences below
						}
						SecurePreferences securePreferences = new SecurePreferences(EvremexCloudActivity.this);
						SecurePreferences.Editor editor = securePreferences.edit();
						editor.putBoolean("UseEvremexCloud", true);
						editor.putEncryptedString("AccessDomain", defaultAuthenticationURL == null ? securePreferences.getString("AuthenticationURL", "") : defaultAuthenticationURL.getURL());
						editor.putEncryptedString("AccessAlias", defaultDBServer == null ? securePreferences.getString("CredentialName", "") : defaultDBServer.getCredentialName());
						// commit writes synchronously, so the values are stored before the login
						// task below starts.
						editor.commit();
						// Each matching callback starts a new task, and that task's outcome
						// decides whether this activity finishes.
						new LoginTask().execute();
						shouldOverrideUrlLoading = true;
					}
					return shouldOverrideUrlLoading;
				}
				@Override
				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
													  String host, String realm) {
					// Returns the pair saved for this host and realm, or null; onCreate clears
					// saved pairs, so a first challenge normally shows the dialog, and a pair such
					// as {"u", ""} also does because its password is empty.
					final String[] cc = view.getHttpAuthUsernamePassword(host, realm);
					// Stored credentials are used only if both parts are present and non-empty and
					// the handler allows them. Otherwise the user is prompted.
					String username = cc != null && cc.length > 1 ? cc[0] : "";
					String password = cc != null && cc.length > 1 ? cc[1] : "";
					if (handler.useHttpAuthUsernamePassword() && !Common.isEmpty(username) && !Common.isEmpty(password)) {
						handler.proceed(username, password);
					} else {
						showHttpAuthenticationDialog(handler, host, realm);
					}
				}
 			});
			// Cookies and saved WebView passwords and form data are cleared before loading so
			// sign-in starts without an earlier session; removeAllCookies is used on Lollipop and
			// newer, removeAllCookie below that.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.removeAllCookies(null);
			} else {
				cookieManager.removeAllCookie();
			}
			WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
			WebViewDatabase.getInstance(this).clearUsernamePassword();
			WebViewDatabase.getInstance(this).clearFormData();
			SecurePreferences securePreferences = new SecurePreferences(EvremexCloudActivity.this);
			final String authURL = securePreferences.getString("AuthenticationURL", "");
			// The "AuthURL" extra is null when the starting intent does not carry it.
			mEvremexCloud = new EvremexCloud(authURL, getIntent().getStringExtra("AuthURL"));
			mWebView.loadUrl(mEvremexCloud.getEvremexCloudUrl());
		} catch (Exception e) {
			// A setup failure is only reported in an alert; the activity stays open with whatever
			// was set up before the exception.
			Common.getSimpleAlertDialog(this, e.toString(), e.getLocalizedMessage()).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Register to receive messages.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}

	/**
	 * Both the cancel button and cancelling the dialog call handler.cancel, so the auth request
	 * never stays pending.
	 */
	private void showHttpAuthenticationDialog(final HttpAuthHandler handler, final String host,
											  final String realm) {
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_signin, null);

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(host);
		adb.setIcon(android.R.drawable.ic_dialog_alert);
		adb.setView(dialogView);

		adb.setPositiveButton(R.string.sign_in,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String username = ((EditText)dialogView.findViewById(R.id.etUsername)).getText().toString();
						String password = ((EditText)dialogView.findViewById(R.id.etPassword)).getText().toString();
						// Saved so a later challenge for the same host and realm can proceed
						// without the dialog, if the handler allows stored credentials.
						mWebView.setHttpAuthUsernamePassword(host, realm, username, password);
						handler.proceed(username, password);
					}
				});

		adb.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						handler.cancel();
					}
				});
		adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						handler.cancel();
					}
		});
		final AlertDialog dialog = adb.create();
		// Opens the soft keyboard together with the dialog so the fields can be filled at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/*
	 * Async task to login to the mobile web service
	 */

	private class LoginTask extends AsyncTask<String, String, String> {

		/**
		 * One dialog per task, made non-cancelable in onPreExecute so it cannot be dismissed while
		 * login runs.
		 */
		private final ProgressDialog pd;

		/**
		 * These defaults remain if the request throws before assignment; for example
		 * autoSyncInterval stays "0", which Long.valueOf turns into 0.
		 */
		private String wsVersion = "";
		private String autoSyncInterval = "0";
		private boolean base64Updates;
		private String mUserName = "";
		private String mDBName = "";

		public LoginTask() {
			pd = new ProgressDialog(EvremexCloudActivity.this);
		}

		@Override
		protected void onPreExecute() {
			pd.setMessage(getResources().getString(R.string.logging_in));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result;

			try {
				SecurePreferences securePreferences = new SecurePreferences(EvremexCloudActivity.this);
				if (Global.isConnectedToInternet(getApplicationContext())) {
					LoginWS loginWS = new LoginWS(EvremexCloudActivity.this);
					result = loginWS.SendWebServiceRequest().getMessage();
					wsVersion = loginWS.getWebServiceVersion();
					autoSyncInterval = loginWS.getAutoSyncInterval();
					base64Updates = loginWS.checkIfServerUpdatesInBase64();
					mUserName = loginWS.getUserName();
					mDBName = loginWS.getDBName();
					SecurePreferences.Editor editor = securePreferences.edit();
					// Stored so an offline launch can read them back in the else branch.
					editor.putEncryptedString("AccessUserName", mUserName);
					editor.putEncryptedString("AccessDBName", mDBName);
					editor.commit();
				} else {
					result = "Offline";
					wsVersion = securePreferences.getString("WebserviceVersion", "");
					base64Updates = securePreferences.getBoolean("Base64Updates", false);
					mUserName = securePreferences.getDecryptedString("AccessUserName", "");
					mDBName = securePreferences.getDecryptedString("AccessDBName", "");
				}
			} catch (Exception e) {
				result = e.getMessage();
			}

			if (pd.isShowing()) {
				pd.dismiss();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A null result, such as from an exception without a message, becomes "Unknown
				// Error!" and goes to the generic error path.
				if (result == null) {
					result = "Unknown Error!";
				}

				// Signed in, or offline mode
				if (result.trim().equals("") || result.trim().startsWith("Offline")) {
					// A whitespace-only result counts as signed in, but "Connected" is "Yes" only
					// when the untrimmed result is exactly empty; for example " " or "Offline"
					// gives "No".
					final SecurePreferences securePreferences = new SecurePreferences(EvremexCloudActivity.this);
					final Intent intent = new Intent(EvremexCloudActivity.this, DashboardActivity.class);
					intent.putExtra("Username", mUserName);
					intent.putExtra("Password", "");
					intent.putExtra("WSUrl", "");
					intent.putExtra("DBServer", "");
					intent.putExtra("DBName", mDBName);
					intent.putExtra("Platform", "");
					intent.putExtra("Storage", "");
					// -1 when no record count has been stored.
					intent.putExtra("Records", securePreferences.getInt("Records", -1));
					intent.putExtra("Alias", "");
					intent.putExtra("CredentialName", "");
					intent.putExtra("WebserviceVersion", wsVersion);
					// A non-numeric interval makes Long.valueOf throw, which lands in the catch
					// below and shows an error that closes the activity.
					intent.putExtra("AutoSyncInterval", Long.valueOf(autoSyncInterval));
					intent.putExtra("Base64Updates", base64Updates);
					intent.putExtra("Connected", result.equals("") ? "Yes" : "No");
					intent.putExtra("init", "yes");
					Global.startedApp = true;
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					// Finishing removes the sign-in screen, so back from the dashboard does not
					// return here.
					finish();
				} else {
					// Exact, case-sensitive comparisons against the result string; anything else
					// goes to the generic error.
					if (result.equals("Invalid Login")) {
						// Sign-in failed - Return to Sign-in Page
						AlertDialog message = Common.getSimpleAlertDialog(EvremexCloudActivity.this, getResources().getString(R.string.not_signed_in), getResources().getString(R.string.redirect));
						message.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Remove the user/password
								SecurePreferences securePreferences = new SecurePreferences(EvremexCloudActivity.this);
								// Saved user and password are removed only when AutoLogin is off.
								if (!securePreferences.getBoolean("AutoLogin", false)) {
									SecurePreferences.Editor editor = securePreferences.edit();
									editor.removeEncrypted("EncryptedUser");
									editor.removeEncrypted("EncryptedPassword");
									editor.commit();
								}

								// Go back to the sign-in page
								Intent intent = new Intent(EvremexCloudActivity.this, EvremexCloudActivity.class);
								// CLEAR_TOP with this same class clears activities above an
								// existing instance, so the sign-in flow starts again.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						});
						message.show();
					} else if (result.equals("Invalid Certificate")) {
						// Retrying needs a new task object, because an AsyncTask instance can
						// execute only once.
						Common.OnInvalidCertificateAcceptance onInvalidCertificateAcceptance = new Common.OnInvalidCertificateAcceptance() {
							@Override
							public void accepted() {
								// User has accepted the invalid certificate; log in again.
								new LoginTask().execute();
							}
						};
						Common.getInvalidCertificateAlertDialog(EvremexCloudActivity.this, onInvalidCertificateAcceptance).show();
					} else {
						// Anything else? Sign in error; show what it is
						// Use the exception as the error message
						throw new Exception(result);
					}
				}
			} catch (Exception e) {
				// Any other result reaches here as the exception message, is shown to the user,
				// and the activity closes once the message is dismissed.
				AlertDialog errorDialog = Common.getSimpleAlertDialog(EvremexCloudActivity.this, getResources().getString(R.string.error), e.getMessage());
				errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Closes this activity only after the user dismisses the error.
						finish();
					}
				});
				errorDialog.show();
			}
		}

	}

}
