package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A collection of static utility functions useful to Midlets.
 */
public final class MidletUtil {
	/**
	 * The time when this class was first loaded.
	 */
	public static final long startTime = System.currentTimeMillis();

	/**
	 * Set by {@link #initialize(MIDlet)}. Used by {@link #setScreen(Displayable)}
	 * and {@link #getAppProperty(String)}.
	 */
	public static MIDlet midlet;
	public static Display display;
	
	public static final Vector pendingCommands = new Vector(2,2);
	public static final Vector pendingAlerts = new Vector(2,2);
	public static final Vector pendingScreens = new Vector(2,2);
	
	// ring buffer holding the log lines of severity ERROR and above
	public static String[] logBuffer = new String[128];
	public static int logIndex = 0;

	// names of the log severity levels, indexed by severity
	public static final String[] logLevelNames = {
		"NEVER", "DEBUG", "INFO", "NOTICE",
				"WARN", "ERROR", "ERROR_REPORT", "ALWAYS"
	};

	static {
		// Static initializers run in textual order, so logBuffer is already allocated when
		// clearLog runs here; moving this block above its declaration would throw a
		// NullPointerException.
		formatTimestamp(startTime, 0);
		new Date();
		clearLog();
	}
	
	/**
	 * Earth's mean radius, multiplied by the degrees-to-radians factor.
	 */
	public static final Fraction earthRadius 
		= Fraction.DEG_TO_RAD.multiply(new Fraction(6371000, 1000000));

	static {
		// reciprocal of earthRadius; built but not kept
		new Fraction(earthRadius.denominator, earthRadius.numerator);
	}
	
	public static Hashtable resourceTable = new Hashtable(20);
	
	private static final Hashtable htmlEntities = new Hashtable();
	static {
		htmlEntities.put("&amp;", "&");
		htmlEntities.put("&lt;", "<");
		htmlEntities.put("&gt;", ">");
		htmlEntities.put("&quot;", "\"");
		htmlEntities.put("&#39;", "'");
		htmlEntities.put("&euro;","\u20ac");
	}
	
	/**
	 * Stores the MIDlet and its Display, and logs memory and version information.
	 */
	public static final void initialize(MIDlet midlet) {
		logAlways("wm.m.u.M.MIDlet", null, -1, "Memory: "+getMemoryInfo());
		
		MidletUtil.midlet = midlet;
		display = Display.getDisplay(MidletUtil.midlet);
				
		// Must follow the assignment above, since getMidletName and getMidletVersion read
		// properties through midlet.
		logAlways("wm.m.u.M.MIDlet", null, -1, 
				"MIDletUtil.initialize()d for "+getMidletName()
				+" ver "+getMidletVersion()
				+" ("+getBuildTag()
				+") on "+getDeviceName()
		);
	}
	
	/**
	 * Returns the specified application property of the MIDlet, or null if not found.
	 */
	public static final String getAppProperty(String property) {
		// Before initialize sets midlet this throws NullPointerException; setScreen has the same
		// precondition on display.
		return midlet.getAppProperty(property);
	}
	
	public static final void setScreen(final Displayable screen) {
		display.setCurrent(screen);
	}
	/**
	 * Creates a CANCEL command with priority 1.
	 */
	public static final Command createCancelCommand(String label) {
		return new Command(label, Command.CANCEL, 1);
	}
	/**
	 * Creates the default command, which is a BACK command
	 * (see {@link #createBackCommand(String)}).
	 */
	public static final Command createDefaultCommand(String label) { 
		return createBackCommand(label);		
	}
	/**
	 * Creates a BACK command with priority 2.
	 */
	public static final Command createBackCommand(String label) { 
		return new Command(label, Command.BACK, 2);		
	}
	
	/**
	 * Returns WM-MIDlet-Name, or MIDlet-Name if that is not set.
	 */
	public static final String getMidletName() {
		String result = getAppProperty("WM-MIDlet-Name");
		if (result == null) result = getAppProperty("MIDlet-Name");
		return result;
	}
	
	/**
	 * Returns WM-MIDlet-Version, or MIDlet-Version if that is not set.
	 */
	public static final String getMidletVersion() {
		String result = getAppProperty("WM-MIDlet-Version");
		if (result == null) result = getAppProperty("MIDlet-Version");
		return result;
	}
	
