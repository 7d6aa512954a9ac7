/*
 * Tests ResponseManager's device-management commands against a PedStandIn reached over a loopback
 * PedLink, or against a fixed byte stream built by scripted. Each test makes its own link and
 * manager. It issues commands in the order the device expects, then checks the return value, the
 * manager's last message, its log entries and the text that reached the screen. logged scans the
 * manager's log for an entry of one type and, unless the value is null, an equal value.
 */
package com.raltevan.sdk.miura.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.errorHandling.ErrorsEnum;
import com.raltevan.sdk.miura.logging.LogsEnum;

import unnamed.LogEntry;
import unnamed.PedCommand;

public class DeviceJobsTest {

	/**
	 * A null value matches any entry of the type, for log entries whose value is not fixed.
	 */
	private static boolean logged(ResponseManager manager, LogsEnum type, String value) {
		for (LogEntry entry : manager.getLogs()) {
			if (entry.getType() == type && (value == null || entry.getValue().equals(value))) {
				return true;
			}
		}
		return false;
	}

	// a manager whose device sends these answers (hex, status words last), then closes the link
	private static ResponseManager scripted(String... answers) {
		ByteArrayOutputStream device = new ByteArrayOutputStream();
		for (String answer : answers) {
			// Each answer is framed with pcb 0, as PedStandIn.send frames a plain reply, so the
			// manager reads the answers one by one in the given order.
			byte[] frame = PedCommand.frame(0, ISOUtil.hex2byte(answer));
			device.write(frame, 0, frame.length);
		}
		// The output is thrown away, and the input ends after the last answer, so any read past it
		// sees end of stream.
		return new ResponseManager(new ByteArrayInputStream(device.toByteArray()), new ByteArrayOutputStream());
	}

	@Test
	public void batteryStatusAndLowBatteryStopsASale() throws Exception {
		// Battery 100 and no cardholder lines; PedStandIn's line() returns "cancel" once the lines
		// run out.
		PedLink link = new PedLink(100);
		ResponseManager manager = new ResponseManager(link.in, link.out);
		assertTrue(manager.C_batteryStatus());
		assertTrue(logged(manager, LogsEnum.battery_status_battery_percentage, "100"));

		// Battery 3 with a card ready: the absence of "Insert Card" on the screen proves the
		// battery check stops the sale before any card is asked for.
		PedLink low = new PedLink(3, "insert ;4761739001010119=30122011143804489?");
		ResponseManager sale = new ResponseManager(low.in, low.out, "000000001000");
		sale.startTransaction();
		assertEquals(ErrorsEnum.battery_status_low_batttery.getMessage(), sale.getMessage().getText());
		assertTrue(low.screen().contains("Battery too low"));
		assertFalse(low.screen().contains("Insert Card"));
	}

	@Test
	public void resetRebootAndPowerOn() throws Exception {
		PedLink link = new PedLink();
		ResponseManager manager = new ResponseManager(link.in, link.out);
		// PedStandIn answers a reset whose P1 is not 01 with the serial and its PED-MPI and PED-OS
		// 1.0 entries, and these fill TerminalInfo.
		assertTrue(manager.C_resetDevice());
		TerminalInfo info = manager.getTerminalInfo();
		assertEquals("STANDIN00001", info.getTerminalId());
		assertEquals("PED-MPI 1.0 PED-OS 1.0",
				info.getMpiName() + " " + info.getMpiVersion() + " " + info.getOsName() + " " + info.getOsVersion());
		assertTrue(logged(manager, LogsEnum.terminal_info, info.toString()));
		assertTrue(manager.C_resetDeviceReboot());
		assertTrue(manager.C_readPowerON());
		assertTrue(logged(manager, LogsEnum.read_power_on_tag, null));
	}

	@Test
	public void p2peInitialiseAndInject() throws Exception {
		PedLink link = new PedLink();
		ResponseManager manager = new ResponseManager(link.in, link.out);
		// PedStandIn starts at status 02, so the first read reports 2.
		assertEquals(2, manager.C_getp2peStatus());
		// Import is accepted only at status 01; otherwise the device answers 9FE0, which the
		// manager reports as HSM files missing.
		assertFalse(manager.C_p2peInject());
		assertEquals(ErrorsEnum.p2pe_inject_HSM_files_missing.getMessage(), manager.getMessage().getText());
		// Initialise sets status 01, and the import that follows moves it to 02.
		assertTrue(manager.C_p2peInitialize());
		assertEquals(1, manager.C_getp2peStatus());
		assertTrue(manager.C_p2peInject());
		assertEquals(2, manager.C_getp2peStatus());

		// initialised and PIN ready at once; an import refused with a status word of no listed error
		assertEquals(2, scripted("E104DF0601039000").C_getp2peStatus());
		assertFalse(scripted("6F00").C_p2peInject());
	}

