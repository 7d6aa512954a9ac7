/*
 * Runs ResponseManager's sale flows end to end against PedStandIn. Each test scripts the
 * cardholder's lines (insert or swipe a track 2 with optional card TLVs in hex, a PIN or an empty
 * line for none, cancel, badchip, or tip amounts) and starts a transaction. It then checks the
 * HostRequest the manager fills, its last message and the screen. Extra constructor arguments
 * switch on fallback, cashback, tip or cash at POS, and calls such as C_ChipTransaction_Continue
 * follow startTransaction to finish the flow.
 */
package com.raltevan.sdk.miura.response;

import static com.raltevan.sdk.miura.emv.tlv.ISOUtil.hex2byte;
import static com.raltevan.sdk.miura.emv.tlv.ISOUtil.hexString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.raltevan.sdk.miura.errorHandling.ErrorsEnum;
import com.raltevan.sdk.miura.request.HostRequest;

import unnamed.CancelMessage;
import unnamed.Tlv;
import unnamed.TlvTag;
import unnamed.TlvTags;

public class SaleJobsTest {

	/**
	 * Twelve digits; it appears in the ICC data as 9F02 with length 06.
	 */
	private static final String AMOUNT = "000000001250";
	// service code 201: a chip card; 101: a magstripe card
	private static final String CHIP_CARD = ";4761739001010119=30122011143804489?";
	/**
	 * Expiry 3012 (YYMM) follows '=', and PedStandIn compares it with the transaction date's YYMM
	 * to set the expiry bit.
	 */
	private static final String MAGSTRIPE_CARD = ";4761739001010119=30121011143804489?";
	/**
	 * Format 0: 041234FFFFFFFFFF XOR the PAN field 0000173900101011 (the last 12 PAN digits before
	 * the check digit) gives 041223C6FFEFEFEE.
	 */
	private static final String PIN_BLOCK_1234 = "041223C6FFEFEFEE";

	private static String ascii(String hex) {
		return new String(hex2byte(hex));
	}

	/**
	 * PedStandIn approves only when tag 8A equals the ASCII bytes "00".
	 */
	private static byte[] hostAnswer(String responseCode) {
		return Tlv.create(TlvTags.COMMAND_TEMPLATE, Arrays.asList(Tlv.create(new TlvTag("8A"), responseCode.getBytes()))).encode();
	}

	private static String message(ResponseManager manager) {
		return manager.getMessage() == null ? null : manager.getMessage().getText();
	}

	@Test
	public void chipSaleFillsTheHostRequest() throws Exception {
		// The 5F20 TLV replaces the default name that PedStandIn.takeCard gives every card.
		PedLink link = new PedLink("insert " + CHIP_CARD + " 5F200B4A2E20534D4954482F4D52", "1234");
		ResponseManager manager = new ResponseManager(link.in, link.out, AMOUNT);
		manager.startTransaction();
		HostRequest request = manager.getHostRequest();
		assertTrue(request.isEMVTransaction());
		assertTrue(hexString(request.getIccData()).contains("9F0206" + AMOUNT));
		// PedStandIn keeps the first six and last four PAN digits, skipping the leading ';'.
		assertEquals(";476173******0119=30122011143804489?", ascii(request.getMaskedTrack()));
		assertEquals(CHIP_CARD, ascii(request.getTrack2()));
		assertEquals("J. SMITH/MR", ascii(request.getCardHolderName()));
		assertNotNull(request.getKsn());
		assertTrue(request.isPinVerifiedFlag());
		assertEquals(PIN_BLOCK_1234, request.getPinData());
		assertNotNull(request.getPinKsn());
		assertNull(message(manager));
	}

