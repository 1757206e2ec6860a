/*
 * Builds the sign-in address for an OpenID Connect implicit-flow request and stores the ID and
 * access tokens returned in the redirect fragment. Each instance makes its own random state and
 * nonce. The fragment must therefore go to parseUrlFragment on the same instance that built the
 * URL, because any other instance has a different state and stores no tokens.
 */
package evremex.Android.WorkOrder.data;

import android.content.Context;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

import evremex.Android.WorkOrder.utility.SecurePreferences;

public class EvremexCloud {

	/**
	 * State and nonce are each a random UUID with its hyphens removed, giving 32 hex characters
	 * that stay fixed for the instance's life.
	 */
	private String mClientId, mState, mNonce;
	private String CloudURL;
	
	public EvremexCloud() {
		super();
		mState = UUID.randomUUID().toString().replace("-", "");
		mNonce = UUID.randomUUID().toString().replace("-", "");
	}
	
	public EvremexCloud(String clientId, String cloudUrl) {
		super();
		mClientId = clientId;
		CloudURL = cloudUrl;
		mState = UUID.randomUUID().toString().replace("-", "");
		mNonce = UUID.randomUUID().toString().replace("-", "");
	}
	
	public String getCloudURL()
	{
		return CloudURL;
	}

	public String getEvremexCloudUrl() {

		// The client id gets a fixed suffix, so "abc" becomes "abc_yardimaint".
		String client_id = String.format("%s_yardimaint", mClientId);
		String url = String.format("%s/yAuth2/identity/connect/authorize",
				CloudURL);

		HashMap<String, String> par = new HashMap<String, String>();
		par.put("client_id", client_id);
		par.put("response_type", "id_token token");
		par.put("scope", "openid VoyagerAPI");
		par.put("redirect_uri", "yardimaint://yardicloud");
		par.put("response_mode", "fragment");
		par.put("state", mState);
		par.put("nonce", mNonce);

		StringBuilder pars = new StringBuilder();

		// Parameter order follows HashMap iteration and is not fixed. The first pair opens with
		// "?", each later pair with "&", and every name and value is UTF-8 URL-encoded.
		for (String key : par.keySet()) {
			pars.append(pars.length() == 0 ? "?" : "&");
			try {
				pars.append(URLEncoder.encode(key, "UTF-8"));
			} catch (Exception e) {
			}
			pars.append("=");
			try {
				pars.append(URLEncoder.encode(par.get(key), "UTF-8"));
			} catch (Exception e) {
			}
		}

		return url + pars.toString();
	}
		
	/**
	 * Stores the tokens of the sign-in page's redirect. A redirect whose state is not the one this
	 * request sent stores none, so the login that follows is refused.
	 */
	public void parseUrlFragment(Context context, String urlFragment)
	{
		String token = "";
		String atoken = "";
		HashMap<String, String> par = new HashMap<String, String>();
		if (urlFragment != null) {
			// A piece that does not split into exactly one name and one value, such as "a=b=c", is
			// dropped, and a repeated name keeps its last value.
			String[] p = urlFragment.split("\\&");
			for (String tk : p) {
				String[] pv = tk.split("\\=");
				if (pv.length == 2) {
					par.put(pv[0], pv[1]);
				}
			}
		}
		try {
			if (!mState.equals(par.get("state")))
				throw new Exception("State mismatch");
			// A missing id_token or access_token makes decode throw. Whatever was decoded before
			// that point is still written below.
			token = URLDecoder.decode(par.get("id_token"), "UTF-8");
			atoken = URLDecoder.decode(par.get("access_token"), "UTF-8");
		} catch (Exception e) {
		}
		
		SecurePreferences.Editor editor = new SecurePreferences(context).edit();
        editor.putEncryptedString("IdToken", token);
        editor.putEncryptedString("AccessToken", atoken);
        editor.commit();
	}
}
