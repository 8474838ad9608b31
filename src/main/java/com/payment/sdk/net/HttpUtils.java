/*
 * Sends form-encoded POST requests and provides hex and base64 helpers. httpPost builds a
 * key=value body joined by "&" from the map and writes it over HttpURLConnection with 5-second
 * timeouts. It returns the body read by readStream only on HTTP 200, and null otherwise. The
 * base64 decoder uses lookup tables filled in static blocks, strips whitespace in place, decodes
 * the full groups, and then checks the padding of the final group.
 */
package com.payment.sdk.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

public final class HttpUtils {
	/**
	 * Returns null on any non-200 status or any exception, because the catch swallows errors. Keys
	 * and values must be Strings, or the casts throw and the result is also null. Values are
	 * URL-encoded as UTF-8 and keys are sent as they are; pairs follow HashMap iteration order.
	 */
	public static String httpPost(String path, HashMap params) {
		HttpURLConnection connection = null;
		InputStream is = null;
		String result = null;

		try {
			StringBuilder builder = new StringBuilder();
			Set keySet = params.keySet();
			int idx = 0;
			for (Object obj : keySet) {
				String key = (String) obj;

				// The post-increment puts "&" before every pair except the first, so {a=1, b=2}
				// gives "a=1&b=2" in iteration order.
				if ((idx++) > 0) {
					builder.append("&");
				}
				builder.append(String.format("%s=%s", key,
						URLEncoder.encode((String) params.get(key), "utf-8")));
			}

			byte[] data = builder.toString().getBytes();
			URL url = new URL(path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5 * 1000);
			connection.setReadTimeout(5 * 1000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setInstanceFollowRedirects(true);
			connection.connect();

			DataOutputStream dos = new DataOutputStream(
					connection.getOutputStream());
			dos.write(data);
			dos.flush();
			dos.close();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				result = readStream(is);
			}
		} catch (Exception e) {
		} finally {
			// disconnect runs on the success path and the failure path alike.
			if (connection != null)
				connection.disconnect();
		}

		return result;
	}

	/**
	 * Reads to the end of the stream in 1 KB chunks and decodes the bytes with the platform
	 * default charset. Returns null if reading fails.
	 */
	private static String readStream(InputStream inStream) {
		String result = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				bout.write(buffer, 0, len);
			}
			bout.close();
			inStream.close();