	@Test
	public void hostAnswerApprovesOrDeclines() throws Exception {
		for (String code : new String[] { "00", "05" }) {
			// The empty line means no PIN, so the verified flag stays false.
			PedLink link = new PedLink("insert " + CHIP_CARD, "");
			ResponseManager manager = new ResponseManager(link.in, link.out, AMOUNT);
			manager.startTransaction();
			assertFalse(manager.getHostRequest().isPinVerifiedFlag());
			manager.C_ChipTransaction_Continue(hostAnswer(code));
			HostRequest request = manager.getHostRequest();
			boolean approved = code.equals("00");
			assertEquals(approved, request.isTransactionApproved());
			// The device sends the same computed tags in the declined template, yet the request
			// leaves them null, so the manager fills them only on approval.
			assertEquals(approved ? "0000000000" : null, request.getTVR());
			assertEquals(approved ? "2800" : null, request.getTSI());
			assertEquals(approved ? "A0000000031010" : null, request.getAID());
			assertEquals(approved ? "CREDIT" : null, request.getAIDName() == null ? null : ascii(request.getAIDName()));
			// 16 hex characters: the 8-byte cryptogram.
			assertEquals(approved ? 16 : 0, request.getTC() == null ? 0 : request.getTC().length());
		}
	}

	@Test
	public void expiredCardIsShown() throws Exception {
		// Expiry 2512: when the transaction date's YYMM sorts after it, the TVR expiry bit is set
		// and the manager shows the text.
		PedLink link = new PedLink("insert ;4761739001010119=25122011143804489?", "");
		new ResponseManager(link.in, link.out, AMOUNT).startTransaction();
		assertTrue(link.screen().contains("[screen] Expired Application."));
	}

	@Test
	public void swipeOfMagstripeCardTakesTheOnlinePin() throws Exception {
		// Service code 101 allows the swipe; the PIN line is read only later, by the ONLINE PIN
		// command that C_SwipeTransaction sends.
		PedLink link = new PedLink("swipe " + MAGSTRIPE_CARD, "1234");
		ResponseManager manager = new ResponseManager(link.in, link.out, AMOUNT);
		manager.startTransaction();
		HostRequest request = manager.getHostRequest();
		assertTrue(request.isSwipeTransaction());
		manager.C_SwipeTransaction(true, "CREDIT");
		assertEquals(PIN_BLOCK_1234, request.getPinData());
		assertNotNull(request.getPinKsn());
		assertEquals(MAGSTRIPE_CARD, ascii(request.getTrack2()));
		assertNull(message(manager));

		// "cancel" makes ONLINE PIN answer status byte 08, reported as cancelled, with no PIN
		// data.
		link = new PedLink("swipe " + MAGSTRIPE_CARD, "cancel");
		manager = new ResponseManager(link.in, link.out, AMOUNT);
		manager.startTransaction();
		manager.C_SwipeTransaction(true, "CREDIT");
		assertEquals(ErrorsEnum.swipe_transaction_cancelled.getMessage(), message(manager));
		assertNull(manager.getHostRequest().getPinData());
	}

	@Test
	public void swipeOfChipCardIsRefusedUnlessFallback() throws Exception {
		// A swiped card with service code 2xx is refused unless fallback is allowed.
		PedLink link = new PedLink("swipe " + CHIP_CARD);
		ResponseManager manager = new ResponseManager(link.in, link.out, AMOUNT);
		manager.startTransaction();
		assertEquals(ErrorsEnum.swipe_transaction_rejected_due_to_service_code.getMessage(), message(manager));
		assertFalse(manager.getHostRequest().isSwipeTransaction());

		link = new PedLink("swipe " + CHIP_CARD);
		// The true enables fallback: the manager shows the mag-stripe prompt and keeps the swipe,
		// with the fallback marked as the string "true".
		manager = new ResponseManager(link.in, link.out, AMOUNT, true);
		manager.startTransaction();
		assertTrue(link.screen().contains("Fallback Allowed.Please use mag stripe"));
		assertTrue(manager.getHostRequest().isSwipeTransaction());
		assertEquals("true", manager.getHostRequest().getIsFallbackTransaction());
	}

	@Test
	public void cancelOrBadChipWhileWaitingForACard() throws Exception {
		// "cancel" makes the device report key 1B instead of a card.
		PedLink link = new PedLink("cancel");
		ResponseManager manager = new ResponseManager(link.in, link.out, AMOUNT);
		manager.startTransaction();
		assertEquals(ErrorsEnum.chip_transaction_user_cancelled.getMessage(), message(manager));
		assertTrue(link.screen().contains("[screen] Transaction Cancelled"));

		// "badchip" reports chip status 01, an unusable chip.
		link = new PedLink("badchip");
		manager = new ResponseManager(link.in, link.out, AMOUNT);
		manager.startTransaction();
		assertTrue(manager.isChipTransactionUnsupportedFallbackAllowed());
		assertFalse(manager.getHostRequest().isEMVTransaction());
	}

