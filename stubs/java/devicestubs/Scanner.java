package devicestubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.ImageFormat;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the device's camera and the barcode reader of Google Play services (the vision
 * BarcodeDetector, whose native part is downloaded by Play services): the detector is
 * operational and finds the barcode a run holds up to the camera in each frame; a started
 * CameraSource hands its detector a frame about every 66 ms from its own thread, as the camera
 * does; a SurfaceView's surface is created when the view is attached to its window, as the
 * display does.
 */
public class Scanner {

	/** The text of the barcode held up to the camera (a Code 128 label), or null. */
	public static volatile String heldUp;

	private static final Map<CameraSource, Detector<?>> detectors = new WeakHashMap<>();

	@Implements(BarcodeDetector.class)
	public static class Reader {
		@Implementation
		public boolean isOperational() {
			return true;
		}

		@Implementation
		public SparseArray<Barcode> detect(Frame frame) {
			SparseArray<Barcode> found = new SparseArray<>();
			String text = heldUp;
			if (text != null) {
				Barcode b = new Barcode();
				b.format = Barcode.CODE_128;
				b.valueFormat = Barcode.TEXT;
				b.rawValue = text;
				b.displayValue = text;
				found.put(0, b);
			}
			return found;
		}
	}

	@Implements(CameraSource.Builder.class)
	public static class Lens {
		@RealObject
		CameraSource.Builder real;

		@Implementation
		public CameraSource build() throws IllegalAccessException {
			CameraSource source = reflector(BuilderApi.class, real).build();
			for (Field f : CameraSource.Builder.class.getDeclaredFields())
				if (Detector.class.isAssignableFrom(f.getType())) {
					f.setAccessible(true);
					synchronized (detectors) {
						detectors.put(source, (Detector<?>) f.get(real));
					}
				}
			return source;
		}
	}

	@ForType(CameraSource.Builder.class)
	interface BuilderApi {
		@Direct
		CameraSource build();
	}

	@Implements(CameraSource.class)
	public static class Camera {
		@RealObject
		CameraSource real;
		private Thread frames;

		@Implementation
		public CameraSource start(SurfaceHolder holder) {
			Detector<?> detector;
			synchronized (detectors) {
				detector = detectors.get(real);
			}
			frames = new Thread(() -> {
				try {
					while (!Thread.interrupted()) {
						detector.receiveFrame(new Frame.Builder().setImageData(ByteBuffer.allocate(16 * 16 * 3 / 2), 16, 16, ImageFormat.NV21)
								.setTimestampMillis(System.currentTimeMillis()).build());
						Thread.sleep(66);
					}
				} catch (InterruptedException e) {
					// stopped
				}
			});
			frames.start();
			return real;
		}

		@Implementation
		public void stop() {
			if (frames != null)
				frames.interrupt();
			frames = null;
		}

		@Implementation
		public void release() {
			stop();
			synchronized (detectors) {
				if (detectors.containsKey(real))
					detectors.remove(real).release();
			}
		}
	}

	@Implements(SurfaceView.class)
	public static class Preview extends ShadowSurfaceView {
		@Implementation
		protected void onAttachedToWindow() {
			for (SurfaceHolder.Callback c : new java.util.ArrayList<>(getFakeSurfaceHolder().getCallbacks()))
				c.surfaceCreated(getFakeSurfaceHolder());
		}
	}
}
