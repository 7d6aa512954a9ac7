/*
 * Lists the failures that can be reported, each constant carrying a fixed human-readable text that
 * getMessage returns. A name without a suffix, such as chip_transaction or p2pe_status, is the
 * general failure of one operation. Names that extend it give a specific cause of that operation.
 * The constants carry no code, status bytes or other data beyond their text, so mapping a device
 * answer to one of them happens outside this enum.
 */
package com.raltevan.sdk.miura.errorHandling;

/**
 * The errors that ResponseManager reports, each with its message.
 */
public enum ErrorsEnum {

	/**
	 * The constants are sorted by name in character-code order, so each general constant is
	 * directly followed by its specific causes; keep that order when adding one.
	 */
	abort_transaction("The transaction could not be aborted."),
	battery_status("The battery status could not be read."),
	/**
	 * This is the only constant tied to the battery level rather than to a failed read.
	 */
	battery_status_low_batttery("Transaction aborted: the battery is too low."),
	card_status("The card status could not be read."),
	cashback_not_allowed("Cashback is not allowed for this card."),
	chip_card_continue_transaction("The chip transaction could not be continued."),
	chip_transaction("The chip transaction failed."),
	chip_transaction_ICC_read_error("The chip could not be read."),
	chip_transaction_card_blocked("The card application is blocked."),
	chip_transaction_data_missing_from_command_APDU("Data is missing from the command."),
	chip_transaction_invalid_data_in_command_APDU("The command holds invalid data."),
	chip_transaction_invalid_issuer_public_key_hash_check_failed("Invalid issuer public key: the hash check failed."),
	chip_transaction_missing_file("A file the transaction needs is missing on the device."),
	chip_transaction_terminal_not_ready("The terminal is not ready."),
	chip_transaction_transaction_already_in_progress("A transaction is already in progress."),
	chip_transaction_unsupported_card("The card is not supported."),
	chip_transaction_user_cancelled("The transaction was cancelled by the user."),
	generate_host_request_for_chip("The host request could not be made from the chip data."),
	getConfiguration("The configuration could not be read."),
	getDate("The date could not be read."),
	getFile("The file could not be read."),
	get_file_file_size_exception("The file is empty."),
	get_system_log("The system log could not be read."),
	/**
	 * p2peInject is the general failure of the key injection and the p2pe_inject_ constants below
	 * are its causes, even though the two prefixes are spelled differently.
	 */
	p2peInject("The P2PE keys could not be injected."),
	p2pe_initialize_reading_response_exception("P2PE could not be initialised."),
	p2pe_inject_HSM_files_missing("P2PE inject: the HSM files are missing."),
	p2pe_inject_failed_to_install_DUKPT_initial_key_serial_number("P2PE inject: the DUKPT initial key serial number could not be installed."),
	p2pe_inject_failed_to_install_DUKPT_key("P2PE inject: the DUKPT key could not be installed."),
	p2pe_inject_failed_to_load_RSA_key("P2PE inject: the RSA key could not be loaded."),
	p2pe_inject_failed_to_validate_HSM_crt("P2PE inject: the HSM certificate could not be validated."),
	p2pe_inject_failed_to_validate_transport_key("P2PE inject: the transport key could not be validated."),
	p2pe_inject_internal_error("P2PE inject: internal error."),
	/**
	 * p2pe_status covers a failed status read; the p2pe_status_ constants name the certificate or
	 * key that caused it.
	 */
	p2pe_status("The P2PE status could not be read."),
	p2pe_status_internal_error("P2PE status: internal error."),
	p2pe_status_key_signing_key_error("P2PE status: key signing key error."),
	p2pe_status_product_certificate_error("P2PE status: product certificate error."),
	p2pe_status_root_certificate_error("P2PE status: root certificate error."),
	p2pe_status_terminal_certificate_error("P2PE status: terminal certificate error."),
	put_file_reading_response_exception("The file could not be written to the device."),
	read_power_on("The power-on message could not be read."),
	remove_log("The system log could not be removed."),
	reset_device("The device could not be reset."),
	reset_device_reboot("The device could not be rebooted."),
	setDate("The date could not be set."),
	show_text("The text could not be shown."),
	start_transaction("The transaction could not be started or carried on."),
	swipe_transaction("The swipe transaction failed."),
	/**
	 * The swipe causes include PIN entry, since a swipe here may ask for a PIN.
	 */
	swipe_transaction_cancelled("The PIN entry was cancelled."),
	swipe_transaction_error("The PIN entry failed."),
	swipe_transaction_rejected_due_to_invalid_data("Swipe rejected: the track data is invalid."),
	swipe_transaction_rejected_due_to_service_code("Swipe rejected: this is a chip card, please insert it."),
	tip_transaction("The tip could not be read."),
	tip_validaiton_exception("The tip is not a valid amount."),
	transaction_approved("Approval could not be shown."),
	transaction_declined("Decline could not be shown."),
	validate_amount("The amount must be twelve digits."),
	wait_for_card_status("Waiting for the card failed.");

	/**
	 * Set once per constant in its declaration and never changed.
	 */
	private final String message;

	ErrorsEnum(String message) {
		this.message = message;
	}

	/**
	 * Adding or reordering constants changes ordinal() and the order of values(), but never the
	 * text a constant returns.
	 */
	public String getMessage() {
		return message;
	}
}
