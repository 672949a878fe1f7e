/*
 * Wraps the device GPS API behind string actions sent to handle. "Sc" records the callback and
 * timeout, may start an "Sb" watcher, then runs "Se", which configures the position server from
 * app properties and requests a position. Device events arrive in handleEvent, which builds a
 * GpsFix and routes it through "Sg" to deliverFix; deliverFix classifies the fix as FIX, ERR or
 * TMO and invokes the callback. The watcher and the delivery path share active, continuousMode,
 * sessionStart and lastCheck, and each new "Sc" changes sessionStart, which ends any older
 * watcher. "Sd" and "Sh" cancel; "Sj" and "Sk" are queued on MidletUtil lists to reopen or stop
 * the device session.
 */
package unnamed;

import com.qualcomm.qjae.gps.Gps;
import com.qualcomm.qjae.gps.GpsErrorEvent;
import com.qualcomm.qjae.gps.GpsEvent;
import com.qualcomm.qjae.gps.GpsEventListener;
import com.qualcomm.qjae.gps.GpsPositionEvent;

import javax.microedition.lcdui.Displayable;

public final class GpsTracker implements GpsEventListener, ActionHandler {

	/**
	 * Set by Sc and cleared by Sd, by a delivered one-shot fix or by a one-shot timeout. It is
	 * volatile because the Sb loop polls it while other calls change it.
	 */
	public volatile boolean active = false;
	
	/**
	 * Static, so all instances share it. When true, a delivered fix keeps the request alive and
	 * moves lastCheck forward instead of clearing active.
	 */
	public static boolean continuousMode = false;
	
	/**
	 * Receives every delivered fix through invoke, in deliverFix.
	 */
	public CallbackThread callback = null;
	
	/**
	 * Milliseconds without a fix before Sb reports a timeout. "notimeout" stores -1, and with -1
	 * or 0 no watcher is started.
	 */
	public int timeout = 0;
	
	/**
	 * Identifies the current session. Each Sb loop keeps the start time it was given and returns
	 * as soon as this field holds a different value.
	 */
	public long sessionStart = 0;
	
	/**
	 * Start of the current timeout window; deliverFix resets it in continuous mode.
	 */
	public long lastCheck = 0;
 
	/**
	 * Used by Sc when the timeout argument is a String other than "notimeout".
	 */
	public static int defaultTimeout = 30000;

	/**
	 * Re-entry guard for deliverFix: a fix that arrives while a callback is still running is
	 * dropped.
	 */
	public static boolean inCallback = false;
 
	/**
	 * Passed to both requestPosition and requestPositionTrack.
	 */
	private int accuracy = 7;
    
	/**
	 * Seconds or other interval units passed to requestPositionTrack; only the device API defines
	 * its meaning.
	 */
	private int interval = 1;
    
    /**
     * Static and set the first time Se starts the device session, so later Se calls reuse that
     * session; Sj and Sk act only when it is set.
     */
    private static boolean sessionOpen = false;
    
    /**
     * One-shot flag: the first event after a continuous Se switches the device to tracking, then
     * the flag is cleared.
     */
    private boolean continuousRequest = false;
    
    /**
     * Remembers whether the last Se was continuous, so Sj can re-issue the request the same way.
     */
    private boolean tracking = false;
    
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static GpsTracker instance = null;
	
	/**
	 * The shorter overloads pad the missing arguments with null and forward to the seven-argument
	 * handle.
	 */
	public final Object handle(String action, Displayable parent, Object obj1,
			Object obj2, Object obj3) {
		return handle(action, parent, obj1, obj2, obj3, null, null);
	}

	public final Object handle(String action, Displayable parent, Object obj1,
			Object obj2) {
		return handle(action, parent, obj1, obj2, null, null, null);
	}

	public final Object handle(String action, Displayable parent, Object obj1) {
		return handle(action, parent, obj1, null, null, null, null);
	}

	public final Object handle(String action, Displayable parent) {
		return handle(action, parent, null, null, null, null, null);
	}

	public final Object handle(String action) {
		return handle(action, null, null, null, null, null, null);
	}

