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
	public static final TlvTag COMMAND_TEMPLATE = new TlvTag("E0");
	/** Response data. */
	public static final TlvTag RESPONSE_TEMPLATE = new TlvTag("E1");
	/** PIN-entry status, an interim message of a chip transaction. */
	public static final TlvTag PIN_ENTRY_TEMPLATE = new TlvTag("E2");
	/** Cashback check of a chip transaction. */
	public static final TlvTag CASHBACK_TEMPLATE = new TlvTag("E3");
	/** Transaction approved. */
	public static final TlvTag APPROVED_TEMPLATE = new TlvTag("E4");
	/** Online request of a chip transaction. */
	public static final TlvTag ONLINE_REQUEST_TEMPLATE = new TlvTag("E5");
	/** Transaction declined. */
	public static final TlvTag DECLINED_TEMPLATE = new TlvTag("E6");
	/** A software part or file: its name and version. */
	public static final TlvTag SOFTWARE_INFO = new TlvTag("ED");
	/** File control template. */
	public static final TlvTag FILE_CONTROL_TEMPLATE = new TlvTag("62");
	/** File size. */
	public static final TlvTag FILE_SIZE = new TlvTag("80");

	// EMV data
	/** Application label. */
	public static final TlvTag APPLICATION_LABEL = new TlvTag("50");
	/** Cardholder name. */
	public static final TlvTag CARDHOLDER_NAME = new TlvTag("5F20");
	/** Issuer country code. */
	public static final TlvTag ISSUER_COUNTRY_CODE = new TlvTag("5F28");
	/** Transaction currency code. */
	public static final TlvTag TRANSACTION_CURRENCY_CODE = new TlvTag("5F2A");
	/** PAN sequence number. */
	public static final TlvTag PAN_SEQUENCE_NUMBER = new TlvTag("5F34");
	/** Transaction currency exponent. */
	public static final TlvTag TRANSACTION_CURRENCY_EXPONENT = new TlvTag("5F36");
	/** Application interchange profile. */
	public static final TlvTag APPLICATION_INTERCHANGE_PROFILE = new TlvTag("82");
	/** Terminal verification results. */
	public static final TlvTag TERMINAL_VERIFICATION_RESULTS = new TlvTag("95");
	/** Transaction date, YYMMDD. */
	public static final TlvTag TRANSACTION_DATE = new TlvTag("9A");
	/** Transaction status information. */
	public static final TlvTag TRANSACTION_STATUS_INFORMATION = new TlvTag("9B");
	/** Transaction type. */
	public static final TlvTag TRANSACTION_TYPE = new TlvTag("9C");
	/** Amount authorised. */
	public static final TlvTag AMOUNT_AUTHORISED = new TlvTag("9F02");
	/** Amount other (cashback). */
	public static final TlvTag AMOUNT_OTHER = new TlvTag("9F03");
	/** Application identifier (AID). */
	public static final TlvTag APPLICATION_IDENTIFIER = new TlvTag("9F06");
	/** Application usage control. */
	public static final TlvTag APPLICATION_USAGE_CONTROL = new TlvTag("9F07");
	/** Issuer application data. */
	public static final TlvTag ISSUER_APPLICATION_DATA = new TlvTag("9F10");
	/** Terminal country code. */
	public static final TlvTag TERMINAL_COUNTRY_CODE = new TlvTag("9F1A");
	/** Terminal (IFD) serial number. */
	public static final TlvTag IFD_SERIAL_NUMBER = new TlvTag("9F1E");
	/** Transaction time, HHMMSS. */
	public static final TlvTag TRANSACTION_TIME = new TlvTag("9F21");
	/** Application cryptogram. */
	public static final TlvTag APPLICATION_CRYPTOGRAM = new TlvTag("9F26");
	/** Cryptogram information data. */
	public static final TlvTag CRYPTOGRAM_INFORMATION_DATA = new TlvTag("9F27");
	/** Terminal capabilities. */
	public static final TlvTag TERMINAL_CAPABILITIES = new TlvTag("9F33");
	/** Cardholder verification method results. */
	public static final TlvTag CVM_RESULTS = new TlvTag("9F34");
	/** Application transaction counter. */
	public static final TlvTag APPLICATION_TRANSACTION_COUNTER = new TlvTag("9F36");
	/** Unpredictable number. */
	public static final TlvTag UNPREDICTABLE_NUMBER = new TlvTag("9F37");
	/** Transaction sequence counter. */
	public static final TlvTag TRANSACTION_SEQUENCE_COUNTER = new TlvTag("9F41");

	// Private data
	/** Software or file name, ASCII. */
	public static final TlvTag SOFTWARE_NAME = new TlvTag("DF01");
	/** Software or file version, ASCII. */
	public static final TlvTag SOFTWARE_VERSION = new TlvTag("DF02");
	/** Card status: chip byte, magstripe byte. */
	public static final TlvTag CARD_STATUS = new TlvTag("DF03");
	/** Key pressed. */
	public static final TlvTag KEY_PRESSED = new TlvTag("DF04");
	/** Battery charge, percent. */
	public static final TlvTag BATTERY_PERCENTAGE = new TlvTag("DF05");
	/** P2PE status. */
	public static final TlvTag P2PE_STATUS = new TlvTag("DF06");
	/** SRED data: the track 2. */
	public static final TlvTag SRED_DATA = new TlvTag("DF07");
	/** SRED key serial number. */
	public static final TlvTag SRED_KSN = new TlvTag("DF08");
	/** Masked track 2 of a swipe, ASCII. */
	public static final TlvTag MASKED_TRACK2 = new TlvTag("DF09");
	/** Masked track 2 of the chip, ASCII. */
	public static final TlvTag MASKED_CHIP_TRACK2 = new TlvTag("DF0A");
	/** Online PIN block. */
	public static final TlvTag ONLINE_PIN_BLOCK = new TlvTag("DF0B");
	/** Online PIN key serial number. */
	public static final TlvTag ONLINE_PIN_KSN = new TlvTag("DF0C");
	/** PIN entry status. */
	public static final TlvTag PIN_ENTRY_STATUS = new TlvTag("DF0D");
	/** START TRANSACTION option: cashback requested. */
	public static final TlvTag CASHBACK_REQUESTED = new TlvTag("DF0E");
	/** START TRANSACTION option: online PIN allowed. */
	public static final TlvTag ONLINE_PIN_ALLOWED = new TlvTag("DF0F");
	/** Numeric entry prompt. */
	public static final TlvTag NUMERIC_ENTRY_PROMPT = new TlvTag("DF10");
	/** Numeric entry format. */
	public static final TlvTag NUMERIC_ENTRY_FORMAT = new TlvTag("DF11");
	/** Numeric entry: the digits entered, ASCII. */
	public static final TlvTag NUMERIC_ENTRY_DIGITS = new TlvTag("DF12");
	/** STREAM BINARY offset. */
	public static final TlvTag STREAM_OFFSET = new TlvTag("DF13");
	/** STREAM BINARY size. */
	public static final TlvTag STREAM_SIZE = new TlvTag("DF14");
	/** STREAM BINARY timeout. */
	public static final TlvTag STREAM_TIMEOUT = new TlvTag("DF15");
	/** MD5 of a streamed file. */
	public static final TlvTag FILE_MD5 = new TlvTag("DF16");
}
