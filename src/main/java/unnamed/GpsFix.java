/*
 * Holds one position fix with optional accuracy, speed, heading and altitude values, each of which
 * starts at a sentinel (Integer.MIN_VALUE or Integer.MAX_VALUE) that its matching has... method
 * reads as unset. Callers fill the public fields directly, or set the horizontal ellipse through
 * setHorizAccuracy, and mark conditions as bits through setFlag. format then reads these fields
 * and builds a one-line or multi-line text. It skips optional values whose checks fail, but always
 * prints Time, Lon, Lat and FLAGS.
 */
package unnamed;

public final class GpsFix {
    /**
     * A null position leaves format's Lon and Lat rows present but with empty values.
     */
    public Coordinate position = null;
    /** Timestamp in milliseconds. */
    public long timestamp;
    /**
     * Derived by setHorizAccuracy as the mean of the two semi-axes. format prints it only when
     * orientation is set but outside the valid range.
     */
    public int horizAccuracy;
    /* In degrees x100'0000. */
    public int orientation = Integer.MIN_VALUE;
    /**
     * Set together with orientation by setHorizAccuracy. format prints both axes when orientation
     * is in range.
     */
    public int semiMajorAccuracy;
    public int semiMinorAccuracy;
    /**
     * The speed fields have no initializer here; the constructor sets them to Integer.MIN_VALUE,
     * which hasSpeed and its siblings treat as unset.
     */
    public int speed;
    public int speedAccuracy;
    public int vertSpeed;
    public int vertSpeedAccuracy;
    /** In degrees x100'0000. */
    public int heading = Integer.MAX_VALUE;
    /** In degrees x100'0000 */
    public int headingAccuracy = Integer.MAX_VALUE;
    /** In cm */
    public int altitude = Integer.MIN_VALUE;
    /** In cm */
    public int altitudeAccuracy = Integer.MIN_VALUE;
    /** Bit flags, see INTERFACE_TIMEOUT */
    public int flags = 0;
    /**
     * Starts as "empty fix" in the constructor, and format prints it whenever it is non-null, so
     * code that fills in a usable fix must set it to null to drop the Error row.
     */
    public String error;
    /** Some info as to what this is about */
    public String info;

    /**
     * Stamps the fix with the current wall-clock time in milliseconds since the epoch, and puts
     * the sentinels into the speed fields.
     */
    public GpsFix() {
        speed = Integer.MIN_VALUE;
        speedAccuracy = Integer.MIN_VALUE;
        vertSpeed = Integer.MIN_VALUE;
        vertSpeedAccuracy = Integer.MIN_VALUE;
        error = "empty fix";
        timestamp = System.currentTimeMillis();
    }

    /**
     * The valid range is 0 up to but excluding 360000000, which is 360 degrees in millionths. The
     * default Integer.MAX_VALUE and any negative value fail, while 90 degrees, stored as 90000000,
     * passes.
     */
    public final boolean hasHeading() {
        return 0 <= heading && heading < 36000 * 10000;
    }

    public final boolean hasHeadingAccuracy() {
        return 0 <= headingAccuracy && headingAccuracy < 36000 * 10000;
    }

    public final void setHorizAccuracy(int orientation,
                                       int semiMajorAccuracy,
                                       int semiMinorAccuracy) {
        this.orientation = orientation;
        this.semiMajorAccuracy = semiMajorAccuracy;
        this.semiMinorAccuracy = semiMinorAccuracy;
        // The mean of the two semi-axes, e.g. major 5000000 and minor 3000000 give 4000000.
        horizAccuracy = (semiMajorAccuracy + semiMinorAccuracy) / 2;
    }

    /**
     * Checks only for the sentinel, unlike isOrientationValid, which also checks the range. A
     * value such as 400000000 therefore counts as present but not valid, and format then prints
     * horizAccuracy instead of the ellipse.
     */
    public final boolean hasOrientation() {
        return orientation != Integer.MIN_VALUE;
    }

    public final boolean isOrientationValid() {
        return 0 <= orientation && orientation < 36000 * 10000;
    }

    public final boolean hasSpeed() {
        return speed != Integer.MIN_VALUE;
    }

    public final boolean hasSpeedAccuracy() {
        return speedAccuracy != Integer.MIN_VALUE;
    }

    public final boolean hasVertSpeed() {
        return vertSpeed != Integer.MIN_VALUE;
    }

    public final boolean hasVertSpeedAccuracy() {
        return vertSpeedAccuracy != Integer.MIN_VALUE;
    }

    /**
     * Any altitude above -640000000 cm counts, including 0. The default Integer.MIN_VALUE lies
     * below that bound, so an unset altitude reads as absent.
     */
    public final boolean hasAltitude() {
        return -64000 * 10000 < altitude;
    }

    public final boolean hasAltitudeAccuracy() {
        return -64000 * 10000 < altitudeAccuracy;
    }

    /**
     * Bit 0 of flags; format names no other flag.
     */
    public static final int INTERFACE_TIMEOUT = 0x00000001;

    /**
     * Sets or clears every bit of flag at once and leaves the other bits as they were.
     */
    public final void setFlag(int flag, boolean val) {
        if (val) {
            this.flags = this.flags | flag;
        } else {
            this.flags = this.flags & ~flag;
        }
    }

    /**
     * True only when all bits of flag are set, so a multi-bit mask needs every bit, and a flag of
     * 0 always gives true.
     */
    public final boolean hasFlag(int flag) {
        return (this.flags & flag) == flag;
    }

