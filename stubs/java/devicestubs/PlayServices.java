package devicestubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the device's Google Play services app, as GoogleApiAvailability reports it: a run
 * sets present to have them; absent (as at start), the library gives its own answer, missing.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServices {
	public static boolean present;

	@RealObject
	GoogleApiAvailability real;

	@Implementation
	public int isGooglePlayServicesAvailable(Context ctx) {
		return present ? ConnectionResult.SUCCESS : reflector(Api.class, real).isGooglePlayServicesAvailable(ctx);
	}

	@ForType(GoogleApiAvailability.class)
	interface Api {
		@Direct
		int isGooglePlayServicesAvailable(Context ctx);
	}
}
