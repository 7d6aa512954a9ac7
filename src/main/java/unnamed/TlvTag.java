package unnamed;

/**
 * A BER-TLV tag of one to three bytes; two tags are the same when their hex is.
 */
public class TlvTag {

	private final String hex;

	public TlvTag(String hex) {
		this.hex = hex.toUpperCase();
	}

	/** The tag as upper-case hex, e.g. "9F02". */
	public String getHex() {
		return hex;
	}

	/** Whether the tag's value is more TLVs. */
	boolean isConstructed() {
		return (Integer.parseInt(hex.substring(0, 2), 16) & 0x20) != 0;
	}
}
