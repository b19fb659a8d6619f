/*
 * Declares one interception point on the SWT Display sleep method and supplies probe callbacks for
 * it, plus callbacks for thread naming, thread-status overriding and thread-start registration.
 * enterSleep and exitSleep mark the current thread as sleeping and then awake in LockManager. The
 * error exit reuses the normal exit, so the sleeping mark is cleared even when sleep throws, and
 * resetThreadStatusOnError reuses resetThreadStatus in the same way.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.Agent;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.probe.context.Intercept;
import com.zendeno.agent.probe.context.Intercepts;
import com.zendeno.agent.probe.context.TypeDescriptor;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;

/**
 * The annotation declares intercepts by name (setName, sleep, start) with priorities and type
 * descriptors, while getInterceptionMethods builds only the Display sleep target.
 */
@Intercepts({@Intercept(name="setName", priority=5120, exitTypes=TypeDescriptor.OBJECT, returnType=TypeDescriptor.VOID), @Intercept(name="sleep", returnType=TypeDescriptor.VOID), @Intercept(name="start", priority=6144)})
public class SwtDisplayInterceptor extends InterceptorProbe
{
  public static final String DISPLAY_CLASS_NAME = "org/eclipse/swt/widgets/Display";

  public InterceptionMethod[] getInterceptionMethods()
  {
    return new InterceptionMethod[] { new InterceptionMethodBuilder("org/eclipse/swt/widgets/Display", "sleep", "()Z", 256).withName("swtSleep") };
  }

  public void enterSleep(Class probeClass, Object thisObject)
  {
    LockManager.handleSleep(Thread.currentThread(), true);
  }

  public void exitSleep(Class probeClass, Object thisObject) {
    LockManager.handleSleep(Thread.currentThread(), false);
  }

  public void exitSleepOnError(Throwable exception, Class probeClass, Object thisObject) {
    exitSleep(probeClass, thisObject);
  }

  public void overrideThreadStatus(Class probeClass, Object thisObject) {
    Agent.setOverrideThreadStatus(2);
  }

  public void resetThreadStatus(Class probeClass, Object thisObject) {
    Agent.resetOverrideThreadStatus();
  }

  public void resetThreadStatusOnError(Throwable exception, Class probeClass, Object thisObject) {
    resetThreadStatus(probeClass, thisObject);
  }

  public void nameThread(Class probeClass, Thread thread, String threadName) {
    Agent.setThreadName(thread, threadName);
  }

  public void registerThreadStart(Class probeClass, Object thisObject) {
    Agent.registerThreadStart(thisObject);
  }
}
