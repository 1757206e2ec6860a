package devicestubs;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stands in for the device's microphone behind MediaRecorder: while it records, what it hears
 * (SOUND) goes to the output file. A run can make it busy (another app holds it) or silent.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
	/** What the microphone hears (a few AAC frame headers will do). */
	public static final byte[] SOUND = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x02, 0x1F, (byte) 0xFC, 0x21, 0x10, 0x04};
	public static boolean silent;
	public static boolean busy;

	@Implementation
	protected void start() {
		if (busy)
			throw new IllegalStateException("The microphone is in use.");
		super.start();
	}

	@Implementation
	protected void stop() {
		super.stop();
		if (!silent)
			try (OutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(SOUND);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
	}
}
