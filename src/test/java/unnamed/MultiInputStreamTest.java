/*
 * Tests MultiInputStream, which reads a list of sources as one stream. A source may be a byte
 * array, an InputStream, a jar resource named with a leading slash, a record store read record by
 * record, a store name with extra |-separated fields, or an {offset, source} pair that skips
 * offset bytes. The tests also check that openResource and loadImage look in
 * MidletUtil.resourceTable, then in a record store, then in the jar.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulated.class)
public class MultiInputStreamTest {
  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b = in.read(); b != -1; b = in.read()) out.write(b);
    return out.toByteArray();
  }

  private static String text(InputStream in) throws IOException {
    return new String(read(in));
  }

  /**
   * Creates the store if it is missing and appends the records in order.
   */
  private static void store(String name, byte[]... records) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_ANY, false);
    for (byte[] record : records) store.addRecord(record, 0, record.length);
    store.closeRecordStore();
  }

  @Test
  public void readsEverySourceInOrderAsOneStream() throws Exception {
    store("records", "r1".getBytes(), new byte[0], "r2".getBytes());
    store("shared", "s".getBytes());
    InputStream in = new MultiInputStream(new Object[] {"ab".getBytes(),
        new ByteArrayInputStream("cd".getBytes()), "/res.txt", "records",
        "shared:Tester|Toolkit Test|shared", new Object[] {new Integer(2), "xyz".getBytes()}}, false);
    // A zero-length read returns 0 and consumes nothing.
    assertEquals(0, in.read(new byte[1], 0, 0));
    // The result is ab, cd, jar from /res.txt, r1 and r2 (the empty record adds nothing), s from
    // the shared store, and z left after skipping two bytes of xyz.
    assertEquals("abcdjarr1r2sz", text(in));
  }

  @Test
  public void availableAndCloseTakeEachKindOfSourceAndAMissingRecordFails() throws Exception {
    InputStream in = new MultiInputStream(new Object[] {
        new Object[] {new Integer(2), new ByteArrayInputStream("xyz".getBytes())}, "ab".getBytes()}, false);
    // available covers only the current source: one byte of xyz remains after the skip.
    assertEquals(1, in.available());
    assertEquals("zab", text(in));

    final boolean[] closed = {false};
    in = new MultiInputStream(new Object[] {"ab".getBytes(), "name", "cd".getBytes(),
        new ByteArrayInputStream(new byte[1]) {
          public void close() {
            closed[0] = true;
          }
        }}, false);
    assertEquals(2, in.available());
    // close must reach the last stream even though no earlier source, the name included, was read.
    in.close();
    assertTrue(closed[0]);

    store("gap", "a".getBytes(), "b".getBytes(), "c".getBytes());
    RecordStore gap = RecordStore.openRecordStore("gap", false);
    // The records got ids 1 to 3, so deleting id 2 leaves a gap, and reading into it must fail
    // rather than skip it.
    gap.deleteRecord(2);
    gap.closeRecordStore();
    in = new MultiInputStream("gap");
    assertEquals('a', in.read());
    try {
      in.read();
      fail("read a deleted record");
    } catch (IOException expected) {
    }
  }

  @Test
  public void aMalformedOffsetPairOrAnUnknownSourceFails() {
    // A String offset, a pair with no source, and a bare Integer must each fail with IOException
    // by the first read.
    Object[] sources = {new Object[] {"2", "x".getBytes()}, new Object[] {new Integer(2)}, new Integer(1)};
    for (Object source : sources) {
      try {
        new MultiInputStream(source).read();
        fail("read " + source);
      } catch (IOException expected) {
      }
    }
  }

  @Test
  public void openResourceTriesTheTableThenTheRecordStoreThenTheJar() throws Exception {
    assertEquals("jar", text(MidletUtil.openResource("/res.txt")));
    store("res.txt", "rms".getBytes(), "!".getBytes());
    // available counts only the first record, rms.
    assertEquals(3, new MultiInputStream("res.txt").available());
    assertEquals("rms!", text(MidletUtil.openResource("/res.txt")));
    MidletUtil.resourceTable.put("res.txt", "table".getBytes());
    assertEquals("table", text(MidletUtil.openResource("res.txt")));
    // Removing both overrides brings back the jar copy for later tests.
    MidletUtil.resourceTable.remove("res.txt");
    RecordStore.deleteRecordStore("res.txt");
  }

  @Test
  public void loadImageTriesTheTableThenTheRecordStoreThenTheJarAndCaches() throws Exception {
    MidletUtil.imageCache.clear();
    Image jar = MidletUtil.loadImage("w2.png");
    assertEquals(2, jar.getWidth());
    // The cache ignores the leading slash, so the same Image comes back.
    assertSame(jar, MidletUtil.loadImage("/w2.png"));
    MidletUtil.imageCache.clear();
    // The store and then the table get the w3 and w4 bytes under the name w2.png, so the width
    // shows which source answered. The cache is cleared before each step so it cannot hide the
    // change.
    store("w2.png", read(MidletUtil.getClassResource("/w3.png")));
    assertEquals(3, MidletUtil.loadImage("w2.png").getWidth());
    MidletUtil.imageCache.clear();
    MidletUtil.resourceTable.put("w2.png", read(MidletUtil.getClassResource("/w4.png")));
    assertEquals(4, MidletUtil.loadImage("w2.png").getWidth());
    MidletUtil.resourceTable.remove("w2.png");
    RecordStore.deleteRecordStore("w2.png");
    MidletUtil.imageCache.clear();

    // An explicit blank.png and a missing name both give the shared blank image. The four-argument
    // form returns null for a missing name instead.
    assertSame(MidletUtil.getBlankImage(), MidletUtil.loadImage("blank.png"));
    assertSame(MidletUtil.getBlankImage(), MidletUtil.loadImage("missing.png"));
    assertNull(MidletUtil.loadImage("missing.png", true, true, true));
  }
}
