/*
 * Holds static entry points that instrumented code calls with a probe class, the receiver and
 * sometimes one extra argument. Each entry point hands these to one InterceptorHandler method,
 * taken from the public static handler field. Every method follows the same steps: copy the field
 * to a local, return when it is null, call the handler inside a try, and pass any Throwable to
 * that same handler's handleThrowable. The field is the only state, so installing or removing a
 * handler is a plain assignment to it.
 */
package com.zendeno.agent.probe.interceptor;

import java.util.Collection;

/**
 * Static entry points that forward to the installed handler, if any, and report failures back to it.
 */
public class InterceptorBridge {

  /**
   * Installed handler. While it is null, every entry point below returns without doing anything.
   */
  public static InterceptorHandler handler;

  /**
   * Each entry point passes its arguments to the handler method that ExecutorTarget's hook in the
   * same place calls. Anything the handler throws goes to handleThrowable instead of the
   * instrumented caller.
   */
  public static void enterProbe(Class probeClass, Object thisObject) throws Throwable {
    // The field is read once so that the null check and the call use the same handler even if the
    // field is reassigned meanwhile.
    InterceptorHandler current = handler;
    // A null handler means none is installed, so the call is dropped. No handler method runs and
    // nothing is reported, even for calls made before installation.
    if (current == null)
      return;

    try {
      // The entry point name and the handler method need not match: enterProbe goes to enterCall.
      current.enterCall(probeClass, thisObject);
    } catch (Throwable t) {
      // Failures are reported to the handler and not rethrown, so instrumented code keeps running
      // when a probe fails.
      current.handleThrowable(t);
    }
  }

  /**
   * The names here do not follow the handler methods they reach: beginCall calls exitCall, endCall
   * calls exitSchedule, and so on. Check the call in each body before rewiring a hook.
   */
  public static void beginCall(Class probeClass, Object thisObject) throws Throwable {
    // Each entry point reads the field on its own. If the handler is reassigned between an enter
    // and its matching exit, the two calls go to different handlers.
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.exitCall(probeClass, thisObject);
    } catch (Throwable t) {
      // If handleThrowable itself throws, nothing catches it here, and that Throwable leaves
      // through the declared throws Throwable into the instrumented caller.
      current.handleThrowable(t);
    }
  }

  /**
   * The extra arg goes on as a plain Object to a three-argument handler method. Only
   * resumeProbeWithValues narrows its argument's type before forwarding.
   */
  public static void enterProbeWithArg(Class probeClass, Object thisObject, Object arg) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.enterSchedule(probeClass, thisObject, arg);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  public static void endCall(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.exitSchedule(probeClass, thisObject);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  public static void beginCallWithArg(Class probeClass, Object thisObject, Object arg) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.enterExecute(probeClass, thisObject, arg);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  public static void exitProbe(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.exitExecute(probeClass, thisObject);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  public static void endCallWithArg(Class probeClass, Object thisObject, Object arg) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.enterSubmit(probeClass, thisObject, arg);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  /**
   * beginBlock reaches exitSubmit, and endBlock reaches enterStart. The bridge tracks no order
   * between enter and exit calls, so any pairing depends on the handler and the callers.
   */
  public static void beginBlock(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.exitSubmit(probeClass, thisObject);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  public static void endBlock(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.enterStart(probeClass, thisObject);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  public static void beginBlockWithArg(Class probeClass, Object thisObject, Object arg) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.enterDisplayExec(probeClass, thisObject, arg);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  public static void beginSpan(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.exitDisplayExec(probeClass, thisObject);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  /**
   * endSpan calls enterDispatchInvocationEvent, and beginRequest calls the matching
   * exitDispatchInvocationEvent.
   */
  public static void endSpan(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.enterDispatchInvocationEvent(probeClass, thisObject);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  public static void beginRequest(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.exitDispatchInvocationEvent(probeClass, thisObject);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  /**
   * beginRequestWithArg and endRequest form the enterRepeat and exitRepeat pair. Only the enter
   * side carries the extra argument.
   */
  public static void beginRequestWithArg(Class probeClass, Object thisObject, Object arg) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.enterRepeat(probeClass, thisObject, arg);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  public static void endRequest(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.exitRepeat(probeClass, thisObject);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  /**
   * suspendProbe reaches enterRun and resumeProbe reaches exitRun, despite what their names
   * suggest.
   */
  public static void suspendProbe(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.enterRun(probeClass, thisObject);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  public static void resumeProbe(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.exitRun(probeClass, thisObject);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  /**
   * The values argument is typed Object but is cast to Collection before forwarding. Any other
   * type throws ClassCastException, which is then reported through handleThrowable.
   */
  public static void resumeProbeWithValues(Class probeClass, Object thisObject, Object values) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      // A null values argument passes the cast and reaches enterInvokeMany as null. Only a
      // non-null object that is not a Collection fails the cast here.
      current.enterInvokeMany(probeClass, thisObject, (Collection) values);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  public static void abortProbe(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      // abortProbe forwards to exitInvokeMany, the exit paired with resumeProbeWithValues. It
      // takes no values argument.
      current.exitInvokeMany(probeClass, thisObject);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }

  public static void finishProbe(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      // finishProbe forwards only to exitInitInvocationEvent. The handler's failure path is the
      // same as in every other entry point.
      current.exitInitInvocationEvent(probeClass, thisObject);
    } catch (Throwable t) {
      current.handleThrowable(t);
    }
  }
}