	/**
	 * Returns the WM-Device-Name property, or a fixed default device name
	 * if it is not set.
	 */
	public static final String getDeviceName() {
		String deviceName = MidletUtil.getAppProperty("WM-Device-Name");
		if (deviceName == null) {
			deviceName = "Sanyo_Katana2";
		}
		return deviceName;
	}
		
	private static void log(final int flags, final String contextSource, final String sourceFile, final int sourceLine, final int severity, final Object message, final Throwable throwable) {
		final long logTime = System.currentTimeMillis();
		String str = contextSource;
		if (sourceFile != null) {
			// A sourceLine of -1 drops the location; when sourceFile equals contextSource only the
			// line is appended, as "ctx@42".
			if (sourceLine != -1)
				if (!sourceFile.equals(contextSource)) {
					str = str+"@"+sourceFile+":"+sourceLine;
				}
				else str = str+"@"+sourceLine;
		}
		// The line reads timestamp | thread/context@file:line | LEVEL | message, with the
		// timestamp in format 1 (yyyy-MM-dd@HH:mm:ss.SSS).
		str = formatTimestamp(logTime, 1)
					+" | "+getThreadName() 
					+"/"+str;
    	// severity indexes logLevelNames, so it must lie in 0..7.
    	str = str+" | "+logLevelNames[severity];
    	str = str+" | "+message;
   	
    	if (throwable != null)
    	str = str+" (J2ME:"
    		+throwable.getClass()+"/"+throwable.getMessage()
    		+")";

			// only ERROR and above are kept in the ring buffer
			if (severity >= 5) {
				// logIndex is the next slot to write; after 128 entries it wraps to 0 and the
				// oldest line is overwritten.
				synchronized (logBuffer) {
					int pos = logIndex;
					logBuffer[pos++] = str;
					if (pos >= logBuffer.length) pos = 0;
					logIndex = pos;
				}
			}
	}
	
	/**
	 * Logs a message at the ALWAYS level.
	 */
	public static final void logAlways(final String contextSource, final String sourceFile, final int sourceLine, final Object message) {
		log(0, contextSource, sourceFile, sourceLine, 7, message, null);
	}

	/**
	 * Logs a message and a throwable at the ERROR level.
	 */
	public static final void logError(final String contextSource, final String sourceFile, final int sourceLine, final Object message, final Throwable throwable) {
		log(0, contextSource, sourceFile, sourceLine, 5, message, throwable);
	}

	/**
	 * Logs a message at the ERROR level.
	 */
	public static final void logWarning(final String contextSource, final String sourceFile, final int sourceLine, final Object message) {
		// Warnings use severity 5 too, so they are kept in the ring buffer like errors.
		log(0, contextSource, sourceFile, sourceLine, 5, message, null);
	}
	
	public static final void clearLog() {
		synchronized (logBuffer) {
			for (int i = 0; i < logBuffer.length; i++) {
				logBuffer[i] = null;
			}
		}
	}
	
	/**
	 * Get the name of this thread. This prunes away the "Thread[" prefix and
	 * everything from the first comma on, and shortens "Thread-" to "Thr".
	 */
	public static final String getThreadName() {
		String result = Thread.currentThread().toString();
		if (result.startsWith("Thread[")) {
			int end = result.indexOf(',');
			if (end == -1) return result;
			if (result.startsWith("Thread[Thread-")) {
				// For example "Thread[Thread-3,5,main]" becomes "Thr3" and "Thread[main,5,main]"
				// becomes "main"; a string without a comma is returned whole.
				result = "Thr"+result.substring("Thread[Thread-".length(),end);
			} else result = result.substring("Thread[".length(),end);
		}
		return result;
	}
	/**
	 * Gets a line describing free, used and total memory.
	 */
	public static final String getMemoryInfo() {
        long free = Runtime.getRuntime().freeMemory();
        long total = Runtime.getRuntime().totalMemory();
        long used = (total-free);
		return "Memory: "+free+"free + "+used+"used = "+total+"bytes";
    }
	
