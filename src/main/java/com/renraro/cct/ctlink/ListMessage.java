/*
 * Pairs a row's id with its display text; toString returns the text, so any widget that shows
 * toString displays it.
 */
package com.renraro.cct.ctlink;

/**
 * One row of a text area: the id reported back when the row is touched, and the text it shows.
 */
public class ListMessage {
	private String messageId;
	private String text;

	public ListMessage(String messageId, String text) {
		this.messageId = messageId;
		this.text = text;
	}

	public String getMessageId() {
		return messageId;
	}

	@Override
	public String toString() {
		return text;
	}
}
