/*
 * A stand-in for the PIN entry device (PED), for tests and tries: not the device, nor its firmware.
 * It serves one connection: it reads the SDK's command frames and answers each from what it is sent and from its
 * own state (files, system log, clock, P2PE status, battery, the card the cardholder presents). Texts for the
 * device's screen and its prompts go to a PrintStream; the cardholder's actions come line by line from a Reader.
 * Nothing is enciphered: the SRED data is the plain track 2, the PIN block is ISO 9564 format 0 in the clear, and
 * the cryptogram is a digest of the transaction data.
 *
 * Start: java -cp target/classes:target/test-classes standin.PedStandIn PORT [BATTERY]
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.errorHandling.TLVParseException;
import com.raltevan.sdk.miura.response.ResponseManager;

import unnamed.PedCommand;
import unnamed.Tlv;
import unnamed.TlvTag;
import unnamed.TlvTags;

public class PedStandIn {

	private static final String SERIAL = "STANDIN00001";
	private static final byte[] COUNTRY = { 0x08, 0x26 };
	private static final TlvTag RESPONSE_CODE = new TlvTag("8A");
	// its software parts, named in the answers to RESET DEVICE and GET CONFIGURATION
	private static final List<Tlv> SOFTWARE = Arrays.asList(entry("PED-MPI", "1.0"), entry("PED-OS", "1.0"));

	private final BufferedReader cardholder;
	private final PrintStream screen;
	private final int battery;
	private final SimpleDateFormat clockFormat = new SimpleDateFormat("yyMMddHHmmss");
	private final SecureRandom random = new SecureRandom();
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private final StringBuilder log = new StringBuilder();
	private final Map<String, byte[]> card = new LinkedHashMap<String, byte[]>();
	private long clockOffset;
	private int p2peStatus = 0x02;
	private boolean keysReported;
	// chip byte of the card status: 0 none, 1 a chip that cannot be used, 3 a usable EMV chip
	private int chip;
	private String track2;
	// the data of the chip transaction in progress, by tag; null when there is none
	private Map<String, byte[]> transaction;
	private boolean awaitingHost;
	private String openFile;
	private int transactionCounter;
	private int ksnCounter;
	private DataInputStream in;
	private OutputStream out;

	public PedStandIn(BufferedReader cardholder, PrintStream screen, int battery) {
		this.cardholder = cardholder;
		this.screen = screen;
		this.battery = battery;
		clockFormat.setLenient(false);
	}

	/** PORT [BATTERY]: serves one connection on 127.0.0.1; the screen is stdout, the cardholder stdin. */
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
		System.out.println("PED stand-in listening on " + server.getLocalSocketAddress());
		PedStandIn device = new PedStandIn(new BufferedReader(new InputStreamReader(System.in)), System.out,
				args.length > 1 ? Integer.parseInt(args[1]) : 100);
		device.serve(server.accept());
		server.close();
	}

	/** Answers the commands of the connection until DISCONNECT or its end, then closes it. */
	public void serve(Socket socket) throws Exception {
		try {
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			byte[] apdu;
			while ((apdu = readCommand()) != null && handle(apdu)) {
			}
		} finally {
			socket.close();
		}
	}

	// The INF of one command, its chained frames joined; null at the end of the link
	private byte[] readCommand() throws IOException {
		ByteArrayOutputStream inf = new ByteArrayOutputStream();
		int pcb;
		do {
			if (in.read() < 0) {
				return null;
			}
			pcb = in.readUnsignedByte();
			byte[] part = new byte[in.readUnsignedByte()];
			in.readFully(part);
			in.readUnsignedByte();
			inf.write(part);
		} while ((pcb & 0x01) != 0);
		return inf.toByteArray();
	}

	// Answers one APDU; false when the link is to be closed
	private boolean handle(byte[] apdu) throws Exception {
		int p1 = apdu[2], p2 = apdu[3];
		byte[] data = apdu.length > 4 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
		log.append(clockFormat.format(clock())).append(' ').append(ISOUtil.hexString(apdu, 0, 4)).append('\n');
		switch (apdu[1]) {
		case PedCommand.DISPLAY_TEXT:
			screen.println("[screen] " + new String(data));
			status(0x9000);
			break;
		case PedCommand.KEYBOARD_STATUS:
			keysReported = (p1 & 0x01) != 0;
			status(0x9000);
			break;
		case PedCommand.CARD_STATUS:
			answer(Tlv.create(TlvTags.CARD_STATUS, new byte[] { (byte) chip, 0 }));
			if ((p1 & 0x01) != 0 && keysReported && chip == 0) {
				presentCard();
			}
			break;
		case PedCommand.RESET_DEVICE:
			transaction = null;
			keysReported = false;
			chip = 0;
			if (p1 == 0x01) {
				status(0x9000);
				send(0x40, Tlv.create(TlvTags.RESPONSE_TEMPLATE, Arrays.asList(Tlv.create(TlvTags.IFD_SERIAL_NUMBER, SERIAL.getBytes()))).encode(), 0x9000);
			} else {
				List<Tlv> info = new ArrayList<Tlv>(SOFTWARE);
				info.add(0, Tlv.create(TlvTags.IFD_SERIAL_NUMBER, SERIAL.getBytes()));
				send(0, Tlv.create(TlvTags.RESPONSE_TEMPLATE, info).encode(), 0x9000);
			}
			break;
		case PedCommand.GET_CONFIGURATION:
			List<Tlv> entries = new ArrayList<Tlv>(SOFTWARE);
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				entries.add(entry(file.getKey(), String.valueOf(file.getValue().length)));
			}
			send(0, Tlv.create(TlvTags.RESPONSE_TEMPLATE, entries).encode(), 0x9000);
			break;
		case PedCommand.BATTERY_STATUS:
			answer(Tlv.create(TlvTags.BATTERY_PERCENTAGE, battery));
			break;
		case PedCommand.P2PE_STATUS:
			answer(Tlv.create(TlvTags.P2PE_STATUS, p2peStatus));
			break;
		case PedCommand.P2PE_INITIALISE:
			p2peStatus = 0x01;
			status(0x9000);
			break;
		case PedCommand.P2PE_IMPORT:
			if (p2peStatus == 0x01) {
				p2peStatus = 0x02;
				status(0x9000);
			} else {
				status(0x9FE0);
			}
			break;
		case PedCommand.ONLINE_PIN:
			onlinePin(data);
			break;
		case PedCommand.START_TRANSACTION:
			start(data);
			break;
		case PedCommand.CONTINUE_TRANSACTION:
			continueTransaction(data);
			break;
		case PedCommand.GET_DATE:
			String now = clockFormat.format(clock());
			answer(Tlv.create(TlvTags.TRANSACTION_DATE, now.substring(0, 6)), Tlv.create(TlvTags.TRANSACTION_TIME, now.substring(6)));
			break;
		case PedCommand.SET_DATE:
			Map<String, byte[]> dateTime = values(data);
			try {
				Date set = clockFormat.parse(hex(dateTime, TlvTags.TRANSACTION_DATE) + hex(dateTime, TlvTags.TRANSACTION_TIME));
				clockOffset = set.getTime() - System.currentTimeMillis();
				status(0x9000);
			} catch (ParseException e) {
				status(0x6A80);
			}
			break;
		case PedCommand.ABORT:
			transaction = null;
			status(0x9000);
			break;
		case PedCommand.DISCONNECT:
			status(0x9000);
			return false;
		case PedCommand.SELECT_FILE:
			String name = new String(data);
			if (p1 == 0x01) {
				files.put(name, new byte[0]);
			}
			if (files.containsKey(name)) {
				openFile = name;
				send(0, Tlv.create(TlvTags.FILE_CONTROL_TEMPLATE, Arrays.asList(Tlv.create(TlvTags.FILE_SIZE, files.get(name).length))).encode(), 0x9000);
			} else {
				status(0x6A82);
			}
			break;
		case PedCommand.STREAM_BINARY:
			streamBinary(p1, values(data));
			break;
		case PedCommand.READ_BINARY:
			int offset = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
			byte[] file = files.get(openFile);
			send(0, Arrays.copyOfRange(file, offset, Math.min(file.length, offset + (apdu[8] & 0xFF))), 0x9000);
			break;
		case PedCommand.SYSTEM_LOG:
			if (p2 == 0x00) {
				files.put(".log", log.toString().getBytes());
			} else {
				log.setLength(0);
				files.remove(".log");
			}
			status(0x9000);
			break;
		case PedCommand.NUMERIC_ENTRY:
			screen.println("[screen] Enter tip");
			String typed = line();
			if (typed.equals("cancel")) {
				status(0x9F41);
			} else {
				answer(Tlv.create(TlvTags.NUMERIC_ENTRY_DIGITS, typed.getBytes()));
			}
			break;
		default:
			status(0x6D00);
		}
		return true;
	}

	private Date clock() {
		return new Date(System.currentTimeMillis() + clockOffset);
	}

	// Writes a chunk that follows the frame raw into the open file; the last chunk is answered with the file's MD5
	private void streamBinary(int p1, Map<String, byte[]> values) throws Exception {
		int offset = Integer.parseInt(hex(values, TlvTags.STREAM_OFFSET), 16);
		byte[] chunk = new byte[Integer.parseInt(hex(values, TlvTags.STREAM_SIZE), 16)];
		in.readFully(chunk);
		byte[] file = files.get(openFile);
		file = Arrays.copyOf(file, Math.max(file.length, offset + chunk.length));
		System.arraycopy(chunk, 0, file, offset, chunk.length);
		files.put(openFile, file);
		if (p1 == 0x01) {
			answer(Tlv.create(TlvTags.FILE_MD5, MessageDigest.getInstance("MD5").digest(file)));
		} else {
			status(0x9000);
		}
	}

	// Waits for the cardholder's card and reports it on its own: insert, badchip, swipe or cancel
	private void presentCard() throws IOException {
		screen.println("[screen] Insert or swipe card  (insert TRACK2 [TLV-hex...] | badchip | swipe TRACK2 | cancel)");
		String[] words = line().split("\\s+");
		List<Tlv> event = new ArrayList<Tlv>();
		if (words[0].equals("badchip")) {
			chip = 1;
			event.add(Tlv.create(TlvTags.CARD_STATUS, new byte[] { 1, 0 }));
		} else if (words[0].equals("insert") && takeCard(words)) {
			chip = 3;
			event.add(Tlv.create(TlvTags.CARD_STATUS, new byte[] { 3, 0 }));
		} else if (words[0].equals("swipe") && takeCard(words)) {
			event.add(Tlv.create(TlvTags.CARD_STATUS, new byte[] { 0, 7 }));
			event.add(Tlv.create(TlvTags.MASKED_TRACK2, masked().getBytes()));
			event.add(Tlv.create(TlvTags.SRED_DATA, track2.getBytes()));
			event.add(Tlv.create(TlvTags.SRED_KSN, ksn()));
		} else {
			event.add(Tlv.create(TlvTags.KEY_PRESSED, 0x1B));
		}
		send(0x40, Tlv.create(TlvTags.RESPONSE_TEMPLATE, event).encode(), 0x9000);
	}

	// Takes the track 2 of the line and the card's TLVs after it; false when they are not well formed
	private boolean takeCard(String[] words) {
		if (words.length < 2 || !words[1].matches(ResponseManager.TRACK2_REGEX)) {
			return false;
		}
		Map<String, byte[]> data = new LinkedHashMap<String, byte[]>();
		data.put(TlvTags.APPLICATION_INTERCHANGE_PROFILE.getHex(), new byte[] { 0x39, 0x00 });
		data.put(TlvTags.PAN_SEQUENCE_NUMBER.getHex(), new byte[] { 0x01 });
		data.put(TlvTags.APPLICATION_IDENTIFIER.getHex(), ISOUtil.hex2byte("A0000000031010"));
		data.put(TlvTags.APPLICATION_LABEL.getHex(), "CREDIT".getBytes());
		data.put(TlvTags.CARDHOLDER_NAME.getHex(), "CARDHOLDER/TEST".getBytes());
		data.put(TlvTags.APPLICATION_USAGE_CONTROL.getHex(), new byte[] { (byte) 0xFF, 0x00 });
		data.put(TlvTags.ISSUER_COUNTRY_CODE.getHex(), COUNTRY);
		try {
			for (int i = 2; i < words.length; i++) {
				for (Tlv tlv : Tlv.parseAll(ISOUtil.hex2byte(words[i]))) {
					data.put(tlv.getTag().getHex(), tlv.getValue());
				}
			}
		} catch (TLVParseException | NumberFormatException e) {
			return false;
		}
		card.clear();
		card.putAll(data);
		track2 = words[1];
		return true;
	}

	// START TRANSACTION: the cashback check first when asked for, else the PIN and the online request
	private void start(byte[] data) throws Exception {
		Map<String, byte[]> command = values(data);
		if (chip != 3) {
			status(0x9F23);
		} else if (!command.containsKey(TlvTags.AMOUNT_AUTHORISED.getHex())) {
			status(0x9F27);
		} else {
			transaction = command;
			awaitingHost = false;
			transactionCounter++;
			byte[] unpredictable = new byte[4];
			random.nextBytes(unpredictable);
			transaction.put(TlvTags.APPLICATION_TRANSACTION_COUNTER.getHex(), new byte[] { (byte) (transactionCounter >> 8), (byte) transactionCounter });
			transaction.put(TlvTags.UNPREDICTABLE_NUMBER.getHex(), unpredictable);
			if (command.containsKey(TlvTags.CASHBACK_REQUESTED.getHex())) {
				send(0, Tlv.create(TlvTags.CASHBACK_TEMPLATE, Arrays.asList(Tlv.create(TlvTags.TERMINAL_COUNTRY_CODE, COUNTRY), Tlv.create(TlvTags.ISSUER_COUNTRY_CODE, card.get(TlvTags.ISSUER_COUNTRY_CODE.getHex())),
						Tlv.create(TlvTags.APPLICATION_USAGE_CONTROL, card.get(TlvTags.APPLICATION_USAGE_CONTROL.getHex())))).encode(), 0x9000);
			} else {
				verifyAndRequest();
			}
		}
	}

	// CONTINUE TRANSACTION: after the cashback check, on to the PIN; after the online request, the host's answer
	private void continueTransaction(byte[] data) throws Exception {
		if (transaction == null) {
			status(0x9F21);
			return;
		}
		for (Map.Entry<String, byte[]> value : values(data).entrySet()) {
			if (value.getValue().length > 0) {
				transaction.put(value.getKey(), value.getValue());
			}
		}
		if (!awaitingHost) {
			verifyAndRequest();
		} else {
			boolean approved = Arrays.equals(transaction.get(RESPONSE_CODE.getHex()), "00".getBytes());
			send(0, Tlv.create(approved ? TlvTags.APPROVED_TEMPLATE : TlvTags.DECLINED_TEMPLATE, iccData(approved ? 0x40 : 0x00)).encode(), 0x9000);
			transaction = null;
		}
	}

	// Asks the cardholder for a PIN (an empty line for none), then sends the online request
	private void verifyAndRequest() throws Exception {
		screen.println("[screen] Amount " + hex(transaction, TlvTags.AMOUNT_AUTHORISED) + "  Enter PIN");
		String pin = line();
		if (pin.matches("[0-9]{4,12}")) {
			send(0x40, Tlv.create(TlvTags.PIN_ENTRY_TEMPLATE, Arrays.asList(Tlv.create(TlvTags.PIN_ENTRY_STATUS, 0x02))).encode(), 0x9000);
			transaction.put(TlvTags.ONLINE_PIN_BLOCK.getHex(), pinBlock(pin));
			transaction.put(TlvTags.ONLINE_PIN_KSN.getHex(), ksn());
		} else if (!pin.isEmpty()) {
			transaction = null;
			status(0x9F41);
			return;
		}
		awaitingHost = true;
		send(0, Tlv.create(TlvTags.ONLINE_REQUEST_TEMPLATE, iccData(0x80)).encode(), 0x9000);
	}

	// The card's and the transaction's data with the terminal's and the computed ones: TVR, TSI, CVM, cryptogram
	private List<Tlv> iccData(int cryptogramInformation) throws Exception {
		Map<String, byte[]> data = new LinkedHashMap<String, byte[]>(card);
		data.putAll(transaction);
		boolean expired = hex(transaction, TlvTags.TRANSACTION_DATE).substring(0, 4).compareTo(expiry()) > 0;
		boolean pin = data.containsKey(TlvTags.ONLINE_PIN_BLOCK.getHex());
		data.put(TlvTags.TERMINAL_VERIFICATION_RESULTS.getHex(), new byte[] { 0, (byte) (expired ? 0x40 : 0), 0, 0, 0 });
		data.put(TlvTags.TRANSACTION_STATUS_INFORMATION.getHex(), new byte[] { (byte) (pin ? 0x68 : 0x28), 0 });
		data.put(TlvTags.CVM_RESULTS.getHex(), pin ? new byte[] { 0x42, 0x03, 0x00 } : new byte[] { 0x1F, 0x03, 0x02 });
		data.put(TlvTags.TERMINAL_COUNTRY_CODE.getHex(), COUNTRY);
		data.put(TlvTags.IFD_SERIAL_NUMBER.getHex(), SERIAL.getBytes());
		data.put(TlvTags.TERMINAL_CAPABILITIES.getHex(), new byte[] { (byte) 0xE0, (byte) 0xF8, (byte) 0xC8 });
		data.put(TlvTags.CRYPTOGRAM_INFORMATION_DATA.getHex(), new byte[] { (byte) cryptogramInformation });
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		for (byte[] value : data.values()) {
			digest.update(value);
		}
		data.put(TlvTags.APPLICATION_CRYPTOGRAM.getHex(), Arrays.copyOf(digest.digest(), 8));
		data.put(TlvTags.SRED_DATA.getHex(), track2.getBytes());
		data.put(TlvTags.SRED_KSN.getHex(), ksn());
		data.put(TlvTags.MASKED_CHIP_TRACK2.getHex(), masked().getBytes());
		List<Tlv> tlvs = new ArrayList<Tlv>();
		for (Map.Entry<String, byte[]> value : data.entrySet()) {
			tlvs.add(Tlv.create(new TlvTag(value.getKey()), value.getValue()));
		}
		return tlvs;
	}

	// ONLINE PIN for a swiped card: the PIN block and its KSN, or a status byte (08 cancelled)
	private void onlinePin(byte[] data) throws Exception {
		screen.println("[screen] Amount " + hex(values(data), TlvTags.AMOUNT_AUTHORISED) + "  Enter PIN");
		String pin = line();
		if (pin.matches("[0-9]{4,12}") && track2 != null) {
			answer(Tlv.create(TlvTags.ONLINE_PIN_BLOCK, pinBlock(pin)), Tlv.create(TlvTags.ONLINE_PIN_KSN, ksn()));
		} else {
			send(0, new byte[] { (byte) (pin.equals("cancel") ? 0x08 : 0x01) }, 0x9000);
		}
	}

	// ISO 9564 format 0: the PIN field XOR the PAN field (the 12 digits before the check digit)
	private byte[] pinBlock(String pin) {
		String pan = track2.substring(track2.startsWith(";") ? 1 : 0, track2.indexOf('='));
		String account = "000000000000" + pan.substring(0, pan.length() - 1);
		byte[] block = ISOUtil.hex2byte(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
		byte[] panField = ISOUtil.hex2byte("0000" + account.substring(account.length() - 12));
		for (int i = 0; i < block.length; i++) {
			block[i] ^= panField[i];
		}
		return block;
	}

	// The track 2 with the PAN's digits but the first six and the last four masked
	private String masked() {
		StringBuilder masked = new StringBuilder(track2);
		for (int i = track2.startsWith(";") ? 7 : 6; i < track2.indexOf('=') - 4; i++) {
			masked.setCharAt(i, '*');
		}
		return masked.toString();
	}

	// The card's expiry, YYMM
	private String expiry() {
		int separator = track2.indexOf('=');
		return track2.substring(separator + 1, separator + 5);
	}

	private byte[] ksn() {
		return ISOUtil.hex2byte(String.format("FFFF9876543210%06X", ++ksnCounter));
	}

	private String line() throws IOException {
		String line = cardholder.readLine();
		return line == null ? "cancel" : line.trim();
	}

	private static Tlv entry(String name, String version) {
		return Tlv.create(TlvTags.SOFTWARE_INFO, Arrays.asList(Tlv.create(TlvTags.SOFTWARE_NAME, name.getBytes()), Tlv.create(TlvTags.SOFTWARE_VERSION, version.getBytes())));
	}

	// The values inside the command's template, by tag
	private static Map<String, byte[]> values(byte[] data) throws TLVParseException {
		Map<String, byte[]> values = new LinkedHashMap<String, byte[]>();
		for (Tlv template : Tlv.parseAll(data)) {
			for (Tlv tlv : template.getChildren()) {
				values.put(tlv.getTag().getHex(), tlv.getValue());
			}
		}
		return values;
	}

	private static String hex(Map<String, byte[]> values, TlvTag tag) {
		byte[] value = values.get(tag.getHex());
		return value == null ? "" : ISOUtil.hexString(value);
	}

	private void answer(Tlv... tlvs) throws IOException {
		send(0, Tlv.create(TlvTags.RESPONSE_TEMPLATE, Arrays.asList(tlvs)).encode(), 0x9000);
	}

	private void status(int sw) throws IOException {
		send(0, new byte[0], sw);
	}

	// Sends data SW1 SW2, framed; pcb 0x40 for a message of its own
	private void send(int pcb, byte[] data, int sw) throws IOException {
		byte[] inf = Arrays.copyOf(data, data.length + 2);
		inf[data.length] = (byte) (sw >> 8);
		inf[data.length + 1] = (byte) sw;
		out.write(PedCommand.frame(pcb, inf));
		out.flush();
	}
}