	@Test
	public void cashbackFollowsTheCardsUsageControl() throws Exception {
		// usage control C0: cashback anywhere; 80: only where the card was issued (5F28) ; 00: none
		String[][] cards = { { "9F0702FFC0 5F28020840", "true" }, { "9F0702FF80 5F28020826", "true" },
				{ "9F0702FF80 5F28020840", "false" }, { "9F0702FF00", "false" } };
		// Each card's TLVs replace the default 9F07 (FF00) and issuer country 0826. The terminal
		// country is 0826, so 80 with 0826 passes while 80 with 0840 is refused.
		for (String[] card : cards) {
			PedLink link = new PedLink("insert " + CHIP_CARD + " " + card[0], "1234");
			// A cashback amount makes the device answer START with the cashback template before
			// asking for the PIN.
			ResponseManager manager = new ResponseManager(link.in, link.out, AMOUNT, false, "000000000500");
			manager.startTransaction();
			boolean allowed = Boolean.parseBoolean(card[1]);
			assertEquals(card[0], allowed, manager.isCashbackContinueFlag());
			assertEquals(allowed ? null : ErrorsEnum.cashback_not_allowed.getMessage(), message(manager));
			if (allowed) {
				// The device keeps the continue's non-empty values, then reads the "1234" PIN and
				// sends 9F03 in the online request.
				manager.C_ChipTransaction_Continue(Tlv.create(TlvTags.COMMAND_TEMPLATE, Arrays.asList(Tlv.create(TlvTags.AMOUNT_OTHER, "000000000500"))).encode());
				assertTrue(hexString(manager.getHostRequest().getIccData()).contains("9F0306000000000500"));
			}
		}
	}

	@Test
	public void cashAtPosReachesTheOnlineRequest() throws Exception {
		PedLink link = new PedLink("insert " + CHIP_CARD, "1234");
		// Track 2 stays unset until cashAtPOSContinueTransaction, whose online request carries a
		// zero 9F03.
		ResponseManager manager = new ResponseManager(link.in, link.out, AMOUNT, false, false, true);
		manager.startTransaction();
		assertNull(manager.getHostRequest().getTrack2());
		manager.cashAtPOSContinueTransaction();
		assertEquals(CHIP_CARD, ascii(manager.getHostRequest().getTrack2()));
		assertTrue(hexString(manager.getHostRequest().getIccData()).contains("9F0306000000000000"));
	}

	@Test
	public void tipIsTakenAndValidated() throws Exception {
		// "150" is accepted; "1.50" fails validation; "cancel" gets status 9F41, a CancelMessage.
		// The first tip survives both failures.
		PedLink link = new PedLink("150", "1.50", "cancel");
		ResponseManager manager = new ResponseManager(link.in, link.out);
		manager.tipTransaction();
		assertEquals("150", manager.getHostRequest().getTipAmount());
		manager.tipTransaction();
		assertEquals(ErrorsEnum.tip_validaiton_exception.getMessage(), message(manager));
		manager.tipTransaction();
		assertTrue(manager.getMessage() instanceof CancelMessage);
		assertEquals("150", manager.getHostRequest().getTipAmount());

		link = new PedLink("insert " + CHIP_CARD, "1234", "300");
		// The tip entered after the PIN is stored, and the ICC data is still filled.
		manager = new ResponseManager(link.in, link.out, AMOUNT, false, true);
		manager.startTransaction();
		assertEquals("300", manager.getHostRequest().getTipAmount());
		assertNotNull(manager.getHostRequest().getIccData());
	}

	@Test
	public void amountOfOtherThanTwelveDigitsIsRefused() throws Exception {
		PedLink link = new PedLink("insert " + CHIP_CARD, "1234");
		// "12.50" is not twelve digits, so the amount is refused before any card prompt and never
		// stored.
		ResponseManager manager = new ResponseManager(link.in, link.out, "12.50");
		manager.startTransaction();
		assertEquals(ErrorsEnum.validate_amount.getMessage(), message(manager));
		assertFalse(link.screen().contains("Insert Card"));
		assertNull(manager.getHostRequest().getAmount());
	}
}
