/*
 * A base screen item: a type code, a label, a value and a style, plus the LCDUI object built for
 * it. buildItem and buildScreen create that object through the overridable createItem and
 * createScreen and keep it in uiElement. createCommand maps the command types to MIDP commands,
 * and duplicate, onShow, normalize and isScreenType are hooks that Screen calls and subclasses may
 * override.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class ScreenElement {

	/**
	 * text() sets 1; the other shown code only copies this value.
	 */
	public int style = 0;
	
	public static final byte ANY = -1;
	
	public static final byte TEXT = 0;
	
	public static final byte TEXT_ENTRY = 1;
	
	public static final byte IMAGE = 2;
	
	public static final byte BUTTON = 3;

	public static final byte TEXT_PROPERTY = 0x10;

	/**
	 * WIDE_TEXT and LIST are both 0x12, so a type comparison cannot tell them apart.
	 */
	public static final byte WIDE_TEXT = 0x12;

	public static final byte MENU = 0x11;

	public static final byte LIST = 0x12;
	
	/**
	 * Types from 0x40 upward are commands; Screen.addCommand keeps only these.
	 */
	public static final byte COMMAND = 0x40;

	public static final byte CANCEL = 0x41;
	
	public byte type = ANY;

	public Object label;
	
	public Object value;

	/**
	 * Set by buildItem or buildScreen and cleared by Screen.refreshItems(true); itemStateChanged
	 * matches changed items against it.
	 */
	public Object uiElement;

	/**
	 * The copy shares the label and value objects and does not take uiElement.
	 */
	public ScreenElement duplicate() {
		ScreenElement copy = new ScreenElement();
		copyTo(copy);
		return copy;
	}

	public final void copyTo(ScreenElement copy) {
		copy.label = label;
		copy.value = value;
		copy.type = type;
		copy.style = style;
	}

	/**
	 * A null array gives null; otherwise each element is copied through its own duplicate.
	 */
	public static final ScreenElement[] copyAll(ScreenElement[] items) {
		if (items == null) return null;
		ScreenElement[] copy = new ScreenElement[items.length];
		for (int i=0; i<items.length; i++) {
			copy[i] = items[i].duplicate();
		}
		return copy;
	}
		
	public final static ScreenElement text(String text) {
		ScreenElement element = new ScreenElement();
		element.type = TEXT;
		element.label = text;
		element.style = 1;
		return element;
	}
	
	public final static ScreenElement command(String text, Object commandParam) {
		ScreenElement element = new ScreenElement();
		element.type = COMMAND; 
		element.label = text;
		element.value = commandParam;
		return element;
	}
	
	/**
	 * Stores the built item so that Screen can match it in itemStateChanged.
	 */
	public final Item buildItem(Screen screen) {
		Item uiElement = createItem(screen);
		this.uiElement = uiElement;
		return uiElement;
	}

	/**
	 * TEXT is translated through the screen, IMAGE loads its label through toImage, and any other
	 * type gets a placeholder StringItem.
	 */
	public Item createItem(Screen screen) {
		switch (type) {
		case TEXT: {
			String text = screen.translate(label + "");
			return new StringItem(null, text);
		} 
		case IMAGE:
			return new ImageItem(null, 
					screen.toImage(label), 
					ImageItem.LAYOUT_DEFAULT,
					"");
		case BUTTON:
			return new StringItem(null, "XXXbuttonMIDP2NONPOLISH" + label); 
		default:
			return new StringItem(null, " ");  
		}
	}
	
	public final Displayable buildScreen(Screen screen) {
		Displayable uiElement = createScreen(screen);
		this.uiElement = uiElement;
		return uiElement;
		
	}

	/**
	 * The base version returns an empty Form; Screen uses this result as the whole displayable
	 * when this element is the only, screen-type item.
	 */
	public Displayable createScreen(Screen screen) {
		return new Form("Information");
	}

	public boolean isScreenType() {
		if (type == WIDE_TEXT) return true;
		return false;
	}
	
	/**
	 * CANCEL gives a cancel command. COMMAND gives a back command on a Form with a text entry and
	 * a default command otherwise. Any other type gives an OK command labelled "Stop" with
	 * priority 0.
	 */
	public final Command createCommand(boolean usesForm, Screen screen) {
		if (type == CANCEL) {
			return MidletUtil.createCancelCommand(label + "");
		} else if (type == COMMAND && usesForm) { // if is a form with at least one text entry field
			return MidletUtil.createBackCommand(label + "");
		} else if (type == COMMAND) {
			return MidletUtil.createDefaultCommand(label + "");
		} 
		else {
			return new Command("Stop", 
					Command.OK, 
					0);
		}
	}

	/**
	 * Called after a Form is built and again when this element's item changes; the base version
	 * does nothing.
	 */
	public void onShow(Screen screen) {
		
	}

	/**
	 * Screen.refreshItems stores the returned element in place of this one; the base version keeps
	 * the element unchanged.
	 */
	public ScreenElement normalize() {
		return this;
	}
	
}
