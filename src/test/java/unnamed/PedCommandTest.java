/*
 * Checks PedCommand framing: NAD, PCB, length, APDU and an XOR LRC, chaining past 254 bytes, and
 * logging of the last request.
 */
package unnamed;

import static com.raltevan.sdk.miura.emv.tlv.ISOUtil.hexString;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.raltevan.sdk.miura.logging.LogsEnum;

public class PedCommandTest {

	@Test
	public void framesWithLengthAndLrcAndLogsTheRequest() {
		// Built first to show that lastRequest keeps only the latest request.
		PedCommand.displayText("Hi".getBytes()).toBytes();
		byte[] frame = PedCommand.batteryStatus().toBytes();
		// NAD PCB LEN, APDU CLA INS P1 P2, LRC = XOR of all before it
		assertEquals("010004D0070000" + "D2", hexString(frame));
		assertEquals(1, PedCommand.lastRequest.size());
		assertEquals(LogsEnum.log_request, PedCommand.lastRequest.get(0).getType());
		assertEquals(hexString(frame), PedCommand.lastRequest.get(0).getValue());
		// Lc 02 then "Hi"; the XOR of all bytes before it gives F4.
		assertEquals("010007D0010000024869" + "F4", hexString(PedCommand.displayText("Hi".getBytes()).toBytes()));
	}

	@Test
	public void chainsInfOver254Bytes() {
		byte[] frames = PedCommand.frame(0x40, new byte[300]);
		// 300 bytes: a 254-byte frame plus a 46-byte frame, each with 4 bytes of overhead.
		assertEquals(4 + 254 + 4 + 46, frames.length);
		// PCB 41 marks that more frames follow, with length FE; the last has PCB 40 and length 2E.
		assertEquals("0141FE", hexString(frames, 0, 3));
		assertEquals("01402E", hexString(frames, 258, 3));
	}
}