			byte[] data = bout.toByteArray();
			result = new String(data);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Writes two lowercase hex digits per byte, then drops one leading '0', so {0x0a, 0xff} yields
	 * "aff" rather than "0aff".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			builder.append(Character.forDigit((b & 0xf0) >>> 4, 16));
			builder.append(Character.forDigit(b & 0x0f, 16));
		}

		return builder.toString().substring(0, 1).equalsIgnoreCase("0") ? builder
				.toString().substring(1) : builder.toString();
	}

	/**
	 * Maps each ASCII char to its 6-bit base64 value, or -1 if it is not a base64 char. The table
	 * covers ASCII only, which is why isBase64Char checks c < 128 before indexing.
	 */
	private static byte[] DECODE_TABLE = new byte[128];

	static {
		for (int i = 0; i < 128; i++) {
			DECODE_TABLE[i] = -1;
		}

		for (int i = 'Z'; i >= 'A'; i--) {
			DECODE_TABLE[i] = (byte) (i - 'A');
		}

		for (int i = 'z'; i >= 'a'; i--) {
			DECODE_TABLE[i] = (byte) (i - 'a' + 26);
		}

		for (int i = '9'; i >= '0'; i--) {
			DECODE_TABLE[i] = (byte) (i - '0' + 52);
		}

		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;
	}

	private static char PAD_CHAR = '=';
	/**
	 * Inverse of DECODE_TABLE: indexes 0-25 hold 'A'-'Z', 26-51 'a'-'z', 52-61 the digits, 62 '+'
	 * and 63 '/'.
	 */
	private static char[] ENCODE_TABLE;

	static {
		int i = 0;
		int j = 0;
		ENCODE_TABLE = new char[64];
		for (i = 0; i <= 25; i++) {
			ENCODE_TABLE[i] = (char) ('A' + i);
		}

		for (i = 26, j = 0; i <= 51; i++, j++) {
			ENCODE_TABLE[i] = (char) ('a' + j);
		}

		for (i = 52, j = 0; i <= 61; i++, j++) {
			ENCODE_TABLE[i] = (char) ('0' + j);
		}

		ENCODE_TABLE[62] = '+';
		ENCODE_TABLE[63] = '/';
	}

	private static boolean isWhitespace(char c) {
		return (c == ' ' || c == '\r' || c == '\n' || c == '\t');
	}

	private static boolean isPadding(char c) {
		return (c == PAD_CHAR);
	}

	private static boolean isBase64Char(char c) {
		return ((c < 128) && (DECODE_TABLE[c] != -1));
	}

	/**
	 * Moves the non-whitespace chars to the front of the array in place and returns their count.
	 * Chars past that count are leftovers and must be ignored.
	 */
	private static int removeWhitespace(char[] data) {
		int newSize = 0;

		if (data != null) {
			for (char ch : data) {
				if (!isWhitespace(ch)) {
					data[newSize++] = ch;
				}
			}
		}

		return newSize;
	}

	/**
	 * Returns null for a length that is not a multiple of four after whitespace removal, or for
	 * any invalid or misplaced char. Empty or whitespace-only input gives a zero-length array, and
	 * null input gives null.
	 */
	public static byte[] base64Decode(String data) {
		final char[] encoded_data;
		byte[] decoded_data = null;
		if (data != null) {
			encoded_data = data.toCharArray();

			int encoded_size = removeWhitespace(encoded_data);
			// 4 chars * 6 bits = 3 bytes * 8 bits
			if (0 != encoded_size % 4) {
				return decoded_data;
			}

			int encoded_groups = encoded_size / 4;
			if (0 == encoded_groups) {
				return new byte[0];
			}

			// Sized for full groups; a padded last group returns a shorter copy instead.
			decoded_data = new byte[encoded_groups * 3];

			int i = 0;
			int j = 0;
			// Every group except the last must hold four base64 chars; '=' fails isBase64Char
			// here.
			for (i = 0, j = 0; i < encoded_groups - 1; i++) {
				char a = encoded_data[j++];
				if (!isBase64Char(a))
					return null;
				char b = encoded_data[j++];
				if (!isBase64Char(b))
					return null;
				char c = encoded_data[j++];
				if (!isBase64Char(c))
					return null;
				char d = encoded_data[j++];
				if (!isBase64Char(d))
					return null;

				byte da = DECODE_TABLE[a];
				byte db = DECODE_TABLE[b];
				byte dc = DECODE_TABLE[c];
				byte dd = DECODE_TABLE[d];

				// Four 6-bit values make 24 bits, split into three bytes. For example, "TWFu"
				// gives 19, 22, 5, 46, which produce 0x4D, 0x61, 0x6E.
				decoded_data[i * 3] = (byte) (da << 2 | db >> 4);
				decoded_data[i * 3 + 1] = (byte) ((db & 0x0f) << 4 | (dc >> 2) & 0x0f);
				decoded_data[i * 3 + 2] = (byte) (dc << 6 | dd);
			}

			// The last group is decoded apart from the loop because it may end in one or two '='
			// pads.
			char a = encoded_data[j++];
			if (!isBase64Char(a))
				return null;
			char b = encoded_data[j++];
			if (!isBase64Char(b))
				return null;
			byte da = DECODE_TABLE[a];
			byte db = DECODE_TABLE[b];
			char c = encoded_data[j++];
			char d = encoded_data[j];

			if (isBase64Char(c) && isBase64Char(d)) {
				byte dc = DECODE_TABLE[c];
				byte dd = DECODE_TABLE[d];
				decoded_data[i * 3] = (byte) (da << 2 | db >> 4);
				decoded_data[i * 3 + 1] = (byte) ((db & 0x0f) << 4 | (dc >> 2) & 0x0f);
				decoded_data[i * 3 + 2] = (byte) (dc << 6 | dd);
				return decoded_data;
			}
			// "xx==" carries one byte, and the low 4 bits of b must be zero. For example, "TQ=="
			// gives the single byte 0x4D, and the result has length i*3+1.
			if (isPadding(c) && isPadding(d)) {
				if ((db & 0x0f) == 0) {
					byte[] tmp = new byte[i * 3 + 1];
					System.arraycopy(decoded_data, 0, tmp, 0, i * 3);
					tmp[i * 3] = (byte) (da << 2 | db >> 4);
					return tmp;
				}
				return null;
			}
			// "xxx=" carries two bytes, and the low 2 bits of c must be zero. A pad in c followed
			// by a non-pad d falls through to null.
			if (!isPadding(c) && isPadding(d)) {
				byte dc = DECODE_TABLE[c];
				if ((dc & 0x03) == 0) {
					byte[] tmp = new byte[i * 3 + 2];
					System.arraycopy(decoded_data, 0, tmp, 0, i * 3);
					tmp[i * 3] = (byte) (da << 2 | db >> 4);
					tmp[i * 3 + 1] = (byte) ((db & 0x0f) << 4 | (dc >> 2) & 0x0f);
					return tmp;
				}
			}
			return null;
		}

		return decoded_data;
	}

}
