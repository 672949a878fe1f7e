package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The example MIDlet: a main menu whose "Locate" entry shows one GPS fix and whose "Note" entry
 * shows back what was typed.
 */
public final class ExampleMidlet extends MIDlet implements ActionHandler {
  private Screen menu;

  protected void startApp() {
    if(menu == null) {
      MidletUtil.initialize(this);
      TextEntry entry = new TextEntry();
      entry.type = ScreenElement.TEXT_ENTRY;
      entry.caption = "Note";
      entry.maxSize = 64;
      entry.value = ScreenElement.command("Show", "note");
      Screen note = new Screen("Note");
      note.addItem(entry);

      ChoiceItem list = new ChoiceItem();
      list.type = ScreenElement.MENU;
      list.items = new String[] {"Locate", "Note"};
      list.values = new Object[] {"locate", note};
      menu = new Screen("Example");
      menu.addItem(list);
      menu.addCommand(ScreenElement.command("Exit", "exit"));
    }
    Screen.defaultHandler = this;
    invokeAll(MidletUtil.pendingCommands);
    menu.showDefault();
  }

  protected void pauseApp() {
    invokeAll(MidletUtil.pendingAlerts);
  }

  protected void destroyApp(boolean unconditional) {
    invokeAll(MidletUtil.pendingScreens);
  }

  private static void invokeAll(Vector handlers) {
    for(int i=0;i<handlers.size();i++) {
      ((CallbackThread) handlers.elementAt(i)).invoke();
    }
  }

  /**
   * Actions of the example's screens. obj1 is the Screen that dispatched the action; for "fix",
   * the GPS callback, obj2 is FIX, TMO or ERR and obj3 the GpsFix.
   */
  public Object handle(String action, Displayable parent, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5) {
    if("locate".equals(action)) {
      GpsTracker.getInstance().handle("Sc", parent, new CallbackThread(this, "fix"), new Integer(30000));
    } else if("fix".equals(action)) {
      showResult(obj2 + "", ((GpsFix) obj3).format(true));
    } else if("note".equals(action)) {
      TextEntry entry = (TextEntry) ((Screen) obj1).items[0];
      entry.readValue();
      showResult("Note", entry.text);
    } else if("menu".equals(action)) {
      menu.showDefault();
    } else if("exit".equals(action)) {
      destroyApp(true);
      notifyDestroyed();
    }
    return null;
  }

  private void showResult(String title, String text) {
    Screen result = new Screen(title);
    result.addItem(ScreenElement.text(text));
    result.addCommand(ScreenElement.command("Back", "menu"));
    result.showDefault();
  }
}