	/**
	 * Text after the first space is split off. action needs at least two characters, and only an
	 * 'S' prefix is acted on.
	 */
	public final Object handle(String action, Displayable parent, Object obj1,
			Object obj2, Object obj3, Object obj4, Object obj5){
		// A null action does nothing and returns null; every case below also returns null.
		if (action == null) return null;
		Object result = null;

		// Example: "Sc extra" is split into action "Sc" and param "extra".
		int idx = action.indexOf(' ');
		final String param;
		
		if (idx != -1) {
			param = action.substring(idx+1);
			action = action.substring(0, idx);
		} else {
			param = null;
		}
		
		switch (action.charAt(0)){
		case 'S' : {
			switch (action.charAt(1)){
			case 'd': {
				// Clearing both flags first makes a running Sb loop return and makes deliverFix
				// ignore late fixes; after that, Sh cancels the device request.
				active = false;
				continuousMode = false;
				handle("Sh", parent);
				break;
			}
			case 'c' : {
				// A "rotatelog" third argument leaves the current session untouched.
				if ("rotatelog".equals(obj3)) return result;
				callback = (CallbackThread) obj1;
				// A new sessionStart makes any earlier Sb loop see a different value and return,
				// and the new watcher is handed this same value.
				sessionStart = System.currentTimeMillis();
				Long sessionStartObj = new Long(sessionStart);
				// obj2 selects the timeout. "notimeout" becomes -1, so no watcher starts. An
				// Integer is used as given and starts a watcher only if it is positive. Any other
				// String, e.g. "yes", gives defaultTimeout (30000 ms) and a watcher. Null or other
				// types leave timeout unchanged and start no watcher.
				if ("notimeout".equals(obj2)) obj2 = new Integer(-1);
				if (obj2 instanceof Integer) {
					timeout = ((Integer) obj2).intValue();
					if (timeout > 0)
						new CallbackThread(this, "Sb").startWith(sessionStartObj); 
				} else if (obj2 instanceof String) {
					timeout = defaultTimeout;
					new CallbackThread(this, "Sb").startWith(sessionStartObj);
				}
				continuousMode = "continuous".equals(obj3);
				active = true;
				// Resetting the guard lets the first fix of the new session be delivered even if
				// an earlier delivery is still marked as running.
				inCallback = false;
				// obj3 becomes Se's obj1, so a "continuous" argument here selects tracking there
				// as well.
				handle("Se", parent, obj3, obj4, obj5);
				break;
			}
			// Polls every 500 ms. In continuous mode deliverFix refreshes lastCheck, so a timeout
			// fires only after `timeout` ms with no fix. A timeout is reported with the flag
			// INTERFACE_TIMEOUT, which deliverFix classifies as TMO.
			case 'b' : {
				// obj1 is the Long that Sc passed to startWith, which was the sessionStart value
				// at that moment.
				long startTime = ((Long) obj1).longValue();
				while (startTime==sessionStart) {
					lastCheck = System.currentTimeMillis();
					// Sleeps in 500 ms steps until timeout ms have passed since lastCheck; with a
					// timeout of 30000 that is about 60 sleeps, unless lastCheck moves forward.
					while (System.currentTimeMillis()-lastCheck < timeout) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						if (!active || startTime != sessionStart) break;
					}
					// A stopped or superseded session leaves the loop without reporting a timeout.
					if (!active || startTime != sessionStart) return result;
					GpsFix fix = new GpsFix();
					fix.error = "Interface timeout";
					fix.setFlag(GpsFix.INTERFACE_TIMEOUT, true);
					deliverFix(null, fix, null, null);
				 
					// In continuous mode the outer loop opens a new window after each timeout. A
					// one-shot session is stopped, and its device request is cancelled.
					if (!continuousMode) {
						active = false;
						handle("Sh", parent);
						return result;
					}
				}
				break;
			}
			case 'e' : {
				// The device session is started only once for the class. An Sj callback is queued
				// on pendingCommands, and one Sk object is added to both pendingAlerts and
				// pendingScreens.
				if (!sessionOpen) {
					sessionOpen = true;
					MidletUtil.pendingCommands.addElement(new CallbackThread(this, "Sj"));
					CallbackThread handleClose = new CallbackThread(this, "Sk");
					Gps.startSession(this);
					MidletUtil.pendingAlerts.addElement(handleClose);
					MidletUtil.pendingScreens.addElement(handleClose);
				}
				Gps.setServerType(1);
				Gps.setTransportProtocol(0);
				Gps.setOptimizationType(2);
				
				// These defaults are kept when parsing fails. The port is parsed first, so a bad
				// PDE-QoS keeps the parsed port but the default qos of 31.
				int port = 8888;
				short qos = 31;
				
				try{
					port = Integer.parseInt(MidletUtil.getAppProperty("PDE-Port"));
					qos = Short.parseShort(MidletUtil.getAppProperty("PDE-QoS"));
				}catch (Exception e){
					GpsFix errorFix = new GpsFix();
					errorFix.error = "error getting PDE-Port or PDE-QoS: " + e;
					// Sg reports the parse failure to the callback right away; in one-shot mode
					// deliverFix clears active while doing so.
					handle("Sg",null, errorFix);
					// setup continues, so the request stays active for the fix that follows
					active = true;
				}
				
				// parseIp throws on a missing or malformed PDE-IP, and that exception leaves
				// handle before any position is requested.
				Gps.setCustomServerConfig(parseIp(MidletUtil.getAppProperty("PDE-IP")), (short) port);
				Gps.setQoS(qos);
				
				// A continuous request still begins with one requestPosition; handleEvent switches
				// it to tracking on the first event.
				if ("continuous".equals(obj1)){
					continuousRequest = true;
					tracking = true;
				}else{
					continuousRequest = false;
					tracking = false;
				}

				Gps.requestPosition(accuracy);
				break;
			}
			case 'g' : {
				// toFix never returns null, so whatever obj1 holds reaches deliverFix as a GpsFix.
				deliverFix(parent, toFix(obj1), obj2, obj3);
				break;
			}
			case 'h': {
				Gps.cancelRequest();
				break;
			}
			case 'j' : {
				// Sj restarts a session that had been opened. A request that is still active is
				// re-issued through Sc with the saved callback and timeout, and as a continuous
				// request if tracking is set. This also gives the request a new sessionStart.
				if (sessionOpen)
					Gps.startSession(this);
				if (active) {
					if (tracking){
						handle("Sc", null, callback, new Integer(timeout), "continuous");
					}else{ 
						handle("Sc", null, callback, new Integer(timeout));
					}
				}
				break;
			}
			case 'k' : {
				// Sk stops the device session only if Se had opened one.
				if (sessionOpen)
					Gps.stopSession();
				break;
			}
			}
			break;}
		}
		return result;
	}

	/**
	 * A GpsFix passes through unchanged. Null or any other object becomes a new fix whose error
	 * text is set, which deliverFix then classifies as ERR.
	 */
	public final GpsFix toFix(Object result) {
		GpsFix fix;
		if (result instanceof GpsFix) { 
			fix = (GpsFix) result;
		} else if (result == null) {
			fix = new GpsFix();
			fix.error = "NULL GPS fix returned from device";
		} else {
			fix = new GpsFix();
			fix.error = "Unexepected return from GPS handler: " + result;
			fix.info = result.getClass().getName();
		}
		return fix;
	}
	
	/**
	 * Returns "" after a normal delivery or when no session is live, the callback's exception text
	 * if the callback threw, and null if another delivery is already running.
	 */
	public final String deliverFix(Displayable parent, GpsFix fix, Object obj2, Object obj3){
		// The check and the set happen under the class lock, so only one caller gets past; the
		// reset at the end is done outside the lock.
		synchronized (GpsTracker.class) {
			if (inCallback) return null;
			
			inCallback = true;
		}
		String ex = "";
		
		// With neither flag set, for example after Sd or after a one-shot fix has been delivered,
		// the fix is dropped.
		if (active || continuousMode) {
			
			// In one-shot mode, clearing active here makes the Sb loop return without a timeout
			// and drops any later fix.
			if (continuousMode) 
				lastCheck = System.currentTimeMillis();
			else 
				active = false;
			
			Object param1 = null;
			Object param2 = null;
			Object origin;
			String result;
			
			// classify the fix
			if (fix == null) {
				result = "ERR";
				origin = "NULL GPS FIX?";
			} else if (fix.error == null) {
				result = "FIX";
				origin = fix.position;
			} else if (fix.hasFlag(GpsFix.INTERFACE_TIMEOUT)) {
				// Only an error fix carrying the INTERFACE_TIMEOUT flag set by Sb is TMO. origin
				// holds the position for FIX and the error text for TMO and ERR.
				result = "TMO";
				origin = fix.error;
			} else {
				result = "ERR";
				origin = fix.error;
			}
			
			try {
				// app callback
				callback.invoke(parent, origin, result, fix, obj2, obj3);
				
			} catch (Throwable t) {
				
				// Catching Throwable ensures that inCallback is reset below even when the callback
				// fails.
				ex = t + "";
			}
			
		}
		
		inCallback = false;
		return ex;
	}

	/**
	 * Device listener: turns each event into a GpsFix and passes it to Sg. Any exception thrown
	 * while reading the event becomes an error fix and is not passed on to the device caller.
	 */
	public final void handleEvent(GpsEvent ev) {
		GpsFix fix = new GpsFix();
		try {

			// The flag is cleared before the call, so only the first event after a continuous Se
			// starts tracking.
			if (continuousRequest)
			{
				continuousRequest = false;
				Gps.requestPositionTrack(accuracy, interval);
			}
			
			if (ev instanceof GpsPositionEvent) {
				GpsPositionEvent positionEvent = (GpsPositionEvent) ev;
				fix.error = null;
				fix.info = "TimeStamp:" + positionEvent.getTimeStamp();
				fix.position = new Coordinate(positionEvent.getLongitude() * 10, positionEvent.getLatitude() * 10);
				
				// The device reports -1 when an uncertainty is unavailable. Horizontal accuracy
				// needs both the along and the perpendicular values, while orientation is read
				// whenever the along value is present.
				int uncertaintyAlong = positionEvent.getPositionUncertaintyAlong();
				if (uncertaintyAlong != -1) {
					int uncertaintyPerpendicular = positionEvent.getPositionUncertaintyPerpendicular();
					if (uncertaintyPerpendicular != -1) {
						fix.setHorizAccuracy(positionEvent.getPositionUncertaintyAngle(), 
							scaleUncertainty(uncertaintyAlong), scaleUncertainty(uncertaintyPerpendicular));
					}
					// If the angle getter throws IllegalStateException, orientation is left unset
					// and the fix is still delivered.
					try {
						fix.orientation = positionEvent.getPositionUncertaintyAngle() * 10;
					} catch (IllegalStateException ise) {
						
					}
				}

				// A failure while reading velocity or altitude only appends a note to info; the
				// rest of the fix is still delivered.
				if (positionEvent.isVelocityAvailable()) {
					try {
						fix.speed = positionEvent.getVelocityHorizontal() * 10000;
						fix.vertSpeed = positionEvent.getVelocityVertical() * 10000;
						fix.heading = positionEvent.getHeading() * 10;
					} catch (Exception ex) {
						fix.info += " Velocity Err: " +ex + " " + ex.getMessage();
					}
				}

				if (positionEvent.isAltitudeAvailable()) {
					
					try {
						fix.altitude = positionEvent.getAltitude() * 100;
					} catch (Exception ex){
						fix.info += " AltErr: " + ex + " " + ex.getMessage();
					}
					
					try {
						int altitudeUncertainty = positionEvent.getPositionUncertaintyAltitude();
						// Altitude accuracy is stored without scaling, unlike altitude itself.
						if (altitudeUncertainty!=-1) fix.altitudeAccuracy = altitudeUncertainty;
					} catch (Exception ex){
						fix.info += " AltAccErr: " + ex + " " + ex.getMessage();
					}
				}

				handle("Sg", null, fix);
			} else if (ev instanceof GpsErrorEvent){
				fix.error = ((GpsErrorEvent)ev).getMessage();
				handle("Sg", null, fix);
			} else {
				fix.error = "QJAE Internal Error";
				handle("Sg", null, fix);
			}

		} catch (Exception ex){
			fix.error = "fix error: " + ex;
			handle("Sg", null, fix);
		}
	}

	/**
	 * Multiplies by 10000, first replacing the single value 1228801 with 1300; for example, 25
	 * becomes 250000.
	 */
	private int scaleUncertainty(int value){
		if (value == 1228801) value = 1300;
		return value * 10000;
	}
	
	private int parseIp(String s){
		
		if (s == null) throw new IllegalArgumentException("null IP address");
		
		int result = 0;
		int idx = 0;
		int part;
		
		for (int i = 0; i < 3; i++){
			idx = s.indexOf('.');
			
			if (idx == -1) throw new IllegalArgumentException("IP address format wrong");
			
			part = Integer.parseInt(s.substring(0, idx));
			
			if (part < 0 || part > 255) throw new IllegalArgumentException("IP address format wrong");
			
			// Multiplication binds tighter than <<, so the shift is (3-i)*8, which gives 24, 16
			// and 8 for the first three octets.
			result += (part << (3 - i) * 8);
			s = s.substring(idx + 1);
		}

		part = Integer.parseInt(s);
		
		if (part < 0 || part > 255) throw new IllegalArgumentException("IP address format wrong");
		
		result += part;
		
		return result;
	}
	
	/**
	 * Lazily creates the shared tracker.
	 */
	public static final GpsTracker getInstance() {
		if (instance == null) instance = new GpsTracker();
		return instance;
	}

}
