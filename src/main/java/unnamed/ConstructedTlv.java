package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * A constructed BER-TLV data object: its value is more TLVs.
 */
public class ConstructedTlv extends Tlv {

	private final List<Tlv> children;

	ConstructedTlv(TlvTag tag, List<Tlv> children) {
		super(tag, encodeAll(children));
		this.children = children;
	}

	private static byte[] encodeAll(List<Tlv> children) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Tlv child : children) {
			byte[] encoded = child.encode();
			out.write(encoded, 0, encoded.length);
		}
		return out.toByteArray();
	}

	@Override
	public List<Tlv> getChildren() {
		return children;
	}

	/** The first TLV with that tag among its children and theirs, or null. */
	public Tlv findNested(TlvTag tag) {
		for (Tlv child : children) {
			if (child.getTag().getHex().equals(tag.getHex())) {
				return child;
			}
			Tlv found = child instanceof ConstructedTlv ? ((ConstructedTlv) child).findNested(tag) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
