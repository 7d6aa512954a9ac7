package unnamed;

/**
 * The tags that the SDK and the PED exchange: EMV tags where the data has one, private DF tags otherwise,
 * constructed E0-EF tags for the templates.
 */
public final class TlvTags {

	private TlvTags() {
	}

	// Templates
	/** Command data (START/CONTINUE TRANSACTION, ONLINE PIN, SET DATE, STREAM BINARY, numeric entry). */
	public static final TlvTag bb = new TlvTag("E0");
	/** Response data. */
	public static final TlvTag c = new TlvTag("E1");
	/** PIN-entry status, an interim message of a chip transaction. */
	public static final TlvTag b = new TlvTag("E2");
	/** Cashback check of a chip transaction. */
	public static final TlvTag bc = new TlvTag("E3");
	/** Transaction approved. */
	public static final TlvTag bd = new TlvTag("E4");
	/** Online request of a chip transaction. */
	public static final TlvTag be = new TlvTag("E5");
	/** Transaction declined. */
	public static final TlvTag bf = new TlvTag("E6");
	/** A software part or file: its name and version. */
	public static final TlvTag bh = new TlvTag("ED");
	/** File control template. */
	public static final TlvTag s = new TlvTag("62");
	/** File size. */
	public static final TlvTag v = new TlvTag("80");

	// EMV data
	/** Application label. */
	public static final TlvTag f = new TlvTag("50");
	/** Cardholder name. */
	public static final TlvTag i = new TlvTag("5F20");
	/** Issuer country code. */
	public static final TlvTag n = new TlvTag("5F28");
	/** Transaction currency code. */
	public static final TlvTag m = new TlvTag("5F2A");
	/** PAN sequence number. */
	public static final TlvTag p = new TlvTag("5F34");
	/** Transaction currency exponent. */
	public static final TlvTag q = new TlvTag("5F36");
	/** Application interchange profile. */
	public static final TlvTag x = new TlvTag("82");
	/** Terminal verification results. */
	public static final TlvTag L = new TlvTag("95");
	/** Transaction date, YYMMDD. */
	public static final TlvTag bV = new TlvTag("9A");
	/** Transaction status information. */
	public static final TlvTag N = new TlvTag("9B");
	/** Transaction type. */
	public static final TlvTag O = new TlvTag("9C");
	/** Amount authorised. */
	public static final TlvTag T = new TlvTag("9F02");
	/** Amount other (cashback). */
	public static final TlvTag U = new TlvTag("9F03");
	/** Application identifier (AID). */
	public static final TlvTag X = new TlvTag("9F06");
	/** Application usage control. */
	public static final TlvTag Y = new TlvTag("9F07");
	/** Issuer application data. */
	public static final TlvTag af = new TlvTag("9F10");
	/** Terminal country code. */
	public static final TlvTag al = new TlvTag("9F1A");
	/** Terminal (IFD) serial number. */
	public static final TlvTag ao = new TlvTag("9F1E");
	/** Transaction time, HHMMSS. */
	public static final TlvTag bW = new TlvTag("9F21");
	/** Application cryptogram. */
	public static final TlvTag as = new TlvTag("9F26");
	/** Cryptogram information data. */
	public static final TlvTag at = new TlvTag("9F27");
	/** Terminal capabilities. */
	public static final TlvTag ay = new TlvTag("9F33");
	/** Cardholder verification method results. */
	public static final TlvTag az = new TlvTag("9F34");
	/** Application transaction counter. */
	public static final TlvTag aB = new TlvTag("9F36");
	/** Unpredictable number. */
	public static final TlvTag aC = new TlvTag("9F37");
	/** Transaction sequence counter. */
	public static final TlvTag aQ = new TlvTag("9F41");

	// Private data
	/** Software or file name, ASCII. */
	public static final TlvTag aY = new TlvTag("DF01");
	/** Software or file version, ASCII. */
	public static final TlvTag ba = new TlvTag("DF02");
	/** Card status: chip byte, magstripe byte. */
	public static final TlvTag d = new TlvTag("DF03");
	/** Key pressed. */
	public static final TlvTag bp = new TlvTag("DF04");
	/** Battery charge, percent. */
	public static final TlvTag bX = new TlvTag("DF05");
	/** P2PE status. */
	public static final TlvTag by = new TlvTag("DF06");
	/** SRED data: the track 2. */
	public static final TlvTag bz = new TlvTag("DF07");
	/** SRED key serial number. */
	public static final TlvTag bA = new TlvTag("DF08");
	/** Masked track 2 of a swipe, ASCII. */
	public static final TlvTag bD = new TlvTag("DF09");
	/** Masked track 2 of the chip, ASCII. */
	public static final TlvTag bE = new TlvTag("DF0A");
	/** Online PIN block. */
	public static final TlvTag bB = new TlvTag("DF0B");
	/** Online PIN key serial number. */
	public static final TlvTag bC = new TlvTag("DF0C");
	/** PIN entry status. */
	public static final TlvTag bm = new TlvTag("DF0D");
	/** START TRANSACTION option: cashback requested. */
	public static final TlvTag bn = new TlvTag("DF0E");
	/** START TRANSACTION option: online PIN allowed. */
	public static final TlvTag bo = new TlvTag("DF0F");
	/** Numeric entry prompt. */
	public static final TlvTag bq = new TlvTag("DF10");
	/** Numeric entry format. */
	public static final TlvTag br = new TlvTag("DF11");
	/** Numeric entry: the digits entered, ASCII. */
	public static final TlvTag bs = new TlvTag("DF12");
	/** STREAM BINARY offset. */
	public static final TlvTag bu = new TlvTag("DF13");
	/** STREAM BINARY size. */
	public static final TlvTag bv = new TlvTag("DF14");
	/** STREAM BINARY timeout. */
	public static final TlvTag bw = new TlvTag("DF15");
	/** MD5 of a streamed file. */
	public static final TlvTag bx = new TlvTag("DF16");
}
