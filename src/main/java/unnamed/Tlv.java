package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.errorHandling.TLVParseException;

/**
 * A primitive BER-TLV data object, and the codec of BER-TLV.
 */
public class Tlv {

	private final TlvTag tag;
	private final byte[] value;

	Tlv(TlvTag tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	/** Its tag. */
	public TlvTag a() {
		return tag;
	}

	/** Its encoding: tag, length, value. */
	public byte[] b() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ISOUtil.hex2byte(tag.b()), 0, tag.b().length() / 2);
		int length = value.length;
		if (length > 0xFFFF) {
			out.write(0x83);
			out.write(length >> 16);
		} else if (length > 0xFF) {
			out.write(0x82);
		} else if (length > 0x7F) {
			out.write(0x81);
		}
		if (length > 0xFF) {
			out.write(length >> 8);
		}
		out.write(length);
		out.write(value, 0, length);
		return out.toByteArray();
	}

	/** Its value as upper-case hex. */
	public String d() {
		return ISOUtil.hexString(value);
	}

	/** Its value. */
	public byte[] f() {
		return value;
	}

	/** Its children: none for a primitive TLV. */
	public List<Tlv> g() {
		return Collections.emptyList();
	}

	/** The first TLV of the bytes. */
	public static Tlv a(byte[] data) throws TLVParseException {
		return parse(data, new int[] { 0 });
	}

	/** All the TLVs of the bytes, constructed ones with their children. */
	public static List<Tlv> a(byte[] data, boolean all) throws TLVParseException {
		List<Tlv> tlvs = new ArrayList<Tlv>();
		int[] position = { 0 };
		while (position[0] < data.length) {
			tlvs.add(parse(data, position));
		}
		return tlvs;
	}

	public static Tlv a(TlvTag tag, byte[] value) {
		return new Tlv(tag, value);
	}

	/** A primitive TLV whose value is written in hex. */
	public static Tlv a(TlvTag tag, String hex) {
		return new Tlv(tag, ISOUtil.hex2byte(hex));
	}

	/** A primitive TLV holding the number in the fewest bytes, at least one. */
	public static Tlv a(TlvTag tag, int number) {
		int size = 1;
		while (size < 4 && (number >>> (8 * size)) != 0) {
			size++;
		}
		byte[] value = new byte[size];
		for (int i = 0; i < size; i++) {
			value[i] = (byte) (number >>> (8 * (size - 1 - i)));
		}
		return new Tlv(tag, value);
	}

	public static ConstructedTlv a(TlvTag tag, List<Tlv> children) {
		return new ConstructedTlv(tag, children);
	}

	/** The first TLV of the list with that tag, or null. */
	public static Tlv a(List<Tlv> tlvs, TlvTag tag) {
		for (Tlv tlv : tlvs) {
			if (tlv.a().b().equals(tag.b())) {
				return tlv;
			}
		}
		return null;
	}

	// Reads one TLV at position[0] and moves it past
	private static Tlv parse(byte[] data, int[] position) throws TLVParseException {
		try {
			int start = position[0], p = start;
			if ((data[p++] & 0x1F) == 0x1F) {
				while ((data[p++] & 0x80) != 0) {
					if (p - start == 3) {
						throw new TLVParseException("Tag longer than three bytes at " + start);
					}
				}
			}
			TlvTag tag = new TlvTag(ISOUtil.hexString(data, start, p - start));
			int length = data[p++] & 0xFF;
			if (length > 0x80 && length <= 0x83) {
				int lengthBytes = length & 0x7F;
				length = 0;
				while (lengthBytes-- > 0) {
					length = (length << 8) | (data[p++] & 0xFF);
				}
			} else if (length >= 0x80) {
				throw new TLVParseException("Unsupported length byte at " + (p - 1));
			}
			if (length > data.length - p) {
				throw new TLVParseException("Value past the end of the data at " + start);
			}
			byte[] value = Arrays.copyOfRange(data, p, p + length);
			position[0] = p + length;
			return tag.isConstructed() ? new ConstructedTlv(tag, a(value, true)) : new Tlv(tag, value);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new TLVParseException("Data ends inside a TLV at " + position[0]);
		}
	}
}
