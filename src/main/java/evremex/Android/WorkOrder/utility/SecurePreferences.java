/*
 * Wraps one private SharedPreferences file and passes plain reads and writes straight through,
 * while getDecryptedString and Editor.putEncryptedString turn a string into AES-GCM and back. Both
 * paths get the AES key from getKey, which creates it and commits it into the same file the first
 * time it is needed. Writes go through an Editor from edit() and take effect only at its commit,
 * except that a first key is committed at once by getKey.
 */
package evremex.Android.WorkOrder.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import evremex.Android.WorkOrder.Global;

/**
 * The app's preferences (file Global.PREFS_NAME). Plain values are kept as they are; values written
 * with putEncryptedString are kept AES/GCM encrypted as Base64 of IV + cipher text, under the key
 * given. The AES key is made at random on first use and kept in the same private file.
 */
public class SecurePreferences {

	/**
	 * Preference name under which the Base64 of the AES key is stored, beside the app's own
	 * values.
	 */
	private static final String KEY_PREF = "SecurePreferencesKey";
	private static final String CIPHER = "AES/GCM/NoPadding";
	/**
	 * A 12-byte IV is put before each stored value, and doFinal appends the 128-bit GCM tag after
	 * the cipher text. A 5-byte UTF-8 value thus stores 12 + 5 + 16 = 33 bytes, which is 44 Base64
	 * characters.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final SharedPreferences mPrefs;

	public SecurePreferences(Context context) {
		mPrefs = context.getSharedPreferences(Global.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}

	/**
	 * The default also comes back when the stored value cannot be decrypted.
	 */
	public String getDecryptedString(String key, String defValue) {
		// Reading with a null default tells a missing key apart from a stored value.
		String value = mPrefs.getString(key, null);
		if (value == null)
			return defValue;
		try {
			byte[] data = Base64.decode(value, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The IV is read from the first IV_LENGTH bytes of the stored data, and the rest is
			// cipher text plus tag. doFinal checks the tag, so a changed value or a different key
			// throws a GeneralSecurityException and the default is returned.
			cipher.init(Cipher.DECRYPT_MODE, getKey(mPrefs), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// Bad Base64, or data shorter than the IV, raises IllegalArgumentException and also
			// ends here.
			return defValue;
		}
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return mPrefs.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return mPrefs.getLong(key, defValue);
	}

	/**
	 * A copy, so the caller may change it.
	 */
	public Set<String> getStringSet(String key, Set<String> defValues) {
		Set<String> values = mPrefs.getStringSet(key, null);
		return values == null ? defValues : new HashSet<String>(values);
	}

	public boolean contains(String key) {
		return mPrefs.contains(key);
	}

	public Editor edit() {
		return new Editor(mPrefs.edit());
	}

	/**
	 * Static and synchronized so that two first calls cannot each make a different key and
	 * overwrite one another. The key is 32 random bytes, so AES-256, and it is committed
	 * synchronously before it is used.
	 */
	private static synchronized SecretKeySpec getKey(SharedPreferences prefs) {
		String stored = prefs.getString(KEY_PREF, null);
		if (stored == null) {
			byte[] key = new byte[32];
			new SecureRandom().nextBytes(key);
			stored = Base64.encodeToString(key, Base64.NO_WRAP);
			prefs.edit().putString(KEY_PREF, stored).commit();
		}
		return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
	}

	/**
	 * An inner class, so putEncryptedString can reach the outer mPrefs for the key. Each method
	 * returns this for chaining, and nothing is written until commit.
	 */
	public class Editor {
		private final SharedPreferences.Editor mEditor;

		private Editor(SharedPreferences.Editor editor) {
			mEditor = editor;
		}

		public Editor putString(String key, String value) {
			mEditor.putString(key, value);
			return this;
		}

		/**
		 * Null removes the key, as SharedPreferences.Editor.putString does.
		 */
		public Editor putEncryptedString(String key, String value) {
			if (value == null)
				return remove(key);
			try {
				byte[] iv = new byte[IV_LENGTH];
				// A fresh random IV is made for every write, because GCM must not reuse an IV
				// under the same key.
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance(CIPHER);
				cipher.init(Cipher.ENCRYPT_MODE, getKey(mPrefs), new GCMParameterSpec(TAG_BITS, iv));
				byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
				byte[] data = new byte[IV_LENGTH + encrypted.length];
				System.arraycopy(iv, 0, data, 0, IV_LENGTH);
				System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
				mEditor.putString(key, Base64.encodeToString(data, Base64.NO_WRAP));
			} catch (GeneralSecurityException e) {
				// Unlike reads, which fall back to a default, an encryption failure is thrown on
				// as unchecked, so the value is never stored in plain form.
				throw new IllegalStateException(e);
			}
			return this;
		}

		public Editor putBoolean(String key, boolean value) {
			mEditor.putBoolean(key, value);
			return this;
		}

		public Editor putInt(String key, int value) {
			mEditor.putInt(key, value);
			return this;
		}

		public Editor putLong(String key, long value) {
			mEditor.putLong(key, value);
			return this;
		}

		public Editor putStringSet(String key, Set<String> values) {
			mEditor.putStringSet(key, values);
			return this;
		}

		public Editor remove(String key) {
			mEditor.remove(key);
			return this;
		}

		public Editor removeEncrypted(String key) {
			mEditor.remove(key);
			return this;
		}

		/**
		 * Blocks until the changes are written and reports success. This Editor offers no other
		 * way for its changes to reach the file.
		 */
		public boolean commit() {
			return mEditor.commit();
		}
	}
}
