/*
 * Runs as a bound Android service that finds a server, connects to it over TCP, registers with it
 * and then exchanges packets, each built from a ctHeader plus a payload. A UDP broadcast discovery
 * step (Connect()) or a direct host (Connect(String)) starts periodic connect tasks on a shared
 * scheduled executor. The Ipport callbacks, a two-second system tick and a connectivity receiver
 * then move mConnState from 0 up to 6. Outgoing packets share out_header and outpacket, so every
 * builder runs synchronized on the service. Listeners added through addctClientEventListener get
 * connect, disconnect, alive and data events, and getElement and getNumberOfElements decode typed
 * payload elements.
 */
package com.renraro.cct.ctlink.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import teltetix.TelteTixException;
import teltetix.Ipport;
import teltetix.IpportConnectedEvent;
import teltetix.IpportConnectionStatusEvent;
import teltetix.IpportDataInEvent;
import teltetix.IpportDisconnectedEvent;
import teltetix.IpportErrorEvent;
import teltetix.IpportEventListener;
import teltetix.IpportReadyToSendEvent;
import teltetix.Udpport;
import teltetix.UdpportDataInEvent;
import teltetix.UdpportErrorEvent;
import teltetix.UdpportEventListener;
import teltetix.UdpportReadyToSendEvent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ctClient extends Service 
{
	/**
	 * TCP port used for connect, registration, alive and data packets; the UDP port is where
	 * discovery datagrams go.
	 */
	private static final int IP_REMOTE_PORT = 8888;
	private static final int UDP_REMOTE_PORT = 7777;
	
	/**
	 * Element type codes for payloads: the low 7 bits of a type byte pick the type and NEXT (bit
	 * 7) marks that another element follows it.
	 */
	public static final byte NEXT					= (byte)0x80;
	public static final byte D_NONE				  	= 0;
	public static final byte D_U8				  	= 1;
	public static final byte D_S8				  	= 2;
	public static final byte D_U8_ARRAY				= 3;
	public static final byte D_U16				  	= 4;
	public static final byte D_S16				  	= 5;
	public static final byte D_U16_ARRAY			= 6;
	public static final byte D_U32			  		= 7;
	public static final byte D_S32			  		= 8;
	public static final byte D_U32_ARRAY			= 9;
	public static final byte D_STRING			  	= 10;	
	public static final byte ENCRYPTION_OFF		  	= 0;
	public static final byte ENCRYPTION_ON			= 1;

	/**
	 * Header type used for all server control traffic; its subtypes are discovery (5001), alive
	 * (5002) and registration (5003). Replies use subtype 3 for registration and 2 for alive.
	 */
	private static final short SERVER_REG_TYPE = 100;
	private static final short UDP_REG_SUBTYPE = 5001;
	private static final short ALIVE_SUBTYPE = 5002;
	private static final short CTLINK_REG_SUBTYPE = 5003;
	private static final byte[] UDP_CONNECT_PAYLOAD = { 0x00,  0x0A,  0x05, 0x48,  0x65, 0x6C, 0x6C, 0x6F}; //Cmd(0) String type, length(5) "Hello"
	/**
	 * Bytes 2 and 3 are rewritten with the client type in little-endian order by the alive task
	 * before every send.
	 */
	private static final byte[] IP_ALIVE_PAYLOAD = { 0x00,  0x04,  0x00, 0x00}; //Cmd(0) U16 type, client type
	private static final String LOG_TAG = "ctClient";
	private static final boolean LOG_DEBUG = true;
	
	private BroadcastReceiver mConnReceiver;
	
	/**
	 * Payload of the most recent TCP packet; dataIn reads byte 5 of it to accept the registration
	 * reply.
	 */
	private byte [] mInPayload;
	private byte [] mOutPayload;
	
	/**
	 * One executor runs the system tick, the alive task and the UDP and TCP connect-retry tasks,
	 * so these run off the main thread and may overlap.
	 */
	private ScheduledThreadPoolExecutor tTasks;
	private ScheduledFuture<?> fAlive = null;
	private Runnable tAlive;
	private int local_ip;
	private short local_port;
	private byte[] outpacket;
	private String pRemoteHost;
	/**
	 * pConnect enables automatic reconnection after a disconnect or a network change; pConnectUDP
	 * picks whether that reconnection repeats broadcast discovery or goes straight to pRemoteHost.
	 */
	private boolean pConnect , pConnectUDP;
	private boolean pAlive;
	private short pClientType;
	
	/**
	 * Attempts left for the current connect task; UdpConnectTick and TcpConnectTick both reset it
	 * from app_retry, so starting TCP after discovery gives TCP a fresh count.
	 */
	private int  pRetry;//Application Retry count
	private int app_retry;
	private ScheduledFuture<?> fTcpConnectTimeout;
	private ScheduledFuture<?> fUdpConnectTimeout;
	private Runnable tTcpConnectTimeout;
	private Runnable tUdpConnectTimeout;
	private ScheduledFuture<?> fSystemTick;
	private Runnable tSystemTick;
	
	/**
	 * 0 disconnected, 1 discovering over UDP, 2 TCP connecting, 3 TCP connected, 4 ready to send,
	 * 5 registration sent, 6 registered; sendData and the alive task only act at 6.
	 */
	private int mConnState;
	
	/**
	 * Row 0 and row 1 are each sent as a 16-bit array in the registration payload; both must be
	 * set before the system tick reaches state 4.
	 */
	private int [][] mRegistrationData;
	private Ipport ip = new Ipport();
	private Udpport udp = new Udpport();
	/**
	 * Reused for every outgoing header, so two senders building at once would mix fields; hence
	 * the synchronized builders.
	 */
	private ctHeader out_header = new ctHeader();
	private ctHeader in_header = new ctHeader();
	
	/**
	 * Decoded payload element: Type is the element type code and Data holds one decoded value (a
	 * whole array counts as one value), or is null for D_NONE.
	 */
	public class Element<T> 
	{ 
		public byte Type; 
		public ArrayList<T> Data = new ArrayList<T>();
	}
	
	/**
	 * Element as cut from the payload: the type code and its value bytes, with any count or length
	 * byte left out.
	 */
	private class RawElement 
	{ 
		public byte Type; 
		public byte[] Data; 
	}
	
    /**
     * Handed to clients in onBind so that a bound activity can reach this service object directly
     * through getService.
     */
    private final IBinder mBinder = new ctClientBinder();
	/**
	 * A Vector, so adding or removing listeners from another thread does not corrupt the list
	 * while events are being sent.
	 */
	private final Vector<IctClientListener> eventlisteners = new Vector<IctClientListener>();

	@Override
    public IBinder onBind(Intent intent) {
		Log.d(LOG_TAG, "ctClient onBind called");
		return mBinder;
	}
	
	/**
	 * Binds inside the same process only; getService returns the running service instance itself.
	 */
	public class ctClientBinder extends Binder {
		public ctClient getService() {
			return ctClient.this;
		}
	}
	
	/**
	 * The tick and listener setup here must happen before any Connect call, because the callbacks
	 * wired below drive every state change after that.
	 */
	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "ctClient onCreate called");
		
		//Intilize varibles
		SystemTick();
		// Four threads let the tick, alive and connect tasks run side by side. SystemTick() above
		// has already built tSystemTick, and scheduling a null Runnable would throw
		// NullPointerException.
		tTasks = new  ScheduledThreadPoolExecutor(4); 
		// start the system tick running
		fSystemTick = tTasks.scheduleAtFixedRate(tSystemTick,1,2,TimeUnit.SECONDS);
		
		pAlive = false;
		pConnect = false;
		pConnectUDP = false;
		app_retry = 3;
		mConnState = 0;
		
		Log.d(LOG_TAG, "Connection State: "+ String.valueOf(mConnState));
		
		ip.setRuntimeLicense("YOUR_TELTETIX_RUNTIME_LICENSE");			
		udp.setRuntimeLicense("YOUR_TELTETIX_RUNTIME_LICENSE");
				
		//Add Event Listeners
		try {
			ip.addIpportEventListener(new IpportEventListener() {
				
			// Fires once the TCP socket is open: on success it stops the TCP retry task and
			// records the local address and port that go into later headers.
			public void connected(IpportConnectedEvent iparg) {
				 if ((iparg.statusCode == 0) && (iparg.description.equals("OK")))
				{							
					if(fTcpConnectTimeout != null)
					{
						fTcpConnectTimeout.cancel(true);
						fTcpConnectTimeout = null;
					}
					local_ip= IpAddressToInt(ip.getLocalHost()); //convert string to binary
					local_port=(short) ip.getLocalPort();	
				}
				
				// Set to 3 whatever the status code, so the next readyToSend moves the state on to
				// 4.
				mConnState = 3;
				Log.d(LOG_TAG, "Connection State: "+ String.valueOf(mConnState));
				Log.d(LOG_TAG, "TCP/IP Connected");
			}	

			public void connectionStatus(IpportConnectionStatusEvent iparg) {
				Log.d(LOG_TAG, "IP ConnectionStatusEvent: " + iparg.description + ", Status code: " + String.valueOf(iparg.statusCode));
			}		
			
			// Every TCP packet is parsed as a header plus a payload; what happens next depends on
			// mConnState.
			public void dataIn(IpportDataInEvent iparg) {			
			in_header.parseHeader(iparg.text);
			
			mInPayload = getPayload(iparg.text);
				
			// Completes registration: in state 5 a server reply with subtype 3 and bit 0 of
			// payload byte 5 set moves the state to 6 and tells listeners they are connected.
			if( (mConnState == 5) && (in_header.getType() == SERVER_REG_TYPE) && (in_header.getSType() == 3) && ((mInPayload[5]&0x01) == 0x01) )
			{
				mConnState = 6;
				onConnect();
				Log.d(LOG_TAG, "Connection State: "+ String.valueOf(mConnState));
				Log.d(LOG_TAG, "Client connected succesfully to server");
			}
			
			// This check runs after the one above, so the registration reply that has just set
			// state 6 also lands here and reaches listeners as data, since its subtype is not 2.
			if( mConnState == 6 )
			{
				if( (in_header.getType() == SERVER_REG_TYPE) && (in_header.getSType() == 2) )
				{
					onNewAliveReceived();
					Log.d(LOG_TAG, "Alive response received");
				}
				else
				{
					onNewDataReceived(iparg.text);
				}
			}

			Log.d(LOG_TAG, "IP DataInEvent: Incoming Data ready");
			}

			// Drops to state 0 and tells listeners. While pConnect is still set it starts over at
			// once, through discovery if the session began with Connect() and otherwise straight
			// to pRemoteHost.
			public void disconnected(IpportDisconnectedEvent iparg) {	
				//TCP DISCONNECT EVENT	
				mConnState = 0;
				onDisconnect();
				Log.d(LOG_TAG, "Connection State: "+ String.valueOf(mConnState));
				if (pConnect==true)
				{
					if (pConnectUDP==true)
					{
						Connect();							
					}
					//*************************************** DO NOT remove "else" in above code ***************************************************
					else
					{
						Connect(pRemoteHost);						
					}
				}
				
				Log.d(LOG_TAG, "IP DisconnectedEvent: " + iparg.description + ", Status code: " + String.valueOf(iparg.statusCode));			
			}
			
			public void error(IpportErrorEvent iparg) {
				Log.e(LOG_TAG, "IP ErrorEvent: " + iparg.description + ", Status code: " + String.valueOf(iparg.errorCode));	
			}
			
			// Only the step from 3 to 4 happens here; registration is sent later, from the system
			// tick.
			public void readyToSend(IpportReadyToSendEvent iparg) {
				
				//TCP READY TO SEND
				if(mConnState == 3)
				{
					mConnState = 4;
					Log.d(LOG_TAG, "Connection State: "+ String.valueOf(mConnState));
				}
				
				Log.d(LOG_TAG, "IP ReadyToSendEvent: Data ready to be send");
			}
			}); //end  ipport arg Event Listener
		} 
		catch (Exception ex) {
			Log.e(LOG_TAG, "Exception with IP EventListner: " + ex.getMessage());
		}
		
		try {
			udp.addUdpportEventListener(new UdpportEventListener() {
			
			// Bytes 3 onward of the payload are read as characters because, as in
			// UDP_CONNECT_PAYLOAD, a payload starts with a command byte, a type byte and a length
			// byte. Datagrams that are not a Welcome reply are only logged.
			@Override
			public void dataIn(UdpportDataInEvent udparg) {
				// A "Welcome" reply to the broadcast names the server to connect to over TCP
				if ( (new String(getPayload(udparg.datagram),3,getPayload(udparg.datagram).length-3)).equals(new String("Welcome")))
				{	
					if(fUdpConnectTimeout != null)
					{
						fUdpConnectTimeout.cancel(true);
						fUdpConnectTimeout = null;
					}
					
					// The server's address is taken from the datagram's sender, and
					// Connect(pRemoteHost) starts the TCP retry task while leaving pConnectUDP
					// set, so later reconnects repeat discovery.
					pRemoteHost =udparg.sourceAddress;				
					Connect(pRemoteHost);
					
					try 
					{
						// Stops the UDP port so no further discovery replies start a second TCP
						// connect.
						udp.setActive(false);
					}
				    catch (TelteTixException e) 
				    {
				    	Log.e(LOG_TAG, "UDP set Inactive error " +e.getMessage());									
					}
					
					 Log.d(LOG_TAG, "UDP Connected"); 
				}
			
					Log.d(LOG_TAG, "UDP DataInEvent: Incoming Data ready: "+ byteArrayToAscii(udparg.datagram));
			}
			
			@Override
			public void error(UdpportErrorEvent udparg) {
					Log.e(LOG_TAG, "UDP ErrorEvent: " + udparg.description  + ", Status code: " + String.valueOf(udparg.errorCode));	
				}
			
			@Override
			public void readyToSend(UdpportReadyToSendEvent udparg) {
					Log.d(LOG_TAG, "UDP ReadyToSendEvent: Data ready to be send");				
				}
			});
		} 
		catch (Exception ex) {
			Log.e(LOG_TAG, "Exception with UDP EventListner: " + ex.getMessage());
		}
		
		//Register Connection Change Receiver
		mConnReceiver = new BroadcastReceiver(){
			// When a network comes back, only a client that wants to be connected (pConnect) and
			// is fully down (state 0) reconnects, which keeps a running attempt from being started
			// twice.
			@Override
			public void onReceive(Context context, Intent intent){			
				NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);			
				if (currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED){
					Log.d(LOG_TAG, "Connection change Event - CONNECTED");
					
					if( pConnect && (mConnState == 0) ) 
					{
						//Try Connection
						//Do only once/if we were connected on Broadcast state change to ensure we don't connect twice
						if (pConnectUDP==true)
						{
							Connect();							
						}
						//*************************************** DO NOT remove "else" in above code ***************************************************
						else
						{
							Connect(pRemoteHost);						
						}
					}
				}			
			}
		};
		// Needs the matching unregisterReceiver in onDestroy, or the service would leak the
		// receiver.
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Unregisters first so a network change can't start a reconnect during teardown; Shutdown then
	 * clears the retry flags and tasks before the executor stops.
	 */
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "ctClient onDestroy called");
		super.onDestroy();
		unregisterReceiver(mConnReceiver);
		Shutdown();
		tTasks.shutdown(); //the executor's threads end with the service
	}
	
	/**
	 * START_STICKY asks Android to recreate the service after the system kills it; the connection
	 * itself is not restored until Connect is called again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		Log.d(LOG_TAG, "ctClient onStartCommand called");
		return START_STICKY;
	}
	
	/**
	 * Sends one application packet to the registered server, with this client's type as the header
	 * type and the caller's subtype. Outside state 6 the data is dropped without any error.
	 */
	public synchronized void sendData(byte[] data, short stype) {
		if( mConnState == 6 )
		{			
			try {
			// The length is cast to short, so payloads longer than 32767 bytes produce a negative
			// length field.
			out_header.setPayloadLength((short) data.length); //Replace Get Length value
			out_header.setType(getClientType());
			out_header.setSType(stype);
			out_header.setFlags((byte) 0);
			out_header.setPriority((byte) 5);
			out_header.setIPSource(local_ip);
			out_header.setPortSource(local_port); 
			out_header.setIPDestination(pRemoteHost); 
			out_header.setPortDestination((short) (IP_REMOTE_PORT)); 
			out_header.setInstanceIDSource((byte)1); //first Unique instance of client type
			out_header.setInstanceIDDestination((byte)0); //any instance of destination
			out_header.setTagSource((byte) 0);
			out_header.setTagDestination((byte) 0);
			out_header.setExtInfo((short) 0);
			
			combineHeaderWithPayloadInoutpacket(out_header.getHeader(),data);
				
			ip.send(outpacket);
			Log.d(LOG_TAG, "Data packet send");
		} 
		catch (TelteTixException e) {
			Log.e(LOG_TAG, "Data send request failed exception: " + e.getMessage());		
			}
		}
	}
	
	/**
	 * Events go to every listener in the order added; adding the same listener twice makes it get
	 * every event twice.
	 */
	public void addctClientEventListener(IctClientListener ctel) {
		eventlisteners.add( ctel );
	}
	
	public void delctClientEventListener(IctClientListener ctel) {
		eventlisteners.remove( ctel );
	}
	
	
	
	/**
	 * The arrays are stored by reference and read each time registration is sent.
	 */
	public void setRegistration(int [][] RegistrationData) {	
		mRegistrationData = RegistrationData; 
	}
	
	public int [][]  getRegistration() {	
		return mRegistrationData;
	}
	
	/**
	 * Number of connect attempts made before a UDP or TCP connect task gives up; it takes effect
	 * at the next Connect call.
	 */
	public void setRetry(int Retry) {	
		app_retry = Retry;
	}
	public int getRetry() {	
		return app_retry;
	}	
	
	/**
	 * Reports the TCP socket state only; a socket that is open but not yet registered also returns
	 * true.
	 */
	public Boolean isConnected() {
		return ip.isConnected();
	}
	
	public String getLocalIP(){
		return ip.getLocalHost();
	}
	
	/**
	 * The type is kept as 16 bits; it goes into registration, alive and data headers.
	 */
	public void setClientType(int Type) {
		pClientType = (short)Type;
	}
	
	public short getClientType() {
		return pClientType;
	}
	
	public Boolean getAlive() {
		return pAlive;
	}
	
	/**
	 * Acts only on a change: false to true builds and schedules the alive task, true to false
	 * cancels it, and a repeat of the current value does nothing.
	 */
	public void setAlive(Boolean Alive) {
		if (getAlive()==false)
		{
			if (Alive==true)
			{ 
				//Start Alive Message ticks
				AliveTick();
				//send after 1 second and then every 25 seconds
				fAlive = tTasks.scheduleAtFixedRate(tAlive,1,25,TimeUnit.SECONDS);
				pAlive = Alive;
			}
		}
		else if (Alive==false)
		{
			pAlive = Alive;
			if(fAlive != null)
			{
				fAlive.cancel(true);
				fAlive = null;
			}			
		}
	}
	
	// Start the Connect process with UDP
	public void Connect() {
		// pConnectUDP stays true until Disconnect or Shutdown, so every automatic reconnect
		// repeats broadcast discovery.
		pConnectUDP = true;
		connectUDP();
		
	}
	
	//Overload Connect process with unicast IP
	public void Connect(String RemoteHost) {
		// A host given here is also what the disconnect handler and the network receiver reconnect
		// to when pConnectUDP is false.
		pRemoteHost = RemoteHost;
		connectIP();
		
	}	
	

	/**
	 * Clearing pConnect and pConnectUDP before ip.disconnect() stops the disconnected callback
	 * from starting a reconnect. The alive and system tick tasks keep running.
	 */
	public void Disconnect() {
		//Disconnect just goes down without condiseration
		if(fUdpConnectTimeout != null)
		{
			fUdpConnectTimeout.cancel(true);
			fUdpConnectTimeout = null;
		}
		
		if(fTcpConnectTimeout != null)
		{
			fTcpConnectTimeout.cancel(true);
			fTcpConnectTimeout = null;
		}
		
		try {
			pConnectUDP = false; //don't try and UDP connect again
			pConnect = false; //don't try and IP connect again
			ip.disconnect();
			udp.setActive(false);
			Log.d(LOG_TAG, "ctClient Disconnect called");
			
		} catch (TelteTixException e) {
			Log.e(LOG_TAG, "Disconnect exception: " + e.getMessage());
		}
	}
	
	/**
	 * Unlike Disconnect, this also stops the system tick and the alive task; the executor itself
	 * stays usable until onDestroy shuts it down.
	 */
	public void Shutdown() {
		
		Disconnect();
		
		if (fSystemTick != null)
		{
			fSystemTick.cancel(true);
			fSystemTick = null;
		}
		
		if (fAlive != null)				
		{
			fAlive.cancel(true);
			fAlive = null; //Stop Alive Message
		}
		// Takes the cancelled tasks out of the executor's queue at once instead of waiting until
		// their next run time.
		tTasks.purge();
		
		pConnectUDP = false; //don't try and UDP connect again
		pConnect = false; //don't try and IP connect again
		Log.d(LOG_TAG, "ctClient Shutdown called");
		
	}
	
	/**
	 * Returns everything after the fixed-length header; a packet shorter than the header makes the
	 * array size negative and throws.
	 */
	public byte[] getPayload(byte[] datain) {
		
		byte[] data = new byte[datain.length - ctHeader.HEADER_LENGHT];		
		System.arraycopy(datain, ctHeader.HEADER_LENGHT , data, 0, (datain.length - ctHeader.HEADER_LENGHT));
		return data;
	}
	
	/**
	 * Decodes the element at zero-based position index of a payload that still has its command
	 * byte at 0; an unknown type code leaves the result null.
	 */
	public Element<?> getElement(byte[] data, int index) {	
		
		RawElement rawelement = getElementAtPosition(data,index);
		Element<?> element = null;
		
		switch (rawelement.Type) 
		{
		case D_NONE:
			Element<Byte> bytee = new Element<Byte>();
			bytee.Type = rawelement.Type;
			bytee.Data = null;
			element = bytee;
			break;
		case D_U8:
			Element<Byte> byteea = new Element<Byte>();
			byteea.Type = rawelement.Type;
			byteea.Data.add(rawelement.Data[0]);
			element = byteea;
			break;
		case D_S8:
			Element<Byte> byteea1 = new Element<Byte>();
			byteea1.Type = rawelement.Type;
			byteea1.Data.add(rawelement.Data[0]);
			element = byteea1;
			break;
		case D_U8_ARRAY:
			Element<byte[]> bytearrayea = new Element<byte[]>();
			bytearrayea.Type = rawelement.Type;
			bytearrayea.Data.add(rawelement.Data);
			element = bytearrayea;
			break;	
		case D_U16:
			Element<Short> Shortea = new Element<Short>();
			Shortea.Type = rawelement.Type;
			// Values are little-endian, for example bytes 0x34 0x12 give 0x1234. Signed and
			// unsigned codes decode alike, so unsigned values above 32767 come out negative.
			Shortea.Data.add((short)((rawelement.Data[0]&0x00FF) | ((rawelement.Data[1]&0x00FF) << 8)));
			element = Shortea;
			break;
		case D_S16:
			Element<Short> Shortea1 = new Element<Short>();
			Shortea1.Type = rawelement.Type;
			Shortea1.Data.add((short)((rawelement.Data[0]&0x00FF) | ((rawelement.Data[1]&0x00FF) << 8)));
			element = Shortea1;
			break;
		case D_U16_ARRAY:
			// The raw bytes are read in pairs, so any odd trailing byte is dropped.
			short[] ar = new short[rawelement.Data.length/2];
			for (int i = 0; i < rawelement.Data.length/2; i++)
			{
			    ar[i] = (short) ((rawelement.Data[i*2]&0x00FF) | ((rawelement.Data[i*2+1]&0x00FF) << 8));
			}
			Element<short[]> shortarrayea = new Element<short[]>();
			shortarrayea.Type = rawelement.Type;
			shortarrayea.Data.add(ar);
			element = shortarrayea;
			break;		
		case D_U32:
			 Element<Integer> ea = new Element<Integer>();
			 ea.Type = rawelement.Type;
			 // Little-endian: bytes 0x01 0x00 0x00 0x80 give 0x80000001, which Java reads as
			 // -2147483647 even for D_U32.
			 ea.Data.add((rawelement.Data[0]&0x000000FF) | ((rawelement.Data[1]&0x000000FF) << 8) 
					 |((rawelement.Data[2]&0x000000FF) << 16) | ((rawelement.Data[3]&0x000000FF) << 24));
			 element = ea;
			break;
		case D_S32:
			 Element<Integer> ea1 = new Element<Integer>();
			 ea1.Type = rawelement.Type;
			 ea1.Data.add((rawelement.Data[0]&0x000000FF) | ((rawelement.Data[1]&0x000000FF) << 8) 
					 |((rawelement.Data[2]&0x000000FF) << 16) | ((rawelement.Data[3]&0x000000FF) << 24));
			 element = ea1;
			break;
		case D_U32_ARRAY:			
			int[] iar = new int[rawelement.Data.length/4];
			for (int i = 0; i < rawelement.Data.length/4; i++)
			{
				iar[i] = (rawelement.Data[i*4]&0x000000FF) | ((rawelement.Data[i*4+1]&0x000000FF) << 8) 
						 |((rawelement.Data[i*4+2]&0x000000FF) << 16) | ((rawelement.Data[i*4+3]&0x000000FF) << 24);
			}
			Element<int[]> intarrayea = new Element<int[]>();
			intarrayea.Type = rawelement.Type;
			intarrayea.Data.add(iar);
			element = intarrayea;	
			break;			
		case D_STRING:
			Element<String> stringea = new Element<String>();
			stringea.Type = rawelement.Type;
			
			try {
				// ISO-8859-1 maps each byte to one char, so string lengths match their byte
				// counts; the fallback only runs if that charset is missing.
				stringea.Data.add(new String(rawelement.Data,"ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				stringea.Data.add(new String(rawelement.Data));
			}	
			
			element = stringea;
			break;
			
		}
		return element;

		}
	
	/**
	 * Walks the elements from index 1 and stops after the first type byte without NEXT. For
	 * example {0x00, 0x81, 0x2A, 0x04, 0x34, 0x12} holds a U8 flagged NEXT, then a U16, which
	 * gives 2.
	 */
	public int getNumberOfElements(byte[] data){
		// Index 0 is the command byte, so element parsing starts at 1; null or one-byte data has
		// no elements.
		int index = 1;
		int count = 0;
		boolean next;
		
		if ( (data == null) || (data.length < 2) )
		{
			return count;
		}
	
		for(;;){
			if ( (data[index] & NEXT) == 0 )
				next = false;
			else
				next = true;
			
			count++;
			switch (data[index] & 0x7f){
				case D_NONE:
					index += 1;
					break;
				case D_U8:
					index += 2;
					break;
				case D_S8:
					index += 2;
					break;
				case D_U8_ARRAY:
					// Array and string elements take a type byte, a count byte and count items, so
					// a U8 array of 3 spans 5 bytes and a U32 array of 3 spans 14.
					index += ((data[index+1] & 0xFF) + 2);
					break;
				case D_U16:
					index += 3;
					break;
				case D_S16:
					index += 3;
					break;
				case D_U16_ARRAY:
					index += ((data[index+1] & 0xFF)*2 + 2);
					break;
				case D_U32:
					index += 5;
					break;
				case D_S32:
					index += 5;
					break;
				case D_U32_ARRAY:
					index += ((data[index+1] & 0xFF)*4 + 2);
					break;
				case D_STRING:
					index += ((data[index+1] & 0xFF) + 2);
					break;
				default:
					break;
			}
			
			if ( !next )
				break;
		}
		
		return count;
	}
	
	/**
	 * Steps over pos elements, using the same size rules as getNumberOfElements, and cuts out the
	 * bytes of the element at pos without checking the NEXT bits. With the example data and pos 1
	 * it returns type D_U16 and bytes {0x34, 0x12}.
	 */
	private RawElement getElementAtPosition(byte[] data, int pos){
		int count = -1;
		int index = 1;
		int lastindex = 0;
		RawElement newdata = new RawElement();
		byte type = 0;
		int offset = 0;
		
		if ( (data != null) && (data.length > 1) )
		{
		while (true)
		{
			count++;
			lastindex = index;

			switch (data[index] & 0x7f)
			{
			case D_NONE:
				index += 1;
				type = D_NONE;
				offset = 0;
				break;
			case D_U8:
				index += 2;
				type = D_U8;
				offset = 0;
				break;
			case D_S8:
				index += 2;
				type = D_S8;
				offset = 0;
				break;
			
			case D_U8_ARRAY:				
				index += ((data[index+1] & 0xFF) + 2);
				type = D_U8_ARRAY;
				// For arrays and strings offset 1 skips the count byte, so only the item bytes are
				// copied.
				offset = 1;				
				break;
			case D_U16:				
				index += 3;
				type = D_U16;
				offset =  0;
				break;
			case D_S16:				
				index += 3;
				type = D_S16;
				offset = 0;
				break;
			case D_U16_ARRAY:
				index += ((data[index+1] & 0xFF)*2 + 2);
				type = D_U16_ARRAY;
				offset =  1;
				break;
			case D_U32:
				index += 5;
				type = D_U32;
				offset =  0;
				break;
			case D_S32:
				index += 5;
				type = D_S32;
				offset = 0;
				break;
			case D_U32_ARRAY:
				index += ((data[index+1] & 0xFF)*4 + 2);
				type = D_U32_ARRAY;
				offset =  1;
				break;
			case D_STRING:				
				index += ((data[index+1] & 0xFF) + 2);	
				type = D_STRING;
				offset =  1;
				break;
			default:
				break;
			}
			
			if (count == pos)
			{
				break;
			}
		}
		}
		
		// The type byte and any count byte are excluded: a U16 starting at 3 ends with index 6,
		// giving 6-3-1-0 = 2 value bytes.
		byte[] val = new byte[index - lastindex - 1 - offset];
		System.arraycopy (data, lastindex  + 1 + offset, val, 0, (index - lastindex  - 1 - offset));			
		newdata.Type = type;
		newdata.Data = val;
		
		return newdata;
	}
	
	/**
	 * Cancels any earlier discovery task without interrupting it, then schedules a new one 1
	 * second from now and every 10 seconds after.
	 */
	private void connectUDP() {
		if(fUdpConnectTimeout != null)
			fUdpConnectTimeout.cancel(false); //the task this one replaces
		UdpConnectTick();
		fUdpConnectTimeout = tTasks.scheduleAtFixedRate(tUdpConnectTimeout,1,10,TimeUnit.SECONDS);
	}
	
	/**
	 * Builds the discovery task. With app_retry 3 it broadcasts at about 1, 11 and 21 seconds and
	 * gives up at 31 seconds if no Welcome reply has come.
	 */
	private void UdpConnectTick()
	{
		//App retry count
		pRetry = app_retry;
		tUdpConnectTimeout = new Runnable() {
			@Override
			public void run() {
				//Enable AutoConnect
				 pConnect = true; 
				 
				mConnState = 1;
				Log.d(LOG_TAG, "Connection State: "+ String.valueOf(mConnState));
				 			 
				 // No attempts left: the task cancels itself, closes UDP and clears pConnect, so
				 // no automatic reconnect follows.
				 if(pRetry == 0){
			    		//UDP CONNECT TIMEOUT
					 	try {							 		
						 	if(fUdpConnectTimeout != null){
								fUdpConnectTimeout.cancel(true);
								fUdpConnectTimeout = null;
							}
						 	
		                	udp.setActive(false);
		                	pConnect = false;
			                Log.d(LOG_TAG, "UDP Connecting timedout");
		                } 
		                catch (TelteTixException e) {
		                	Log.e(LOG_TAG, "UDP shutdown request failed exception: " + e.getMessage());					
						} 
			    	}else{
                        try {
	    	                Log.d(LOG_TAG, "UDP Connecting ...");
	                		// The port is closed and reopened before every broadcast so each
	                		// attempt starts on a fresh socket.
	                		udp.setActive(false);
			        		udp.setActive(true);
			        		// The system property cct.discovery.host can aim discovery at one
			        		// host; without it the datagram goes to the limited broadcast address.
			        		udp.setRemoteHost(System.getProperty("cct.discovery.host", "255.255.255.255"));//send to broadcast address, unless set
			        	    udp.setRemotePort(UDP_REMOTE_PORT);					        	   
							
							out_header.setPayloadLength((short) UDP_CONNECT_PAYLOAD.length);
							out_header.setType(SERVER_REG_TYPE);
							out_header.setSType(UDP_REG_SUBTYPE);
							out_header.setFlags((byte) 0x00);
							out_header.setPriority((byte) 5);
							out_header.setIPSource(udp.getLocalHost()); 
							out_header.setPortSource((short)udp.getLocalPort());
							// The server's address is not yet known during discovery, so the
							// destination IP is 0.
							out_header.setIPDestination(0x00000000);							
							out_header.setPortDestination((short) (UDP_REMOTE_PORT));
							out_header.setInstanceIDSource((byte)1);
							out_header.setInstanceIDDestination((byte)0);
							out_header.setTagSource((byte) 0);
							out_header.setTagDestination((byte) 0);
							out_header.setExtInfo((short) 0);
							
							combineHeaderWithPayloadInoutpacket(out_header.getHeader(),UDP_CONNECT_PAYLOAD);
							udp.send(outpacket);	
                		} catch (TelteTixException e) {
                        	Log.e(LOG_TAG, "UDP connect request failed exception: " + e.getMessage());
                		}						
					}
					// Never drops below 0, so the run after the last attempt takes the give-up
					// path.
					if (pRetry > 0)
						pRetry--;
			}
		};
	}
	
	/**
	 * Same cancel-and-reschedule pattern as connectUDP, using the TCP retry task on a 10-second
	 * period.
	 */
	private void connectIP() {
		if(fTcpConnectTimeout != null)
			fTcpConnectTimeout.cancel(false); //the task this one replaces
		TcpConnectTick();
		fTcpConnectTimeout = tTasks.scheduleAtFixedRate(tTcpConnectTimeout,1,10,TimeUnit.SECONDS);			
	}
	
	/**
	 * Each run first calls ip.disconnect() and then reconnects to pRemoteHost, so an attempt still
	 * pending is dropped. Success is seen in the connected callback, which cancels this task.
	 */
	private void TcpConnectTick()
	{
		//Application Retry count
		pRetry = app_retry;

		tTcpConnectTimeout = new Runnable() {
			
			@Override
			public void run() {
				//Enable AutoConnect
				pConnect = true; //Also Act as TCP Connect Flag
				
				mConnState = 2;
				Log.d(LOG_TAG, "Connection State: "+ String.valueOf(mConnState));
				 
				 // Out of attempts: the task cancels itself, closes the socket and clears
				 // pConnect. The resulting disconnect callback therefore does not reconnect.
				 if(pRetry == 0){
			    		//TCP CONNECT TIMEOUT
					 	try {							 		
						 	if(fTcpConnectTimeout != null){
								fTcpConnectTimeout.cancel(true);
								fTcpConnectTimeout = null;
							}
						 	
		                	ip.disconnect();
		                	pConnect = false;		                 
			                
		                } 
		                catch (TelteTixException e) {
		                	Log.e(LOG_TAG, "TCP disconnect request failed exception: " +
							e.getMessage());					
						} 
		                Log.d(LOG_TAG, "TCP/IP Connecting timedout");
			    	}
			    	else
			    	{			    	       
                        try {
	    	                Log.d(LOG_TAG, "TCP/IP Connecting ...");
	                		// Closing first puts the port back in a known state before a new
	                		// connect on the same Ipport.
	                		ip.disconnect();
			        		ip.connect(pRemoteHost, IP_REMOTE_PORT);
                		} catch (TelteTixException e) {
                        	Log.e(LOG_TAG, "TCP connect request failed exception: " + e.getMessage());
                		}						
					}
					if (pRetry > 0)
						pRetry--;
			}
		};
	}
	
	/**
	 * Sent once from the system tick on the step from state 4 to 5. It packs the command byte, the
	 * client type as a U16 and the two rows of mRegistrationData as U16 arrays into one payload.
	 */
	private synchronized void sendRegistration(){
		if (ip.isConnected()==true)
		{
			try 
			{								
				mOutPayload = null; //Clear the buffer every time
				int i = 0;
				// Size = command byte, 3 bytes of U16, two array headers of 2 bytes each and 2
				// bytes per entry: rows of 3 and 2 entries give 8 + 6 + 4 = 18.
				mOutPayload = new byte[mRegistrationData[0].length*2 + mRegistrationData[1].length*2 + 4*2 ];
							
				mOutPayload[i++] = 0x00; //Cmd
				
				mOutPayload[i++] = (byte)(NEXT | D_U16); //Cmd (U16 Type)			
				mOutPayload[i++] = (byte)(pClientType & 0x00FF);
				mOutPayload[i++] = (byte)((pClientType & 0xFF00) >> 8);
				mOutPayload[i++] = (byte)(NEXT | D_U16_ARRAY); //Cmd (Array Type)			
				// The count byte written here is length - 1, so a row of 3 entries is sent with
				// count 2.
				mOutPayload[i++] = (byte)(mRegistrationData[0].length - 1); // Actual element on Array start as 0			
				for (int j = 0; j < mRegistrationData[0].length; j++)
				{
					mOutPayload[i++] = (byte)(mRegistrationData[0][j] & 0x00FF);
					mOutPayload[i++] = (byte)((mRegistrationData[0][j] & 0xFF00) >> 8);
				}
				
				// No NEXT bit on this type byte, so the second array ends the element list.
				mOutPayload[i++] = D_U16_ARRAY; //Cmd (Array Type)			
				mOutPayload[i++] = (byte)(mRegistrationData[1].length - 1); // Actual element on Array
				for (int j = 0; j < mRegistrationData[1].length; j++)
				{
					mOutPayload[i++] = (byte)(mRegistrationData[1][j] & 0x00FF);
					mOutPayload[i++] = (byte)((mRegistrationData[1][j] & 0xFF00) >> 8);
				}
				
				out_header.setPayloadLength((short) mOutPayload.length);
				out_header.setType(SERVER_REG_TYPE);
				out_header.setSType(CTLINK_REG_SUBTYPE);
				out_header.setFlags((byte) 0);
				out_header.setPriority((byte) 5);
				out_header.setIPSource(local_ip); 
				out_header.setPortSource(local_port); 
				out_header.setIPDestination(pRemoteHost); 
				out_header.setPortDestination((short) (IP_REMOTE_PORT)); 
				out_header.setInstanceIDSource((byte)1); //first Unique instance of client type
				out_header.setInstanceIDDestination((byte)0); //any instance of destination
				out_header.setTagSource((byte) 0);
				out_header.setTagDestination((byte) 0);
				out_header.setExtInfo((short) 0);
				
				combineHeaderWithPayloadInoutpacket(out_header.getHeader(),mOutPayload);
				
				ip.send(outpacket); 
				Log.d(LOG_TAG, "Registration packet send");
				
			} catch (Exception e) {
				Log.e(LOG_TAG, "Registration request failed exception: " + e.getMessage());				
			}					
		}
	}

	/**
	 * Splits on dots and shifts each decimal group into place, first group highest. The last group
	 * is only added after exactly three dots, so "10.0.0" yields 0x0A000000.
	 */
	private int IpAddressToInt(String IPAddress) 
	{
		int ip = 0, j = 0, i;
		int group = 0;
		 
		for(i = 0;i < IPAddress.length();i++) 
		{
			if(IPAddress.substring(i, i + 1).equals(".")) {
				if (group == 0 ){
					ip = Integer.parseInt(IPAddress.substring(j,i),10)<<24;
					j = i + 1;
				}
				if (group == 1 ){
					ip =  ip| Integer.parseInt(IPAddress.substring(j,i),10)<<16;
					j = i + 1;
				}
				if (group == 2 ){
					ip =  ip| Integer.parseInt(IPAddress.substring(j,i),10)<<8;
					j = i + 1;
				}				
				group++;
			}
		}
		// i equals the string length here, so the substring is everything after the third dot.
		if (group == 3 )
			ip =  ip| Integer.parseInt(IPAddress.substring(j,i),10)<<0;	
		return ip;
	}
	
	/**
	 * Builds the alive task that setAlive schedules every 25 seconds; it must run before
	 * scheduling, since tAlive is null until then.
	 */
	private void AliveTick() {
		
		tAlive = new Runnable() {			
			@Override
			public void run() {
				Log.d(LOG_TAG, "Alive Tick");
				// Alive packets are only sent when registered; in other states a tick just logs.
				if ((ip.isConnected()==true) && (mConnState == 6))
				synchronized (ctClient.this) //out_header and outpacket are shared with sendData and sendRegistration
				{
					try {
						// The client type is written into the shared payload each time, so a
						// setClientType change shows up in the next alive packet.
						IP_ALIVE_PAYLOAD[2] = (byte)(pClientType & 0x00FF);
						IP_ALIVE_PAYLOAD[3] = (byte)((pClientType & 0xFF00) >> 8);
						out_header.setPayloadLength((short) IP_ALIVE_PAYLOAD.length);
						out_header.setType(SERVER_REG_TYPE);
						out_header.setSType(ALIVE_SUBTYPE);
						out_header.setFlags((byte) 0);
						out_header.setPriority((byte) 5);
						out_header.setIPSource(local_ip); 
						out_header.setPortSource(local_port); 
						out_header.setIPDestination(pRemoteHost); 
						out_header.setPortDestination((short) (IP_REMOTE_PORT)); 
						out_header.setInstanceIDSource((byte)1); //first Unique instance of client type
						out_header.setInstanceIDDestination((byte)0); //any instance of destination
						out_header.setTagSource((byte) 0);
						out_header.setTagDestination((byte) 0);
						out_header.setExtInfo((short) 0);
						combineHeaderWithPayloadInoutpacket(out_header.getHeader(),IP_ALIVE_PAYLOAD);					
						ip.send(outpacket); 
						Log.d(LOG_TAG, "Alive packet send");
						
					} catch (TelteTixException e) {
		                Log.e(LOG_TAG, "IP Alive send request failed exception: " + e.getMessage());
					}	
				}	
			}
        };
	}
	
	/**
	 * Builds the tick that onCreate schedules every 2 seconds. Its only state work is to move a
	 * ready socket (4) to registration sent (5) and send registration, which delays registration
	 * by up to one tick after the connect.
	 */
	private void SystemTick() {
	
	tSystemTick = new Runnable() {			
		@Override
		public void run() {
			Log.d(LOG_TAG, "System Tick");
			
			
			if (ip.isConnected()==true){
				Log.d(LOG_TAG, "ip connected");
			} else {
				Log.d(LOG_TAG, "ip disconnected");
			}
			
			// The check and the update are not atomic, so state 4 goes to 5 once per tick; the
			// readyToSend callback is what sets 4.
			if( mConnState == 4 )
			{
				mConnState = 5;
				Log.d(LOG_TAG, "Connection State: "+ String.valueOf(mConnState));
				
				//Send Registration Message to Server
				sendRegistration();
			}
			
		}
    	};
	}
	
	/**
	 * Shows each byte as "0x" and two uppercase hex digits, then a space: {0x0A, 0xF3} gives "0x0A
	 * 0xF3 ".
	 */
	private String byteArrayToAscii(byte[] dataIn){
		String res = "";
		int i;
		for( i = 0; i < dataIn.length; i++){
			res += "0x";
			res += hdig_to_asc( (byte)( (dataIn[i] >> 4) & 0x0F) );
			res += hdig_to_asc( (byte)((dataIn[i]       & 0x0F)) );
			res += " ";
		}
		return res;				
	}
	
	/**
	 * Uses the low 4 bits only: 10 + 0x37 is 'A' and 3 + 0x30 is '3'.
	 */
	private char hdig_to_asc( byte hex )
	{
		char Character;
		Character = (char)(hex & 0xF);
		if (Character > 9)
		{ 
			Character += 0x37;
		}
		else 
		{
			Character += 0x30;
		}
		return (Character); 
	}
	
	/**
	 * Writes into the outpacket field rather than returning a new array, so callers must send
	 * before another packet is built; the synchronized senders keep this order.
	 */
	private void combineHeaderWithPayloadInoutpacket(byte[] Header, byte[] Payload) {
		this.outpacket = null;
		this.outpacket = new byte[ Header.length + Payload.length ];
	
		System.arraycopy(Header, 0, this.outpacket, 0, Header.length);
		System.arraycopy(Payload, 0, this.outpacket, Header.length, Payload.length);
	}

	/**
	 * Gives listeners separate header and payload copies of the packet, so their changes don't
	 * touch the buffer the Ipport event passed in.
	 */
	private void onNewDataReceived(byte[] data) {
		byte[] header = new byte[ctHeader.HEADER_LENGHT];
		byte[] payload = new byte[data.length - ctHeader.HEADER_LENGHT];
		
		System.arraycopy(data, 0 , header, 0, ctHeader.HEADER_LENGHT);
		System.arraycopy( data, ctHeader.HEADER_LENGHT , payload, 0, (data.length - ctHeader.HEADER_LENGHT));
		ctClientEvent args = new ctClientEvent(this, header, payload, true);
		
		// The size is read once, so removing a listener from inside a callback can shift or
		// shorten the list while this loop runs.
		int size = eventlisteners.size();
		for ( int i = 0; i < size; i++){
			eventlisteners.get(i).onDataReceived( args );
		}
	}
	
	/**
	 * Alive replies carry no data to listeners; only the event itself is passed on.
	 */
	private void onNewAliveReceived() {
	
		ctClientEvent args = new ctClientEvent(this, null, null, true);
		
		int size = eventlisteners.size();
		for ( int i = 0; i < size; i++){
			eventlisteners.get(i).onAliveResponse( args );
		}
		
	}
	
	/**
	 * Sent once per completed registration, from the TCP data callback on the step to state 6.
	 */
	private void onConnect() {
		
		ctClientEvent args = new ctClientEvent(this, null, null, true);
		
		int size = eventlisteners.size();
		for ( int i = 0; i < size; i++){
			eventlisteners.get(i).onConnected( args );
		}
	
	}
	
	/**
	 * The false flag marks the disconnected state; this runs before any automatic reconnect starts
	 * in the disconnected callback.
	 */
	private void onDisconnect() {
		
		ctClientEvent args = new ctClientEvent(this, null, null, false);
		
		int size = eventlisteners.size();
		for ( int i = 0; i < size; i++){
			eventlisteners.get(i).onDisconnected( args );
		}	
	}
}
