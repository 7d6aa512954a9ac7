/*
 * Runs a payment PIN pad over a pair of byte streams. Each command method writes a command built
 * by PedCommand, reads one framed reply through getResponseWithDefaultTimeout, checks the reply's
 * two trailing status bytes and parses its data as TLVs. startTransaction chains the sale steps
 * (log clear, battery, reset, P2PE status, amount, card wait), then takes either the chip path or
 * the swipe path. Results build up in shared state: hostRequest gathers card and PIN data,
 * terminalInfo holds device details, logs records requests and responses, and message keeps the
 * latest error. Methods catch their own failures and report them through return values and
 * message.
 */
package com.raltevan.sdk.miura.response;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.errorHandling.ErrorsEnum;
import com.raltevan.sdk.miura.errorHandling.NoTlvsFoundException;
import com.raltevan.sdk.miura.errorHandling.TLVParseException;
import com.raltevan.sdk.miura.errorHandling.TimeoutException;
import com.raltevan.sdk.miura.logging.LogsEnum;
import com.raltevan.sdk.miura.messages.Message;
import com.raltevan.sdk.miura.request.HostRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.PedCommand;
import unnamed.TlvTags;
import unnamed.Tlv;
import unnamed.ConstructedTlv;
import unnamed.TlvTag;
import unnamed.LogEntry;
import unnamed.ErrorMessage;
import unnamed.CancelMessage;

/**
 * Session object tied to one stream pair. Within this class, swipeCardResponse is only appended to
 * and hostRequest only has values set, so reusing an instance carries card data from one
 * transaction into the next.
 */
public class ResponseManager {

	/**
	 * Every command written is added through logRequest and every reply through logResponse.
	 * getLogs hands out this live list, so a caller sees entries added later.
	 */
	private final List<LogEntry> logs = new ArrayList<LogEntry>();
	/**
	 * Filled by C_waitForCardStatus when a magnetic swipe is seen. startTransaction reads it for
	 * the service code and C_SwipeTransaction reads it for encrypted track data and KSN.
	 * firstMatch searches only inside its first element.
	 */
	private final List<Tlv> swipeCardResponse = new ArrayList<Tlv>();
	/**
	 * Collects amount, track, PIN, ICC data and approval flags across the flow, for the caller to
	 * read through getHostRequest.
	 */
	private final HostRequest hostRequest = new HostRequest();
	/**
	 * Filled by C_resetDevice (serial number, software names and versions) and getDate
	 * (date-time). C_ChipTransaction formats its date-time into the transaction request.
	 */
	private final TerminalInfo terminalInfo = new TerminalInfo();
	private final InputStream inputStream;
	private final OutputStream outputStream;
	/**
	 * startTransaction requires exactly twelve digits. C_ChipTransaction and C_SwipeTransaction
	 * pass it through hex2byte, so "000000001000" becomes the six bytes 00 00 00 00 10 00. The
	 * two-stream constructor leaves it null.
	 */
	private String amount;
	/**
	 * Three-digit service code from the swiped masked track 2; its first digit decides whether a
	 * swipe is refused as a chip card.
	 */
	private String serviceCode;
	/**
	 * In fallback mode C_waitForCardStatus reacts only to a magnetic swipe, so the chip path in
	 * startTransaction is not taken, and a chip-marked service code is accepted and flagged as
	 * fallback.
	 */
	private boolean fallback;
	/**
	 * When set, tipTransaction runs before the online request in the chip flow and before the
	 * final display in both swipe branches.
	 */
	private boolean tipFlag;
	/**
	 * Set by C_ChipTransaction when the card's usage control allows cashback. Nothing in this
	 * class reads it, so the caller checks it before continuing.
	 */
	private boolean cashbackContinueFlag;
	/**
	 * Adds the cashback request tag to the chip request and skips the usage-control check when the
	 * device replies with the cashback template.
	 */
	private boolean cashAtPOSFlag;
	/**
	 * Set when the card wait returns 3 or the device reports the card as unsupported (9F 28).
	 * startTransaction checks it after the chip flow to abort and show "CHIP Not Accepted.".
	 */
	private boolean chipTransactionUnsupportedFallbackAllowed;
	/**
	 * Latest outcome message. Each failure replaces it and this class never resets it, so a stale
	 * error can remain after a later success.
	 */
	private Message message;

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	/**
	 * Groups: 2 is the PAN (1 to 19 digits or '*'), 4 and 5 are the two two-digit fields after
	 * '=', 7 is the three-digit service code and 8 the rest. ';' at the start and '?' at the end
	 * are optional. Example: ";1234****5678=25121011234?" gives group 7 "101" and group 8 "1234".
	 */
	public static final String TRACK2_REGEX = "^;?(([0-9*]{1,19})=(([0-9]{2})([0-9]{2})))(([0-9]{3})([0-9*]*))\\??$";
	
	public boolean isCashbackContinueFlag() {
		return cashbackContinueFlag;
	}

	public void setCashbackContinueFlag(boolean cashbackContinueFlag) {
		this.cashbackContinueFlag = cashbackContinueFlag;
	}

	public boolean isChipTransactionUnsupportedFallbackAllowed() {
		return chipTransactionUnsupportedFallbackAllowed;
	}

