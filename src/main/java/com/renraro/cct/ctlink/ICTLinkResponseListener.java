package com.renraro.cct.ctlink;

/**
 * Implemented by CTLinkClientService. Each call sends a reply only while the link is connected.
 */
public interface ICTLinkResponseListener {
	
	/**
	 * Callback function called when the user uses a button
	 * @param buttonNumber The index of the button
	 * @param buttonAction The action performed on the button
	 */
	public void onButtonEvent(int buttonNumber, int buttonAction);
	
	/**
	 * Callback function called when the user acknowledges a list item.
	 * @param listNumber The index of the list where the item is acknowledged
	 * @param messageID The message ID of the item in the list
	 */
	public void onListEvent(int listNumber, String messageID);	
}
