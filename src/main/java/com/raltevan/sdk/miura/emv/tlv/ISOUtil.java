package com.raltevan.sdk.miura.emv.tlv;

/**
 * Hex conversions of byte arrays.
 */
public final class ISOUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private ISOUtil() {
	}

	/** The bytes written by a string of hex digits, two a byte. */
	public static byte[] hex2byte(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** The bytes as upper-case hex. */
	public static String hexString(byte[] bytes) {
		return hexString(bytes, 0, bytes.length);
	}

	/** length bytes from offset, as upper-case hex. */
	public static String hexString(byte[] bytes, int offset, int length) {
		StringBuilder hex = new StringBuilder(2 * length);
		for (int i = offset; i < offset + length; i++) {
			hex.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
		}
		return hex.toString();
	}
}
