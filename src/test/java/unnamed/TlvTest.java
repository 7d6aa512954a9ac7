/*
 * Tests BER-TLV handling in Tlv: parseAll splits bytes into top-level TLVs, and constructed tags
 * get children. findNested searches at any depth, Tlv.find only the given list, create and encode
 * pick short or long lengths, and malformed input throws TLVParseException.
 */
package unnamed;

import static com.raltevan.sdk.miura.emv.tlv.ISOUtil.hex2byte;
import static com.raltevan.sdk.miura.emv.tlv.ISOUtil.hexString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.raltevan.sdk.miura.errorHandling.TLVParseException;

public class TlvTest {

	// E1 { DF8101 (three-byte tag) AA, 9F02 amount, ED { DF01 "AB" } }, then a second TLV 9A
	private static final String NESTED = "E115DF810101AA9F0206000000001250ED05DF01024142" + "9A03261216";

	@Test
	public void decodesNestedTemplatesAndFindsTags() throws Exception {
		// E1's length 15 is 21 bytes: 5 for DF8101, 9 for 9F02, 7 for ED.
		List<Tlv> tlvs = Tlv.parseAll(hex2byte(NESTED));
		assertEquals(2, tlvs.size());
		ConstructedTlv template = (ConstructedTlv) tlvs.get(0);
		assertEquals("E1", template.getTag().getHex());
		assertEquals(3, template.getChildren().size());
		assertEquals("DF8101", template.getChildren().get(0).getTag().getHex());
		assertEquals("AA", template.getChildren().get(0).getHexValue());
		assertEquals("000000001250", template.findNested(TlvTags.AMOUNT_AUTHORISED).getHexValue());
		assertEquals("AB", new String(template.findNested(TlvTags.SOFTWARE_NAME).getValue()));
		assertNull(template.findNested(TlvTags.SOFTWARE_VERSION));
		// A primitive TLV has an empty child list rather than null.
		assertTrue(template.findNested(TlvTags.SOFTWARE_NAME).getChildren().isEmpty());
		assertEquals("261216", Tlv.find(tlvs, TlvTags.TRANSACTION_DATE).getHexValue());
		// find looks only at the top level, so the 9F02 inside E1 is missed.
		assertNull(Tlv.find(tlvs, TlvTags.AMOUNT_AUTHORISED));
		assertEquals("E1", Tlv.parse(hex2byte(NESTED)).getTag().getHex());
		// Empty input gives an empty list, while parse of empty input throws.
		assertTrue(Tlv.parseAll(new byte[0]).isEmpty());
	}

	@Test
	public void encodesShortAndLongLengths() throws Exception {
		// Integers take their fewest bytes: 0 becomes 00, 300 becomes 012C.
		assertEquals("9F020100", hexString(Tlv.create(TlvTags.AMOUNT_AUTHORISED, 0).encode()));
		assertEquals("DF1502012C", hexString(Tlv.create(TlvTags.STREAM_TIMEOUT, 300).encode()));
		assertEquals("9A03261216", hexString(Tlv.create(TlvTags.TRANSACTION_DATE, "261216").encode()));
		// Up to 7F the length is one byte; above it, 81, 82 or 83 give the number of length bytes
		// that follow.
		int[] lengths = { 0x7F, 0xC8, 0x12C, 0x10000 };
		String[] headers = { "DF077F", "DF0781C8", "DF0782012C", "DF0783010000" };
		for (int k = 0; k < lengths.length; k++) {
			byte[] encoded = Tlv.create(TlvTags.SRED_DATA, new byte[lengths[k]]).encode();
			assertEquals(headers[k], hexString(encoded, 0, encoded.length - lengths[k]));
			assertEquals(lengths[k], Tlv.parse(encoded).getValue().length);
		}
		Tlv template = Tlv.create(TlvTags.COMMAND_TEMPLATE, Arrays.asList(Tlv.create(TlvTags.TRANSACTION_TYPE, 0), Tlv.create(TlvTags.TRANSACTION_CURRENCY_CODE, new byte[0])));
		// Six bytes hold 9C0100 and 5F2A00; an empty value keeps its tag with length 00.
		assertEquals("E0069C01005F2A00", hexString(template.encode()));
		assertArrayEquals(template.encode(), Tlv.parse(template.encode()).encode());
	}

	@Test
	public void refusesBadData() {
		// These include a tag with no length, a 9F02 declaring six bytes but holding three, and an
		// E1 of length 3 whose child declares two value bytes that are not there.
		for (String bad : new String[] { "9F", "9F0206000000", "DF818101AA", "9F0284000000010000", "E103DF0102" }) {
			try {
				Tlv.parseAll(hex2byte(bad));
				fail(bad);
			} catch (TLVParseException e) {
				// expected
			}
		}
		try {
			Tlv.parse(new byte[0]);
			fail("empty");
		} catch (TLVParseException e) {
			// expected
		}
	}
}
