/*
 * An immutable pair of a log kind and its text; PedCommand's frames log their hex bytes as
 * log_request entries.
 */
package unnamed;

import com.raltevan.sdk.miura.logging.LogsEnum;

/**
 * One entry of ResponseManager's log.
 */
public class LogEntry {

	private final LogsEnum type;
	private final String value;

	public LogEntry(LogsEnum type, String value) {
		this.type = type;
		this.value = value;
	}

	public LogsEnum getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
