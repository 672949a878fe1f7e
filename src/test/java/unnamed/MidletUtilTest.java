/*
 * Checks MidletUtil's static helpers in the emulator: JAD properties, the 128-slot log ring
 * buffer, timestamp and fixed-point formatting, padding, splitting and Fraction. The log buffer
 * and its index are shared with every other test, so the log tests clear the buffer first and
 * measure from the current index.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulated.class)
public class MidletUtilTest {
  @Test
  public void midletPropertiesComeFromTheJadWithWmOverrides() {
    MidletUtil.clearLog();
    MidletUtil.initialize(MidletUtil.midlet);
    assertTrue(MidletUtil.midlet instanceof ExampleMidlet);
    assertEquals("127.0.0.1", MidletUtil.getAppProperty("PDE-IP"));
    assertEquals("WM Test", MidletUtil.getMidletName());
    assertEquals("1.2", MidletUtil.getMidletVersion());
    assertEquals("Sanyo_Katana2", MidletUtil.getDeviceName());
    // (logIndex + 127) % 128 is the slot written last; with logIndex 0 it reads slot 127.
    assertTrue(MidletUtil.logBuffer[(MidletUtil.logIndex + 127) % 128].endsWith(
        "ALWAYS | MIDletUtil.initialize()d for WM Test ver 1.2 (UNKNOWN@@20070404@140346) on Sanyo_Katana2"));
  }

  @Test
  public void errorsLandInTheRingBufferAsLoggedAndWrap() {
    MidletUtil.clearLog();
    int start = MidletUtil.logIndex;
    MidletUtil.logError("ctx", "File", 42, "msg", new RuntimeException("bad"));
    MidletUtil.logWarning("ctx", "ctx", 7, "warn");
    MidletUtil.logAlways("ctx", "File", -1, "always");
    // A log line is the timestamp, a field ending in the context, an optional @file:line, then the
    // level and the message.
    String stamp = "\\d{4}-\\d\\d-\\d\\d@\\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\| \\S+/ctx";
    assertTrue(MidletUtil.logBuffer[start].matches(
        stamp + "@File:42 \\| ERROR \\| msg \\(J2ME:class java.lang.RuntimeException/bad\\)"));
    // When the file equals the context, only the line number follows @. A line of -1 drops the
    // location entirely.
    assertTrue(MidletUtil.logBuffer[(start + 1) % 128].matches(stamp + "@7 \\| ERROR \\| warn"));
    assertTrue(MidletUtil.logBuffer[(start + 2) % 128].matches(stamp + " \\| ALWAYS \\| always"));
    // The three entries plus these 126 make 129 writes, so n128 lands back in slot start and the
    // index ends one past it.
    for (int i = 3; i <= 128; i++) MidletUtil.logError("ctx", null, -1, "n" + i, null);
    assertEquals((start + 1) % 128, MidletUtil.logIndex);
    assertTrue(MidletUtil.logBuffer[start].endsWith("| n128"));
    MidletUtil.clearLog();
    assertArrayEquals(new String[128], MidletUtil.logBuffer);
  }

  @Test
  public void formatsTimestamps() {
    assertEquals("19700101-000000", MidletUtil.formatTimestamp(0, 0, "GMT"));
    // Style 0 is compact, style 1 adds milliseconds and style 2 matches Date.toString. Paris is
    // one hour ahead of GMT at the epoch.
    assertEquals("1970-01-01@01:00:00.005", MidletUtil.formatTimestamp(5, 1, "Europe/Paris"));
    assertEquals(new Date(0).toString(), MidletUtil.formatTimestamp(0, 2, "Europe/Paris"));
    assertEquals("TIMEZONE Nowhere/None NOT FOUND", MidletUtil.formatTimestamp(0, 1, "Nowhere/None"));
  }

  @Test
  public void formatsFixedPointWithAndWithoutRounding() {
    // Inputs are millionths. Mode 0 truncates and mode 2 rounds half up, so 1235000 gives 1.24 and
    // 999999 carries to 1.00.
    assertEquals("1.23", MidletUtil.formatDecimal(1234567, 2, 0));
    assertEquals("1.23", MidletUtil.formatDecimal(1234567, 2, 2));
    assertEquals("1.24", MidletUtil.formatDecimal(1235000, 2, 2));
    assertEquals("1.00", MidletUtil.formatDecimal(999999, 2, 2));
    assertEquals("1.999999", MidletUtil.formatDecimal(1999999, 6, 2));
    assertEquals("2", MidletUtil.formatDecimal(1500000, 0, 2));
    assertEquals("-1.5", MidletUtil.formatDecimal(-1500000, 1, 0));
    assertEquals("-0.50", MidletUtil.formatDecimal(-500000, 2, 0));
    // 12345 hundredths is 123.45, which rounds to 123.5 at one digit.
    assertEquals("123.5", MidletUtil.formatFixed(100, 12345, 1, 2));
  }

  @Test
  public void padsAndSplits() {
    // A negative width pads on the left and a positive one on the right; longer text is not cut.
    assertEquals("007", MidletUtil.pad("7", -3, '0'));
    assertEquals("ab..", MidletUtil.pad("ab", 4, '.'));
    assertEquals("  x", MidletUtil.padLeft("x", -3));
    assertEquals("abc", MidletUtil.padLeft("abc", 2));
    // A limit caps the number of parts, leaving the rest in the last part and filling missing
    // parts with null. A null string gives nulls, or null itself with limit 0.
    assertArrayEquals(new String[] {"a", "b", "c"}, MidletUtil.split("a|b|c", '|', 0));
    assertArrayEquals(new String[] {"a", "b|c"}, MidletUtil.split("a|b|c", '|', 2));
    assertArrayEquals(new String[] {"a", null, null}, MidletUtil.split("a", '|', 3));
    assertArrayEquals(new String[2], MidletUtil.split(null, '|', 2));
    assertNull(MidletUtil.split(null, '|', 0));
  }

  @Test
  public void fractionMultiplyReducesAndKeepsWithinInt() {
    // 1/2 × 2/3 is 2/6, reduced to 1/3.
    assertEquals("1/3", new Fraction(1, 2).multiply(new Fraction(2, 3)).toString());
    assertEquals("1610612735/1", new Fraction(Integer.MAX_VALUE, 7).multiply(new Fraction(3, 1)).toString());
    assertEquals("173742047/1562500000", MidletUtil.earthRadius.toString());
  }
}
