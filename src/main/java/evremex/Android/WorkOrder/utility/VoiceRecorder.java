package evremex.Android.WorkOrder.utility;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to an AAC (ADTS) file. One instance serves one recording: start, stop,
 * then checkForIssues.
 */
public class VoiceRecorder {

	private static final String LOG_TAG = "VoiceRecorder";

	private final File mFile;
	private MediaRecorder mRecorder;
	private boolean mStopFailed;

	/**
	 * folderPath must already exist.
	 */
	public VoiceRecorder(String folderPath, String fileName) {
		mFile = new File(folderPath, fileName);
	}

	public void start() throws IOException {
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setOutputFile(mFile.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			// Without the microphone permission, or with the microphone in use, setAudioSource or
			// start throws. The half-made file is not kept.
			mRecorder.release();
			mRecorder = null;
			mFile.delete();
			throw e;
		}
	}

	public void stop() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop throws when nothing was recorded; checkForIssues reports it.
			Log.e(LOG_TAG, "Error", e);
			mStopFailed = true;
		} finally {
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * Call after stop. Throws, after deleting the file, when the recording is missing or empty.
	 */
	public void checkForIssues() throws Exception {
		if (mStopFailed || !mFile.exists() || mFile.length() == 0) {
			mFile.delete();
			throw new Exception("The recording failed and was not saved.");
		}
	}
}
