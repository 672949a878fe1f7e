/*
 * Describes a text input and builds it either as a TextField on a form for TEXT_ENTRY or as a
 * full-screen TextBox for TEXT_PROPERTY. readValue copies the typed text back into text, and
 * onShow registers value as a command on the screen.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextEntry extends ScreenElement {
  public String text;
  public String caption;
  public int constraints;
  public short displayRows;
  public short maxSize;

  public ScreenElement duplicate() {
    TextEntry t = new TextEntry();
    copyInto(t);
    return t;
  }
  public void copyInto(TextEntry dest) {
    super.copyTo(dest);

    dest.maxSize = maxSize;
    dest.displayRows = displayRows;
    dest.constraints = constraints;
    dest.caption = caption;
    dest.text = text;
  }
  public Item createItem(final Screen screen) {
    if(type == TEXT_ENTRY) {
      TextField tf = new TextField(caption,text,maxSize,constraints);
      // The label field, turned into a string, names the initial input mode.
      tf.setInitialInputMode("" + label);
      return tf;
    }
    return new StringItem(null," ");
  }
  public Displayable createScreen(final Screen screen) {
    if(type != TEXT_PROPERTY) {
      // Any other type gets an empty placeholder form.
      return new Form("Text Entry");
    }
    caption = screen.title;
    style = screen.mode;
    return new TextBox(caption,text,maxSize,constraints);
  }
  public void onShow(Screen screen) {
    screen.addCommand(value, this);
  }
  public boolean isScreenType() {
    if(type == TEXT_PROPERTY) return true;
    return false;
  }
  /**
   * Reads back only when a widget exists. For TEXT_ENTRY a null string becomes empty, and other
   * types leave text as it was.
   */
  public ScreenElement readValue() {
    if(uiElement == null) return this;
    if(type == TEXT_PROPERTY) {
      text = ((TextBox) uiElement).getString();
      return this;
    }
    if(type == TEXT_ENTRY) {
      TextField tf = (TextField) uiElement;
      if(tf == null) return this;
      text = tf.getString();
      if(text == null) text = "";
    }
    return this;
  }
}
