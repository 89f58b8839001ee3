/*
 * Provides AES-GCM encryption keyed by a password string, plus ECB decryption, hex helpers, ROT13
 * and SHA-256. Loading the class runs a one-time migration when a version value in the SDK
 * preferences is not "2". It decrypts the stored user ID with ECB and clears that store. It then
 * writes the ID back under GCM with the version set to "2" and clears or rewrites related
 * preference stores. GCM output has the form hex IV, a dash, then hex ciphertext, and decryptGcm
 * splits it apart again.
 */
package jp.valdelix.sdk.common.adid;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.analytics.ads.AnalysisConstants;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.ServiceTypes.AppContextSource;
import ad.promo.RecommendSettings;
import app.reward.RewardConfig;

/**
 * ADID用暗号化ユーティリティ。<br>
 * 本クラスが初期化されたらさっさと暗号化形式を変換。以降の暗号化はAESのみにする
 * 
 */
@SuppressLint("ApplySharedPref")
public class CryptoUtils {

	/**
	 * AES暗号化キー(シード)
	 */
	private static final String AUID_FILE_KEY = "YOUR_AES_KEY";

	/**
	 * Set only after a migration pass that found the preferences, so a load with no preferences
	 * available migrates nothing.
	 */
	private static boolean initialized = false;

	// 起動時に一度だけ実行
	static {
		if (!initialized) {
			SharedPreferences prefs = CommonUtil.getSharedPreferences(AppContextSource.SDK_VALDELIX);
			if (prefs == null) {
				AppLog.logMessage("####### Context is null.");
				(new Exception()).printStackTrace();
			}
			else {
				String verVal = prefs.getString("49DBDDA1F6D2617B78C7F70DEF494BF6", null);
				if (!"2".equals(verVal)) {

					String storedUserId = null;
					String userId = null;
					if ("2".equals(verVal)) {
						// GCM形式の値を復号
						storedUserId = prefs.getString(SdkConfig.getUserIdKey(), null);
						if (storedUserId != null) {
							userId = decryptGcm(AUID_FILE_KEY, storedUserId);
						}
					}
					else {
						// ECB形式の値を復号
						storedUserId = prefs.getString("876293D0801C6FF99A4FC4A4F4C885CD", null);
						if (storedUserId != null) {
							userId = decryptEcb(AUID_FILE_KEY, storedUserId);
						}
					}

					SharedPreferences.Editor edit = prefs.edit();
					// clear() wipes every key in this store before the re-encrypted ID and the
					// version value are put back, so all other values there are lost.
					edit.clear();
					if (userId != null) {
						String reencryptedUserId = encrypt(AUID_FILE_KEY, userId);
						edit.putString(SdkConfig.getUserIdKey(), reencryptedUserId);

						AppLog.logMessage("####### encryption changed: " + storedUserId + " ==> " + reencryptedUserId);
					}
					edit.putString("49DBDDA1F6D2617B78C7F70DEF494BF6", "2");
					// commit() writes synchronously, which the class-level ApplySharedPref
					// suppression allows.
					edit.commit();

					// AnalysisSDKの値のうちAnFirstBootを救済する
					SharedPreferences analysisPrefs = CommonUtil.getSharedPreferences(AnalysisConstants.analysisType);
					if (analysisPrefs != null) {
						String decFirstBootVal = analysisPrefs.getString("AnFirstBoot", null);
						SharedPreferences.Editor analysisEdit = analysisPrefs.edit();
						analysisEdit.clear();
						// The old AnFirstBoot value is never decrypted; its mere presence causes a
						// freshly encrypted "1" to be written after the store is cleared.
						if (decFirstBootVal != null) {
							String encFirstBootVal = encrypt(AnalysisConstants.getFirstBootKey(), "1");
							analysisEdit.putString("AnFirstBoot", encFirstBootVal);
						}
						analysisEdit.commit();
					}

					// SDK値も消しておく
					if (userId != null) {
						// The reward and recommend stores are cleared only when a user ID was
						// recovered.
						prefs = CommonUtil.getSharedPreferences(RewardConfig.sdkType);
						SharedPreferences.Editor editor = prefs.edit();
						editor.clear();
						editor.commit();
						prefs = CommonUtil.getSharedPreferences(RecommendSettings.recommendType);
						editor = prefs.edit();
						editor.clear();
						editor.commit();
					}
				}
				initialized = true;
			}
		}
	}

