package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextEntry extends ScreenElement {
  public String text;
  public String label2;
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
    dest.label2 = label2;
    dest.text = text;
  }
  public Item createItem(final Screen form) {
    if(type == 1) {
      TextField tf = new TextField(label2,text,maxSize,constraints);
      // String concatenation turns label into the input-mode name whatever its type.
      tf.setInitialInputMode("" + label);
      return tf;
    }
    // Types other than 1 have no inline editor, so a single-space placeholder keeps the form slot
    // filled.
    return new StringItem(null," ");
  }
  public Displayable createScreen(final Screen form) {
    if(type != 16) {
      return new Form("Text Entry");
    }
    // A type 16 entry fills the whole screen, so it takes its title and style from the owning
    // Screen.
    label2 = form.title;
    style = form.mode;
    return new TextBox(label2,text,maxSize,constraints);
  }
  public void onShow(Screen form) {
    form.addCommand(value, this);
  }
  public boolean isScreenType() {
    if(type == 16) return true;
    return false;
  }
  public ScreenElement readValue() {
    // Nothing is bound before an item or screen is created, so the stored text is kept.
    if(uiElement == null) return this;
    if(type == 16) {
      text = ((TextBox) uiElement).getString();
      return this;
    }
    if(type == 1) {
      TextField tf = (TextField) uiElement;
      if(tf == null) return this;
      text = tf.getString();
      // Later readers always get a string, never null.
      if(text == null) text = "";
    }
    return this;
  }
}
