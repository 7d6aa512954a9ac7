/*
 * Runs one card sale against a PED reached over TCP, with this program acting as the payment host.
 * The socket's streams and the amount go to a ResponseManager, which reads the date and starts a
 * transaction. The HostRequest then chooses the chip path, which sends the host's answer back, or
 * the swipe path. The device is told the outcome, the request is printed, and the manager
 * disconnects before the socket closes.
 */
import java.net.Socket;
import java.util.Arrays;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.request.HostRequest;
import com.raltevan.sdk.miura.response.ResponseManager;

import unnamed.Tlv;
import unnamed.TlvTag;
import unnamed.TlvTags;

/**
 * One card sale on a PED: java SaleExample HOST PORT AMOUNT [RESPONSE_CODE]. AMOUNT is twelve digits; this
 * example plays the payment host, whose answer is RESPONSE_CODE ("00", approved, unless given).
 */
public class SaleExample {

	public static void main(String[] args) throws Exception {
		// The fourth argument is optional; without it the host answers "00".
		String responseCode = args.length > 3 ? args[3] : "00";
		Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
		ResponseManager manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(), args[2]);
		manager.getDate();
		manager.startTransaction();
		HostRequest request = manager.getHostRequest();
		boolean approved = false;
		if (request.isEMVTransaction()) {
			// The host's answer is tag 8A holding the response code as ASCII bytes, so "00"
			// becomes 30 30; it is wrapped next in an E0 command template.
			Tlv hostAnswer = Tlv.create(new TlvTag("8A"), responseCode.getBytes());
			manager.C_ChipTransaction_Continue(Tlv.create(TlvTags.COMMAND_TEMPLATE, Arrays.asList(hostAnswer)).encode());
			// Approval of a chip sale is whatever the request's flag holds after the continue
			// call, not the response code sent.
			approved = request.isTransactionApproved();
		} else if (request.isSwipeTransaction()) {
			manager.C_SwipeTransaction(true, "CREDIT");
			// A swipe is approved only with a PIN block and code "00"; a code of "05" declines it
			// even with a PIN.
			approved = request.getPinData() != null && responseCode.equals("00");
		}
		// A request that is neither chip nor swipe leaves approved false, so the device is told it
		// was declined.
		if (approved) {
			manager.transactionApproved();
		} else {
			manager.transactionDeclined();
		}
		System.out.println("EMV transaction:   " + request.isEMVTransaction());
		System.out.println("swipe transaction: " + request.isSwipeTransaction());
		System.out.println("amount:            " + request.getAmount());
		System.out.println("masked track 2:    " + request.getMaskedTrack());
		System.out.println("track 2 (SRED):    " + request.getTrack2());
		System.out.println("KSN:               " + request.getKsn());
		System.out.println("PIN block / KSN:   " + request.getPinData() + " / " + request.getPinKsn());
		// ICC data may be null, so it is hex-printed only when present.
		System.out.println("ICC data:          " + (request.getIccData() == null ? null : ISOUtil.hexString(request.getIccData())));
		System.out.println("TVR / TSI / AID:   " + request.getTVR() + " / " + request.getTSI() + " / " + request.getAID());
		System.out.println("approved:          " + approved);
		System.out.println("message:           " + (manager.getMessage() == null ? null : manager.getMessage().getText()));
		manager.disconnect();
		socket.close();
	}
}
