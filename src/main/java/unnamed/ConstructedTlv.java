package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * A constructed BER-TLV data object: its value is more TLVs.
 */
public class ConstructedTlv extends Tlv {

	private final List<Tlv> children;

	ConstructedTlv(TlvTag tag, List<Tlv> children) {
		super(tag, encode(children));
		this.children = children;
	}

	private static byte[] encode(List<Tlv> children) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Tlv child : children) {
			byte[] encoded = child.b();
			out.write(encoded, 0, encoded.length);
		}
		return out.toByteArray();
	}

	@Override
	public List<Tlv> g() {
		return children;
	}

	/** The first TLV with that tag among its children and theirs, or null. */
	public Tlv a(TlvTag tag) {
		for (Tlv child : children) {
			if (child.a().b().equals(tag.b())) {
				return child;
			}
			Tlv found = child instanceof ConstructedTlv ? ((ConstructedTlv) child).a(tag) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