	/**
	 * Split a string into pieces and return as a new-ed array.
	 * If the expected number of output pieces is known, however,
	 * and the input string is null, we return a number of results equal to the
	 * expected number of outputs. 
	 */
	public static final String[] split(final String in, final char delimiter, int outputsN) {
		if (outputsN <= 0) {
			if (in == null) return null;
			int lastDelimit = -1;
			while ( (lastDelimit = in.indexOf(delimiter,lastDelimit+1)) >= 0 ) outputsN++;
			outputsN++;
		} else {
			// A null input with a known count yields outputsN null entries rather than null.
			if (in == null) return new String[outputsN];
		}
		String result[] = new String[outputsN];
		int n = 0;
		int baseIndex = 0;
		while (true) {
			int index = in.indexOf(delimiter, baseIndex);
			// Stops at the last slot, so that piece keeps the remaining delimiters: "a|b|c" with
			// outputsN 2 gives {"a", "b|c"}; with fewer delimiters than outputsN, trailing slots
			// stay null.
			if (n+1 == outputsN || index == -1) break;
			result[n++] = in.substring(baseIndex, index);
			baseIndex = index+1;
		}
		result[n] = in.substring(baseIndex);

		return result;
	}

	/**
	 * Pads a string with spaces to a certain length; see {@link #pad(String, int, char)}.
	 */
	public static final String padLeft(final String in, final int pad){
		return pad(in, pad, ' ');
	}

	/**
	 * Pads a string with padChar to the given width. A negative width
	 * pads on the left, a positive one on the right.
	 */
	public static final String pad(final String inputIn, final int width, final char padChar){
		int inputLength = inputIn.length();
		int padWidth = width < 0 ? -width : width;
		final boolean padLeft = width < 0;
		// Input at or over the width is returned unchanged, never truncated; pad("7", -3, '0')
		// gives "007".
		if (inputLength >= padWidth) return inputIn;
		char result[] = new char[padWidth-inputLength];
		for (int i = 0; i < result.length; i++) {
			result[i] = padChar;
		}
		String padding = new String(result);
		if (padLeft) return padding+inputIn;
		else return inputIn+padding;
	}
	
	/**
	 * Formats a time in the default time zone. See
	 * {@link #formatTimestamp(long, int, TimeZone)}.
	 */
	public static final String formatTimestamp(final long timeMs, int format) { return formatTimestamp(timeMs, format, ""); }	
	public static final String formatTimestamp(final long timeMs, int format, final String timeZoneID) {
		TimeZone newTimeZone = null;
		// An empty ID selects the default time zone, as does null.
		if ("".equals(timeZoneID)) newTimeZone = null;
		else if (timeZoneID != null) {
				newTimeZone = TimeZone.getTimeZone(timeZoneID);
				// an unknown ID falls back to GMT
				if (newTimeZone.getID().equals("GMT") && !"GMT".equals(timeZoneID)) {
					return "TIMEZONE "+timeZoneID+" NOT FOUND";
				}
		}
		return formatTimestamp(timeMs, format, newTimeZone);
	}
	/** 
	 * @param format 0 for a compact timestamp, 2 for {@link Date#toString()},
	 * anything else for a timestamp with separators and milliseconds
	 */
	public static final String formatTimestamp(long timeMs, int format, TimeZone newTimeZone) {
		Calendar now = Calendar.getInstance();
		
		// Format 2 ignores the time zone and returns Date.toString() of the unshifted time.
		if (format == 2) newTimeZone = null;
		
		if (newTimeZone != null) {
			// The raw offset only picks the year, month and day passed to getOffset; the offset
			// getOffset returns for that day, which can include daylight saving, is what shifts
			// timeMs.
			now.setTime(new Date(timeMs+newTimeZone.getRawOffset()));
			timeMs += newTimeZone.getOffset(1, now.get(Calendar.YEAR), 
				now.get(Calendar.MONTH), now.get(Calendar.DATE), now.get(Calendar.DAY_OF_WEEK), 0);
			now.setTime(new Date(timeMs));
		} else {
			now.setTime(new Date(timeMs));
		}
		
		String dash1 = ""; // year/month
		String dash2 = ""; // month/day
		String dash3; // date/time
		String dash4 = ""; // time components
		String dash5 = ""; // milliseconds
		switch (format) {
			case 0:
				dash3 = "-";
			break;
			case 2:
				Date d = new Date(timeMs);
				return d.toString();
			default:
				dash1 = "-";
				dash2 = "-";
				dash3 = "@";
				dash4 = ":";
				// For example 5 ms becomes ".005".
				dash5 = "."+MidletUtil.pad(""+timeMs%1000, -3, '0');
			break;
		}	
		// Format 0 gives yyyyMMdd-HHmmss; MONTH is zero-based, hence the +1.
		return pad(""+now.get(Calendar.YEAR), -4, '0')
			+dash1+pad(""+(now.get(Calendar.MONTH)+1), -2, '0')
			+dash2+pad(""+now.get(Calendar.DAY_OF_MONTH), -2, '0')
			+dash3+pad(""+now.get(Calendar.HOUR_OF_DAY), -2, '0')
			+dash4+pad(""+now.get(Calendar.MINUTE), -2, '0')
			+dash4+pad(""+now.get(Calendar.SECOND), -2, '0')
			+dash5;
	}

