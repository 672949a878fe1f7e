/*
 * Tests GpsTracker against the Gps class, which reads each fix as the next line of the file named
 * by gps.fixes. Every test writes its own file through fixes, then issues an Sc request with a
 * Calls callback. Calls records obj1 at index 2, the kind FIX, TMO or ERR at index 3, and the
 * GpsFix at index 4. Tests that leave tracking running end with Sd, so later tests start without a
 * live session.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulated.class)
public class GpsTest {
  private static final String LINE = "-12241942 3777493 1200 800 4500000 150 -10 9000000 32 500\n";
  private final Calls calls = new Calls();
  private final GpsTracker tracker = GpsTracker.getInstance();

  /** Points the GPS stand-in at a new file holding lines. */
  static void fixes(String lines) throws IOException {
    // A fresh temporary name differs from the last one Gps read, so Gps starts again at the first
    // line of the new file.
    File file = File.createTempFile("fixes", ".txt");
    file.deleteOnExit();
    FileWriter out = new FileWriter(file);
    out.write(lines);
    out.close();
    System.setProperty("gps.fixes", file.getPath());
  }

  private Object[] start(int timeout, String mode) throws InterruptedException {
    // Returns the first recorded callback; the tests pass a null mode for one request and
    // continuous for tracking.
    tracker.handle("Sc", null, new CallbackThread(calls, "gps"), new Integer(timeout), mode);
    return calls.next();
  }

  @Test
  public void aPositionLineReachesTheCallbackAsAFix() throws Exception {
    fixes(LINE);
    Object[] call = start(1000, null);
    assertEquals("FIX", call[3]);
    GpsFix fix = (GpsFix) call[4];
    assertSame(fix.position, call[2]);
    // Longitude -12241942 from the line is expected to print as -122.419420 degrees.
    assertTrue(fix.format(false).contains(", Lon=-122.419420, Lat=37.774930, "));
    assertEquals(10000000, fix.horizAccuracy);
    assertEquals(45000000, fix.orientation);
    assertEquals(1500000, fix.speed);
    assertEquals(-100000, fix.vertSpeed);
    assertEquals(90000000, fix.heading);
    assertEquals(3200, fix.altitude);
    assertEquals(500, fix.altitudeAccuracy);
    // After the fix, the 1000 ms timeout must not add a TMO callback.
    calls.none(1500);
  }

  @Test
  public void anErrorLineGivesErr() throws Exception {
    fixes("error no satellite\n");
    Object[] call = start(1000, null);
    assertEquals("ERR", call[3]);
    // Gps drops the word error and trims the rest, so the message arrives as obj1.
    assertEquals("no satellite", call[2]);
  }

  @Test
  public void noFixGivesTmoAfterTheTimeout() throws Exception {
    // An empty file makes Gps deliver nothing, so only the timeout can answer.
    fixes("");
    long started = System.currentTimeMillis();
    Object[] call = start(1000, null);
    assertEquals("TMO", call[3]);
    assertTrue(System.currentTimeMillis() - started >= 1000);
    assertTrue(((GpsFix) call[4]).hasFlag(GpsFix.INTERFACE_TIMEOUT));
    // Expects that a request marked notimeout, issued within 100 ms, keeps the earlier 1000 ms
    // timer from firing.
    tracker.handle("Sc", null, new CallbackThread(calls, "gps"), new Integer(1000));
    Thread.sleep(100);
    tracker.handle("Sc", null, new CallbackThread(calls, "gps"), "notimeout");
    calls.none(2000);
    tracker.handle("Sd");
  }

  @Test
  public void continuousModeTracksUntilStopped() throws Exception {
    // The third line proves that Sd stops tracking, because it must not arrive in the two seconds
    // after Sd.
    fixes(LINE + "-12241950 3777501\n-1 1\n");
    assertEquals("FIX", start(5000, "continuous")[3]);
    GpsFix second = (GpsFix) calls.next()[4];
    assertEquals(-122419500, second.position.longitude);
    assertFalse(second.hasOrientation() || second.hasSpeed() || second.hasAltitude());
    tracker.handle("Sd");
    calls.none(2000);
  }

  @Test
  public void pauseStopsTheSessionAndResumeReissuesTheRequest() throws Exception {
    fixes(LINE + "-12241950 3777501\n");
    assertEquals("FIX", start(10000, "continuous")[3]);
    ExampleMidlet midlet = (ExampleMidlet) MidletUtil.midlet;
    // pauseApp runs MidletUtil.pendingAlerts and startApp runs pendingCommands; the first is
    // expected to stop tracking, and the second to resume it and deliver the second line.
    midlet.pauseApp();
    calls.none(2000);
    midlet.startApp();
    assertEquals(-122419500, ((GpsFix) calls.next()[4]).position.longitude);
    tracker.handle("Sd");
  }

  @Test
  public void formatsAFixOnOneLineOrMany() {
    GpsFix fix = new GpsFix();
    fix.timestamp = 5;
    assertEquals("GPS Fix(Time=5, Error=empty fix, Lon=, Lat=, FLAGS=)", fix.format(false));
    fix.error = null;
    fix.position = new Coordinate(1500000, -2500000);
    fix.setHorizAccuracy(45000000, 3000000, 1000000);
    fix.speed = 1000000;
    fix.speedAccuracy = 100000;
    fix.vertSpeed = -200000;
    fix.vertSpeedAccuracy = 10000;
    fix.heading = 90000000;
    fix.headingAccuracy = 5000000;
    fix.altitude = 12345;
    fix.altitudeAccuracy = 50;
    fix.setFlag(GpsFix.INTERFACE_TIMEOUT, true);
    fix.info = "x";
    assertEquals("GPS Fix(Time=5, Lon=1.500000, Lat=-2.500000, HorizAcc=3.000000@45.000000/1.000000@perp,"
        + " Speed=1.000000, SpeedAcc=0.100000, VertSpeed=-0.200000, VertSpeedAcc=0.010000,"
        + " Heading=90.000000, HeadingAcc=5.000000, Altitude=123.45, AltitudeAcc=0.50,"
        + " FLAGS=INTERFACE_TIMEOUT , Info=x)", fix.format(false));
    // An orientation of 400000000, which is 400 degrees in millionths, is expected to print one
    // accuracy value instead of the pair.
    fix.orientation = 400000000;
    assertTrue(fix.format(false).contains(", HorizAcc=2.000000, "));
    GpsFix empty = new GpsFix();
    empty.timestamp = 5;
    empty.error = null;
    // The multi-line form right-aligns each label to 18 characters and each value to 20.
    assertEquals("GPS Fix(\n             Time=                   5\n              Lon=                    \n              Lat=                    \n            FLAGS=\n   )",
        empty.format(true));
  }
}