	public void setChipTransactionUnsupportedFallbackAllowed(boolean chipTransactionUnsupportedFallbackAllowed) {
		this.chipTransactionUnsupportedFallbackAllowed = chipTransactionUnsupportedFallbackAllowed;
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<LogEntry> getLogs() {
		return logs;
	}

	public InputStream getInputStream() {
		return inputStream;
	}


	public OutputStream getOutputStream() {
		return outputStream;
	}

	
	public HostRequest getHostRequest() {
		return hostRequest;
	}

	
	public TerminalInfo getTerminalInfo() {
		return terminalInfo;
	}

	/**
	 * Static and non-final, so all instances share it and any code can replace it. It formats
	 * TRANSACTION_DATE as six digits in C_ChipTransaction.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");

	/**
	 * Formats TRANSACTION_TIME as six digits in C_ChipTransaction; shared by all instances like
	 * dateFormat.
	 */
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

	/**
	 * getDate parses the concatenated six-digit date and six-digit time hex strings with this
	 * pattern into terminalInfo.
	 */
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyMMddHHmmss");

	/**
	 * amount stays null here, so startTransaction stops with the start_transaction error when
	 * validateAmount's call on the null amount throws NullPointerException. Use this form for
	 * device commands that don't read amount.
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream) {
		super();
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount) {
		super();
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.amount = amount;
	}

	/**
	 * Delegates stream and amount setup to the three-argument form, then sets fallback; tip and
	 * cash-at-POS stay false.
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount, boolean fallback) {
		this(inputStream, outputStream, amount);
		this.fallback = fallback;
	}

	public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount, boolean fallback,
			boolean tipFlag) {
		this(inputStream, outputStream, amount);
		this.fallback = fallback;
		this.tipFlag = tipFlag;
	}

	/**
	 * The cashback amount goes into hostRequest, where C_ChipTransaction adds the
	 * cashback-requested tag if it is non-empty. tipFlag stays false with this form.
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount, boolean fallback,
			String cashbackAmount) {
		this(inputStream, outputStream, amount);
		this.fallback = fallback;
		this.hostRequest.setCashbackAmount(cashbackAmount);
	}

	/**
	 * cashAtPOSFlag makes C_ChipTransaction request cashback and skip the card's usage-control
	 * check on the cashback template.
	 */
	public ResponseManager(InputStream inputStream, OutputStream outputStream, String amount, boolean fallback,
			boolean tipFlag, boolean cashAtPOSFlag) {
		this(inputStream, outputStream, amount);
		this.fallback = fallback;
		this.tipFlag = tipFlag;
		this.cashAtPOSFlag = cashAtPOSFlag;
	}

	/**
	 * Runs one sale up to the point where hostRequest holds data for the host. It returns nothing;
	 * the caller learns the result from message, hostRequest and
	 * chipTransactionUnsupportedFallbackAllowed. Exceptions thrown directly here all end as the
	 * start_transaction message.
	 */
	public void startTransaction() {
		try {
			
			// && short-circuits, so each device command runs only after the previous one passes.
			// The P2PE status must be 2 (PIN ready). The amount is checked last, after the log
			// clear, battery, reset and status commands have already gone to the device.
			if (removeSystemLog() && C_batteryStatus() && C_resetDevice() && C_getp2peStatus() >= 2 && validateAmount(amount)) {
			

				hostRequest.setAmount(amount);

				// Flag 0x01 asks for the current card status. A null result (failure inside
				// C_getCardStatus) or an empty value leads to the card_status error below.
				byte[] statusArr = C_getCardStatus((byte) 0x01);
				if (statusArr != null && statusArr.length > 0) {
					int waitForCardStatus = 0;
					// Status byte 3 and any other value lead to the same wait call. Only fallback
					// decides the prompt, and the mask values 0x03, 0x07 and 0x1D are the same on
					// both paths.
					if (statusArr[0] == 3) {
						if (waitForCardStatus == 0) {
							if (!fallback) {
								// Insert Card / Swipe Card
								waitForCardStatus = C_waitForCardStatus((byte) 0x03, (byte) 0x07, (byte) 0x1D,
										"Insert Card / Swipe Card");
							} else {
								// Fallback Transaction
								waitForCardStatus = C_waitForCardStatus((byte) 0x03, (byte) 0x07, (byte) 0x1D,
										"Fallback Allowed.Please use mag stripe");
							}
						}
					} else {
						if (!fallback) {
							// Insert Card / Swipe Card
							waitForCardStatus = C_waitForCardStatus((byte) 0x03, (byte) 0x07, (byte) 0x1D,
									"Insert Card / Swipe Card");
						} else {
							// Fallback Transaction
							waitForCardStatus = C_waitForCardStatus((byte) 0x03, (byte) 0x07, (byte) 0x1D,
									"Fallback Allowed.Please use mag stripe");
						}
					}
					

					// Result 1 means a chip card was seen. Fallback mode can't produce 1, because
					// the card wait then reports only swipes, so the second test only restates
					// that.
					if (waitForCardStatus == 1 && !fallback) {

						hostRequest.setEMVTransaction(true);

						// Each display command's reply is read right away so it isn't taken as a
						// reply to the start-transaction command sent next.
						getOutputStream().write(PedCommand.displayText("Processing.....".getBytes()).toBytes());
						getResponseWithDefaultTimeout();
						C_ChipTransaction();
						// C_ChipTransaction sets this flag on status 9F 28. The abort and its
						// reply come before the display, so the message is shown after the device
						// has left the transaction.
						if (isChipTransactionUnsupportedFallbackAllowed()) {
							getOutputStream().write(PedCommand.abort().toBytes());
							getResponseWithDefaultTimeout();
							getOutputStream().write(PedCommand.displayText("CHIP Not Accepted.".getBytes()).toBytes());
							getResponseWithDefaultTimeout();
						}

					} else if (waitForCardStatus == 2) {
						
						try {
							// The masked track is stored as a hex string and turned back into
							// bytes so its characters can be matched against TRACK2_REGEX.
							hostRequest.setMaskedTrack(firstMatch(swipeCardResponse, TlvTags.MASKED_TRACK2).getHexValue());
							serviceCode = parseServiceCode(ISOUtil.hex2byte(hostRequest.getMaskedTrack()));
							if (serviceCode != null && serviceCode.length() == 3) {
								// A first service-code digit of 2 or 6 marks a chip card. Example:
								// "201" gives "2", so the swipe is refused unless fallback is on;
								// "101" is processed as a plain swipe.
								String chipCardFlag = serviceCode.substring(0, 1);
								if (!chipCardFlag.equals("2") && !chipCardFlag.equals("6")) {
									hostRequest.setSwipeTransaction(true);
									getOutputStream().write(PedCommand.displayText("Processing.....".getBytes()).toBytes());
									getResponseWithDefaultTimeout();
								} else {
									if (fallback) {
										hostRequest.setSwipeTransaction(true);
										getOutputStream().write(PedCommand.displayText("Processing.....".getBytes()).toBytes());
										getResponseWithDefaultTimeout();
										// The fallback marker is stored as the string "true", not
										// as a boolean.
										hostRequest.setIsFallbackTransaction("true");
									} else {
										getOutputStream().write(PedCommand.abort().toBytes());
										getResponseWithDefaultTimeout();
										getOutputStream().write(
												PedCommand.displayText("Its a chip card.Please insert ".getBytes()).toBytes());
										// The two-second pause keeps the prompt visible before its
										// reply is read. An interrupt only shortens the pause.
										try {
											Thread.sleep(2000);
										} catch (InterruptedException e) {
										}
										getResponseWithDefaultTimeout();
										setMessage(new ErrorMessage(ErrorsEnum.swipe_transaction_rejected_due_to_service_code.getMessage()));
									}
								}
							} else {
								// Reached when the track doesn't match TRACK2_REGEX
								// (parseServiceCode returns null) or the code isn't three
								// characters long.
								setMessage(new ErrorMessage(ErrorsEnum.swipe_transaction_rejected_due_to_invalid_data.getMessage()));
							}
						} catch (NoTlvsFoundException e) {
							// A missing masked track only prints the stack trace; message is left
							// as it was.
							e.printStackTrace();
						}
					} else if (waitForCardStatus == 3) {
						// Unlike status 9F 28, this result from the card wait only sets the flag.
						// No abort or display is sent here, so the caller handles fallback.
						chipTransactionUnsupportedFallbackAllowed = true;
					}
				} else {
					setMessage(new ErrorMessage(ErrorsEnum.card_status.getMessage()));
				}
			} 
		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.start_transaction.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.start_transaction.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.start_transaction.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.start_transaction.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ErrorMessage(ErrorsEnum.start_transaction.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 
	 * @return boolean Method created for C_readPowerON command
	 */
	public boolean C_readPowerON() {
		// Sends no command. It reads the next reply on the stream, parses its data as a single TLV
		// and logs the value. Any failure or non-90 00 status gives the read_power_on message and
		// false.
		try {

			PEDResponse response = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				Tlv tlv = Tlv.parse(response.getData());
				logs.add(new LogEntry(LogsEnum.read_power_on_tag, " value is : " + tlv.getHexValue()));
				return true;
			}else{
				setMessage(new ErrorMessage(ErrorsEnum.read_power_on.getMessage()));
			}
		}	catch (IllegalArgumentException e) {
				setMessage(new ErrorMessage(ErrorsEnum.read_power_on.getMessage()));
				e.printStackTrace();
		} catch (NullPointerException e) {
				setMessage(new ErrorMessage(ErrorsEnum.read_power_on.getMessage()));
				e.printStackTrace();
		} catch (IOException e) {
				setMessage(new ErrorMessage(ErrorsEnum.read_power_on.getMessage()));
				e.printStackTrace();
		} catch (TimeoutException e) {
				setMessage(new ErrorMessage(ErrorsEnum.read_power_on.getMessage()));
				e.printStackTrace();
		} catch (TLVParseException e) {
				setMessage(new ErrorMessage(ErrorsEnum.read_power_on.getMessage()));
				e.printStackTrace();
		} catch (Exception e) {
				setMessage(new ErrorMessage(ErrorsEnum.read_power_on.getMessage()));
				e.printStackTrace();
		}
		return false;
	}

	/**
	 * 
	 * 
	 * @return boolean Method created for C_batteryStatus command
	 * 
	 */
	public boolean C_batteryStatus() {
		try {
			// The reply is read right after the write so requests and replies stay paired on the
			// stream.
			getOutputStream().write(PedCommand.batteryStatus().toBytes());
			logRequest();

			// response
			PEDResponse response = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {

				List<Tlv> tlvs = Tlv.parseAll(response.getData());
				// The percentage is the first value byte of the BATTERY_PERCENTAGE tag found
				// inside the reply's outer template.
				int batteryPercentage = Integer.valueOf(firstMatch(tlvs, TlvTags.BATTERY_PERCENTAGE).getValue()[0]);
				logs.add(new LogEntry(LogsEnum.battery_status_battery_percentage, String.valueOf(batteryPercentage)));
				// Example: 4 passes. 3 or less shows the low-battery text, reads that display's
				// reply, sets battery_status_low_batttery and returns false.
				if (batteryPercentage > 3) {
					return true;
				} else {
					getOutputStream().write(PedCommand.displayText("Transaction Aborted.Battery too low.".getBytes()).toBytes());
					getResponseWithDefaultTimeout();
					setMessage(new ErrorMessage(ErrorsEnum.battery_status_low_batttery.getMessage()));
				} 
			}else{
				setMessage(new ErrorMessage(ErrorsEnum.battery_status.getMessage()));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ErrorMessage(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			setMessage(new ErrorMessage(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ErrorMessage(ErrorsEnum.battery_status.getMessage()));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 
	 * 
	 * @return boolean Method created for C_resetDevice command
	 * 
	 */
	public boolean C_resetDevice() {
		// Sends reset, records the IFD serial number as the terminal id, then fills software names
		// and versions from the reply. Returns true only when all of these were found.
		try {
			getOutputStream().write(PedCommand.resetDevice().toBytes());
			logRequest();

			// response
			PEDResponse response = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {

				List<Tlv> tlvs = Tlv.parseAll(response.getData());
				String terminalId = new String(firstMatch(tlvs, TlvTags.IFD_SERIAL_NUMBER).getValue());
				terminalInfo.setTerminalId(terminalId);

				// Path lookup: every SOFTWARE_INFO directly under RESPONSE_TEMPLATE, in reply
				// order. An empty result fails with reset_device.
				List<Tlv> efList = findTlvs(tlvs, new TlvTag[] { TlvTags.RESPONSE_TEMPLATE, TlvTags.SOFTWARE_INFO });
				if (!efList.isEmpty()) {
					// Entry 0 is taken as the MPI and entry 1 as the OS. With fewer than two
					// SOFTWARE_INFO entries, get(1) throws, and the generic catch turns that into
					// reset_device and false.
					terminalInfo.setMpiName(new String(findTlvs(efList, new TlvTag[] { TlvTags.SOFTWARE_INFO, TlvTags.SOFTWARE_NAME }).get(0).getValue()));
					terminalInfo.setMpiVersion(new String(findTlvs(efList, new TlvTag[] { TlvTags.SOFTWARE_INFO, TlvTags.SOFTWARE_VERSION }).get(0).getValue()));
					terminalInfo.setOsName(new String(findTlvs(efList, new TlvTag[] { TlvTags.SOFTWARE_INFO, TlvTags.SOFTWARE_NAME }).get(1).getValue()));
					terminalInfo.setOsVersion(new String(findTlvs(efList, new TlvTag[] { TlvTags.SOFTWARE_INFO, TlvTags.SOFTWARE_VERSION }).get(1).getValue()));
					logs.add(new LogEntry (LogsEnum.terminal_info, terminalInfo.toString()));
					return true;
				} else {
					setMessage(new ErrorMessage(ErrorsEnum.reset_device.getMessage()));
					return false;
				}
			} else {
				setMessage(new ErrorMessage(ErrorsEnum.reset_device.getMessage()));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			setMessage(new ErrorMessage(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ErrorMessage(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ErrorMessage(ErrorsEnum.reset_device.getMessage()));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 
	 * 
	 * @return boolean Method created for C_resetDeviceReboot command
	 * 
	 */
	public boolean C_resetDeviceReboot() {
		// Only the 90 00 status decides the result; any reply data is ignored.
		try {
			getOutputStream().write(PedCommand.resetDeviceReboot().toBytes());
			logRequest();

			// response
			PEDResponse response = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {

				return true;
			} else {
				 setMessage(new ErrorMessage(ErrorsEnum.reset_device_reboot.getMessage()));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.reset_device_reboot.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.reset_device_reboot.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.reset_device_reboot.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.reset_device_reboot.getMessage()));
			e.printStackTrace();
		}  catch (Exception e) {
			setMessage(new ErrorMessage(ErrorsEnum.reset_device_reboot.getMessage()));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 
	 * 
	 * @return boolean Method created for C_getp2peStatus command
	 * 
	 */
	public int C_getp2peStatus() {

		// Returns 0, 1 or 2 from the first value byte of P2PE_STATUS; startTransaction needs 2.
		// Every failure, and any byte that matches none of the tests, returns 0 with a message
		// set.
		try {
			getOutputStream().write(PedCommand.p2peStatus().toBytes());
			logRequest();

			// response
			PEDResponse response = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {

				List<Tlv> tlvs = Tlv.parseAll(response.getData());
				Tlv matchedTlv = firstMatch(tlvs, TlvTags.P2PE_STATUS);
				// Tests run in order. Example: 0x00 gives 0; 0x05 (low bits 01) gives 1; 0x03
				// fails the 01 test and passes the 0x02 test, giving 2; 0x04 passes none and ends
				// with the p2pe_status message.
				if ((matchedTlv.getValue()[0] & 0xFF) == 0) {
					// "Uninitialised"
					logs.add(new LogEntry (LogsEnum.p2pe_status_uninitialize, null));
					return 0;
				}

				if ((matchedTlv.getValue()[0] & 0x03) == 0x01) {
					// "Initialised"
					logs.add(new LogEntry(LogsEnum.p2pe_status_initialised, null));
					return 1;
				}

				if ((matchedTlv.getValue()[0] & 0x02) == 0x02) {
					logs.add(new LogEntry (LogsEnum.p2pe_status_pin_ready, null));
					return 2;
				}

			} else {

				//P2PE-STATUS-ERROR
				if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x81)) 
				setMessage(new ErrorMessage(ErrorsEnum.p2pe_status_root_certificate_error.getMessage()));				
				else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x82)) 
				setMessage(new ErrorMessage(ErrorsEnum.p2pe_status_product_certificate_error.getMessage()));
				else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x83)) 
				setMessage(new ErrorMessage(ErrorsEnum.p2pe_status_terminal_certificate_error.getMessage()));
				else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x84)) 
				setMessage(new ErrorMessage(ErrorsEnum.p2pe_status_key_signing_key_error.getMessage()));
				else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x85)) 
				setMessage(new ErrorMessage(ErrorsEnum.p2pe_status_internal_error.getMessage()));
				else
				setMessage(new ErrorMessage(ErrorsEnum.p2pe_status.getMessage()));
				return 0;
			}
			setMessage(new ErrorMessage(ErrorsEnum.p2pe_status.getMessage()));
		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2pe_status.getMessage()));
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 
	 * Method created for C_getCardStatus command
	 * 
	 * @param statusFlags
	 * @return byte[] C_getCardStatus
	 */
	private byte[] C_getCardStatus(byte statusFlags) {

		// Sends a card-status request whose first argument is the bytes of CARD_STATUS's hex text,
		// plus the given flags. Returns the CARD_STATUS value bytes, or null after setting
		// card_status.
		try {
			getOutputStream().write(PedCommand.cardStatus(TlvTags.CARD_STATUS.getHex().getBytes(), statusFlags).toBytes());
			logRequest();

			// response
			PEDResponse response = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {

				List<Tlv> tlvs = Tlv.parseAll(response.getData());
				Tlv tlv = firstMatch(tlvs, TlvTags.CARD_STATUS);
				return tlv.getValue();

			} else {
				setMessage(new ErrorMessage(ErrorsEnum.card_status.getMessage()));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			setMessage(new ErrorMessage(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ErrorMessage(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ErrorMessage(ErrorsEnum.card_status.getMessage()));
			e.printStackTrace();
		}
		return null;

	}

	// Shows the prompt and waits for a card: 1 chip, 2 swipe, 3 chip with fallback, 0 otherwise
	private int C_waitForCardStatus(byte expectedSmartcard, byte expectedMagnetic, byte statusFlags, String message) {

		// Result for the caller; it stays 0 unless card data sets it, and it is returned from the
		// catch blocks too.
		int flag = 0;

		try {
			getOutputStream().write(PedCommand.displayText(message.getBytes()).toBytes());
			logRequest();
			PEDResponse displayTextResp;
			// Discards replies until one is solicited and carries 90 00, so card or key events
			// that arrive before the display acknowledgement are dropped.
			do {
				 displayTextResp = getResponseWithDefaultTimeout();
			} while (!displayTextResp.isSolicited()
					|| !validateSw1Sw2(displayTextResp.getSw1(), displayTextResp.getSw2()));
			// Keyboard reporting is enabled without reading a reply. Its acknowledgement and later
			// events are read in the loop below, where replies with empty data are skipped.
			getOutputStream().write(PedCommand.keyboardStatus((byte) 0x01).toBytes());
			logRequest();

			getOutputStream().write(PedCommand.cardStatus(TlvTags.CARD_STATUS.getHex().getBytes(), statusFlags).toBytes());
			logRequest();
			// Waits with no exit other than a return or an exception, so the method doesn't return
			// until a card is presented, the 0x1B key is handled or the link fails.
			do {
				PEDResponse response = getResponseWithDefaultTimeout();
				if (response.getData() != null && response.getData().length > 0) {

					List<Tlv> tlvs = Tlv.parseAll(response.getData());
					if (firstMatch(tlvs, TlvTags.CARD_STATUS) != null) {
						// Byte 0 of CARD_STATUS is read as the smartcard value and byte 1 as the
						// magnetic value. A value shorter than two bytes throws
						// ArrayIndexOutOfBoundsException, which ends as wait_for_card_status with
						// result 0.
						byte smartcardBit = firstMatch(tlvs, TlvTags.CARD_STATUS).getValue()[0];
						byte magneticSwipeBit = firstMatch(tlvs, TlvTags.CARD_STATUS).getValue()[1];

						// Bytes compare as signed, so only 0x01 to 0x7F count as present.
						if ((smartcardBit > 0 || magneticSwipeBit > 0) && !fallback) {
							if (smartcardBit > 0) {

								// Example: smartcard 0x03 or more gives 1 (chip); 0x01 or 0x02
								// gives 3. A magnetic value above 0 then replaces either with 2
								// and stores the reply TLVs for the swipe path.
								flag =	(smartcardBit >= 3)? 1:3;
							}

							if (magneticSwipeBit > 0) {
								// swipe card transaction
								flag = 2;
								swipeCardResponse.addAll(tlvs);
								return flag;
							}
							return flag;
						} else if (magneticSwipeBit > 0 && fallback) {
							flag = 2;
							swipeCardResponse.addAll(tlvs);
							return flag;
						} else if (smartcardBit == expectedSmartcard && magneticSwipeBit == expectedMagnetic) {
							return 0;
						}

					}
					if (firstMatch(tlvs, TlvTags.KEY_PRESSED) != null) {
						// A pressed-key value of 0x1B is treated as cancel: the cancelled message
						// is set, "Transaction Cancelled" shown for two seconds, its reply read,
						// and the current result (normally 0) returned.
						if (firstMatch(tlvs, TlvTags.KEY_PRESSED).getValue()[0] == 0x1B) {
							setMessage(new ErrorMessage(ErrorsEnum.chip_transaction_user_cancelled.getMessage()));
							getOutputStream().write(PedCommand.displayText("Transaction Cancelled".getBytes()).toBytes());
							Thread.sleep(2000);
							logRequest();

							getResponseWithDefaultTimeout();
							return flag;
						}
					}

				}
			} while (true);
		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			setMessage(new ErrorMessage(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ErrorMessage(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ErrorMessage(ErrorsEnum.wait_for_card_status.getMessage()));
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Sends the start-transaction command and handles device replies until one ends the flow.
	 * Every return gives false; callers read hostRequest, message and the flags instead. PIN-entry
	 * replies and unknown tags keep the loop reading.
	 */
	private boolean C_ChipTransaction() {
		byte[] bytedata;
		try {
			List<Tlv> transactionData = new ArrayList<Tlv>();

			// Cashback is requested when a cashback amount was given or cash-at-POS is set. If
			// both hold, the tag is added twice.
			if (hostRequest.getCashbackAmount() != null && hostRequest.getCashbackAmount().length() > 0) {

				transactionData.add(Tlv.create(TlvTags.CASHBACK_REQUESTED, 1));
			}

			if (cashAtPOSFlag) {
				transactionData.add(Tlv.create(TlvTags.CASHBACK_REQUESTED, 1));
			}

			transactionData.add(Tlv.create(TlvTags.TRANSACTION_TYPE, 0));
			// The twelve-digit amount is packed two digits per byte. Example: "000000001000"
			// becomes 00 00 00 00 10 00.
			transactionData.add(Tlv.create(TlvTags.AMOUNT_AUTHORISED, ISOUtil.hex2byte(amount)));
			// Currency code is sent with an empty value, and exponent 2 follows.
			transactionData.add(Tlv.create(TlvTags.TRANSACTION_CURRENCY_CODE, new byte[] {}));
			transactionData.add(Tlv.create(TlvTags.TRANSACTION_CURRENCY_EXPONENT, 2));
			// Date and time come from terminalInfo's date-time, which in this class only getDate
			// sets.
			transactionData.add(Tlv.create(TlvTags.TRANSACTION_DATE, dateFormat.format(terminalInfo.getDateTime())));
			transactionData.add(Tlv.create(TlvTags.TRANSACTION_TIME, timeFormat.format(terminalInfo.getDateTime())));
			transactionData.add(Tlv.create(TlvTags.ONLINE_PIN_ALLOWED, 1));

			Tlv requestTlv = Tlv.create(TlvTags.COMMAND_TEMPLATE, transactionData);

			bytedata = requestTlv.encode();

			getOutputStream().write(PedCommand.startTransaction(bytedata).toBytes());
			logRequest();

			do {

				PEDResponse response = getResponseWithDefaultTimeout();

				// Each listed status word ends the flow with its own message. Other non-90 00
				// words fall through to parsing, so their data is still examined below.
				if (!validateSw1Sw2(response.getSw1(), response.getSw2())) {

					if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x21)){
						setMessage(new ErrorMessage(ErrorsEnum.chip_transaction_invalid_data_in_command_APDU.getMessage()));
						return false;
					}else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x22)){					
						setMessage(new ErrorMessage(ErrorsEnum.chip_transaction_terminal_not_ready.getMessage()));
						return false;
					}else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x23)){					
						 setMessage(new ErrorMessage("Card removed from slot."));
						 // The card-removed flag lets the caller tell removal apart from other
						 // errors, since the message text alone is shared.
						 hostRequest.setCardRemovedFromSlotFlag(true);
						 return false;
					}else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x25)){					
						// The text stays visible for two seconds; this display's reply is not read
						// here, so it is left on the stream for the next read.
						getOutputStream().write(PedCommand.displayText("Application Blocked.".getBytes()).toBytes());
						Thread.sleep(2000);
						setMessage(new ErrorMessage(ErrorsEnum.chip_transaction_card_blocked.getMessage()));
						return false;
					}else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x26)){				
						setMessage(new ErrorMessage(ErrorsEnum.chip_transaction_transaction_already_in_progress.getMessage()));
						return false;
					}else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x27)){
						setMessage(new ErrorMessage(ErrorsEnum.chip_transaction_data_missing_from_command_APDU.getMessage()));
						return false;
					}else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x28)){
						setMessage(new ErrorMessage(ErrorsEnum.chip_transaction_unsupported_card.getMessage()));
						// Marks the card as unsupported so startTransaction aborts and shows "CHIP
						// Not Accepted.".
						chipTransactionUnsupportedFallbackAllowed = true;
						return false;
					}else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x2A)){
						setMessage(new ErrorMessage(ErrorsEnum.chip_transaction_missing_file.getMessage()));
						return false;
					}else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x30)){
						setMessage(new ErrorMessage(ErrorsEnum.chip_transaction_ICC_read_error.getMessage()));
						return false;
					}else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x40)){
						setMessage(new ErrorMessage(ErrorsEnum.chip_transaction_invalid_issuer_public_key_hash_check_failed.getMessage()));
						return false;
					}else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0x41)){
						setMessage(new ErrorMessage(ErrorsEnum.chip_transaction_user_cancelled.getMessage()));
						return false;
					}
				} 

				List<Tlv> tlvs = Tlv.parseAll(response.getData());
				// A reply with no TLVs is handled as card removal: flag, message and on-screen
				// text, with that display's reply read before returning.
				if (tlvs.isEmpty()) {
					hostRequest.setCardRemovedFromSlotFlag(true);
					 setMessage(new ErrorMessage("Card removed from slot."));
					 
					getOutputStream().write(PedCommand.displayText("Card removed from slot.".getBytes()).toBytes());
					logRequest();

					getResponseWithDefaultTimeout();
					return false;
				}
				// The first TLV's tag decides the outcome; any later top-level TLVs are only
				// reached through firstMatch's search of that first one.
				Tlv constructedTag = tlvs.get(0);
				if (constructedTag.getTag().getHex().equals(TlvTags.ONLINE_REQUEST_TEMPLATE.getHex())) {
					// The tip prompt runs before the online-request data is saved, so a tip is
					// recorded on hostRequest first.
					if (tipFlag) {
						tipTransaction();
					}
					String tvrValue = Tlv.find(constructedTag.getChildren(), TlvTags.TERMINAL_VERIFICATION_RESULTS).getHexValue();
					// When the second TVR byte equals 0x40 the code shows "Expired Application."
					// for two seconds and reads that reply, then still marks the request approved.
					if (tvrValue != null && ISOUtil.hex2byte(tvrValue)[1] == 0x40) {
						getOutputStream().write(PedCommand.displayText("Expired Application.".getBytes()).toBytes());
						Thread.sleep(2000);
						logRequest();
						getResponseWithDefaultTimeout();
					}
					hostRequest.setTransactionApproved(true);
					getOutputStream().write(PedCommand.displayText("Request Processing..".getBytes()).toBytes());
					logRequest();
					getResponseWithDefaultTimeout();
					// The full reply is passed on so the host request is built from the whole
					// online-request template.
					generateHostRequestForChipTransaction(response.getData(), true);
					return false;
				} else if (constructedTag.getTag().getHex().equals(TlvTags.CASHBACK_TEMPLATE.getHex())) {
					// Example: usage control ending "C0" allows cashback. Ending "80" allows it
					// only when the terminal and issuer country code values are equal byte for
					// byte, such as 01 23 and 01 23. Anything else sets cashback_not_allowed. No
					// continue command is sent here; C_ChipTransaction_Continue sends one.
					if (!cashAtPOSFlag) {
						Tlv terminalCC = firstMatch(tlvs, TlvTags.TERMINAL_COUNTRY_CODE);
						Tlv issuerCC = firstMatch(tlvs, TlvTags.ISSUER_COUNTRY_CODE);
						Tlv appUsageControl = firstMatch(tlvs, TlvTags.APPLICATION_USAGE_CONTROL);
						if (ISOUtil.hexString(appUsageControl.getValue()).endsWith("C0")) {
							cashbackContinueFlag = true;
						} else if (ISOUtil.hexString(appUsageControl.getValue()).endsWith("80")) {

							if (Arrays.equals(terminalCC.getValue(), issuerCC.getValue())) {
								cashbackContinueFlag = true;
							} else {
								setMessage(new ErrorMessage(ErrorsEnum.cashback_not_allowed.getMessage()));
							}
						} else {
							setMessage(new ErrorMessage(ErrorsEnum.cashback_not_allowed.getMessage()));
						}
					}
					return false;
				} else if (constructedTag.getTag().getHex().equals(TlvTags.APPROVED_TEMPLATE.getHex())) {
					// Same handling as the online request, without the tip and TVR steps.
					hostRequest.setTransactionApproved(true);
					getOutputStream().write(PedCommand.displayText("Request Processing..".getBytes()).toBytes());
					logRequest();

					getResponseWithDefaultTimeout();
					generateHostRequestForChipTransaction(response.getData(), true);
					return false;
				} else if (constructedTag.getTag().getHex().equals(TlvTags.DECLINED_TEMPLATE.getHex())) {
					// Declined by the terminal: both flags are set so the caller can tell this
					// decline apart from a host decline.
					hostRequest.setTransactionApproved(false);
					hostRequest.setTerminalDeclined(true);
					getOutputStream().write(PedCommand.displayText("Transaction Declined..".getBytes()).toBytes());
					logRequest();

					getResponseWithDefaultTimeout();
					return false;
				} else if (constructedTag.getTag().getHex().equals(TlvTags.PIN_ENTRY_TEMPLATE.getHex())) {
					// PIN entry status "02" marks the PIN as verified; the loop then waits for the
					// next reply.
					Tlv pinEntryStatus = firstMatch(tlvs, TlvTags.PIN_ENTRY_STATUS);
					if (pinEntryStatus != null && ISOUtil.hexString(pinEntryStatus.getValue()).equals("02")) {
						hostRequest.setPinVerifiedFlag(true);
					}
				}
			} while (true);
		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			setMessage(new ErrorMessage(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ErrorMessage(ErrorsEnum.chip_transaction.getMessage()));
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Continues a chip transaction after the cashback template with an empty transaction type and
	 * an AMOUNT_OTHER of twelve zeros, wrapped in the command template.
	 */
	public void cashAtPOSContinueTransaction() {
		ArrayList<Tlv> tlvs = new ArrayList<Tlv>();
		Tlv emptyTlv = Tlv.create(TlvTags.TRANSACTION_TYPE, new byte[] {});
		tlvs.add(emptyTlv);
		// Cash Back Amount
		Tlv cashBackAmountTlv = Tlv.create(TlvTags.AMOUNT_OTHER, "000000000000");
		tlvs.add(cashBackAmountTlv);
		Tlv chipTlv = Tlv.create(TlvTags.COMMAND_TEMPLATE, tlvs);
		C_ChipTransaction_Continue(chipTlv.encode());
	}

	/**
	 * Builds hostRequest's ICC data by appending selected TLVs in a fixed order, then copies the
	 * encrypted track data, KSN, cardholder name and PIN data. TLVs missing from the reply are
	 * skipped; a lookup that throws ends the method with generate_host_request_for_chip, except
	 * where a local try makes that field optional.
	 */
	private void generateHostRequestForChipTransaction(byte[] response, boolean pinFlag) {

		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			List<Tlv> iccDataTlvs = Tlv.parseAll(response);

			try {
				// The masked chip track is optional; a failed lookup leaves the earlier masked
				// track in place.
				hostRequest.setMaskedTrack((firstMatch(iccDataTlvs, TlvTags.MASKED_CHIP_TRACK2)).getHexValue());
			} catch (Exception e) {
			}

			// The call order sets the byte order of the ICC data, so adding or moving a tag
			// changes what the host receives.
			createTagListToByteArray(iccDataTlvs, stream, TlvTags.APPLICATION_INTERCHANGE_PROFILE);
			createTagListToByteArray(iccDataTlvs, stream, TlvTags.TERMINAL_VERIFICATION_RESULTS);
			createTagListToByteArray(iccDataTlvs, stream, TlvTags.TRANSACTION_DATE);
			createTagListToByteArray(iccDataTlvs, stream, TlvTags.TRANSACTION_TYPE);
			createTagListToByteArray(iccDataTlvs, stream, TlvTags.TRANSACTION_CURRENCY_CODE);
			createTagListToByteArray(iccDataTlvs, stream, TlvTags.TERMINAL_CAPABILITIES);

			try {
				createTagListToByteArray(iccDataTlvs, stream, TlvTags.PAN_SEQUENCE_NUMBER);
			} catch (Exception ex) {

			}

			try {
				createTagListToByteArray(iccDataTlvs, stream, TlvTags.CVM_RESULTS);
			} catch (Exception ex) {

			}
			createTagListToByteArray(iccDataTlvs, stream, TlvTags.AMOUNT_AUTHORISED);
			try {
				createTagListToByteArray(iccDataTlvs, stream, TlvTags.AMOUNT_OTHER);
			} catch (Exception ex) {

			}
			try {
				createTagListToByteArray(iccDataTlvs, stream, TlvTags.ISSUER_APPLICATION_DATA);
			} catch (Exception ex) {

			}
			createTagListToByteArray(iccDataTlvs, stream, TlvTags.TERMINAL_COUNTRY_CODE);
			createTagListToByteArray(iccDataTlvs, stream, TlvTags.IFD_SERIAL_NUMBER);
			createTagListToByteArray(iccDataTlvs, stream, TlvTags.APPLICATION_CRYPTOGRAM);
			createTagListToByteArray(iccDataTlvs, stream, TlvTags.CRYPTOGRAM_INFORMATION_DATA);
			createTagListToByteArray(iccDataTlvs, stream, TlvTags.APPLICATION_TRANSACTION_COUNTER);
			createTagListToByteArray(iccDataTlvs, stream, TlvTags.UNPREDICTABLE_NUMBER);
			try {
				createTagListToByteArray(iccDataTlvs, stream, TlvTags.TRANSACTION_SEQUENCE_COUNTER);
			} catch (Exception ex) {

			}

			// ICC data is stored before the required lookups below, so it is kept even if one of
			// them fails.
			hostRequest.setIccData(stream.toByteArray());
			stream.close();

			// These three lookups have no local try; a failure skips the PIN block step and sets
			// generate_host_request_for_chip.
			hostRequest.setTrack2((firstMatch(iccDataTlvs, TlvTags.SRED_DATA).getHexValue()));
			hostRequest.setKsn((firstMatch(iccDataTlvs, TlvTags.SRED_KSN).getHexValue()));
			hostRequest.setCardHolderName((firstMatch(iccDataTlvs, TlvTags.CARDHOLDER_NAME).getHexValue()));

			// pin block
			try {
				// PIN block and PIN KSN are optional together: if the block is found but the KSN
				// lookup throws, the PIN data is set without a PIN KSN.
				hostRequest.setPinData((firstMatch(iccDataTlvs, TlvTags.ONLINE_PIN_BLOCK).getHexValue()));
				hostRequest.setPinKsn((firstMatch(iccDataTlvs, TlvTags.ONLINE_PIN_KSN).getHexValue()));
			} catch (Exception ex) {
			}
		}catch (TLVParseException e) {
			setMessage(new ErrorMessage(ErrorsEnum.generate_host_request_for_chip.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			setMessage(new ErrorMessage(ErrorsEnum.generate_host_request_for_chip.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.generate_host_request_for_chip.getMessage()));
			e.printStackTrace();
		}catch (Exception e) {			
			// This catch sets the message without printing a stack trace, unlike the ones above
			// it.
			setMessage(new ErrorMessage(ErrorsEnum.generate_host_request_for_chip.getMessage()));
		}
	}

	/**
	 * Appends the encoded tag, length and value of the tag's first nested match; a null match adds
	 * nothing.
	 */
	private void createTagListToByteArray(List<Tlv> iccDataTlvs, ByteArrayOutputStream stream, TlvTag tag) throws NoTlvsFoundException, IOException {
		Tlv tlv = firstMatch(iccDataTlvs, tag);
		if (tlv != null) {
			stream.write(tlv.encode());
		}
	}

	/**
	 * Sends continue with the host's reply when one is given, or a bare continue otherwise. It
	 * then reads replies until an approved, declined or online-request template arrives.
	 */
	public void C_ChipTransaction_Continue(byte[] switchResponse) {

		try {
			if (switchResponse != null && switchResponse.length > 0) {

				getOutputStream().write(PedCommand.continueTransaction(switchResponse).toBytes());

			} else {

				getOutputStream().write(PedCommand.continueTransaction().toBytes());

			}

			logRequest();

			do {

				PEDResponse response = getResponseWithDefaultTimeout();

				// Any non-90 00 status, whatever its code, is reported as a user cancel.
				if (!validateSw1Sw2(response.getSw1(), response.getSw2())) {
					setMessage(new ErrorMessage(ErrorsEnum.chip_transaction_user_cancelled.getMessage()));
					return;
				}

				List<Tlv> tlvs = Tlv.parseAll(response.getData());

				// An empty TLV list throws IndexOutOfBoundsException here, which ends as
				// chip_card_continue_transaction.
				Tlv constructedTag = tlvs.get(0);
				// Each field has its own try so a missing tag skips only that field; the approval
				// flag and ICC data are still set after it.
				if (constructedTag.getTag().getHex().equals(TlvTags.APPROVED_TEMPLATE.getHex())) {
					try {
						hostRequest.setTVR(Tlv.find(constructedTag.getChildren(), TlvTags.TERMINAL_VERIFICATION_RESULTS).getHexValue());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						hostRequest.setTSI(Tlv.find(constructedTag.getChildren(), TlvTags.TRANSACTION_STATUS_INFORMATION).getHexValue());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						hostRequest.setAID(Tlv.find(constructedTag.getChildren(), TlvTags.APPLICATION_IDENTIFIER).getHexValue());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						hostRequest.setAIDName(Tlv.find(constructedTag.getChildren(), TlvTags.APPLICATION_LABEL).getHexValue());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						hostRequest.setTC(Tlv.find(constructedTag.getChildren(), TlvTags.APPLICATION_CRYPTOGRAM).getHexValue());
					} catch (Exception e) {
						e.printStackTrace();
					}
					hostRequest.setTransactionApproved(true);
					generateHostRequestForChipTransaction(response.getData(), false);
					logs.add(new LogEntry (LogsEnum.chip_transaction_approved, null));
					return;
				} else if (constructedTag.getTag().getHex().equals(TlvTags.DECLINED_TEMPLATE.getHex())) {
					hostRequest.setTransactionApproved(false);
					// Declined replies still go through generateHostRequestForChipTransaction so
					// the ICC data reaches the caller.
					generateHostRequestForChipTransaction(response.getData(), false);

					logs.add(new LogEntry (LogsEnum.chip_transaction_declined, null));
					return;
				} else if (constructedTag.getTag().getHex().equals(TlvTags.ONLINE_REQUEST_TEMPLATE.getHex())) {
					getOutputStream().write(PedCommand.displayText("Request Processing..".getBytes()).toBytes());
					logRequest();
					getResponseWithDefaultTimeout();
					generateHostRequestForChipTransaction(response.getData(), true);
					return;
				}

			} while (true);
		}catch (TLVParseException e) {
			setMessage(new ErrorMessage(ErrorsEnum.chip_card_continue_transaction.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.chip_card_continue_transaction.getMessage()));
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.chip_card_continue_transaction.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.chip_card_continue_transaction.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.chip_card_continue_transaction.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ErrorMessage(ErrorsEnum.chip_card_continue_transaction.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Finishes a swipe using the TLVs saved by C_waitForCardStatus. With pinFlag it asks the
	 * device for an online PIN and stores PIN block and KSN; without it, it stores the encrypted
	 * track and KSN only. Exceptions are caught here despite the throws clause.
	 */
	public void C_SwipeTransaction(boolean pinFlag, String scheme) throws IOException {

		try {
			if (swipeCardResponse != null) {
				// With no saved swipe TLVs, firstMatch returns null and the call throws
				// NullPointerException, which ends as swipe_transaction.
				String sredData = firstMatch(swipeCardResponse, TlvTags.SRED_DATA).getHexValue();
				String sredKsn = firstMatch(swipeCardResponse, TlvTags.SRED_KSN).getHexValue();
				String maskedTrack2 = firstMatch(swipeCardResponse, TlvTags.MASKED_TRACK2).getHexValue();

				if (pinFlag) {
					List<Tlv> swipeTransactionData = new ArrayList<Tlv>();
					swipeTransactionData.add(Tlv.create(TlvTags.AMOUNT_AUTHORISED, ISOUtil.hex2byte(amount)));
					// The scheme text becomes the application label; null becomes an empty value.
					swipeTransactionData.add(Tlv.create(TlvTags.APPLICATION_LABEL, scheme != null ? scheme.getBytes() : "".getBytes()));
					swipeTransactionData.add(Tlv.create(TlvTags.MASKED_TRACK2, maskedTrack2));
					swipeTransactionData.add(Tlv.create(TlvTags.TRANSACTION_CURRENCY_CODE, new byte[] {}));
					swipeTransactionData.add(Tlv.create(TlvTags.TRANSACTION_CURRENCY_EXPONENT, 2));
					Tlv requestTlv = Tlv.create(TlvTags.COMMAND_TEMPLATE, swipeTransactionData);
					byte[] bytedata = requestTlv.encode();
					getOutputStream().write(PedCommand.onlinePin(bytedata).toBytes());

					logRequest();

					while (true) {

						PEDResponse response = getResponseWithDefaultTimeout();
						if (!validateSw1Sw2(response.getSw1(), response.getSw2())) {
							setMessage(new ErrorMessage(ErrorsEnum.swipe_transaction.getMessage()));
							return;
						}

						// A one-byte reply is read as an error code: 8 means the PIN entry was
						// cancelled, any other value is a general swipe error.
						if (response.getData().length == 1) {

							byte[] errorcode = response.getData();
							if (errorcode[0] == 8) {
								setMessage(new ErrorMessage(ErrorsEnum.swipe_transaction_cancelled.getMessage()));
							} else {
								setMessage(new ErrorMessage(ErrorsEnum.swipe_transaction_error.getMessage()));
							}
							return;

						} else {
							List<Tlv> tlvs = Tlv.parseAll(response.getData());
							Tlv constructedTag = tlvs.get(0);

							// Unsolicited replies are skipped and the loop reads again.
							if (response.isSolicited()) {
								if (constructedTag.getTag().getHex().equals(TlvTags.RESPONSE_TEMPLATE.getHex())) {
									if (tipFlag) {
										tipTransaction();
									}

									getOutputStream().write(PedCommand.displayText("Request Processing..".getBytes()).toBytes());
									logRequest();
									getResponseWithDefaultTimeout();
									hostRequest.setTrack2(sredData);
									hostRequest.setKsn(sredKsn);
									// PIN block and KSN come from the PIN reply; the encrypted
									// track and KSN come from the saved swipe TLVs.
									hostRequest.setPinData(firstMatch(tlvs, TlvTags.ONLINE_PIN_BLOCK).getHexValue());
									hostRequest.setPinKsn(firstMatch(tlvs, TlvTags.ONLINE_PIN_KSN).getHexValue());

									return;
								} else {
									setMessage(new ErrorMessage(ErrorsEnum.swipe_transaction.getMessage()));
									return;
								}
							}
						}
					}
				} else {
					// Track data is stored before the tip prompt, so it stays even if the tip step
					// fails.
					hostRequest.setTrack2(sredData);
					hostRequest.setKsn(sredKsn);
					if (tipFlag) {
						tipTransaction();
					}

					getOutputStream().write(PedCommand.displayText("Request Processing..".getBytes()).toBytes());
					logRequest();
					getResponseWithDefaultTimeout();
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.swipe_transaction.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.swipe_transaction.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.swipe_transaction.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.swipe_transaction.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ErrorMessage(ErrorsEnum.swipe_transaction.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * Method created for transactionApproved command
	 */

	public void transactionApproved() {
		try {
			getOutputStream().write(PedCommand.displayText("Transaction Approved".getBytes()).toBytes());
			logRequest();
			getResponseWithDefaultTimeout();
			Thread.sleep(2000);

		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ErrorMessage(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		}catch (InterruptedException e) {
			setMessage(new ErrorMessage(ErrorsEnum.transaction_approved.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Method created for transactionDeclined command
	 */

	public void transactionDeclined() {
		try {
			getOutputStream().write(PedCommand.displayText("Transaction Declined".getBytes()).toBytes());
			logRequest();
			getResponseWithDefaultTimeout();
			Thread.sleep(2000);

		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ErrorMessage(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		}catch (InterruptedException e) {
			setMessage(new ErrorMessage(ErrorsEnum.transaction_declined.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Displays caller text, reads its reply and pauses two seconds. A null message throws
	 * NullPointerException, which is caught and reported as show_text.
	 */
	public void showText(String message) {
		try {
			getOutputStream().write(PedCommand.displayText(message.getBytes()).toBytes());
			logRequest();
			getResponseWithDefaultTimeout();
			Thread.sleep(2000);

		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ErrorMessage(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		}catch (InterruptedException e) {
			setMessage(new ErrorMessage(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Blocks until a byte arrives. End of stream (-1) becomes EOFException, which callers handle
	 * as an IOException.
	 */
	private byte read() throws IOException {
		int temp = getInputStream().read();
		if (temp < 0) {
			throw new EOFException("The device link closed.");
		}
		return (byte) temp;
	}

	/**
	 * Fresh 1024-byte buffer per packet; the largest packet, 3 header bytes plus 255 payload bytes
	 * plus 1 trailing byte, is 259 bytes and fits.
	 */
	private byte[] getByteArray() {
		return new byte[1024];
	}

	/**
	 * Reads packets until one has bit 0 of byte 1 clear, joining their payloads. Bit 0x40 in the
	 * last packet's byte 1 marks the reply as unsolicited. The last two joined bytes become SW1
	 * and SW2. Example: packets 01 01 04 A B C D x and 01 00 03 E 90 00 x give data A B C D E with
	 * status 90 00, solicited.
	 */
	private PEDResponse getResponseWithDefaultTimeout() throws IOException, ArrayIndexOutOfBoundsException, IllegalArgumentException, NullPointerException, TimeoutException{
			byte[] responsePacket;
				ByteArrayOutputStream responseStruct = new ByteArrayOutputStream();
				PEDResponse response = new PEDResponse();
					do {
						responsePacket = getPacket();
							// Byte 2 is the payload length; the payload begins at offset 3.
							responseStruct.write(Arrays.copyOfRange(responsePacket, 3, (responsePacket[2] & 0xFF) + 3));
					}while ((responsePacket[1] & 1 )!= 0);
					
							response.setSolicited(true);
							if ((responsePacket[1] & 0x40) == 0x40) {
								response.setSolicited(false);		
							}
							byte[] dataResponse = responseStruct.toByteArray();
							// A joined payload shorter than two bytes makes the index negative and
							// throws ArrayIndexOutOfBoundsException, which every caller catches.
							response.setSw1(dataResponse[dataResponse.length - 2]);
							response.setSw2(dataResponse[dataResponse.length - 1]);
							response.setData(Arrays.copyOfRange(dataResponse, 0, dataResponse.length - 2));
							response.setLength(dataResponse.length - 2);
							logResponse(response.getData(), response.getLength());
				
							return response;
			}
			
			
	/**
	 * Reads a three-byte header, then length plus one more bytes, so one byte after the payload is
	 * read and left out by the caller's copy.
	 */
	private byte[] getPacket() throws IOException, TimeoutException {
			byte[] response = getByteArray();
			response[0] = read();
			response[1] = read();
			response[2] = read();
			for (int i = 0; i < ((response[2] & 0xFF) + 1); i++) {
				response[i + 3] = read();
			}
			return response;
	} 
			
	private void logResponse(byte[] dataResponse, int length) {
		logs.add(new LogEntry (LogsEnum.log_response, ISOUtil.hexString(dataResponse, 0, length)));
	}

	/**
	 * Path lookup: entries matching the first tag at this level are followed into their children
	 * with the rest of the path, and final-tag matches are collected in order. Example: two
	 * SOFTWARE_INFO entries with path [SOFTWARE_INFO, SOFTWARE_NAME] give both names, first entry
	 * first.
	 */
	public List<Tlv> findTlvs(List<Tlv> tlvs, TlvTag[] tagList) throws NoTlvsFoundException {
		List<Tlv> returnList = new ArrayList<Tlv>();
		try {
			// Returns null, not an empty list, for an empty path or empty input. In a nested call
			// addAll(null) then throws, which surfaces as NoTlvsFoundException.
			if (tagList.length == 0 || tlvs.isEmpty()) {
				return null;
			}

			TlvTag headTag = tagList[0];
			TlvTag[] tailTags = Arrays.copyOfRange(tagList, 1, tagList.length);
			for (final Tlv tlv : tlvs) {
				if (tlv.getTag().getHex().equals(headTag.getHex())) {
					// A match that still has path left but is not a ConstructedTlv is skipped.
					if (tailTags.length > 0 && tlv instanceof ConstructedTlv) {
						returnList.addAll(findTlvs(tlv.getChildren(), tailTags));
					} else if (tailTags.length == 0) {
						returnList.add(tlv);
					}
				}
			}
			return returnList;
		} catch (Exception e) {
			throw new NoTlvsFoundException();
		}
	}

	/**
	 * Searches only inside the first TLV of the list, cast to ConstructedTlv, so every reply is
	 * expected to be wrapped in one outer template. An empty list gives null; a first TLV that is
	 * not constructed throws ClassCastException, rethrown as NoTlvsFoundException.
	 */
	public static Tlv firstMatch(List<Tlv> tlvList, TlvTag tag) throws NoTlvsFoundException {
		try {
			Iterator<Tlv> iterator = tlvList.iterator();
			if (iterator.hasNext()) {
				ConstructedTlv constructedTlv = (ConstructedTlv) iterator.next();
				return constructedTlv.findNested(tag);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new NoTlvsFoundException();
		}
	}

	/*
	 * Checks that the status words are 90 00
	 */
	private boolean validateSw1Sw2(byte sw1, byte sw2) {
		// Masking with 0xFF is needed because Java bytes are signed: (byte) 0x90 is -112 and would
		// never equal 0x90.
		return (sw1 & 0xFF) == 0x90 && (sw2 & 0xFF) == 0x00;
	}

	/**
	 * Compares the unsigned status bytes with the expected values, given as ints in the range 0 to
	 * 255.
	 */
	private boolean validateSw1Sw2(byte sw1, byte sw2, int compare1, int compare2) {
		return (sw1 & 0xFF) == compare1 && (sw2 & 0xFF) == compare2;
	}

	// Validate the amount
	private boolean validateAmount(String amount) {
		// Exactly twelve digits. "000000001000" passes; "10.00", an eleven-digit string or a
		// thirteen-digit string fails with validate_amount.
		if (amount.matches("[0-9]{12}")) {
			return true;
		}
		setMessage(new ErrorMessage(ErrorsEnum.validate_amount.getMessage()));
		return false;
	}

	/*
	 * 
	 * Code for put file command
	 */
	public boolean putFile(byte[] fileData, long fileSize, String message, String fileName, String fileExt) {
		boolean lastIterationFlag = false;
		boolean putFileResultFlag = false;
		ByteArrayInputStream bais = new ByteArrayInputStream(fileData);
	 try{
		 getOutputStream().write(PedCommand.selectFile((byte) 0x01, (byte) 0x00, (fileName + fileExt).getBytes()).toBytes());
			logRequest();

			// The select reply is read to keep the stream in step; its status isn't checked.
			PEDResponse response = getResponseWithDefaultTimeout();

			if (fileData != null) {
				byte[] md5 = getMD5Sum(fileData);

				long size = fileSize, offset = 0;
				// 12800 bytes per chunk, or 25600 above 947912704 bytes. Example: 30000 bytes go
				// as 12800, 12800 and 4400 at offsets 000000, 003200 and 006400 hex.
				long chunkSize = 12800;

				if (fileSize > 947912704) {
					chunkSize = 25600;
				}

				while (offset < size) {
					if (size - offset < chunkSize)
						chunkSize = size - offset;

					List<Tlv> streamBinaryData = new ArrayList<Tlv>();

					String offsetHex = Long.toHexString(offset);
					// Offset and size are written as six hex digits, zero-padded; values needing
					// more digits are left unpadded because formZeroString returns "" for counts
					// below one.
					String offsetString = formZeroString(6 - offsetHex.length()) + offsetHex;
					String streamSizeHex = Long.toHexString(chunkSize);
					String streamSizeString = formZeroString(6 - streamSizeHex.length()) + streamSizeHex;
					streamBinaryData.add(Tlv.create(TlvTags.STREAM_OFFSET, offsetString));
					streamBinaryData.add(Tlv.create(TlvTags.STREAM_SIZE, streamSizeString));
					streamBinaryData.add(Tlv.create(TlvTags.STREAM_TIMEOUT, 100));

					Tlv requestTlv = Tlv.create(TlvTags.COMMAND_TEMPLATE, streamBinaryData);

					byte[] bytedata = requestTlv.encode();

					// The final chunk gets first argument 0x01 instead of 0x00, and only its reply
					// is checked for the MD5.
					if ((offset + chunkSize) == size) {
						getOutputStream().write(PedCommand.streamBinary((byte) 0x01, (byte) 0x03, bytedata).toBytes());
						logRequest();

						lastIterationFlag = true;
					} else {
						getOutputStream().write(PedCommand.streamBinary((byte) 0x00, (byte) 0x03, bytedata).toBytes());
						logRequest();

					}

					// The chunk's raw bytes follow the stream command directly on the output
					// stream.
					byte[] filechunk = new byte[(int) chunkSize];
					bais.read(filechunk);

					getOutputStream().write(filechunk);
					offset = offset + chunkSize;

					// Replies to earlier chunks are read to keep requests and replies paired;
					// their status isn't checked.
					response = getResponseWithDefaultTimeout();

					if (validateSw1Sw2(response.getSw1(), response.getSw2()) && lastIterationFlag) {
						List<Tlv> tlvs = Tlv.parseAll(response.getData());
						byte[] remoteMd5 = firstMatch(tlvs, TlvTags.FILE_MD5).getValue();
						putFileResultFlag = Arrays.equals(remoteMd5, md5);
					}
				}
			}

		} catch (FileNotFoundException e) {
			setMessage(new ErrorMessage(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		} catch (TimeoutException e) {
			setMessage(new ErrorMessage(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		} catch (Exception e) {
			setMessage(new ErrorMessage(ErrorsEnum.put_file_reading_response_exception.getMessage()));
		} 
		return putFileResultFlag;
	}
	
	/**
	 * Returns i zeros, or "" when i is zero or negative.
	 */
	private String formZeroString(int i) {
		String zeroString = "";
		for (int j = 0; j < i; j++)
			zeroString += "0";
		return zeroString;
	}

	/**
	 * Returns the 16-byte MD5 of data, or null if the platform has no MD5 provider.
	 */
	private byte[] getMD5Sum(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * Code for P2PE Initialize command
	 */
	public boolean C_p2peInitialize() {

		try {
			getOutputStream().write(PedCommand.p2peInitialise().toBytes());
			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				return true;
			}
			setMessage(new ErrorMessage(ErrorsEnum.p2pe_initialize_reading_response_exception.getMessage()));

		} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | NullPointerException | 	IOException | TimeoutException e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2pe_initialize_reading_response_exception.getMessage()));
		} catch (Exception e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2pe_initialize_reading_response_exception.getMessage()));
		} 
		return false;
	}

	/**
	 * Sends the P2PE key import. Status words 9F E0 to 9F E6 each set their own message; any other
	 * failure sets p2peInject.
	 */
	public boolean C_p2peInject() {
		try {
			getOutputStream().write(PedCommand.p2peImport().toBytes());
			logRequest();
			PEDResponse response = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				return true;
			} else {

				if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F, 0xE0)) {
					 setMessage(new ErrorMessage(ErrorsEnum.p2pe_inject_HSM_files_missing.getMessage()));
					 return false;
				}
				else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F,	0xE1)){
					 setMessage(new ErrorMessage(ErrorsEnum.p2pe_inject_failed_to_validate_HSM_crt.getMessage()));
					 return false;
				}
				else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F,	0xE2)) {
					 setMessage(new ErrorMessage(ErrorsEnum.p2pe_inject_failed_to_load_RSA_key.getMessage()));
					 return false;
				}
				else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F,	0xE3)) {
					 setMessage(new ErrorMessage(ErrorsEnum.p2pe_inject_failed_to_validate_transport_key.getMessage()));
					 return false;
				}
				else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F,	0xE4)) {
					 setMessage(new ErrorMessage(ErrorsEnum.p2pe_inject_failed_to_install_DUKPT_key.getMessage()));
					 return false;
				} 
				else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F,	0xE5)) {
					 setMessage(new ErrorMessage(ErrorsEnum.p2pe_inject_failed_to_install_DUKPT_initial_key_serial_number.getMessage()));
					 return false;
				} 	
				else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9F,	0xE6)) {
					 setMessage(new ErrorMessage(ErrorsEnum.p2pe_inject_internal_error.getMessage()));
					 return false;
				} 	
				setMessage(new ErrorMessage(ErrorsEnum.p2peInject.getMessage()));
			}
	      
		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ErrorMessage(ErrorsEnum.p2peInject.getMessage()));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Method created for getFile command
	 * 
	 * @return byte[]
	 */
	public byte[] getFile(String fileName, String fileExt) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PEDResponse response;
		byte[] fileStruct = null;
		PEDResponse readBinResp;
		try {
			getOutputStream().write(PedCommand.selectFile((byte) 0x00, (byte) 0x00, (fileName + fileExt).getBytes()).toBytes());
			logRequest();
			
			response = getResponseWithDefaultTimeout();
			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				List<Tlv> tlvs = Tlv.parseAll(response.getData());

				byte[] fileDataLen = findTlvs(tlvs, new TlvTag[] { TlvTags.FILE_CONTROL_TEMPLATE, TlvTags.FILE_SIZE }).get(0).getValue();
				// The size bytes are read as hex digits. Example: 00 01 00 gives "000100", which
				// is 256.
				int filesize = Integer.parseInt(ISOUtil.hexString(fileDataLen), 16);

				if (filesize == 0) {
					setMessage(new ErrorMessage(ErrorsEnum.get_file_file_size_exception.getMessage()));
					return null;
				}

				long offset = 0, bytesToRead = 252;
				while (offset < filesize) {

					if (filesize - offset < bytesToRead) {
						bytesToRead = filesize - offset;
					}
					getOutputStream().write(PedCommand.readBinary((int) offset, (int) bytesToRead).toBytes());
					readBinResp = getResponseWithDefaultTimeout();
					// Parse fileDataResp
					if (validateSw1Sw2(readBinResp.getSw1(), readBinResp.getSw2())) {
						baos.write(readBinResp.getData());
						// The offset moves by the bytes actually returned. Example: 600 bytes take
						// reads of 252, 252 and 96.
						offset += readBinResp.getData().length;
					} else {
						setMessage(new ErrorMessage(ErrorsEnum.getFile.getMessage()));
						break;
					}
				}
				fileStruct = baos.toByteArray();
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			setMessage(new ErrorMessage(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			setMessage(new ErrorMessage(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			setMessage(new ErrorMessage(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			setMessage(new ErrorMessage(ErrorsEnum.getFile.getMessage()));
			e.printStackTrace();
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				setMessage(new ErrorMessage(ErrorsEnum.getFile.getMessage()));
				e.printStackTrace();
			}
		}
		return fileStruct;
	}

	/**
	 * Integer division truncates: 1 of 3 gives 33. A total of 0 throws ArithmeticException.
	 */
	public static long getPercent(long part, long total) {
		return ((100 * part) / total);
	}

	/**
	 * Bytes per second, then divided by 1024, each step truncated. Example: 5000000 bytes in 2
	 * seconds gives 2500000, then 2441. diffSecs 0 throws ArithmeticException.
	 */
	public static long getKBs(long numBytes, long diffSecs) {
		return (numBytes / diffSecs) / 1024;
	}

	/**
	 * Copies PedCommand's static lastRequest entries into this log. It is called right after each
	 * write, so the entries copied are the ones PedCommand holds at that moment.
	 */
	private void logRequest() {
		logs.addAll(PedCommand.lastRequest);
	}

	public void getDate() {
		try {

			getOutputStream().write(PedCommand.getDate().toBytes());
			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();

			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				List<Tlv> tlvs = Tlv.parseAll(response.getData());
				// Date and time values are turned into hex text and joined into twelve characters
				// for dateTimeFormat; any other length or content makes the parse throw, which
				// ends as the getDate message.
				String dateTime = ISOUtil.hexString(firstMatch(tlvs, TlvTags.TRANSACTION_DATE).getValue()) + ISOUtil.hexString(firstMatch(tlvs, TlvTags.TRANSACTION_TIME).getValue());
				terminalInfo.setDateTime((dateTimeFormat.parse(dateTime)));
			} else {
				 setMessage(new ErrorMessage(ErrorsEnum.getDate.getMessage()));
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			 setMessage(new ErrorMessage(ErrorsEnum.getDate.getMessage()));
			e.printStackTrace();
		}

	}

	/**
	 * Sends the given date and time strings inside the command template; returns true only on 90
	 * 00.
	 */
	public boolean setDate(String date, String time) {
		byte[] bytedata;
		try {
			List<Tlv> dateTimeData = new ArrayList<Tlv>();
			dateTimeData.add(Tlv.create(TlvTags.TRANSACTION_DATE, date));
			dateTimeData.add(Tlv.create(TlvTags.TRANSACTION_TIME, time));
			Tlv dateTimeTlv = Tlv.create(TlvTags.COMMAND_TEMPLATE, dateTimeData);

			bytedata = dateTimeTlv.encode();

			getOutputStream().write(PedCommand.setDate(bytedata).toBytes());
			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();

			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				return true;
			} else {
				 setMessage(new ErrorMessage(ErrorsEnum.setDate.getMessage()));

			}
		} catch (ArrayIndexOutOfBoundsException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.setDate.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.setDate.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.setDate.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.setDate.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			 setMessage(new ErrorMessage(ErrorsEnum.setDate.getMessage()));
			e.printStackTrace();
		}
		return false;
	}

	private boolean validateTip(String tipAmount) {
		// One to twelve digits. "500" passes; "" and "5.00" fail.
		return tipAmount.matches("[0-9]{1,12}");
	}

	/**
	 * Asks the device to clear its system log. The reply's status isn't checked, so any reply read
	 * returns true; only an exception gives remove_log and false.
	 */
	public boolean removeSystemLog() {

		try {
			getOutputStream().write(PedCommand.systemLog((byte) 0x00, (byte) 0x01).toBytes());
			logRequest();

			getResponseWithDefaultTimeout();

			return true;
		} catch (ArrayIndexOutOfBoundsException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.remove_log.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.remove_log.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
           setMessage(new ErrorMessage(ErrorsEnum.remove_log.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
        	 setMessage(new ErrorMessage(ErrorsEnum.remove_log.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.remove_log.getMessage()));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Requests the system log, reads that reply without checking it, then fetches it as the file
	 * ".log" through getFile. Returns null on failure.
	 */
	public byte[] getSystemLog() {
		try {
			getOutputStream().write(PedCommand.systemLog((byte) 0x00, (byte) 0x00).toBytes());
			logRequest();

			getResponseWithDefaultTimeout();

			return getFile("", ".log");
		} catch (ArrayIndexOutOfBoundsException e) {
			setMessage(new ErrorMessage(ErrorsEnum.get_system_log.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			setMessage(new ErrorMessage(ErrorsEnum.get_system_log.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.get_system_log.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.get_system_log.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.get_system_log.getMessage()));
			e.printStackTrace();
		} 
		return null;
	}

	// Return service code from track data
	private String parseServiceCode(byte[] track2) {
		// The track bytes become a String in the platform's default charset before matching.
		String track2Str = new String(track2);
		try {
			Pattern track2Pattern = Pattern.compile(TRACK2_REGEX);
			Matcher track2Matcher = track2Pattern.matcher(track2Str);

			if (track2Matcher.matches()) {
				// Group 7 of TRACK2_REGEX is the service code; a track that doesn't match returns
				// null.
				return track2Matcher.group(7);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Abort, its reply, the "Transaction Aborted." display, its reply, then a two-second pause so
	 * the text stays visible.
	 */
	public void abortTransaction() {
		try {

			getOutputStream().write(PedCommand.abort().toBytes());
			logRequest();

			getResponseWithDefaultTimeout();

			// Transaction Aborted
			getOutputStream().write(PedCommand.displayText("Transaction Aborted.".getBytes()).toBytes());
			getResponseWithDefaultTimeout();

			Thread.sleep(2000);
		} catch (ArrayIndexOutOfBoundsException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		} catch (InterruptedException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.abort_transaction.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Prompts for a numeric entry and stores the digits as the tip if they pass validateTip.
	 * Status 9F 41 sets a CancelMessage instead of an ErrorMessage, so a caller can tell a cancel
	 * from a failure.
	 */
	public void tipTransaction() {
		byte[] tipBytedata;
		try {
			List<Tlv> tipData = new ArrayList<Tlv>();
			tipData.add(Tlv.create(TlvTags.NUMERIC_ENTRY_PROMPT, new byte[] {}));
			tipData.add(Tlv.create(TlvTags.NUMERIC_ENTRY_FORMAT, new byte[] {}));
			Tlv tipTlv = Tlv.create(TlvTags.COMMAND_TEMPLATE, tipData);

			tipBytedata = tipTlv.encode();

			getOutputStream().write(PedCommand.numericEntry(tipBytedata).toBytes());
			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();

			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				List<Tlv> tipTlvs = Tlv.parseAll(response.getData());
				// The entered digits are read as ASCII text; invalid text leaves the tip unset and
				// sets tip_validaiton_exception.
				String tipAmount = new String(firstMatch(tipTlvs, TlvTags.NUMERIC_ENTRY_DIGITS).getValue());

				// validating tip
				if (!validateTip(tipAmount)) {
					setMessage(new ErrorMessage(ErrorsEnum.tip_validaiton_exception.getMessage()));
				} else {
					hostRequest.setTipAmount(tipAmount);
				}
			} else if (validateSw1Sw2(response.getSw1(), response.getSw2(), 0x9f, 0x41)) {
				setMessage(new CancelMessage(ErrorsEnum.chip_transaction_user_cancelled.getMessage()));
			} else {
				setMessage(new ErrorMessage(ErrorsEnum.tip_transaction.getMessage()));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (NoTlvsFoundException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			 setMessage(new ErrorMessage(ErrorsEnum.tip_transaction.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Sends disconnect, reads its reply and pauses two seconds. Failures set the show_text
	 * message, the same one showText uses.
	 */
	public void disconnect() {

		try {
			getOutputStream().write(PedCommand.disconnect().toBytes());
			logRequest();

			getResponseWithDefaultTimeout();
			
			Thread.sleep(2000);
		} catch (ArrayIndexOutOfBoundsException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		} catch (TimeoutException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		}catch (InterruptedException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.show_text.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Maps each software name under RESPONSE_TEMPLATE to its version. Hex values are decoded back
	 * into bytes and then text. A repeated name keeps the later version. Any failure leaves the
	 * entries added so far, so the map is never null but may be partial.
	 */
	public Map<String, String> getConfiguration() {

		Map<String, String> list = new HashMap<String, String>();
		try {

			getOutputStream().write(PedCommand.getConfiguration().toBytes());
			logRequest();

			PEDResponse response = getResponseWithDefaultTimeout();

			if (validateSw1Sw2(response.getSw1(), response.getSw2())) {
				List<Tlv> tlvs = Tlv.parseAll(response.getData());

				if (!tlvs.isEmpty()) {
					Tlv constructedTag = tlvs.get(0);
					if (constructedTag.getTag().getHex().equals(TlvTags.RESPONSE_TEMPLATE.getHex())) {
						for (int i = 0; i < constructedTag.getChildren().size(); i++) {
							Tlv tag = constructedTag.getChildren().get(i);
							list.put(new String(ISOUtil.hex2byte(Tlv.find(tag.getChildren(), TlvTags.SOFTWARE_NAME).getHexValue())), new String(ISOUtil.hex2byte(Tlv.find(tag.getChildren(), TlvTags.SOFTWARE_VERSION).getHexValue())));
						}
					}
				}
			} else {
				 setMessage(new ErrorMessage(ErrorsEnum.getConfiguration.getMessage()));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		} catch (NullPointerException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		} catch (TLVParseException e) {
			 setMessage(new ErrorMessage(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			 setMessage(new ErrorMessage(ErrorsEnum.getConfiguration.getMessage()));
			e.printStackTrace();
		}
		return list;
	}

}
