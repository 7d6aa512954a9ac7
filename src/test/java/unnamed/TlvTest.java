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
		List<Tlv> tlvs = Tlv.a(hex2byte(NESTED), true);
		assertEquals(2, tlvs.size());
		ConstructedTlv template = (ConstructedTlv) tlvs.get(0);
		assertEquals("E1", template.a().b());
		assertEquals(3, template.g().size());
		assertEquals("DF8101", template.g().get(0).a().b());
		assertEquals("AA", template.g().get(0).d());
		assertEquals("000000001250", template.a(TlvTags.T).d());
		assertEquals("AB", new String(template.a(TlvTags.aY).f()));
		assertNull(template.a(TlvTags.ba));
		assertTrue(template.a(TlvTags.aY).g().isEmpty());
		assertEquals("261216", Tlv.a(tlvs, TlvTags.bV).d());
		assertNull(Tlv.a(tlvs, TlvTags.T));
		assertEquals("E1", Tlv.a(hex2byte(NESTED)).a().b());
		assertTrue(Tlv.a(new byte[0], true).isEmpty());
	}

	@Test
	public void encodesShortAndLongLengths() throws Exception {
		assertEquals("9F020100", hexString(Tlv.a(TlvTags.T, 0).b()));
		assertEquals("DF1502012C", hexString(Tlv.a(TlvTags.bw, 300).b()));
		assertEquals("9A03261216", hexString(Tlv.a(TlvTags.bV, "261216").b()));
		int[] lengths = { 0x7F, 0xC8, 0x12C, 0x10000 };
		String[] headers = { "DF077F", "DF0781C8", "DF0782012C", "DF0783010000" };
		for (int k = 0; k < lengths.length; k++) {
			byte[] encoded = Tlv.a(TlvTags.bz, new byte[lengths[k]]).b();
			assertEquals(headers[k], hexString(encoded, 0, encoded.length - lengths[k]));
			assertEquals(lengths[k], Tlv.a(encoded).f().length);
		}
		Tlv template = Tlv.a(TlvTags.bb, Arrays.asList(Tlv.a(TlvTags.O, 0), Tlv.a(TlvTags.m, new byte[0])));
		assertEquals("E0069C01005F2A00", hexString(template.b()));
		assertArrayEquals(template.b(), Tlv.a(template.b()).b());
	}

	@Test
	public void refusesBadData() {
		for (String bad : new String[] { "9F", "9F0206000000", "DF818101AA", "9F0284000000010000", "E103DF0102" }) {
			try {
				Tlv.a(hex2byte(bad), true);
				fail(bad);
			} catch (TLVParseException e) {
				// expected
			}
		}
		try {
			Tlv.a(new byte[0]);
			fail("empty");
		} catch (TLVParseException e) {
			// expected
		}
	}
}
