package com.jaltenex.jiezu.passenger.ntp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * An SNTP packet (RFC 4330): the 48-byte header without authentication. Timestamps are seconds
 * since 1900-01-01 00:00 UTC held as a double; on the wire each is 32 bits of seconds and 32 bits
 * of fraction.
 */
public class NtpMessage {
	/** Seconds from 1900 (NTP) to 1970 (Java). */
	private static final double SECONDS_1900_TO_1970 = 2208988800.0;
	/** 2^32: the seconds field wraps after this, in 2036. */
	private static final double ERA = 4294967296.0;
	/**
	 * This is the header size without the key id and digest.
	 */
	private static final int LENGTH = 48;
	private static final int MODE_CLIENT = 3;
	private static final int VERSION = 4;

	private int leapIndicator;
	private int version;
	private int mode;

	/** When the packet left its sender, or 0 when unknown. */
	public double transmitTimestamp;

	/**
	 * A client request: version 4, mode 3, transmit timestamp now.
	 */
	public NtpMessage() {
		this.leapIndicator = 0;
		this.version = VERSION;
		this.mode = MODE_CLIENT;
		// For example, 1000 ms after 1970 gives 2208988801.0.
		this.transmitTimestamp = System.currentTimeMillis() / 1000.0 + SECONDS_1900_TO_1970;
	}

	/**
	 * Reads a received packet; it must hold at least the 48-byte header.
	 */
	public NtpMessage(byte[] data) {
		if (data == null || data.length < LENGTH) {
			throw new IllegalArgumentException("NTP packet shorter than " + LENGTH + " bytes");
		}
		// The first byte holds LI in bits 7-6, VN in bits 5-3 and the mode in bits 2-0. For
		// example, 0x23 is LI 0, version 4, mode 3.
		leapIndicator = (data[0] >> 6) & 0x3;
		version = (data[0] >> 3) & 0x7;
		mode = data[0] & 0x7;
		// Only the transmit timestamp, in bytes 40-47, is read.
		transmitTimestamp = decodeTimestamp(data, 40);
	}

	/**
	 * The packet as sent: first byte LI, VN and mode, the transmit timestamp in bytes 40-47, every
	 * other field zero as a client request leaves them.
	 */
	public byte[] toByteArray() {
		byte[] p = new byte[LENGTH];
		// For a client request this is 0 << 6 | 4 << 3 | 3 = 0x23.
		p[0] = (byte) (leapIndicator << 6 | version << 3 | mode);
		encodeTimestamp(p, 40, transmitTimestamp);
		return p;
	}

	/**
	 * Formats a timestamp as "yyyyMMddHHmmss" in GMT; "" for 0, which RFC 4330 treats as no time.
	 */
	public static String timestampToString(double timestamp) {
		if (timestamp == 0) {
			return "";
		}
		// For example, 2208988800.5 gives 500 ms, which formats as 19700101000000.
		long millis = Math.round((timestamp - SECONDS_1900_TO_1970) * 1000.0);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	/**
	 * Per RFC 4330 section 3, seconds with the top bit clear are in the era starting 2036.
	 */
	private static double decodeTimestamp(byte[] data, int offset) {
		long seconds = readUnsigned32(data, offset);
		long fraction = readUnsigned32(data, offset + 4);
		if (seconds == 0 && fraction == 0) {
			return 0;
		}
		// The fraction counts units of 2^32 per second, so 0x80000000 adds 0.5 s.
		double result = seconds + fraction / ERA;
		// For example, seconds 0x00000001 decodes to 2^32 + 1, one second into the 2036 era.
		if ((seconds & 0x80000000L) == 0) {
			result += ERA;
		}
		return result;
	}

	private static void encodeTimestamp(byte[] data, int offset, double timestamp) {
		if (timestamp == 0) {
			return;
		}
		// This reduces the value to the 32-bit field, so a 2036-era value of 2^32 + 5 is written
		// as 5.
		double inEra = timestamp % ERA;
		long seconds = (long) inEra;
		// The cast truncates, so the fraction always stays below 2^32.
		long fraction = (long) ((inEra - seconds) * ERA);
		writeUnsigned32(data, offset, seconds);
		writeUnsigned32(data, offset + 4, fraction);
	}

	/**
	 * & 0xFFL keeps each byte unsigned, and the long holds the full 0 to 2^32-1 range.
	 */
	private static long readUnsigned32(byte[] data, int offset) {
		return ((data[offset] & 0xFFL) << 24) | ((data[offset + 1] & 0xFFL) << 16)
				| ((data[offset + 2] & 0xFFL) << 8) | (data[offset + 3] & 0xFFL);
	}

	private static void writeUnsigned32(byte[] data, int offset, long value) {
		// The bytes are written big-endian, as on the wire.
		data[offset] = (byte) (value >>> 24);
		data[offset + 1] = (byte) (value >>> 16);
		data[offset + 2] = (byte) (value >>> 8);
		data[offset + 3] = (byte) value;
	}
}
