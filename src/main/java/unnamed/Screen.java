/*
 * Describes a screen as ScreenElement items plus command elements and builds a MIDP Displayable
 * from them: a lone screen-type item becomes the whole screen, and anything else becomes a Form.
 * showScreen builds through the delegate or build, disposes screens being replaced, records the
 * static current screen and displays the result. Command presses pass a two-second throttle and go
 * to dispatch, which turns strings, CallbackThreads and other values into a CallbackThread started
 * with this screen's displayable. A Hashtable of properties links the screen to its parent, back
 * action and cancel command, and findDelegate climbs the parent links to find a parentDelegate.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

public final class Screen implements ActionHandler, CommandListener, ItemStateListener {

	/**
	 * The screen most recently shown by showScreen, shared by all screens.
	 */
	public static Screen current = null;

	/**
	 * When set, showScreen calls it instead of build and displays whatever Displayable it returns.
	 */
	public CallbackThread delegate = null;
	
	public String title = "";
		
	/**
	 * Handler for plain string actions in dispatch.
	 */
	public static ActionHandler defaultHandler = null;
	
	public int mode = 4|2|1; 
	
	public ScreenElement[] items;

	public ScreenElement[] commandItems;

	/**
	 * Fallback for translate when localDelegate is null.
	 */
	public static CallbackThread defaultDelegate;

	public CallbackThread localDelegate;
	
	/**
	 * Invoked at the start of build with the parent, the mode and the previous displayable.
	 */
	public CallbackThread preShowDelegate;
	
	/**
	 * Found by findDelegate, starting at this screen and moving up through parents.
	 */
	public CallbackThread parentDelegate; 
	
	public Displayable displayable = null;

	/**
	 * Index-parallel to commandItems. It stays null until build reaches command creation, which
	 * lets addCommand skip displayable updates before that point.
	 */
	public Command[] commandObjects = null;

	private Hashtable properties;
	
	/**
	 * Identity objects are used as property keys so they can never match an element key used by
	 * addCommand.
	 */
	public static final Object parentKey = new Object();

	public static final Object backKey = new Object();
	
	public static final Object cancelKey = new Object();
	
	/**
	 * The scrMode that show and showDefault pass on.
	 */
	public static Byte defaultType = new Byte((byte) 1);

	/**
	 * 0 means the next action is always allowed, -1 blocks all actions, and any other value is the
	 * time of the last accepted action.
	 */
	public long lastActionTime = 0;
	
	public Screen(String title) {
		this.title = title;
		items = new ScreenElement[0];
		commandItems = new ScreenElement[0];
	}

	// type of the only item if it builds a whole screen, otherwise -1
	public final byte getSingleType() {
		// With the base isScreenType, only type 0x12 passes, and that value equals both WIDE_TEXT
		// and LIST, so the result is 0x12; MENU or TEXT_PROPERTY can be returned only if an
		// element's isScreenType accepts them.
		if (items.length==1 && items[0].isScreenType()) { 
			byte type = items[0].type;
			if (type == ScreenElement.MENU) {
				return ScreenElement.MENU;
			} else if (type == ScreenElement.TEXT_PROPERTY) { 
				return ScreenElement.TEXT_PROPERTY;
			} else if (type == ScreenElement.LIST) {
				return ScreenElement.LIST;	
			}
		}
		return -1;
	}
	
	/**
	 * Items and commands are duplicated. Properties, displayable and commandObjects start empty,
	 * so the copy has no parent link until it is shown.
	 */
	public Screen(Screen other) {
		this.delegate = other.delegate;
		this.title = other.title;
		this.mode = other.mode;
		this.items = ScreenElement.copyAll(other.items);
		this.commandItems = ScreenElement.copyAll(other.commandItems);
		this.localDelegate = other.localDelegate;
		this.preShowDelegate = other.preShowDelegate;
		this.parentDelegate = other.parentDelegate;
	}

	public final void addItem(ScreenElement element) {
		items = appendElement(items, element);
	}

	// a no-op if a translate delegate is not specified
	public final String translate(String s) {
		// The delegate receives null, this screen and the text, and its result is cast to String.
		CallbackThread translateDelegate = this.localDelegate;
		if (translateDelegate == null) 
			translateDelegate = defaultDelegate;
		if (translateDelegate == null) 
			return s;
		return (String) translateDelegate.invoke(null, this, s);
	}

	/**
	 * An Image is returned as is, a String such as "logo" loads "logo.png" through
	 * MidletUtil.loadImage, and anything else yields null.
	 */
	public final Image toImage(Object imageSpec) {
		if (imageSpec instanceof Image) {
			return (Image) imageSpec;
		}
		if (imageSpec instanceof String) {
			String resourceName = (String) imageSpec;
			resourceName += ".png";
			return MidletUtil.loadImage(resourceName);
		} else {
			return null; 
		}
	}

	/**
	 * Only types from COMMAND (0x40) upward, such as COMMAND and CANCEL, are kept; ordinary items
	 * are ignored.
	 */
	public final void addCommand(ScreenElement item) {
		if (item.type < ScreenElement.COMMAND) return;
		commandItems = appendElement(commandItems, item);
	}

	/**
	 * Adds the command that dispatches value for source, in place of the one source added
	 * before. A value that is a command element is used as it is. Once build has created the
	 * commands, the new one appears on the displayable at once.
	 */
	public final void addCommand(Object value, ScreenElement source) {
		if (value == null) return;
		ScreenElement item;
		if (value instanceof ScreenElement && ((ScreenElement) value).type >= ScreenElement.COMMAND)
			item = (ScreenElement) value;
		else item = ScreenElement.command(value + "", value);
		// previous is the command stored under source. If it is not found, as on the first call,
		// index stays at commandItems.length and the new command is appended; otherwise the new
		// command replaces it in place.
		Object previous = getProperty(source);
		int index = commandItems.length;
		for (int i=0; i<commandItems.length; i++) {
			if (commandItems[i] == previous) index = i;
		}
		setProperty(source, item);
		if (index == commandItems.length) addCommand(item);
		else commandItems[index] = item;
		if (commandObjects == null) return;

		// usesForm is recomputed the same way build does it, so the new command gets the same back
		// or default kind as the others.
		boolean usesForm = false;
		for (int i=0; i<items.length; i++) {
			if (items[i].type == ScreenElement.TEXT_ENTRY) usesForm = true;
		}
		Command[] newObjects = new Command[commandItems.length];
		// When the command was appended, the new array is one longer and its last slot is null, so
		// nothing is removed before adding.
		System.arraycopy(commandObjects, 0, newObjects, 0, commandObjects.length);
		if (newObjects[index] != null) displayable.removeCommand(newObjects[index]);
		newObjects[index] = item.createCommand(usesForm, this);
		displayable.addCommand(newObjects[index]);
		commandObjects = newObjects;
	}
	
	/**
	 * A null array is treated as empty; the result is always a new array one longer, with item
	 * last.
	 */
	public final ScreenElement[] appendElement(ScreenElement[] array, ScreenElement item) {
		ScreenElement[] newItems;
		if (array == null) {
			newItems = new ScreenElement[1];
		} else {
			newItems = new ScreenElement[array.length+1];
			System.arraycopy(array, 0, newItems, 0, array.length);
		}
		newItems[newItems.length-1] = item;
		return newItems;
	}

	/**
	 * A null key is ignored, and a null value removes the key, because a Hashtable cannot store
	 * null.
	 */
	public final void setProperty(Object keyObject, Object value) {
		if (properties == null) properties = new Hashtable(9);
		if (keyObject == null) return;
		if (value == null) {
			removeProperty(keyObject);
			return;
		}
		properties.put(keyObject, value);
	}

	public final Object getProperty(Object keyObject) {
		if (properties == null) return null;
		if (keyObject == null) return null;
		return properties.get(keyObject);
	}

	public final void removeProperty(Object keyObject) {
		if (properties == null) return;
		properties.remove(keyObject);
	}
	
	/**
	 * Shows the screen with no parent, so no parent link is stored.
	 */
	public final Displayable showDefault() {
		return showScreen(null, defaultType);
	}

 	public final Displayable show(Object parentScreen) {
		return showScreen(parentScreen, defaultType);
	} 

	/**
	 * Without a delegate, showScreen calls this to create the displayable and its commands from
	 * items and commandItems.
	 */
	public final void build(Object parentScreen, Byte scrMode) {
		if (preShowDelegate != null) {
			preShowDelegate.invoke(null, this, parentScreen, scrMode, displayable); 
		}
		
		boolean usesForm = false;
		// commands added while building are created by the loop below
		commandObjects = null;
		
		// In the single-screen branch usesForm stays false, so COMMAND elements become default
		// commands rather than back commands.
		if (getSingleType() != -1) {
			displayable = items[0].buildScreen(this);
		} else {
			Form form = new Form(title);
			displayable = form;
			Vector textItems = new Vector(); // to call onShow after
			
			// for each element in the screen definition
			for (int i=0; i<items.length; i++) {
				form.append(items[i].buildItem(this));
				
				// put all text entry fields in a list, so we can call onShow after
				if (items[i].type == ScreenElement.TEXT_ENTRY) {
					usesForm = true;
					textItems.addElement(items[i]);
				}
			}

			// Text entries are told they are shown only after every item has been appended.
			// Elements of type TEXT_ENTRY must be TextEntry objects for this cast to work.
			for (int i=0; i<textItems.size(); i++) {
				((TextEntry)textItems.elementAt(i)).onShow(this);
			}
			
			form.setItemStateListener(this);
		}
		
		commandObjects = new Command[commandItems.length];
		
		// for each command definition
		for (int i=0; i<commandItems.length; i++) {
			Command command = commandItems[i].createCommand(usesForm, this);
			commandObjects[i] = command;
			if (command != null) {
				displayable.addCommand(command);
			}
		}
		
		// if there's only a single command, add a blank cancel command
		if (commandItems.length == 1 && commandItems[0].type == ScreenElement.COMMAND) {
			// This blank cancel command is stored under cancelKey so that commandAction can
			// recognise it and only re-enable actions.
			Command cancelCommand = MidletUtil.createCancelCommand(" ");
			displayable.addCommand(cancelCommand);
			setProperty(cancelKey, cancelCommand);
		}
		
		displayable.setCommandListener(this);
	}
	
	/**
	 * disableTimeout at the start and enableTimeout at the end block command actions while the
	 * screen is being built; afterwards the first action is accepted at once.
	 */
	public final Displayable showScreen(Object parentScreen, Byte scrMode) {
		disableTimeout();
		
		Screen parent = null;
		if (parentScreen instanceof Screen) parent = (Screen) parentScreen;
			
		// The parent link is written only for a non-null parent, so showing again without a parent
		// keeps the earlier link.
		if (parentScreen != null)
			setProperty(parentKey, parentScreen);

		if (delegate != null) {
			// use delegate if exists
			displayable = (Displayable) delegate.invoke(null, this, parentScreen, scrMode, displayable);
		} else {
			build(parentScreen, scrMode);
		}
		
		// The parent is disposed first. The old current screen is disposed only if it is neither
		// the parent, which was just disposed, nor this screen.
		if (parent != null && this != parent)
			parent.dispose();
		
		if (current != null && current != parent && this != current)
			current.dispose();
		
		current = this;
		
		MidletUtil.setScreen(displayable);
		enableTimeout();
		return displayable;
	}
	
	/**
	 * Normalizes the items and drops their UI references, runs any action stored under backKey,
	 * then releases the displayable.
	 */
	public final void dispose() {
		refreshItems(true);

		if (getProperty(backKey) != null)
			performAction(getProperty(backKey), null);

		displayable = null;
	} 

	public final void enableTimeout() {
		synchronized (this) {
			lastActionTime = 0;			
		}
	}

	public final void disableTimeout() {
		synchronized (this) {
			lastActionTime = -1;			
		}
	}
	
	/**
	 * Example: an action accepted at 10000 blocks the one at 11500, and the one at 12000 is
	 * accepted. After enableTimeout sets 0, any current time passes; after disableTimeout sets -1,
	 * nothing passes.
	 */
	public final boolean isActionAllowed() {
		long now = System.currentTimeMillis();
		boolean allowed = false;
		synchronized (this) {
			allowed = 
				(now >= (lastActionTime + 2000)) &&
				lastActionTime != -1;
			if (allowed) 
				lastActionTime = now;
		}
		return allowed;
	}
	
	public final void commandAction(Command command, Displayable d) {
		if (!isActionAllowed()) 
			return;
		
		// The implicit list selection is dispatched as "Si", which acts on the first ChoiceItem's
		// current selection.
		if (command == List.SELECT_COMMAND) {
			dispatch("Si", null, null);
			return;
		}

		// The blank cancel command only resets the throttle that isActionAllowed has just set.
		if (command == getProperty(cancelKey)) {
			enableTimeout();
			return;
		}
		
		// Every index holding this command object is dispatched, each with its element's value.
		for (int i=0; i<commandObjects.length; i++) {
			if (commandObjects[i] == command) {
				dispatch(commandItems[i].value, null, null);
			}
		}
	}
	
	/**
	 * The element whose built UI object changed gets its onShow hook called again.
	 */
	public final void itemStateChanged(Item item) {
		if (items == null) return; // if already disposed 
		for (int i=0; i<items.length; i++) {
			if (items[i].uiElement == item) items[i].onShow(this); 
		}
	}

	/**
	 * Checks the start screen first, then moves up through parentKey links while they hold
	 * Screens. It stops at the first non-null parentDelegate and logs a warning if none is found.
	 */
	public final CallbackThread findDelegate(Screen startScreen) {
		CallbackThread delegate = null;
		while (startScreen != null && delegate == null) {
			delegate = startScreen.parentDelegate;
			Object parent = startScreen.getProperty(parentKey);
			if (parent instanceof Screen) {
				startScreen = (Screen) parent;
			} else break;
		}

		if (delegate == null) {
			MidletUtil.logWarning("wm.m.u.ScreenDef", null, -1, "couldn't find delegate following all the way to top");
		}
					
		return delegate;
	}
	
	public final void performAction(Object action, Object param) {
		dispatch(action, param, null);
	}
	
	/**
	 * PREFIXLEN is 3, the length of "Sa ", including the space.
	 */
	private static final String SA_PREFIX = "Sa ";
	public static final int PREFIXLEN = SA_PREFIX.length();
	
	/**
	 * A string "Sa foo" goes to the found delegate with action "foo", "Si" re-dispatches the list
	 * selection, and any other string goes to defaultHandler. A CallbackThread is used as is, a
	 * Screen goes to this screen's own handle, and any other object goes to the found delegate.
	 */
	public final void dispatch(Object action, Object param, Object param2) {
		Object actionObject = null;
		
		if (action == null) return;
		
		if (action instanceof String) {
			String actionText = (String) action;

			if (actionText.startsWith(SA_PREFIX)) {
				actionObject = findDelegate(this);
				action = actionText.substring(PREFIXLEN); 
			} else if (actionText.equals("Si")) {
				// Needs a ChoiceItem on this screen, because getChoice returns null when there is
				// none.
				ChoiceItem item = getChoice(0);
				item.readValue();
				int selectedIndex = item.selectedIndex;
				
				Object actualObject = null;
				String actualText = null;
				
				// Example: selection 2 re-dispatches values[2] with items[2] and Integer 2. An
				// index past either array passes null for that part, and a null value makes the
				// nested dispatch do nothing.
				if (item.values != null && selectedIndex < item.values.length) 
					actualObject = item.values[selectedIndex];
				if (item.items != null && selectedIndex < item.items.length) 
					actualText = item.items[selectedIndex];
				
				dispatch(
					actualObject,
					actualText,
					new Integer(selectedIndex));
				return;
			} else {
				actionObject = new CallbackThread(defaultHandler, actionText);
			}
		} else if (action instanceof CallbackThread) {
			actionObject = action;
		} else if (action instanceof Screen) {
			actionObject = new CallbackThread(this, "the only action");
		} else {
			actionObject = findDelegate(this);
		}
		
		// with no delegate found, findDelegate has logged a warning and nothing runs
		if (actionObject == null) return;
		((CallbackThread) actionObject).startThread (displayable, this, action, param, param2, null);
	}

	/**
	 * Each item is replaced by the result of its normalize(). With last set, UI references are
	 * also cleared, so later itemStateChanged calls match nothing.
	 */
	public final Screen refreshItems(boolean last) {
		if (items != null) {
			for (int i=0; i<items.length; i++) {
				items[i] = items[i].normalize(); 
				if (last) {
					items[i].uiElement = null;
				}
			}
		}
		return this;
	}
	
	/**
	 * which counts only ChoiceItems: 0 is the first one, 1 skips one, and null is returned if
	 * there are fewer.
	 */
	public final ChoiceItem getChoice(int which) {
		for (int i=0; i<items.length; i++) {
			ScreenElement item = items[i]; 
			if (!(item instanceof ChoiceItem)) continue;
			if ((which--)!=0) continue; 
			return (ChoiceItem) item;
		}
		return null;
	}
	
	/**
	 * The action string is ignored. obj1 must be the parent Screen and obj2 the template, and the
	 * template is copied so that showing it never changes the template's own elements.
	 */
	public final Object handle(String action, Displayable parent, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5) {
		Screen parentScreen = (Screen) obj1;
		Screen template = (Screen) obj2;
		Screen result = new Screen(template); // dup them
		
		return result.show(parentScreen);
	}
	
}
