package com.raltevan.sdk.miura.logging;

/**
 * The kinds of entry in ResponseManager's log.
 */
public enum LogsEnum {
	log_request,
	log_response,
	battery_status_battery_percentage,
	terminal_info,
	read_power_on_tag,
	p2pe_status_uninitialize,
	p2pe_status_initialised,
	p2pe_status_pin_ready,
	chip_transaction_approved,
	chip_transaction_declined
}
