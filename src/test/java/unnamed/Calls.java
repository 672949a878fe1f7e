package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;

/**
 * Records each call as {action, thread, obj1, obj2, obj3, obj4}, answers action + obj2, and
 * throws for "throw".
 */
final class Calls implements ActionHandler {
  private final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

  public Object handle(String action, Displayable parent, Object obj1, Object obj2, Object obj3, Object obj4, Object obj5) {
    calls.add(new Object[] {action, Thread.currentThread(), obj1, obj2, obj3, obj4});
    if ("throw".equals(action)) throw new IllegalStateException(action);
    return action + obj2;
  }

  Object[] next() throws InterruptedException {
    Object[] call = calls.poll(10, TimeUnit.SECONDS);
    assertNotNull("no call came", call);
    return call;
  }

  void none(long millis) throws InterruptedException {
    assertNull(calls.poll(millis, TimeUnit.MILLISECONDS));
  }

  /** Waits until a screen other than shown is current. */
  static Screen after(Screen shown) throws InterruptedException {
    for (int i = 0; i < 100 && Screen.current == shown; i++) Thread.sleep(100);
    return Screen.current;
  }
}
