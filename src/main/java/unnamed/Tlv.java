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
	public TlvTag getTag() {
		return tag;
	}

	/** Its encoding: tag, length, value. */
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ISOUtil.hex2byte(tag.getHex()), 0, tag.getHex().length() / 2);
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
	public String getHexValue() {
		return ISOUtil.hexString(value);
	}

	/** Its value. */
	public byte[] getValue() {
		return value;
	}

	/** Its children: none for a primitive TLV. */
	public List<Tlv> getChildren() {
		return Collections.emptyList();
	}

	/** The first TLV of the bytes. */
	public static Tlv parse(byte[] data) throws TLVParseException {
		return parseAt(data, new int[] { 0 });
	}

	/** All the TLVs of the bytes, constructed ones with their children. */
	public static List<Tlv> parseAll(byte[] data) throws TLVParseException {
		List<Tlv> tlvs = new ArrayList<Tlv>();
		int[] position = { 0 };
		while (position[0] < data.length) {
			tlvs.add(parseAt(data, position));
		}
		return tlvs;
	}

	public static Tlv create(TlvTag tag, byte[] value) {
		return new Tlv(tag, value);
	}

	/** A primitive TLV whose value is written in hex. */
	public static Tlv create(TlvTag tag, String hex) {
		return new Tlv(tag, ISOUtil.hex2byte(hex));
	}

	/** A primitive TLV holding the number in the fewest bytes, at least one. */
	public static Tlv create(TlvTag tag, int number) {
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

	public static ConstructedTlv create(TlvTag tag, List<Tlv> children) {
		return new ConstructedTlv(tag, children);
	}

	/** The first TLV of the list with that tag, or null. */
	public static Tlv find(List<Tlv> tlvs, TlvTag tag) {
		for (Tlv tlv : tlvs) {
			if (tlv.getTag().getHex().equals(tag.getHex())) {
				return tlv;
			}
		}
		return null;
	}

	// Reads one TLV at position[0] and moves it past
	private static Tlv parseAt(byte[] data, int[] position) throws TLVParseException {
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
			return tag.isConstructed() ? new ConstructedTlv(tag, parseAll(value)) : new Tlv(tag, value);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new TLVParseException("Data ends inside a TLV at " + position[0]);
		}
	}
}
