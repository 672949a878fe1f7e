/*
 * Tests Screen, which builds an LCDUI Form, List or TextBox from its items and dispatches commands
 * and list selections as actions. A Calls instance is set as the default handler before each test,
 * so each dispatched action is recorded as {action, thread, obj1, obj2, obj3, obj4}.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulated.class)
public class ScreenTest {
  private final Calls calls = new Calls();

  @Before
  public void handleActions() {
    Screen.defaultHandler = calls;
  }

  /**
   * Type numbers are passed raw; the tests check what Screen builds from them, such as a TextBox
   * for a lone 16 and a List for 17.
   */
  private static TextEntry entry(int type, String text, Object value) {
    TextEntry entry = new TextEntry();
    entry.type = (byte) type;
    entry.text = text;
    entry.maxSize = 20;
    entry.value = value;
    return entry;
  }

  private static ChoiceItem choice(int type, Object[] values) {
    ChoiceItem choice = new ChoiceItem();
    choice.type = (byte) type;
    choice.items = new String[] {"A", "B"};
    choice.values = values;
    return choice;
  }

  private static ScreenElement element(byte type, String label) {
    ScreenElement element = new ScreenElement();
    element.type = type;
    element.label = label;
    return element;
  }

  /**
   * MIDP offers no getter for a Displayable's commands, so this calls the emulator Displayable's
   * own non-public getCommands.
   */
  private static Vector<?> commands(Displayable displayable) throws Exception {
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    return (Vector<?>) getCommands.invoke(displayable);
  }

  @Test
  public void showsAFormWithOneItemAnElementAndDisposesTheScreenBefore() {
    Screen first = new Screen("First");
    first.addItem(ScreenElement.text("one"));
    first.showDefault();
    Screen screen = new Screen("All");
    screen.addItem(ScreenElement.text("hello"));
    screen.addItem(element(ScreenElement.IMAGE, "w2"));
    screen.addItem(element(ScreenElement.BUTTON, "Go"));
    screen.addItem(entry(1, "abc", null));
    screen.addItem(choice(9, null));
    screen.addItem(choice(11, null));
    screen.addCommand(ScreenElement.command("Ok", "ok"));
    // Showing this screen must release the displayable of the screen shown before it.
    Form form = (Form) screen.showDefault();
    assertSame(screen, Screen.current);
    assertNull(first.displayable);
    assertEquals("All", form.getTitle());
    // Each of the six items becomes one Form item, in the order they were added.
    assertEquals(6, form.size());
    assertEquals("hello", ((StringItem) form.get(0)).getText());
    assertEquals(2, ((ImageItem) form.get(1)).getImage().getWidth());
    assertEquals("XXXbuttonMIDP2NONPOLISHGo", ((StringItem) form.get(2)).getText());
    assertEquals("abc", ((TextField) form.get(3)).getString());
    assertEquals(2, ((ChoiceGroup) form.get(4)).size());
    assertEquals(2, ((ChoiceGroup) form.get(5)).size());
    assertEquals(Command.BACK, screen.commandObjects[0].getCommandType());
  }

  @Test
  public void selectOnAFullScreenListDispatchesTheEntryOrOpensACopyOfItsScreen() throws Exception {
    Screen child = new Screen("Child");
    child.addItem(choice(17, new Object[] {new Screen("Grandchild"), null}));
    Screen menu = new Screen("Menu");
    menu.addItem(choice(17, new Object[] {"pick", child}));
    List list = (List) menu.showDefault();
    assertEquals("Menu", list.getTitle());
    assertEquals("B", list.getString(1));
    list.setSelectedIndex(0, true);
    menu.commandAction(List.SELECT_COMMAND, list);
    // A String value is dispatched as the action, with the screen as obj1, the row text as obj3
    // and the row index as obj4.
    Object[] call = calls.next();
    assertEquals("pick", call[0]);
    assertSame(menu, call[2]);
    assertEquals("A", call[4]);
    assertEquals(0, call[5]);

    menu.enableTimeout();
    list.setSelectedIndex(1, true);
    menu.commandAction(List.SELECT_COMMAND, list);
    // A Screen value is not shown itself. A copy is shown instead, the menu is stored under its
    // parentKey, and the menu's displayable is released.
    Screen shown = Calls.after(menu);
    assertEquals("Child", shown.title);
    assertNotSame(child, shown);
    assertTrue(shown.displayable instanceof List);
    assertSame(menu, shown.getProperty(Screen.parentKey));
    assertNull(menu.displayable);
  }

  @Test
  public void commandsRunOnANewThreadAtMostOnceInTwoSeconds() throws Exception {
    Screen parent = new Screen("Parent");
    parent.parentDelegate = new CallbackThread(calls, "delegate");
    Screen screen = new Screen("Commands");
    screen.addCommand(ScreenElement.command("Go", "go"));
    screen.show(parent);
    // The cancel command records no call, since the first call seen is go.
    screen.commandAction((Command) screen.getProperty(Screen.cancelKey), screen.displayable);
    screen.commandAction(screen.commandObjects[0], screen.displayable);
    Object[] call = calls.next();
    assertEquals("go", call[0]);
    // The action runs on a thread of its own, not on the caller's thread.
    assertNotSame(Thread.currentThread(), call[1]);
    assertSame(screen, call[2]);
    screen.commandAction(screen.commandObjects[0], screen.displayable);
    // A second press right after the first is dropped.
    calls.none(300);

    // An Sa action goes to the parent's parentDelegate, with the rest of the string as obj2 and
    // the argument as obj3. A screen with no parent records nothing, since the next call is
    // direct.
    screen.performAction("Sa up", "p");
    call = calls.next();
    assertEquals("delegate", call[0]);
    assertEquals("up", call[3]);
    assertEquals("p", call[4]);
    new Screen("No parent").performAction("Sa up", "p");
    CallbackThread direct = new CallbackThread(calls, "direct");
    // The recorded obj2 is the passed callback object itself.
    screen.performAction(direct, null);
    assertSame(direct, calls.next()[3]);

    // When the handler throws, errorHandler receives the exception as obj1. The field is static,
    // so it is reset in finally to keep it from reaching later tests.
    CallbackThread.errorHandler = new CallbackThread(calls, "error");
    try {
      screen.performAction("throw", null);
      assertEquals("throw", calls.next()[0]);
      call = calls.next();
      assertEquals("error", call[0]);
      assertTrue(call[2] instanceof IllegalStateException);
    } finally {
      CallbackThread.errorHandler = null;
    }
  }

  @Test
  public void translatesThroughLocalElseDefaultDelegateAndLoadsImagesByName() {
    Screen screen = new Screen("Translate");
    assertEquals("hi", screen.translate("hi"));
    Screen.defaultDelegate = new CallbackThread(calls, "default:");
    try {
      // Calls answers action plus obj2, so the prefix shows which delegate translated; the local
      // delegate wins over the default.
      assertEquals("default:hi", screen.translate("hi"));
      screen.localDelegate = new CallbackThread(calls, "local:");
      assertEquals("local:hi", screen.translate("hi"));
    } finally {
      Screen.defaultDelegate = null;
    }
    // toImage loads a String as an image name, passes an Image through, and gives null for other
    // types.
    assertEquals(3, screen.toImage("w3").getWidth());
    Image blank = MidletUtil.getBlankImage();
    assertSame(blank, screen.toImage(blank));
    assertNull(screen.toImage(new Integer(1)));
  }

  @Test
  public void textEntryAndExclusiveChoiceEachHoldOneCommandForTheirValue() throws Exception {
    Screen screen = new Screen("Form");
    screen.addItem(entry(1, "", "act"));
    ChoiceItem choice = choice(8, new Object[] {"first", "second"});
    screen.addItem(choice);
    screen.showDefault();
    // The text entry's value becomes commandItems[0], and its command is added to the form.
    assertEquals("act", screen.commandItems[0].label);
    assertTrue(commands(screen.displayable).contains(screen.commandObjects[0]));
    screen.commandAction(screen.commandObjects[0], screen.displayable);
    Object[] call = calls.next();
    assertEquals("act", call[0]);
    assertSame(screen, call[2]);

    ChoiceGroup group = (ChoiceGroup) choice.uiElement;
    group.setSelectedIndex(1, true);
    // Changing the exclusive choice rewrites its single command item with the selected value
    // instead of adding another.
    screen.itemStateChanged(group);
    assertEquals("second", screen.commandItems[1].value);
    group.setSelectedIndex(0, true);
    screen.itemStateChanged(group);
    assertEquals(2, screen.commandItems.length);
    assertEquals("first", screen.commandItems[1].value);
    Vector<?> shown = commands(screen.displayable);
    // The form now holds three commands, the choice's among them; showing the screen again gives
    // two.
    assertEquals(3, shown.size());
    assertTrue(shown.contains(screen.commandObjects[1]));
    assertEquals(2, commands(screen.showDefault()).size());
  }

  @Test
  public void aLoneFullScreenTextEntryIsATextBoxThatIsReadBack() {
    Screen screen = new Screen("Title");
    TextEntry entry = entry(16, "old", null);
    screen.addItem(entry);
    TextBox box = (TextBox) screen.showDefault();
    assertEquals("Title", box.getTitle());
    assertEquals("old", box.getString());
    box.setString("new");
    // readValue copies the box's text back into the entry.
    entry.readValue();
    assertEquals("new", entry.text);
    entry.text = null;
    // A null text is shown as an empty box.
    assertEquals("", ((TextBox) screen.showDefault()).getString());
  }
}
