/*
 * Runs a named action of an ActionHandler, either on the caller's thread through the invoke
 * overloads or on a new thread through the start methods. Arguments reach a new thread through
 * static pending fields guarded by lock. Every instance shares these fields, so only one handoff
 * can be in flight at a time: startThread fills them and run empties them. Any failure in a
 * threaded call goes to errorHandler when one is set.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public final class CallbackThread implements Runnable {
  public ActionHandler handler;
  public String methodName;

  /**
   * When set, receives any Throwable thrown by a threaded call as its first argument, with no
   * displayable.
   */
  static public CallbackThread errorHandler = null;
  static public String pendingMethod = null;
  static public Displayable pendingDisplayable = null;
  static public Object pendingArg1 = null;
  static public Object pendingArg2 = null;
  static public Object pendingArg3 = null;
  static public Object pendingArg4 = null;
  static public Object pendingArg5 = null;
  /**
   * Guards all pending fields; a non-null pendingMethod means a started thread has not yet taken
   * its arguments.
   */
  static public Object lock = new Object();

  public CallbackThread(final ActionHandler handler, final String method) {
    this.handler = handler;
    this.methodName = method;
  }
  /**
   * The shorter overloads pass null for each argument they leave out, so the handler always
   * receives the same seven values.
   */
  public Object invoke(final Displayable displayable,final Object arg1,final Object arg2, final Object arg3, final Object arg4, final Object arg5) {
    return handler.handle(methodName, displayable, arg1, arg2, arg3, arg4, arg5);
  }
  public Object invoke(final Displayable displayable,final Object arg1,final Object arg2, final Object arg3,final Object arg4) {
    return handler.handle(methodName, displayable, arg1, arg2, arg3, arg4, null);
  }
  public Object invoke(final Displayable displayable,final Object arg1,final Object arg2) {
    return handler.handle(methodName, displayable, arg1, arg2, null, null, null);
  }
  public Object invoke(final Displayable displayable,final Object arg1) {
    return handler.handle(methodName, displayable, arg1, null, null, null, null);
  }
  public Object invoke() {
    return handler.handle(methodName, null, null, null, null, null, null);
  }

  public Thread start() {
    return startThread(null,null,null,null,null,null);
  }
  public Thread startWith(final Object arg1) {
    return startThread(null,arg1,null,null,null,null);
  }
  public Thread startThread(final Displayable displayable,final Object arg1,final Object arg2,final Object arg3,final Object arg4, final Object arg5) {
    Thread thread = null;
    // The lock is held from the wait through thread.start(). The new thread's run therefore blocks
    // until this method leaves the block, and it never reads half-written fields.
    synchronized(lock) {
      // wait until the previously started thread has picked up its arguments
      while (pendingMethod != null) {
        try {
          // wait releases the lock while sleeping; an interrupt is ignored and the loop checks the
          // slot again.
          lock.wait();
        } catch (InterruptedException ex) {
        }
      }
      pendingDisplayable = displayable;
      pendingArg1 = arg1;
      pendingArg2 = arg2;
      pendingArg3 = arg3;
      pendingArg4 = arg4;
      pendingArg5 = arg5;
      pendingMethod = methodName;
      thread = new Thread(this);
      thread.start();
    }
    return thread;
  }
  public void run() {
    String methodName = null;
    Displayable displayable = null;
    Object arg1 = null;
    Object arg2 = null;
    Object arg3 = null;
    Object arg4 = null;
    Object arg5 = null;
    // Copying and clearing in one locked block frees the slot. notifyAll then wakes any
    // startThread waiting for it, and clearing pendingMethod is what lets that caller proceed.
    synchronized(lock) {
      methodName = pendingMethod;
      displayable = pendingDisplayable;
      arg1 = pendingArg1;
      arg2 = pendingArg2;
      arg3 = pendingArg3;
      arg4 = pendingArg4;
      arg5 = pendingArg5;
      pendingDisplayable = null;
      pendingArg1 = null;
      pendingArg2 = null;
      pendingArg3 = null;
      pendingArg4 = null;
      pendingArg5 = null;
      pendingMethod = null;
      lock.notifyAll();
    }
    try {
      // A null name means run was reached without startThread filling the slot, for example when
      // this object was handed to a Thread directly.
      if(methodName == null) throw new RuntimeException("You are not following the comments at the top of Callback.java, and instantiating it as a thread");
      handler.handle(methodName, displayable, arg1, arg2, arg3, arg4, arg5);
    } catch (Throwable e) {
      if(errorHandler != null) {
        errorHandler.invoke(null,e);
      } else {
        e.printStackTrace();
      }
    }
  }
}