	/**
	 * ROT13による文字列符号化
	 * 
	 * @param input
	 *            入力文字列
	 * @return 符号化された文字列
	 */
	public static String rot13(String input) {
		StringBuilder result = new StringBuilder();
		char c;
		for (int i = 0; i < input.length(); i++) {
			c = input.charAt(i);
			// Letters move 13 places within their own case, e.g. 'a' to 'n' and 'N' to 'A'; other
			// characters pass through, so applying it twice gives back the input.
			if (c >= 'a' && c <= 'm')
				c += 13;
			else if (c >= 'A' && c <= 'M')
				c += 13;
			else if (c >= 'n' && c <= 'z')
				c -= 13;
			else if (c >= 'N' && c <= 'Z')
				c -= 13;
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * 最新暗号化を利用して復号化する。
	 * 
	 * @param password
	 * @param value
	 * @return
	 */
	public static String decryptValue(String password, String value) {

		return decryptGcm(password, value);
	}

	private static void appendHexByte(StringBuffer buf, byte b) {
		final String DIGITS = "0123456789ABCDEF";
		// High nibble then low nibble in upper case; the 0x0f mask undoes sign extension, so byte
		// -1 gives "FF".
		buf.append(DIGITS.charAt((b >> 4) & 0x0f)).append(DIGITS.charAt(b & 0x0f));
	}

	private static byte[] padKey16(byte[] key) {
		byte[] padded = new byte[16];
		for (int i = 0; i < padded.length; i++) {
			// Builds a 16-byte AES-128 key. Bytes past 16 are dropped and a short key is padded
			// with ASCII '0', so "abc" becomes "abc0000000000000".
			padded[i] = ((key.length >= (i + 1)) ? key[i] : (byte) '0');
		}
		return padded;
	}

	/**
	 * 文字列のSHA-256ハッシュ値を取得します。
	 * 
	 * @param input
	 *            算出対象の文字列
	 * @return ハッシュ値
	 */
	public static String sha256Hex(String input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = input.getBytes("UTF-8");
			// Yields 64 upper-case hex characters, or null after logging any failure.
			return toHex(digest.digest(bytes));
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return null;
	}

	/**
	 * ECB暗号による文字列復号化
	 * 
	 * @param password
	 *            パスワード
	 * @param cipherText
	 *            hex符号化された暗号文章
	 * @return 復号化された文字列
	 */
	public static String decryptEcb(String password, String cipherText) {
		try {
			byte[] keyBytes = padKey16(password.getBytes("UTF-8"));
			byte[] encrypted = hexToBytes(cipherText);

			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] decrypted = cipher.doFinal(encrypted);
			return new String(decrypted);
		} catch (Exception e) {
			AppLog.logException(e);
		}
		// Any failure, such as a wrong key or bad padding, is logged and yields null.
		return null;
	}

	/**
	 * バイト配列をhex文字列に変換します。
	 * 
	 * @param bytes バイト配列
	 * @return hex文字列
	 */
	private static String toHex(byte[] bytes) {
		// A null array yields an empty string instead of throwing.
		if (bytes == null) {
			return "";
		}

		StringBuffer buffer = new StringBuffer(2 * bytes.length);
		for (byte b : bytes) {
			appendHexByte(buffer, b);
		}
		return buffer.toString();
	}

	/**
	 * AES暗号による文字列復号化
	 * 
	 * @param password
	 *            パスワード
	 * @param cipherText
	 *            '-'で繋ぐ作りで、最初はIV,後ろは暗号文章が仕様
	 * @return 復号化された文字列
	 */
	public static String decryptGcm(String password, String cipherText) {
		try {
			// Expects "IVHEX-CIPHERHEX". Text after a second dash is ignored, and a value without
			// a dash throws on vals[1], so null is returned.
			String[] vals = cipherText.split("-", 0);
			byte[] keyBytes = padKey16(password.getBytes("UTF-8"));
			byte[] iv = hexToBytes(vals[0]);
			byte[] encrypted = hexToBytes(vals[1]);

			IvParameterSpec gcmspec = new IvParameterSpec(iv);
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, gcmspec);
			byte[] decrypted = cipher.doFinal(encrypted);
			return new String(decrypted);
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return null;
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Two characters make each byte, e.g. "0AFF" gives {10, -1}. An odd trailing character
			// is ignored, and non-hex text throws NumberFormatException.
			bytes[i] = (byte) Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).intValue();
		}
		return bytes;
	}

	/**
	 * AES暗号化
	 * 
	 * @param password
	 *            パスワード
	 * @param plainText
	 *            平文
	 * @return 暗号化された文字列
	 */
	@SuppressLint("TrulyRandom")
	public static String encrypt(String password, String plainText) {

		return encryptGcm(password, plainText);
	}

	/**
	 * AES暗号化(GCMモジュール)
	 * 
	 * @param password
	 *            パスワード
	 * @param plainText
	 *            平文
	 * @return 暗号化された文字列
	 */
	public static String encryptGcm(String password, String plainText) {
		// A null plaintext is encrypted as the empty string, so null comes back only when
		// encryption fails.
		if (plainText == null)
			plainText = "";
		try {
			byte[] keyBytes = padKey16(password.getBytes("UTF-8"));
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// No IV is supplied, so the cipher generates one and the same plaintext encrypts
			// differently each time; getIV then returns that IV for the prefix.
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
			return toHex(cipher.getIV()) + "-" + toHex(encrypted);
		} catch (Exception e) {
			AppLog.logException(e);
			return null;
		}
	}
}