	/**
	 * Convert a fixed decimal point number to a string.
	 * @param n number to format (as a 6-place decimal fixed point)
	 * @param places decimal places in output
	 * @param flags bit 2 requests rounding
	 */
	public static final String formatDecimal(final int n, int places, final int flags) {
		// For example, 1235000 to 2 places gives "1.23", or "1.24" with flag 2.
		return formatFixed(1000000, n, places, flags);
	}
	/**
	 * Convert a fixed decimal point number to a string.
	 * @param n number to format
	 * @param places decimal places in output
	 * @param greatestMinor relationship between minor and major units in fixed point input
	 * @param flags bit 2 requests rounding
	 */
	public static final String formatFixed(final int greatestMinor, final int n, final int places, final int flags) {
		final boolean doRound = (flags & 2) != 0;
		// Division truncates toward zero, so a negative n gives a negative minor, for example
		// -1500000 yields major -1 and minor -500000.
		int major = n / greatestMinor;
		int minor = n % greatestMinor;
		if (doRound) {
			int divisor = greatestMinor;
			for (int i = 0; i < places; i++) divisor /= 10;
			// Rounds the dropped digits half up: with divisor 10000 (2 places of 1000000), 234567
			// stays 1.23, while 235000 becomes 245000, that is 1.24.
			if (2 * (minor % divisor) >= divisor) minor += divisor;
			if (minor >= greatestMinor) {
				// carry into the major, for example,
				// .999999 becomes 1.00 (to 2 places)
				major += 1; 
				minor -= greatestMinor;
			}
		}
		if (places == 0) return ""+major;
		// abs() avoids, for example, .-5
		String minorStr = ""+Math.abs(minor);
		String tail = ""+greatestMinor;
		int tailSize = tail.length()-1;
		// restore the leading zeros of the minor part
		if (minorStr.length() < tailSize) minorStr = pad(minorStr, -tailSize, '0');
		// a value between -1 and 0 keeps its sign, for example -500000 gives "-0.50"
		String sign = (minor < 0 && major == 0) ? "-" : "";
		// places must not exceed the digit count of greatestMinor minus one (6 for 1000000), or
		// substring throws StringIndexOutOfBoundsException.
		return sign+major+"."+minorStr.substring(0, places);
	}
	

	/**
	 * Get a class resource by its full path, using java.lang.Class as the
	 * resource anchor.
	 */
	public static final InputStream getClassResource(final String resName) {
		try {
			// Resolving against java.lang.Class means resName needs a leading '/'; a relative name
			// would resolve within the java/lang package.
			Class c = Class.forName("java.lang.Class");
			return c.getResourceAsStream(resName);
		} catch (Exception e) {
			logWarning("wm.m.u.M.IO", null,-1, "Aiee in "+"GetResourceAsStream"+": "+e);
			return null;			
		}
	}

	/**
	 * Open the specified resource, first searching the {@link #resourceTable},
	 * then a {@link MultiInputStream} on the name, then the jar.
	 */
	public static final InputStream openResource(String fileName) {
		// The leading '/' is dropped so resourceTable keys and the MultiInputStream name carry no
		// slash; without the slash MultiInputStream reads the name as a record store of this
		// suite, not as a jar resource.
		if ((fileName.length() >= 1) && (fileName.charAt(0) == '/')) fileName = fileName.substring(1);
		byte[] fileData = (byte[])resourceTable.get(fileName);
		if (fileData != null) return new ByteArrayInputStream(fileData);
		
		MultiInputStream mis = new MultiInputStream(fileName);
		try {
			// Any IOException from this probe is swallowed and the jar lookup below runs instead.
			if (mis.available() > 0) {
				return mis;
			}
		} catch (IOException e) {}
		
		return getClassResource("/"+fileName);
	}
	
