package evremex.Android.WorkOrder.utility;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * Writes an application/x-www-form-urlencoded upload body: name=value pairs joined by '&', the
 * file last as one more field whose value is the URL-encoded Base64 (NO_WRAP) of its bytes.
 */
public class WebServiceWriter {

	private static final String LOG_TAG = "WebServiceWriter";

	/**
	 * A multiple of 3, so the Base64 of each chunk has no padding and the pieces join into the
	 * Base64 of the whole file.
	 */
	private static final int CHUNK_SIZE = 3 * 1024;

	private final OutputStream mStream;
	private OutputStream mOut;
	private boolean mFirstField = true;

	public WebServiceWriter(OutputStream os) {
		mStream = os;
		mOut = new BufferedOutputStream(os);
	}

	/**
	 * A null value is written as empty.
	 */
	public void writeNameValuePair(String name, String value) throws IOException {
		writeFieldName(name);
		if (value != null) {
			writeAscii(URLEncoder.encode(value, "UTF-8"));
		}
	}

	public void writeFileToStream(String paramName, File file) throws IOException {
		writeFieldName(paramName);
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[CHUNK_SIZE];
			int filled = 0;
			int read;
			// Only the last chunk may be shorter than CHUNK_SIZE, so the buffer is filled up
			// before it is encoded.
			while ((read = in.read(buffer, filled, buffer.length - filled)) != -1) {
				filled += read;
				if (filled == buffer.length) {
					writeBase64(buffer, filled);
					filled = 0;
				}
			}
			if (filled > 0) {
				writeBase64(buffer, filled);
			}
		} finally {
			in.close();
		}
	}

	private void writeFieldName(String name) throws IOException {
		if (!mFirstField) {
			mOut.write('&');
		}
		mFirstField = false;
		writeAscii(URLEncoder.encode(name, "UTF-8"));
		mOut.write('=');
	}

	private void writeBase64(byte[] buffer, int length) throws IOException {
		writeAscii(URLEncoder.encode(Base64.encodeToString(buffer, 0, length, Base64.NO_WRAP), "UTF-8"));
	}

	private void writeAscii(String s) throws IOException {
		mOut.write(s.getBytes("US-ASCII"));
	}

	public void flush() throws IOException {
		mOut.flush();
	}

	/**
	 * Safe to call more than once and after a failed write: errors while closing are only logged,
	 * since what is left of a failed request cannot be sent any more.
	 */
	public void close() throws IOException {
		if (mOut == null) {
			return;
		}
		OutputStream out = mOut;
		mOut = null;
		try {
			out.flush();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error", e);
		}
		try {
			mStream.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error", e);
		}
	}
}
