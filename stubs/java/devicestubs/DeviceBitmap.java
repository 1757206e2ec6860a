package devicestubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/** Stands in for Bitmap.createBitmap as on a device, where a mutable source is copied rather than handed back. */
@Implements(Bitmap.class)
public class DeviceBitmap extends ShadowLegacyBitmap {
	@Implementation
	protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
		if (source.isMutable() && x == 0 && y == 0 && width == source.getWidth() && height == source.getHeight() && (m == null || m.isIdentity()))
			return source.copy(source.getConfig(), true);
		return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, m, filter);
	}
}
