package unnamed;

import com.raltevan.sdk.miura.messages.Message;

/**
 * A message that tells of an error.
 */
public class ErrorMessage extends Message {

	public ErrorMessage(String text) {
		super(text);
	}
}