	@Test
	public void filesAndConfiguration() throws Exception {
		PedLink link = new PedLink();
		ResponseManager manager = new ResponseManager(link.in, link.out);
		// 70000 exceeds 65535, so the three-byte READ_BINARY offset needs its high byte; the fixed
		// seed keeps the data repeatable.
		byte[] file = new byte[70000];
		new Random(7).nextBytes(file);
		assertTrue(manager.putFile(file, file.length, null, "emv", ".cfg"));
		assertArrayEquals(file, manager.getFile("emv", ".cfg"));
		// Selecting an absent file without create gets 6A82 from the device, and getFile returns
		// null.
		assertNull(manager.getFile("missing", ".cfg"));
		// GET CONFIGURATION lists the software entries, then each file's length as a decimal
		// string, keyed by name plus extension.
		Map<String, String> configuration = manager.getConfiguration();
		assertEquals("1.0", configuration.get("PED-OS"));
		assertEquals("70000", configuration.get("emv.cfg"));
	}

	@Test
	public void systemLogIsReadAndRemoved() throws Exception {
		PedLink link = new PedLink();
		ResponseManager manager = new ResponseManager(link.in, link.out);
		// PedStandIn logs each APDU's first four bytes in hex after a timestamp, so battery status
		// leaves D0070000 in the log.
		manager.C_batteryStatus();
		assertTrue(new String(manager.getSystemLog()).contains("D0070000"));
		// SYSTEM_LOG with P2 other than 00 empties the log and deletes the ".log" file, so the
		// next read holds only later commands.
		assertTrue(manager.removeSystemLog());
		assertFalse(new String(manager.getSystemLog()).contains("D0070000"));
	}

	@Test
	public void dateIsSetAndRead() throws Exception {
		PedLink link = new PedLink();
		ResponseManager manager = new ResponseManager(link.in, link.out);
		// 240229 is a leap day, so the non-lenient clock format accepts it; the device keeps the
		// set time as an offset from its own clock.
		assertTrue(manager.setDate("240229", "235958"));
		manager.getDate();
		// Seconds are left out because the offset clock keeps running between the set and the
		// read.
		String read = new SimpleDateFormat("yyMMddHHmm").format(manager.getTerminalInfo().getDateTime());
		assertEquals("2402292359", read);
		// 2025 has no 29 February, so strict parsing fails, the device answers 6A80, and the
		// manager reports setDate.
		assertFalse(manager.setDate("250229", "120000"));
		assertEquals(ErrorsEnum.setDate.getMessage(), manager.getMessage().getText());
	}

	/**
	 * The timeout turns a blocked read into a failure rather than a hang.
	 */
	@Test(timeout = 30000)
	public void textsReachTheScreenAndDisconnectClosesTheLink() throws Exception {
		PedLink link = new PedLink();
		ResponseManager manager = new ResponseManager(link.in, link.out);
		manager.showText("Welcome");
		manager.transactionApproved();
		manager.transactionDeclined();
		manager.abortTransaction();
		manager.disconnect();
		assertTrue(link.screen().contains("Welcome\n[screen] Transaction Approved\n[screen] Transaction Declined\n"
				+ "[screen] Transaction Aborted."));
		// After DISCONNECT, PedStandIn answers 9000 and closes the socket, so the next read
		// returns -1.
		assertEquals(-1, link.in.read());
		assertNull(manager.getMessage());

		// a link that closes while an answer is awaited fails the command instead of waiting forever
		ResponseManager closed = scripted();
		assertFalse(closed.C_batteryStatus());
		assertEquals(ErrorsEnum.battery_status.getMessage(), closed.getMessage().getText());
	}

	@Test
	public void logHoldsRequestsAndResponsesAsHex() throws Exception {
		PedLink link = new PedLink();
		ResponseManager manager = new ResponseManager(link.in, link.out);
		manager.C_getp2peStatus();
		// Frame NAD 01, PCB 00, LEN 04, APDU D0 05 00 00, LRC D0: 01^04 = 05, ^D0 = D5, ^05 = D0.
		assertTrue(logged(manager, LogsEnum.log_request, "010004D0050000D0"));
		// Only the response data is logged, without the frame header, the LRC or the 9000 status
		// words.
		assertTrue(logged(manager, LogsEnum.log_response, "E104DF060102"));
		assertTrue(logged(manager, LogsEnum.p2pe_status_pin_ready, null));
	}
}
