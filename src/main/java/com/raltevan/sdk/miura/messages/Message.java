package com.raltevan.sdk.miura.messages;

/**
 * A message that ResponseManager leaves for its caller.
 */
public class Message {

	private final String text;

	public Message(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
