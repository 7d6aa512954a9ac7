package unnamed;

import com.raltevan.sdk.miura.messages.Message;

/**
 * A message that tells of a cancel by the cardholder.
 */
public class CancelMessage extends Message {

	public CancelMessage(String text) {
		super(text);
	}
}
