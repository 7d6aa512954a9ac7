package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.logging.LogsEnum;

/**
 * The PED's commands. Each factory builds an APDU, CLA INS P1 P2 [Lc data] [Le], and returns it as a
 * {@link Frame}, whose toBytes() gives the bytes to send: NAD PCB LEN INF LRC.
 */
public final class PedCommand {

	public static final byte NAD = 0x01;
	public static final byte CLA = (byte) 0xD0;

	public static final byte DISPLAY_TEXT = 0x01;
	public static final byte KEYBOARD_STATUS = 0x02;
	public static final byte CARD_STATUS = 0x03;
	public static final byte RESET_DEVICE = 0x04;
	public static final byte P2PE_STATUS = 0x05;
	public static final byte GET_CONFIGURATION = 0x06;
	public static final byte BATTERY_STATUS = 0x07;
	public static final byte P2PE_INITIALISE = 0x08;
	public static final byte P2PE_IMPORT = 0x09;
	public static final byte ONLINE_PIN = 0x0A;
	public static final byte START_TRANSACTION = 0x0B;
	public static final byte CONTINUE_TRANSACTION = 0x0C;
	public static final byte GET_DATE = 0x0D;
	public static final byte SET_DATE = 0x0E;
	public static final byte ABORT = 0x0F;
	public static final byte DISCONNECT = 0x10;
	public static final byte SELECT_FILE = 0x11;
	public static final byte STREAM_BINARY = 0x12;
	public static final byte READ_BINARY = 0x13;
	public static final byte SYSTEM_LOG = 0x14;
	public static final byte NUMERIC_ENTRY = 0x15;

	/** The last frame built, as a request log entry. */
	public static final List<LogEntry> lastRequest = new ArrayList<LogEntry>();

	private PedCommand() {
	}

	/** A command ready to send. */
	public static final class Frame {

		private final byte[] apdu;

		private Frame(byte[] apdu) {
			this.apdu = apdu;
		}

		/** The frame bytes; logs them into {@link PedCommand#lastRequest}. */
		public byte[] toBytes() {
			byte[] bytes = frame(0, apdu);
			lastRequest.clear();
			lastRequest.add(new LogEntry(LogsEnum.log_request, ISOUtil.hexString(bytes)));
			return bytes;
		}
	}

	/**
	 * Frames the INF bytes as NAD PCB LEN INF LRC, in a chain of frames (PCB bit 0x01) where they are over 254
	 * bytes; pcb 0x40 marks a message that the device sends on its own.
	 */
	public static byte[] frame(int pcb, byte[] inf) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offset = 0;
		do {
			int length = Math.min(254, inf.length - offset);
			byte[] frame = new byte[length + 4];
			frame[0] = NAD;
			frame[1] = (byte) (offset + length < inf.length ? pcb | 0x01 : pcb);
			frame[2] = (byte) length;
			System.arraycopy(inf, offset, frame, 3, length);
			for (int i = 0; i < length + 3; i++) {
				frame[length + 3] ^= frame[i];
			}
			out.write(frame, 0, frame.length);
			offset += length;
		} while (offset < inf.length);
		return out.toByteArray();
	}

	private static Frame apdu(byte ins, int p1, int p2, byte[] data) {
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.write(CLA);
		apdu.write(ins);
		apdu.write(p1);
		apdu.write(p2);
		if (data != null) {
			apdu.write(data.length);
			apdu.write(data, 0, data.length);
		}
		return new Frame(apdu.toByteArray());
	}

	/** DISPLAY TEXT. */
	public static Frame displayText(byte[] text) {
		return apdu(DISPLAY_TEXT, 0, 0, text);
	}

	/** KEYBOARD STATUS: flags 0x01 reports key presses. */
	public static Frame keyboardStatus(byte flags) {
		return apdu(KEYBOARD_STATUS, flags, 0, null);
	}

	/** CARD STATUS: flags 0x01 reports card changes. */
	public static Frame cardStatus(byte[] tag, byte flags) {
		return apdu(CARD_STATUS, flags, 0, tag);
	}

	/** RESET DEVICE. */
	public static Frame resetDevice() {
		return apdu(RESET_DEVICE, 0, 0, null);
	}

	/** RESET DEVICE with reboot. */
	public static Frame resetDeviceReboot() {
		return apdu(RESET_DEVICE, 1, 0, null);
	}

	/** P2PE GET STATUS. */
	public static Frame p2peStatus() {
		return apdu(P2PE_STATUS, 0, 0, null);
	}

	/** GET CONFIGURATION. */
	public static Frame getConfiguration() {
		return apdu(GET_CONFIGURATION, 0, 0, null);
	}

	/** BATTERY STATUS. */
	public static Frame batteryStatus() {
		return apdu(BATTERY_STATUS, 0, 0, null);
	}

	/** P2PE INITIALISE. */
	public static Frame p2peInitialise() {
		return apdu(P2PE_INITIALISE, 0, 0, null);
	}

	/** P2PE IMPORT. */
	public static Frame p2peImport() {
		return apdu(P2PE_IMPORT, 0, 0, null);
	}

	/** ONLINE PIN. */
	public static Frame onlinePin(byte[] data) {
		return apdu(ONLINE_PIN, 0, 0, data);
	}

	/** START TRANSACTION. */
	public static Frame startTransaction(byte[] data) {
		return apdu(START_TRANSACTION, 0, 0, data);
	}

	/** CONTINUE TRANSACTION without the host's answer. */
	public static Frame continueTransaction() {
		return apdu(CONTINUE_TRANSACTION, 0, 0, null);
	}

	/** CONTINUE TRANSACTION with the host's answer. */
	public static Frame continueTransaction(byte[] data) {
		return apdu(CONTINUE_TRANSACTION, 0, 0, data);
	}

	/** GET DATE and time. */
	public static Frame getDate() {
		return apdu(GET_DATE, 0, 0, null);
	}

	/** SET DATE and time. */
	public static Frame setDate(byte[] data) {
		return apdu(SET_DATE, 0, 0, data);
	}

	/** ABORT. */
	public static Frame abort() {
		return apdu(ABORT, 0, 0, null);
	}

	/** DISCONNECT. */
	public static Frame disconnect() {
		return apdu(DISCONNECT, 0, 0, null);
	}

	/** SELECT FILE: p1 0x01 creates or empties it for writing, 0x00 opens it for reading. */
	public static Frame selectFile(byte p1, byte p2, byte[] name) {
		return apdu(SELECT_FILE, p1, p2, name);
	}

	/** STREAM BINARY: the chunk follows the frame raw; p1 0x01 marks the last chunk. */
	public static Frame streamBinary(byte p1, byte p2, byte[] data) {
		return apdu(STREAM_BINARY, p1, p2, data);
	}

	/** READ BINARY of the open file: the offset (three bytes) is the data, the length is Le. */
	public static Frame readBinary(int offset, int length) {
		return new Frame(new byte[] { CLA, READ_BINARY, 0, 0, 3, (byte) (offset >> 16), (byte) (offset >> 8),
				(byte) offset, (byte) length });
	}

	/** SYSTEM LOG: p2 0x00 archives the log, 0x01 removes it. */
	public static Frame systemLog(byte p1, byte p2) {
		return apdu(SYSTEM_LOG, p1, p2, null);
	}

	/** Numeric entry. */
	public static Frame numericEntry(byte[] data) {
		return apdu(NUMERIC_ENTRY, 0, 0, data);
	}
}