    /**
     * Returns string representation of the <tt>GpsFix</tt>, wrapped in
     * 'GPS Fix(...)'.
     * @param multiline  Whether to put each field on its own line
     */
    public final String format(boolean multiline) {
        StringBuffer result = new StringBuffer();
        String prefix = null; // Line break and blanks to put in front of rows
        String separator = null; // Separator for fields
        int headerSize = 0; // Padding width of headers
        int valueSize = 0; // Padding width of values

        // Multiline mode uses a newline plus three blanks as the separator and passes -15 and -20
        // as pad widths to padLeft. Single-line mode separates fields with ", " and passes 0.
        if (multiline) {
            prefix = "\n   ";
            separator = prefix;
            headerSize = -15;
            valueSize = -20;
        } else {
            separator = ", ";
            headerSize = 0;
            valueSize = 0;
        }

        result.append("GPS Fix(");
        // The leading separator puts the first row on its own indented line.
        if (multiline) {
            result.append(separator);
        }

        result.append(MidletUtil.padLeft("Time=", headerSize));
        result.append(MidletUtil.padLeft(timestamp + "", valueSize));
        result.append(separator);

        if (error != null) {
            result.append(MidletUtil.padLeft("Error=", headerSize));
            result.append(error);
            result.append(separator);
        }

        // Lon / Lat
        String lonS = "";
        String latS = "";
        if (position != null) {
            lonS = MidletUtil.formatDecimal(position.longitude, 6, 0);
            latS = MidletUtil.formatDecimal(position.latitude, 6, 0);
        }
        result.append(MidletUtil.padLeft("Lon=", headerSize));
        result.append(MidletUtil.padLeft(lonS, valueSize));
        result.append(separator);

        result.append(MidletUtil.padLeft("Lat=", headerSize));
        result.append(MidletUtil.padLeft(latS, valueSize));
        result.append(separator);

        // Horiz Accuracy
        if (isOrientationValid()) {
            // A valid orientation prints the full ellipse as major@orientation/minor@perp. If
            // orientation is set but out of range, the branch below prints the mean horizAccuracy;
            // if it is unset, no HorizAcc row appears.
            result.append(MidletUtil.padLeft("HorizAcc=", headerSize));
            result.append(MidletUtil.padLeft(MidletUtil.formatDecimal(
                                         this.semiMajorAccuracy, 6, 0), valueSize));
            result.append("@");
            result.append(MidletUtil.formatDecimal(this.orientation, 6, 0));
            result.append("/");
            result.append(MidletUtil.formatDecimal(this.semiMinorAccuracy, 6, 0));
            result.append("@perp");
            result.append(separator);
        } else if (hasOrientation()) {
            result.append(MidletUtil.padLeft("HorizAcc=", headerSize));
            result.append(MidletUtil.padLeft(MidletUtil.formatDecimal(
                                                 this.horizAccuracy, 6, 0), valueSize));
            result.append(separator);
        }

        // Speed
        if (hasSpeed()) {
            result.append(MidletUtil.padLeft("Speed=", headerSize));
            result.append(MidletUtil.padLeft(MidletUtil.formatDecimal(
                                              this.speed, 6, 0), valueSize));
            result.append(separator);
        }
        if (hasSpeedAccuracy()) {
            result.append(MidletUtil.padLeft("SpeedAcc=", headerSize));
            result.append(MidletUtil.padLeft(MidletUtil.formatDecimal(
                                      this.speedAccuracy, 6, 0), valueSize));
            result.append(separator);
        }
        if (hasVertSpeed()) {
            result.append(MidletUtil.padLeft("VertSpeed=", headerSize));
            result.append(MidletUtil.padLeft(MidletUtil.formatDecimal(
                                              this.vertSpeed, 6, 0), valueSize));
            result.append(separator);
        }
        if (hasVertSpeedAccuracy()) {
            result.append(MidletUtil.padLeft("VertSpeedAcc=", headerSize));
            result.append(MidletUtil.padLeft(MidletUtil.formatDecimal(
                                          this.vertSpeedAccuracy, 6, 0), valueSize));
            result.append(separator);
        }

        // Heading
        if (hasHeading()) {
            result.append(MidletUtil.padLeft("Heading=", headerSize));
            result.append(MidletUtil.padLeft(MidletUtil.formatDecimal(
                                             this.heading, 6, 0), valueSize));
            result.append(separator);
        }
        if (hasHeadingAccuracy()) {
            result.append(MidletUtil.padLeft("HeadingAcc=", headerSize));
            result.append(MidletUtil.padLeft(MidletUtil.formatDecimal(
                                     this.headingAccuracy, 6, 0), valueSize));
            result.append(separator);
        }

        // Altitude
        if (hasAltitude()) {
            result.append(MidletUtil.padLeft("Altitude=", headerSize));
            result.append(MidletUtil.padLeft(MidletUtil.formatFixed(100,
                                       this.altitude, 2, 0), valueSize));
            result.append(separator);
        }
        if (hasAltitudeAccuracy()) {
            result.append(MidletUtil.padLeft("AltitudeAcc=", headerSize));
            result.append(MidletUtil.padLeft(MidletUtil.formatFixed(100,
                              this.altitudeAccuracy, 2, 0), valueSize));
            result.append(separator);
        }

        // Flags
        result.append(MidletUtil.padLeft("FLAGS=", headerSize));
        // The FLAGS= label is printed even when no bit is set. Each named flag is followed by a
        // blank rather than a separator.
        if ((this.flags & INTERFACE_TIMEOUT) != 0) {
            result.append("INTERFACE_TIMEOUT ");
        }

        // Info
        if (this.info != null) {
            // The flags row does not end with a separator, so Info adds its own first.
            result.append(separator);
            result.append(MidletUtil.padLeft("Info=", headerSize));
            result.append(info);
        }

        // In multiline mode, the trailing separator puts the closing parenthesis on its own
        // indented line.
        if (multiline) {
            result.append(separator);
        }

        result.append(")");

        return result.toString();
    }

}
