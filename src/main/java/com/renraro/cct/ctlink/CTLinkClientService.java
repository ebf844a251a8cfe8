/*
 * Runs as an Android service that connects the app to a ctClient link service. It binds to
 * ctClient, registers itself as the client's event listener, and then calls Connect. Requests that
 * arrive through onDataReceived are dispatched by header subtype and decoded into calls on the
 * ICTLinkRequestListener given to onStart. User actions that come back through onButtonEvent and
 * onListEvent are encoded as byte payloads and sent through the same client. A caller gets the
 * instance through ServiceBinder, calls onStart before anything else and calls onStop to unbind.
 * Every send and parse first checks isConnected, which onConnected sets and onDisconnected clears.
 */
package com.renraro.cct.ctlink;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.renraro.cct.ISensorListener;
import com.renraro.cct.MainActivity;
import com.renraro.cct.R;
import com.renraro.cct.ctlink.client.IctClientListener;
import com.renraro.cct.ctlink.client.ctClient;
import com.renraro.cct.ctlink.client.ctClientEvent;
import com.renraro.cct.ctlink.sim.CTLinkEventGenerator;

import java.util.ArrayList;

public class CTLinkClientService extends Service implements ISensorListener, 
															ICTLinkResponseListener, 
															IctClientListener {
	private static final short CLIENT_TYPE = 0x020C;
	private static final String LOG_TAG = "ctClient";			//Log tag to easily filter the event from the logger
	private static final boolean LOG_DEBUG = true;				//Boolean to turn on/off logging
	/**
	 * The connect and disconnect notifications share this id, so each one replaces the other
	 * instead of stacking.
	 */
	private static final int CONNECTION_ID = 1;
	/**
	 * The request subtypes are matched against the 16-bit value that onDataReceived builds from
	 * header bytes 11 and 12. The response subtypes are passed to sendData with outgoing payloads.
	 */
	private static final short 
			BUTTONNOTIFICATION_SUBTYPE_RSP = 0x0001,
			LISTNOTIFICATION_SUBTYPE_RSP = 0x0002,
			UNITNOTIFICATION_SUBTYPE_RSP = 0x0003,
			BUTTONAPPEARANCE_SUBTYPE_REQ = 0x1389,
			LISTAPPEARANCE_SUBTYPE_REQ = 0x138A,
			UNITAPPEARANCE_SUBTYPE_REQ = 0x138B,
			LIST_SUBTYPE_REQ = 0x13EC,
			INFO_SUBTYPE_REQ = 0x1450,
			INFO_SUBTYPE_RSP = 0x00C8,
			LISTLAYOUT_SUBTYPE_REQ = 0x1392;
	
	/**
	 * Lets doUnbindService unbind only after a bind has been requested, and only once per bind.
	 */
	private boolean mIsBound;
	private ctClient mctClientService;
	private NotificationManager mNotificationManager;
	/**
	 * Set in onStart, and the target of every decoded request; the parse methods assume it is
	 * non-null.
	 */
	private ICTLinkRequestListener requestListener;
	/**
	 * Wi-Fi MAC string read in onConnected. Every outgoing payload embeds it after a one-byte
	 * length.
	 */
	private String macAddr;
	private ServiceBinder binder = new ServiceBinder();
	private String serviceName;
	/**
	 * Set true only in onConnected, and cleared in onDisconnected and onServiceDisconnected. While
	 * it is false, sends and request parsing do nothing.
	 */
	private boolean isConnected;	
	private SensorValues sensorValues = new SensorValues();
	private CTLinkEventGenerator simulator;
	
	/**
	 * Holds one list entry while parseListRequest assembles it: an id plus one string per display
	 * line.
	 */
	private class Message{
		public String messageID;
		public String[] messageText;
		
		public Message(int lines){
			this.messageText = new String[lines];
		}
	}
	
    // To bind to the ctClient service
    private ServiceConnection mConnection = new ServiceConnection() {
        // Runs asynchronously after bindService, so mctClientService is null until this point.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mctClientService = ((ctClient.ctClientBinder)service).getService();           
            mctClientService.setClientType(CLIENT_TYPE);
            mctClientService.setAlive(true);
            mctClientService.setRetry(-1);
  
            int [][] registration = {new int[1], new int[1]};
            mctClientService.setRegistration( registration );
            
            // The listener is added before Connect(), so the connection events raised by the
            // attempt can reach this service.
            mctClientService.addctClientEventListener(CTLinkClientService.this);
            mctClientService.Connect();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is also called by hand from doUnbindService, so it must tolerate a null
            // className, and a client that the bind has not delivered yet.
            if (mctClientService != null)
                mctClientService.delctClientEventListener(CTLinkClientService.this);
            mctClientService = null;
            // No reply can go without the client.
            isConnected = false;
        }
    };
    
    @Override
    public IBinder onBind(Intent intent){
        return binder;
    }
    
	/**
	 * An ordinary method, not the Service lifecycle callback; the bind, the notification manager
	 * and the optional simulator are set up only here. It must run before onStop, which
	 * dereferences mNotificationManager.
	 */
	public void onStart(ICTLinkRequestListener inRequestListener){
		
		this.requestListener = inRequestListener;
		this.isConnected = false;
		
		this.mIsBound = false;		
		
	    // Binding is asynchronous. isConnected was just reset to false, so responses are skipped
	    // until the client reports onConnected.
	    doBindService();            
		
        serviceName = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager) getSystemService(serviceName);

        // The scripted requests run only when the setting asks for them, never beside a real link
        // by default.
        if (Boolean.getBoolean("cct.simulator")) {
            simulator = new CTLinkEventGenerator(this, inRequestListener);
        }
		
        if(LOG_DEBUG){
    		Log.d(LOG_TAG, "CTLinkClientService onStart called");
        }
	}    
	
	public void onStop(){	
		// Unbinding first detaches the listener, so no connection callback posts a notification
		// after cancelAll below.
		doUnbindService();
		mNotificationManager.cancelAll();    
		mNotificationManager = null;
		if (simulator != null) {
			simulator.stop();
			simulator = null;
		}
	    
        if(LOG_DEBUG){
    		Log.d(LOG_TAG, "CTLinkClientService onStop called");
        }
	}    

    private void doBindService() {
        bindService(new Intent(this, ctClient.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
    
    private void doUnbindService() {
        if (mIsBound) {       	
        	unbindService(mConnection);            
            // unbindService does not deliver onServiceDisconnected for a normal unbind, so it is
            // called directly to remove the listener and clear isConnected.
            mConnection.onServiceDisconnected(null);
            mIsBound = false;
        }
    }    
    
    public void bringApplicationToFront(){
    	Context context = this.getApplicationContext();
    	Intent nIntent = new Intent(context,MainActivity.class);
    	// NEW_TASK is required because the activity is started from a non-activity context.
    	nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
    	                 Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    	
    	startActivity(nIntent);
    }
    
    public String getAppVersion(){
        // The placeholder is returned if the package lookup fails, and sendInfoResponse then sends
        // it as the version text.
        String version = "<Version not found>";
        PackageInfo pinfo;
 		try {
 			pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
 			version = pinfo.versionName;
 		} catch (PackageManager.NameNotFoundException e) {
		}
        return version;
    }
	
	/********************************************
	 *                                          *
	 * Methods to implement ISensorListener     *
	 *                                          *
	 ********************************************/
	
	public void onPowerStatusChanged(boolean isConnected) { 
        // Each sensor callback logs, then overwrites one field of sensorValues with the latest
        // reading.
        if(LOG_DEBUG){
    		Log.d(LOG_TAG, "onPowerStatusChanged");
        }
		sensorValues.isPowerConnected = isConnected;
	}
	
	public void onBatteryLevelChanged(int batteryLevel) {      
        if(LOG_DEBUG){
    		Log.d(LOG_TAG, "onBatteryLevelChanged");
        }
		sensorValues.batteryLevel = batteryLevel;
	}
	
	public void onTemperatureChanged(float temperature) {      
        if(LOG_DEBUG){
    		Log.d(LOG_TAG, "onTemperatureChanged");
        }
		sensorValues.temperature = temperature;
	}
	
	public void onLightChanged(float lux) {     
        if(LOG_DEBUG){
    		Log.d(LOG_TAG, "onLightChanged");
        }
		sensorValues.light = lux;
	}
	
	public void onProximityChanged(float cm) {      
        if(LOG_DEBUG){
    		Log.d(LOG_TAG, "onProximityChanged");
        }
		sensorValues.proximity= cm;
	}
	
	
	/********************************************
	 *                                          *
	 * Methods to implement ICTLinkResponseListen*
	 *                                          *
	 ********************************************/
	
	public void onButtonEvent(int buttonNumber, int action){
		// If the link is not connected, the send is skipped silently but the event is still
		// logged.
		sendButtonEventResponse(buttonNumber, action);
        if(LOG_DEBUG){
    		Log.d(LOG_TAG, "Button " + buttonNumber +" clicked. Action=" + action);
        }
	}
	
	public void onListEvent(int listNumber, String messageID){
		sendListEventResponse(listNumber, messageID);
        if(LOG_DEBUG){
    		Log.d(LOG_TAG, "List " + listNumber +" clicked. Message ID=" + messageID);
        }
	}
	
	/********************************************
	 *                                          *
	 * Explicit protocol message sending        *
	 *                                          *
	 ********************************************/	
	private void sendButtonEventResponse(int buttonNumber, int action){
		
        if(isConnected){
    		// Layout: byte 0 is 0x00, then a marker, the MAC length and the MAC bytes, then two
    		// marker/value pairs. For a 17-character MAC the array is 24 bytes, with the button at
    		// index 21 and the action at 23. The casts keep only the low 8 bits, so 300 is sent as
    		// 44.
    		byte[] pl = new byte[7+macAddr.length()];
    		pl[0] = (byte)0x00;
    		pl[1] = (byte)0x8A;		
    		pl[2] = (byte)macAddr.length();
    		System.arraycopy(macAddr.getBytes(), 0, pl, 3, macAddr.length());
    		pl[3+macAddr.length()] = (byte)0x81;
    		pl[4+macAddr.length()] = (byte)buttonNumber;
    		pl[5+macAddr.length()] = (byte)0x81;
    		pl[6+macAddr.length()] = (byte)action; 		
    		mctClientService.sendData(pl, BUTTONNOTIFICATION_SUBTYPE_RSP);
        }
	}
	
    private void sendListEventResponse(int listNumber, String messageID){
		
        if(isConnected){    	
    		byte[] messageIDAsBytes = messageID.getBytes();
    		
    		// Same prefix as the button response, then a list-number pair, a marker pair, and the
    		// message id with a one-byte length. For a 17-character MAC and a 4-character id the
    		// array is 30 bytes, the id length is at 25 and the id occupies 26 to 29.
    		byte[] pl = new byte[9+macAddr.length()+messageID.length()];
    		
    		pl[0] = (byte)0x00;
    		pl[1] = (byte)0x8A;		
    		pl[2] = (byte)macAddr.length();
    		System.arraycopy(macAddr.getBytes(), 0, pl, 3, macAddr.length());
    		pl[3+macAddr.length()] = (byte)0x81;
    		pl[4+macAddr.length()] = (byte)listNumber;
    		pl[5+macAddr.length()] = (byte)0x81;
    		pl[6+macAddr.length()] = (byte)0x00;
    		pl[7+macAddr.length()] = (byte)0x8A;
    		pl[8+macAddr.length()] = (byte)messageID.length();
    		System.arraycopy(messageIDAsBytes, 0, pl, 9+macAddr.length(), messageID.length());
    		
    		mctClientService.sendData(pl, LISTNOTIFICATION_SUBTYPE_RSP);
        }
	}
    
    private void sendInfoResponse(){
		
        if(isConnected){       	
        	String version = this.getAppVersion();
        	
    		// The layout is the MAC block, the version text with a one-byte length, then a
    		// constant trailer. For a 17-character MAC and version "1.0" the array is 40 bytes,
    		// the version sits at 22 to 24 and the trailer fills 25 to 39.
    		byte[] pl = new byte[20+macAddr.length()+version.length()];
    		
    		pl[0] = (byte)0x00;
    		pl[1] = (byte)0x8A;		
    		pl[2] = (byte)macAddr.length();
    		System.arraycopy(macAddr.getBytes(), 0, pl, 3, macAddr.length());
    		pl[3+macAddr.length()] = (byte)0x8A;
    		pl[4+macAddr.length()] = (byte)version.length();
    		System.arraycopy(version.getBytes(), 0, pl, 5+macAddr.length(), version.length());
    		// The trailer bytes are the same on every call; only the MAC and version parts vary.
    		pl[5+macAddr.length()+version.length()] = (byte)0x81;
    		pl[6+macAddr.length()+version.length()] = (byte)0x01;
    		pl[7+macAddr.length()+version.length()] = (byte)0x81;
    		pl[8+macAddr.length()+version.length()] = (byte)0x64;		
    		pl[9+macAddr.length()+version.length()] = (byte)0x85;
    		pl[10+macAddr.length()+version.length()] = (byte)0x14;
    		pl[11+macAddr.length()+version.length()] = (byte)0x00;		
    		pl[12+macAddr.length()+version.length()] = (byte)0x87;
    		pl[13+macAddr.length()+version.length()] = (byte)0x02;
    		pl[14+macAddr.length()+version.length()] = (byte)0x01;		
    		pl[15+macAddr.length()+version.length()] = (byte)0x00;
    		pl[16+macAddr.length()+version.length()] = (byte)0x00;
    		pl[17+macAddr.length()+version.length()] = (byte)0x04;		
    		pl[18+macAddr.length()+version.length()] = (byte)0x00;
    		pl[19+macAddr.length()+version.length()] = (byte)0x01;
    	
    		mctClientService.sendData(pl, INFO_SUBTYPE_RSP);
        }
	}
	
	
	/********************************************
	 *                                          *
	 * Methods to implement IctClientListener   *
	 *                                          *
	 ********************************************/	
   
	public void onDataReceived(ctClientEvent ctarg) {	
		
		// Extract the datatype
		short stype =(short)((ctarg.header[11] & 0xFF) | (short)(ctarg.header[12] & 0xFF)<<8);
		
		// The subtype is little-endian: header[11] = 0xEC and header[12] = 0x13 give 0x13EC, which
		// is LIST_SUBTYPE_REQ. Any subtype not listed falls through with no action.
		switch(stype){
			case LIST_SUBTYPE_REQ:
				parseListRequest(ctarg);
				break;
			case LISTAPPEARANCE_SUBTYPE_REQ:
				parseListAppearanceRequest(ctarg);
				break;
			case BUTTONAPPEARANCE_SUBTYPE_REQ:
				parseButtonAppearanceRequest(ctarg);
				break;
			case INFO_SUBTYPE_REQ:
				sendInfoResponse();
				break;
		}
		
        if(LOG_DEBUG){
    		Log.d(LOG_TAG, "onDataReceived Event");
        }
	}     
    
    public void onConnected(ctClientEvent ctarg) { 
        
    	// The flag is set before macAddr is read; both are assigned within this callback.
    	isConnected = true;
    	
    	//-------------------
		WifiManager wMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo inf = wMan.getConnectionInfo();
		// This value is embedded in every later response payload.
		macAddr = inf.getMacAddress();
		//-------------------
		
		int icon = R.drawable.renraro;
		CharSequence tickerText = "Connecting...";
		long when = System.currentTimeMillis();

		// The legacy constructor carries the icon and ticker text, and recoverBuilder turns it
		// into a builder for the title, text and tap intent.
		Notification notification = new Notification(icon, tickerText, when);
		
		Context context = getApplicationContext();
		CharSequence contentTitle = "Carecom Touch status";
		CharSequence contentText = "Connected";
		Intent notificationIntent = new Intent(this, CTLinkClientService.class);
		// Tapping the notification targets this service, not an activity.
		PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle)
				.setContentText(contentText).setContentIntent(contentIntent).build();

		// mNotificationManager comes from onStart.
		mNotificationManager.notify(CONNECTION_ID, notification);  
		
        if(LOG_DEBUG){
    		Log.d(LOG_TAG, "onConnected Event");
        }
    }    
    
    public void onDisconnected(ctClientEvent ctarg){      
    	
    	// From here on, sends and request parsing are skipped until the next onConnected.
    	isConnected = false;
    	
		int icon = R.drawable.renraro;
		CharSequence tickerText = "Disconnecting...";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		
		Context context = getApplicationContext();
		CharSequence contentTitle = "Carecom Touch status";
		CharSequence contentText = "Disconnected";
		Intent notificationIntent = new Intent(this, CTLinkClientService.class);
		PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle)
				.setContentText(contentText).setContentIntent(contentIntent).build();

		mNotificationManager.notify(CONNECTION_ID, notification);           
		
        if(LOG_DEBUG){
    		Log.d(LOG_TAG, "onDisconnected Event");
        }
    }
    
    public void onAliveResponse(ctClientEvent ctarg){     
    	// Does Nothing
        if(LOG_DEBUG){
    		Log.d(LOG_TAG, "onAliveResponse Event");
        }
    }
    
    /**
     * Elements are matched by position: element i is handled as phase i, and a field is taken only
     * when that element has the expected type, otherwise it keeps its default. The listener is
     * called only when the payload has exactly 12 elements, so 11 or 13 elements produce no
     * callback.
     */
    private void parseButtonAppearanceRequest(ctClientEvent ctarg) {
    	int phase = 0;
    	
    	String statMsg = "";
    	String batMsg = "";
    	
    	int buttonNumber = 0;
    	boolean buttonActive = false;
    	int foreground = 0;
    	int blink = 0;
    	int background = 0;
    	int textColor = 0;
    	int textSize = 0;

    	int blinkPhases = 0;
    	int blinkSound = 0;    	
    	
    	// Check if the client is still connected
        if (isConnected) {
            // Only payloads whose first byte is 0x00 are decoded; any other payload is dropped.
            if (ctarg.payload[0] == 0x00) {       	
            	int no = mctClientService.getNumberOfElements(ctarg
            			.payload);
            	for (int i = 0; i < no; i++) {
            		ctClient.Element<?> e = mctClientService.getElement(
            				ctarg.payload,i);
            		if (e.Type == ctClient.D_STRING && phase == 0) {
            			// Read but not used
            			String display = (String) e.Data.get(0);
            		}
            		if (e.Type == ctClient.D_U8 && phase == 1) {
            			buttonNumber = (Byte) e.Data.get(0);
            			// Masking turns the signed byte into 0 to 255; for example, -1 becomes
            			// 255.
            			buttonNumber = buttonNumber & 0xFF; // We want the byte to behave as an unsigned byte
            		}
            		if (e.Type == ctClient.D_U8 && phase == 2) {
            			buttonActive = (Byte) e.Data.get(0) == 0x01;
            		}
            		if (e.Type == ctClient.D_STRING && phase == 3) {
						try {
            			// The colour arrives as hex text, so "FF0000" parses to 16711680. On a
            			// parse failure the error is logged and the value stays 0.
            			foreground = Integer.parseInt( (String) e.Data.get(0), 16 );
            			}
         			catch(Exception ex){
             			Log.e(LOG_TAG, "Parsing String to Integer exception: " + ex.getMessage());
         			}
            		}
            		if (e.Type == ctClient.D_STRING && phase == 4) {
						try {
							blink = Integer.parseInt( (String) e.Data.get(0), 16 );
            			}
         			catch(Exception ex){
             			Log.e(LOG_TAG, "Parsing String to Integer exception: " + ex.getMessage());
         			}
            		}
            		if (e.Type == ctClient.D_STRING && phase == 5) {
						try {
							background = Integer.parseInt( (String) e.Data.get(0), 16 );
            			}
         			catch(Exception ex){
             			Log.e(LOG_TAG, "Parsing String to Integer exception: " + ex.getMessage());
         			}
            		}
            		if (e.Type == ctClient.D_U8 && phase == 6) {
            			blinkPhases = (Byte) e.Data.get(0); 
            			blinkPhases = blinkPhases & 0xFF;
            		}
            		if (e.Type == ctClient.D_U8 && phase == 7) {
            			blinkSound = (Byte) e.Data.get(0);
            			blinkSound = blinkSound & 0xFF;
            		}
            		if (e.Type == ctClient.D_STRING && phase == 8) {
						try {
            			textColor = Integer.parseInt( (String) e.Data.get(0), 16 );
            			}
         			catch(Exception ex){
             			Log.e(LOG_TAG, "Parsing String to Integer exception: " + ex.getMessage());
	        		}
            		}
            		if (e.Type == ctClient.D_U8 && phase == 9) {
            			textSize = (Byte) e.Data.get(0); 
            			textSize = textSize & 0xFF;
            		}
            		if (e.Type == ctClient.D_STRING && phase == 10) {
            			statMsg = (String) e.Data.get(0);
            		}
            		if (e.Type == ctClient.D_STRING && phase == 11) {
            			batMsg = (String) e.Data.get(0);
            		}
            		// phase advances once per element whether or not it matched, so it ends equal
            		// to the element count.
            		phase++;
            	}
            	if (phase == 12) {
            		requestListener.onButtonAppearanceRequest(buttonNumber, buttonActive, foreground, blink, background,
            				textColor, textSize, blinkPhases, blinkSound, statMsg, batMsg);
            	}
            }
    	}
	}

	/**
	 * Same positional scheme as the button request, but exactly 13 elements are required. The
	 * scroll fields come after the two message strings.
	 */
	private void parseListAppearanceRequest(ctClientEvent ctarg) {
        if (isConnected) {
    		int list = 0;
    		boolean isActive = false;
    		int btnColor = 0;
    		int bckColor = 0;
    		int txtColor = 0;
    		int blkColor = 0;
    		int phases   = 0;
    		int fontSize = 0;
    		int scrollT = 0;
    		int scrollSize = 0;
    		String statMessage = "";
    		String batMessage = "";
    		int phase = 0;

    		// Non-zero message types are ignored.
    		if (ctarg.payload[0] == 0x00) // Byte messageType
    		{
    			int no = mctClientService
    					.getNumberOfElements(ctarg.payload);
    			for (int i = 0; i < no; i++) {
    				ctClient.Element<?> e = mctClientService.getElement(
    						ctarg.payload, i);
    				if (e.Type == ctClient.D_STRING && phase == 0) {
    					// Read but not used
    					String display = (String) e.Data.get(0);
    				}
    				if (e.Type == ctClient.D_U8 && phase == 1) {
    					list = (Byte) e.Data.get(0);
    					list = list & 0xFF; // We want the byte to behave as an unsigned byte
    				}
    				if (e.Type == ctClient.D_U8 && phase == 2) {
    					isActive = (Byte) e.Data.get(0) == 0x01;
    				}
    				if (e.Type == ctClient.D_STRING && phase == 3) {
    					try {
    						btnColor = Integer.parseInt(
    								(String) e.Data.get(0), 16);
    					} catch (Exception ex) {
    						Log.e(LOG_TAG,
    								"Parsing String to Integer exception: "
    										+ ex.getMessage());
    					}
    				}
    				if (e.Type == ctClient.D_STRING && phase == 4) {
    					try {
    						bckColor = Integer.parseInt(
    								(String) e.Data.get(0), 16);
    					} catch (Exception ex) {
    						Log.e(LOG_TAG,
    								"Parsing String to Integer exception: "
    										+ ex.getMessage());
    					}
    				}
    				if (e.Type == ctClient.D_STRING && phase == 5) {
    					try {
    						txtColor = Integer.parseInt(
    								(String) e.Data.get(0), 16);
    					} catch (Exception ex) {
    						Log.e(LOG_TAG,
    								"Parsing String to Integer exception: "
    										+ ex.getMessage());
    					}
    				}
    				if (e.Type == ctClient.D_STRING && phase == 6) {
    					try {
    						blkColor = Integer.parseInt(
    								(String) e.Data.get(0), 16);
    					} catch (Exception ex) {
    						Log.e(LOG_TAG,
    								"Parsing String to Integer exception: "
    										+ ex.getMessage());
    					}
    				}
    				if (e.Type == ctClient.D_U8 && phase == 7) {
    					phases = (Byte) e.Data.get(0);
    					phases = phases & 0xFF;
    				}
    				if (e.Type == ctClient.D_U8 && phase == 8) {
    					fontSize = (Byte) e.Data.get(0);
    					fontSize = fontSize & 0xFF;
    				}
    				if (e.Type == ctClient.D_STRING && phase == 9) {
    					statMessage = (String) e.Data.get(0);
    				}
    				if (e.Type == ctClient.D_STRING && phase == 10) {
    					batMessage = (String) e.Data.get(0);
    				}
    				if (e.Type == ctClient.D_U8 && phase == 11) {
    					scrollT = (Byte) e.Data.get(0);
    					scrollT = scrollT & 0xFF;
    				}
    				if (e.Type == ctClient.D_U8 && phase == 12) {
    					scrollSize = (Byte) e.Data.get(0);
    					scrollSize = scrollSize & 0xFF;
    				}
    				phase++;
    			}
    			// A payload with any other element count is dropped without a callback.
    			if (phase == 13) {
    				requestListener.onListAppearanceRequest(list, isActive, btnColor, bckColor, txtColor,
    						blkColor, phases, fontSize, statMessage, batMessage, scrollT, scrollSize);
    			}
    		}
        }
	}

	/**
	 * Elements 0 to 4 are the display, list number, force-show flag, message count N and line
	 * count L. These are followed by N entries, each an id element and then L line elements. The
	 * listener is called once at least five top-level elements have been visited; when forceShow
	 * is set, the app is brought to the front afterwards.
	 */
	private void parseListRequest(ctClientEvent ctarg) {
		// Check if the client is still connected
		if(isConnected){
			
			int listNo = 0;
			int numberOfMessages = 0;
			int numberOfLines = 0;
			int messageCount = 0;
			boolean forceShow = false;
			ArrayList<Message> messages = new ArrayList<Message>();
			Message curMessage = null;
	
			// Check if the first payload byte is 0x00
			if(ctarg.payload[0] == (byte) 0x00){
				
				// messageCount counts top-level iterations, so it plays the same positional role
				// that phase plays in the other parsers.
				int no = mctClientService.getNumberOfElements(ctarg.payload);					
				for(int i = 0; i < no; i++){
					ctClient.Element<?> e = mctClientService.getElement(ctarg.payload, i);
					if(e.Type == ctClient.D_STRING && messageCount == 0){
						// Read but not used
						String display = (String) e.Data.get(0);
					}
					if(e.Type == ctClient.D_U8 && messageCount == 1){
						listNo = (Byte) e.Data.get(0);
						listNo = listNo & 0xFF; // We want the byte to behave as an unsigned byte
					}
					
					if(e.Type == ctClient.D_U8 && messageCount == 2){
						forceShow = (Byte) e.Data.get(0) == 0x01;
					}
					if(e.Type == ctClient.D_U8 && messageCount == 3){
						numberOfMessages = (Byte) e.Data.get(0);
						numberOfMessages = numberOfMessages & 0xFF; // We want the byte to behave as an unsigned byte
					}
					
					if(e.Type == ctClient.D_U8 && messageCount == 4){
						numberOfLines = (Byte) e.Data.get(0);
						numberOfLines = numberOfLines & 0xFF; // We want the byte to behave as an unsigned byte
					}
					
					// Message entries are read only when the line count is reached and N is
					// positive. They are fetched directly by index rather than by the outer loop.
					if(messageCount == 4 && numberOfMessages > 0){
						// It is now time to fill the ArrayList messages.			
						int howManyAdditionalElements = 0;
						int curMsgPhase = 0; // Current sub phase of the message parsing
						
						int msgNo;
						// There are two steps per message: an odd msgNo starts a Message and reads
						// its id, and the next step reads its L lines.
						for(msgNo = 1; msgNo <= numberOfMessages*2; msgNo++){
							try{
								e = mctClientService.getElement(ctarg.payload, i+msgNo+howManyAdditionalElements);
								
								if((msgNo-1) % 2 == 0){
									// Every second element starts a new Message object.
									curMessage = new Message(numberOfLines);
								}
								
								if(e.Type == ctClient.D_STRING && curMsgPhase == 0){
									curMessage.messageID = (String) e.Data.get(0);
								}
								if(e.Type == ctClient.D_STRING && curMsgPhase == 1){
									// Multiple lines of text ( 0x0A )		
									for(int lineNo = 0; lineNo < numberOfLines; lineNo++){
										e = mctClientService.getElement(ctarg.payload, i+msgNo+howManyAdditionalElements);
										curMessage.messageText[lineNo] = (String) e.Data.get(0);
										// Each line advances the offset by one. The decrement
										// after the loop leaves the offset so that the next msgNo
										// lands on the next id.
										howManyAdditionalElements++;
									}
									// We have moved the pointer forward with the size of the message. We need to back up one element.
									howManyAdditionalElements--;
								}
								curMsgPhase++;
								if(curMsgPhase % 2 == 0){
									// An even number of message phases; it is time to insert the newly created message
									messages.add(curMessage);
									// This will now create pairs of messageID and the messageText
									curMsgPhase = 0;
								}
							}catch (Exception ex){
								// Whatever was read after the last complete message is discarded;
								// messages already added stay in the list.
								Log.e(LOG_TAG, "Error parsing message list request. Exception: " + ex.getMessage() );
								break; // Don't continue to parse the messages anymore.
							}
						}
						// Worked example with N=1, L=2 and i=4: the id is at 5, the lines are at 6
						// and 7, and i becomes 4+3+1=8. After a break, i is not moved, and later
						// elements only raise messageCount.
						if(msgNo > numberOfMessages*2){
							// All messages parsed; skip the elements already consumed
							i = i + msgNo + howManyAdditionalElements;
						}
					}

					messageCount++;
				}
				// Five visited elements are enough, even if the message parsing stopped early.
				if(messageCount > 4){
					ListMessage[] listMessages;
					
					// With no messages the listener receives null, not an empty array.
					if(numberOfMessages == 0){
						listMessages = null;
					} else {
						 // If parsing stopped early, only fully read messages are passed on, so
						 // the array can be shorter than N.
						 int parsedMessages = Math.min(numberOfMessages, messages.size());
						 listMessages = new ListMessage[parsedMessages];
						 for(int i = 0; i < parsedMessages; i++){
							 String linetext = "";
							 Message msg = messages.get(i);
							 for(int linecount = 0; linecount < numberOfLines; linecount++){
								 linetext = linetext + msg.messageText[linecount] + "\n";
							 }
							 // Lines are joined with "\n" and the final newline is cut. With L=0
							 // the text stays empty and nothing is cut.
							 if(linetext.length() > 0){
								 linetext = linetext.substring(0, linetext.length()-1); // Crops the final \n
							 }
							 listMessages[i] = new ListMessage(msg.messageID, linetext);
						 }
					}
					requestListener.onListRequest(listNo, listMessages);
					
					if(forceShow){
						bringApplicationToFront();
					}
				}
			}
		}
	}	

	
	/**
	 * The latest sensor readings, written by the ISensorListener callbacks; the fields start at
	 * false and 0.
	 */
	private class SensorValues{	
		public boolean isPowerConnected	= false;
		public int batteryLevel 		= 0; 
		public float temperature 		= 0;	
		public float light 				= 0;
		public float proximity 			= 0;
	}

	/**
	 * Returned from onBind. A bound caller uses getService to reach this instance and call
	 * onStart.
	 */
	public class ServiceBinder extends Binder {
		public CTLinkClientService getService() {
			return CTLinkClientService.this;
		}
	}
}
