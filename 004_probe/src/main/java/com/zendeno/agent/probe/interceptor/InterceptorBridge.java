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
   * Each entry point passes its arguments to the handler method of the same name. Anything the
   * handler throws goes to handleThrowable instead of the instrumented caller.
   */
  public static void enterProbe(Class probeClass, Object thisObject) throws Throwable {
    // The field is read once so that the null check and the call use the same handler even if the
    // field is reassigned meanwhile.
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.enterProbe(probeClass, thisObject);
    } catch (Throwable t) {
      // Failures are reported to the handler and not rethrown, so instrumented code keeps running
      // when a probe fails.
      handler.handleThrowable(t);
    }
  }

  public static void beginCall(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.beginCall(probeClass, thisObject);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void enterProbeWithArg(Class probeClass, Object thisObject, Object arg) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.enterProbeWithArg(probeClass, thisObject, arg);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void endCall(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.endCall(probeClass, thisObject);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void beginCallWithArg(Class probeClass, Object thisObject, Object arg) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.beginCallWithArg(probeClass, thisObject, arg);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void exitProbe(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.exitProbe(probeClass, thisObject);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void endCallWithArg(Class probeClass, Object thisObject, Object arg) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.endCallWithArg(probeClass, thisObject, arg);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void beginBlock(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.beginBlock(probeClass, thisObject);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void endBlock(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.endBlock(probeClass, thisObject);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void beginBlockWithArg(Class probeClass, Object thisObject, Object arg) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.beginBlockWithArg(probeClass, thisObject, arg);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void beginSpan(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.beginSpan(probeClass, thisObject);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void endSpan(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.endSpan(probeClass, thisObject);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void beginRequest(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.beginRequest(probeClass, thisObject);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void beginRequestWithArg(Class probeClass, Object thisObject, Object arg) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.beginRequestWithArg(probeClass, thisObject, arg);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void endRequest(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.endRequest(probeClass, thisObject);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void suspendProbe(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.suspendProbe(probeClass, thisObject);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void resumeProbe(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.resumeProbe(probeClass, thisObject);
    } catch (Throwable t) {
      handler.handleThrowable(t);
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
      current.resumeProbeWithValues(probeClass, thisObject, (Collection) values);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void abortProbe(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.abortProbe(probeClass, thisObject);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }

  public static void finishProbe(Class probeClass, Object thisObject) throws Throwable {
    InterceptorHandler current = handler;
    if (current == null)
      return;

    try {
      current.finishProbe(probeClass, thisObject);
    } catch (Throwable t) {
      handler.handleThrowable(t);
    }
  }
}
