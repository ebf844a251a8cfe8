/*
 * Callbacks through which CTLinkClientService hands decoded link requests to the app. The colour
 * arguments are integers parsed from hexadecimal text, and the other numbers are unsigned byte
 * values from 0 to 255.
 */
package com.renraro.cct.ctlink;

public interface ICTLinkRequestListener {
	public void onButtonAppearanceRequest(int button, boolean active, int buttonColor, int blinkColor, int backgroundColor, int textColor, int textSize, 
			int blinks, int blinkingSound, String textStatus, String textPower);
	public void onListAppearanceRequest(int list, boolean active, int buttonColor, int backgroundColor, int textColor, int blinkColor, int blinks, 
			int textSize, String textStatus, String textPower, int scrollTime, int scrollSpeed);
	public void onUnitAppearanceRequest(int units, float value);
	public void onListRequest(int list, ListMessage[] messages);
}