	/**
	 * Returns the build tag.
	 */
	public static final String getBuildTag() {
		return "UNKNOWN@@20070404@140346";
	}

	private static Image blankImage = null;

	/**
	 * Returns a 1x1 transparent image, created on first use.
	 */
	public static final Image getBlankImage() {
		if (blankImage == null) blankImage = Image.createRGBImage(new int[]{0x00000000}, 1, 1, true);
		return blankImage;
	}

	/**
	 * This table caches images loaded by loadImage.
	 */
	public static Hashtable imageCache = new Hashtable();
	/**
	 * Caches an image under the given name. The cache only holds
	 * a weak reference to it.
	 */
	public static final void cacheImage(final String id, final Image i) {
		// A collected image leaves its entry with a cleared reference; loadImage then loads it
		// again and replaces the entry.
		imageCache.put(id, new WeakReference(i));
	}

	public static final Image loadImage(final String name) {
		return loadImage(name, true, true, false);
	}
	/**
	 * Loads an image from the cache, the resource table, a stream or the jar.
	 * 
	 * @param name resource name
	 * @param tryStream Search via {@link MultiInputStream}? Includes rms
	 * @param tryJar Search in midlet jar?
	 * @param quiet suppress warnings and return null instead of the blank image?
	 */
	public static final Image loadImage(final String name, final boolean tryStream, final boolean tryJar, final boolean quiet) {
		String rawName;
		if ((name.length() >= 1) && (name.charAt(0) == '/')) rawName = name.substring(1);
		else rawName = name;

		// blank.png is served from getBlankImage and never looked up or cached.
		if ("blank.png".equals(rawName)) return getBlankImage();

		WeakReference imageReference = (WeakReference)imageCache.get(rawName);
		if (imageReference != null) {
			Image cachedImage = (Image)imageReference.get();
			if (cachedImage != null) return cachedImage;
		}

		final int LOW_MEMORY = 200000;
		// Below 200000 free bytes even after a collection, the blank image is returned whatever
		// quiet says, and nothing is cached.
		if (Runtime.getRuntime().freeMemory() < LOW_MEMORY) {
			System.gc();
		}
		if (Runtime.getRuntime().freeMemory() < LOW_MEMORY) {
			logWarning("wm.m.u.M.Image", null, -1, "trying to save some memory by not returning "+rawName+"  "+getMemoryInfo());
			return getBlankImage();
		}
		
		InputStream in;
		Image dataImage = null;
		// Lookup order is resourceTable, then a record store of that name via MultiInputStream,
		// then the jar with a leading '/'.
		byte[] bin = (byte[])resourceTable.get(rawName);
		try {
			if (bin != null) {
				dataImage = Image.createImage(bin,0,bin.length);
			}
			if (dataImage == null && tryStream) {
				in = new MultiInputStream(rawName);
				try {
					if (in.available() > 0) {
						dataImage = Image.createImage(in);
					}
				} catch (IOException e) {
				}
			}	
			// As a last-ditch attempt, try loading as jar resource
			if (dataImage == null && tryJar) {
				try { 
					dataImage = Image.createImage("/"+rawName);
				} catch (Exception jarShenaniganException) {}
			}
			if (dataImage == null) {
				if (!quiet) logWarning("wm.m.u.M.Image", null, -1, "Could not find image "
					+rawName+" in table, rms, or jar.");
			}
		} catch (OutOfMemoryError e) {
			logWarning("wm.m.u.M.Image", null, -1, "out of memory making image "+rawName+" "
					+getMemoryInfo());				
		} catch (Throwable t) {
			logError("wm.m.u.M.Image", null, -1, "findImage",t);
		}
		if (dataImage == null && quiet) {
			return null;
		} else if (dataImage == null) {
			logWarning("wm.m.u.M.Image", null, -1, "image is still null, Returning 1x1 transparent image.");
			return getBlankImage();
		} else cacheImage(rawName, dataImage); 
		return dataImage;
	}

	private MidletUtil() {}
}
