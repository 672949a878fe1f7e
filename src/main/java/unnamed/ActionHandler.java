package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Top-level interface for dispatching actions identified by a string.
 */
public interface ActionHandler {
	/**
	 * Tries to execute an action identified by the first parameter.
	 * 
	 * @param action Identifier of the action
	 * @param parent The current <code>Displayable</code>
	 * @return The return value from the action
	 */
	public Object handle(String action, Displayable parent, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5);
}
