/*
 * Drives the example MIDlet through its menu in the emulator. Locate must show a result titled FIX
 * holding the longitude from the fixes file, Back must return to the menu, and Note must echo what
 * was typed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulated.class)
public class ExampleMidletTest {
  private static String text(Screen screen) {
    return ((StringItem) ((Form) screen.displayable).get(0)).getText();
  }

  /**
   * Selects a row, sends the List's SELECT command as the device would, then waits until another
   * screen is current.
   */
  private static Screen select(Screen menu, int index) throws InterruptedException {
    List list = (List) menu.displayable;
    list.setSelectedIndex(index, true);
    menu.commandAction(List.SELECT_COMMAND, list);
    return Calls.after(menu);
  }

  @Test
  public void locateShowsTheFixAndNoteShowsWhatWasTyped() throws Exception {
    GpsTest.fixes("-12241942 3777493\n");
    ((ExampleMidlet) MidletUtil.midlet).startApp();
    Screen menu = Screen.current;
    Screen result = select(menu, 0);
    assertEquals("FIX", result.title);
    assertTrue(text(result).contains("-122.419420"));

    result.commandAction(result.commandObjects[0], result.displayable);
    assertEquals(menu, Calls.after(result));
    Screen note = select(menu, 1);
    ((TextField) ((Form) note.displayable).get(0)).setString("hello");
    note.commandAction(note.commandObjects[0], note.displayable);
    assertEquals("hello", text(Calls.after(note)));
  }
}
