/*
 * Describes a list of choices with optional images, values and selection state, and turns it into
 * LCDUI widgets. Types 8 to 11 become a ChoiceGroup inside a form, and MENU becomes a full-screen
 * implicit List. The Screen supplies translation and image conversion while building, onShow
 * registers commands with the screen, and readValue copies the user's selection back from
 * uiElement into selectedIndex or selectedFlags. duplicate makes a copy with new arrays whose
 * elements are shared.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class ChoiceItem extends ScreenElement {
  /**
   * items sets the number of entries; images is read by the same index and may be shorter or null,
   * which leaves an entry without an image.
   */
  public String[] items;
  public Object[] images;
  public Object[] values;

  public int mode = 0;
  public boolean[] selectedFlags;
  /**
   * -1 selects nothing; for type 9, readValue fills selectedFlags instead of this.
   */
  public int selectedIndex = -1;
  public String caption;

  public ScreenElement duplicate() {
    ChoiceItem c = new ChoiceItem();
    copyInto(c);
    return c;
  }
  public void copyInto(ChoiceItem dest) {
    super.copyTo(dest);

    // Each array is copied into a new one, so changing the copy's arrays leaves this element's
    // arrays untouched.
    if(items != null) {
      dest.items = new String[items.length];
      System.arraycopy(items, 0,dest.items,0,items.length);
    }
    if(images != null) {
      dest.images = new Object[images.length];
      System.arraycopy(images, 0,dest.images,0,images.length);
    }
    if(values != null) {
      dest.values = new Object[values.length];
      System.arraycopy(values, 0,dest.values,0,values.length);
    }
    dest.mode = mode;
    if(selectedFlags != null) {
      dest.selectedFlags = new boolean[selectedFlags.length];
      System.arraycopy(selectedFlags, 0,dest.selectedFlags,0,selectedFlags.length);
    }
    dest.selectedIndex = selectedIndex;
    dest.caption = caption;
  }
  /**
   * Maps the element type to a Choice constant; any type outside 8 to 11 falls back to MULTIPLE.
   */
  static public final int toGroupType(byte t) {
    switch(t) {
      case 8: return Choice.EXCLUSIVE;
      case 9: return Choice.MULTIPLE;
      case 10: return Choice.POPUP;
      case 11: return Choice.IMPLICIT;
    }
    return Choice.MULTIPLE;
  }
  public Item createItem(final Screen screen) {
    if(type != 8 && type != 9 &&
        type != 10 && type != 11) {
      // Any other type gets a single-space placeholder item.
      return new StringItem(null," ");
    }
    int ctype = toGroupType(type);
    // A ChoiceGroup cannot be IMPLICIT, so a type 11 group is built as EXCLUSIVE.
    if(ctype == Choice.IMPLICIT) ctype = Choice.EXCLUSIVE;
    ChoiceGroup item = new ChoiceGroup(caption, ctype);
    fillGroup(item, screen);
    return item;
  }
  /**
   * Rewrites an existing group in place so it can be refreshed. Entry i is replaced, or appended
   * when the group is shorter, and trailing entries are deleted afterwards. For example, a group
   * of 5 refilled with 3 items gives extra = 2 and loses its last two entries. A null text becomes
   * a single space. Without a screen, text stays untranslated and no images are set.
   */
  public synchronized void fillGroup(final ChoiceGroup item,Screen screen) {
    for(int i=0;i<items.length;i++) {
      String text = items[i];
      if(text == null) text = " ";
      else if(screen != null) text = screen.translate(text);
      Image img = null;
      if(screen != null && images != null) {
        if(i < images.length) img = screen.toImage(images[i]);
      }
      // Deleting first and then checking the size again puts the new entry where the old one was,
      // or appends it when i was the last entry.
      if(item.size() > i) item.delete(i);
      if(item.size()>i)
        item.insert(i,text,img);
      else
        item.append(text, img);
      // Type 11 groups are built as EXCLUSIVE but keep the group's default selection.
      if(type != 11) {
        if(selectedIndex == i) item.setSelectedIndex(i, true);
        if(selectedFlags != null && selectedFlags[i]) {
          item.setSelectedIndex(i, true);
        }
      }
    }
    //Remove extra items
    final int extra = item.size() - items.length;
    for(int i=0;i<extra;i++) {
      item.delete(item.size() - 1);
    }
  }
  /**
   * Only MENU builds a real screen, and the element then takes the screen's title and mode as its
   * caption and style.
   */
  public Displayable createScreen(final Screen screen) {
    if(type != MENU) {
      return new Form(caption);
    }
    caption = screen.title;
    style = screen.mode;
    // Modes 0 and 7 are replaced by 18 on both the screen and this element.
    if(screen.mode == 0
       || screen.mode == 7) {
      screen.mode = 18;
      style = 18;
    }
    List screenList = new List(caption, Choice.IMPLICIT);
    for(int i=0;i<items.length;i++) {
      String text = items[i];
      if(text == null) text = " ";
      else text = screen.translate(text);
      Image img = null;
      if(images != null) {
        if(i < images.length) img = screen.toImage(images[i]);
      }
      int index = screenList.append(text, img);
      if(selectedIndex == i) screenList.setSelectedIndex(index, true);
      if(selectedFlags != null && selectedFlags[i]) {
        screenList.setSelectedIndex(index, true);
      }
    }
    return screenList;
  }
  public void onShow(Screen screen) {
    if(type == 9 && value != null) {
      screen.addCommand(value, this);
    }
    if(type == 8) {
      if(value == null) {
        //if there isn't a command set..create one based on the
        //selected choice
        ChoiceGroup group = (ChoiceGroup) uiElement;
        // With no command value, the command comes from values at the group's current selection,
        // so values must have an entry for every choice.
        screen.addCommand(values[group.getSelectedIndex()], this);
      } else {
        screen.addCommand(value, this);
      }
    }
  }
  public boolean isScreenType() {
    if(type == MENU) return true;
    return false;
  }
  public ScreenElement readValue() {
    if(uiElement instanceof List) {
      List list = (List) uiElement;
      selectedIndex = list.getSelectedIndex();
    } else if (uiElement instanceof ChoiceGroup) {
      ChoiceGroup group = (ChoiceGroup) uiElement;
      if(type == 9) {
        // A fresh array sized to the group, because getSelectedFlags needs one at least as long as
        // the group.
        selectedFlags = new boolean[group.size()];
        group.getSelectedFlags(selectedFlags);
      } else {
        selectedIndex = group.getSelectedIndex();
      }
    }
    return this;
  }
}
