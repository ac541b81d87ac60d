/*
 * Builds an encrypted account-deletion request body and provides the helpers it uses: a GMT date
 * string, a character XOR, AES-CTR encryption and decryption, and Base64 conversion. The payload
 * method formats the timestamp as a date string and XORs the seed with it to make the AES key. It
 * then serializes the request as JSON, encrypts it under a fresh random 16-byte IV, and wraps the
 * Base64 IV and ciphertext in an outer JSON object. All logging is gated by one static flag shared
 * by every instance and every static method.
 */
package com.calranor.privacycore;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptionHelper
{
	public EncryptionHelper()
	{
		Logger.logVerbose(debugLog, "[EncryptionHelper] ctor");
		// Each construction calls loadLibrary; later calls for a library already loaded return
		// without loading it again.
		System.loadLibrary("MxPrivacyCore");
	}

	/**
	 * Static, so SetDebugLog on any instance switches logging for all instances and for the static
	 * methods; it is off by default.
	 */
	private static boolean debugLog = false;

	private static final String CipherAlgorithm = "AES";
	/**
	 * CTR with no padding makes AES act as a stream cipher: the ciphertext has the same byte
	 * length as the plaintext, and decryption needs the same key and IV.
	 */
	private static final String CipherTransformation = "AES/CTR/NoPadding";

	@NonNull
	public static	String ConvertToRfc7231()
	{
		// Uses the current device time.
		return ConvertToRfc7231(Calendar.getInstance().getTime());
	}

	@NonNull
	public static	String ConvertToRfc7231(long seconds)
	{
		Logger.logVerbose(debugLog, "[EncryptionHelper] ConvertToRfc7231");
		// The argument is in seconds since the epoch; multiplying by 1000 gives the milliseconds
		// Date expects, so 1,700 becomes 1,700,000 ms.
		return ConvertToRfc7231(new Date(seconds * 1000));
	}

	@NonNull
	public static	String ConvertToRfc7231(@NonNull final Date date)
	{
		// SimpleDateFormat is not thread-safe, so each call builds its own instance. Locale.ROOT
		// keeps the day and month text independent of the device locale.
		DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZ", Locale.ROOT);
		// Forcing GMT makes one instant give the same text on every device; the payload key is
		// derived from this exact text.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		return format.format(date);
	}

	@NonNull
	public static String	CreateHoustonDeleteAccountRequestPayload(int gameId,
																													 @NonNull String seed,
																													 long timestamp,
																													 @NonNull String appId,
																													 @NonNull String userIdType,
																													 @NonNull String userId,
																													 boolean isTest)
		throws InvalidAlgorithmParameterException,
					 InvalidKeyException,
					 NoSuchAlgorithmException,
					 BadPaddingException,
					 IllegalBlockSizeException,
					 NoSuchPaddingException,
					 JSONException
	{
		// Delegates with no second game id, so no "game" service is added.
		return CreateHoustonDeleteAccountRequestPayload(gameId, seed, timestamp, appId, userIdType, userId, isTest, null, null);
	}

	/*
		"gameId2" and "data" are optional; "data" holds key/value pairs added to the "game" service.
	 */
	@NonNull
	public static String	CreateHoustonDeleteAccountRequestPayload(int gameId,
																													 @NonNull String seed,
																													 long timestamp,
																													 @NonNull String appId,
																													 @NonNull String userIdType,
																													 @NonNull String userId,
																													 boolean isTest,
																													 String gameId2,
																													 String[] data)
		throws InvalidAlgorithmParameterException,
					 InvalidKeyException,
					 NoSuchAlgorithmException,
					 BadPaddingException,
					 IllegalBlockSizeException,
					 NoSuchPaddingException,
					 JSONException
	{
		Logger.logVerbose(debugLog, "[EncryptionHelper] CreateHoustonDeleteAccountRequestPayload for [" + appId + "] " + userIdType + " = " + userId);

		// The key comes from the same timestamp that is written into the JSON, so the key and the
		// body refer to one instant.
		String			date = ConvertToRfc7231(timestamp);

		Logger.logVerbose(debugLog, "[EncryptionHelper] date: " + date);

		// The key has the seed's length. For an ASCII seed, each XORed character stays below 128
		// and becomes one byte, so the seed must be 16, 24 or 32 characters or Cipher.init throws
		// InvalidKeyException.
		String			key = XorStrings(seed, date);

		JSONObject	json = new JSONObject();

		json.put("timestamp", timestamp);
		json.put("platform", "Google");

		JSONObject	services = new JSONObject();
		JSONObject	service = new JSONObject();

		service.put("appId", appId);
		service.put("idType", userIdType);
		service.put("id", userId);
		// Stored as the strings "true" or "false", not as a JSON boolean.
		service.put("isTest", isTest ? "true" : "false");

		services.put("bi", service);

		// The game service is added only for a non-null, non-empty gameId2; otherwise data is
		// ignored.
		if (gameId2 != null && !gameId2.equals("")) {
			JSONObject	game2 = new JSONObject();

			game2.put("id", gameId2);

			if (data != null) {
				// data is read as name, value pairs. Stopping before length - 1 drops an unpaired
				// last element, so [a, 1, b] adds only a = 1. A repeated name keeps the later
				// value.
				for (int i = 0; i < data.length - 1; i += 2) {
					game2.put(data[i], data[i + 1]);
				}
			}

			services.put("game", game2);
		}

		json.put("services", services);

		String			bi = json.toString();

		Logger.logVerbose(debugLog, "[EncryptionHelper] bi: " + bi);

		// 16 bytes is the AES block size that the CTR IV must have. A new random IV per payload
		// keeps the keystream from repeating under the same key.
		byte[]			iv = new byte[16];

		new SecureRandom().nextBytes(iv);

		byte[]			bi_encrypted = Encrypt(iv, key, bi);

		String			iv64 = ToBase64(iv);
		String			bi64 = ToBase64(bi_encrypted);

		// The outer object is not encrypted: gameId and platform are plain, while iv and data
		// carry Base64 text.
		JSONObject	payload = new JSONObject();

		payload.put("gameId", gameId);
		payload.put("iv", iv64);
		payload.put("data", bi64);
		payload.put("platform", "Google");

		return payload.toString();
	}

	/**
	 * Reverses Encrypt: the key text becomes ASCII bytes, and the output bytes are read back as
	 * UTF-8 because Encrypt encoded the plaintext that way. With no padding, a wrong key or IV
	 * yields wrong text rather than a BadPaddingException.
	 */
	@NonNull
	public static String	Decrypt(@NonNull byte[] iv,
																@NonNull String key,
																@NonNull byte[] encrypted)
		throws InvalidAlgorithmParameterException,
					 InvalidKeyException,
					 NoSuchAlgorithmException,
					 BadPaddingException,
					 IllegalBlockSizeException,
					 NoSuchPaddingException
	{
		byte[]	key_bytes = key.getBytes(StandardCharsets.US_ASCII);
		Cipher	cipher = Cipher.getInstance(CipherTransformation);

		cipher.init(Cipher.DECRYPT_MODE,
								new SecretKeySpec(key_bytes, CipherAlgorithm),
								new IvParameterSpec(iv));

		byte[]	decrypted = cipher.doFinal(encrypted);

		return new String(decrypted, StandardCharsets.UTF_8);
	}

	@NonNull
	public static byte[]	Encrypt(@NonNull byte[] iv,
																@NonNull String key,
																@NonNull String decrypted)
		throws InvalidAlgorithmParameterException,
					 InvalidKeyException,
					 NoSuchAlgorithmException,
					 BadPaddingException,
					 IllegalBlockSizeException,
					 NoSuchPaddingException
	{
		// Under US_ASCII, any key character above 127 is encoded as '?'.
		byte[]	key_bytes = key.getBytes(StandardCharsets.US_ASCII);
		byte[]	decrypted_bytes = decrypted.getBytes(StandardCharsets.UTF_8);
		Cipher	cipher = Cipher.getInstance(CipherTransformation);

		cipher.init(Cipher.ENCRYPT_MODE,
								new SecretKeySpec(key_bytes, CipherAlgorithm),
								new IvParameterSpec(iv));
		return cipher.doFinal(decrypted_bytes);
	}

	@NonNull
	public static byte[] FromBase64(@NonNull String base64)
	{
		// Inverse of ToBase64(byte[]); the input is standard-alphabet Base64.
		return Base64.decode(base64.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	@NonNull
	public static String ToBase64(@NonNull String decrypted)
	{
		// Encodes the text's UTF-8 bytes. NO_WRAP keeps the output on one line with no trailing
		// newline, so it fits inside a JSON string.
		return Base64.encodeToString(decrypted.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	@NonNull
	public static String ToBase64(@NonNull byte[] encrypted)
	{
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	/**
	 * The result has s0's length, and s1 repeats cyclically: s0 = abcd with s1 = xy gives a^x,
	 * b^y, c^x, d^y. s1 must be non-empty, because i % 0 throws ArithmeticException.
	 */
	@NonNull
	public static String XorStrings(@NonNull String s0, @NonNull String s1)
	{
		char[]	s0_char = s0.toCharArray();
		char[]	s1_char = s1.toCharArray();
		int			l0 = s0_char.length;
		int			l1 = s1_char.length;
		char[]	result = new char[l0];

		for (int i = 0; i < l0; i++) {
			result[i] = (char)(s0_char[i] ^ s1_char[i % l1]);
		}

		return new String(result);
	}

	public void	SetDebugLog(boolean value)
	{
		// Writes the static flag, so the change reaches every instance.
		debugLog = value;
	}

}
