/*
 * Static hooks forwarding process, processAsync and execute events to a shared CountDispatcher,
 * each guarded the same way. A hook reads probe once, returns when it is null, calls one probe
 * method inside a try and passes any Throwable to handleThrowable. process has enter, exit and
 * exception hooks, and processAsync has enter and exception hooks plus an exit hook that returns a
 * value. Two execute variants, numbered 0 and 1, share enterExecute and exitExecute and are told
 * apart only by that leading int.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.CountDispatcher;

/**
 * Forwards instrumented invocations to the probe.
 */
public final class PM36Callee
{
  /**
   * The Cassandra probe; its process hooks are woven into the functions of a node's Thrift
   * processors, and PM36JpTarget holds the hooks of the client's executes.
   */
  public static CountDispatcher probe;

  public static void __ejt_i_exit_process(Class p_klass) throws Throwable
  {
    // One read of the field keeps the null check and the call on the same probe instance under
    // concurrent reassignment.
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The process exit hook reports only the class, so the probe gets no result object here.
      l_probe.exitProcess(p_klass);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_process(Class p_klass, Object p_ref, Object p_ref1) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterProcess(p_klass, p_ref, p_ref1);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exception_process(Throwable p_ex, Class p_klass) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The exception is forwarded first, before the class, as in the processAsync exception hook.
      l_probe.exceptionProcess(p_ex, p_klass);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exception_processAsync(Throwable p_ex, Class p_klass) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exceptionProcessAsync(p_ex, p_klass);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_processAsync(Class p_klass, Object p_function, Object p_frameBuffer) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The function and frame buffer are forwarded uncast; the probe receives them in that order.
      l_probe.enterProcessAsync(p_klass, p_function, p_frameBuffer);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  /**
   * This is the only hook with a result. With no probe, or when the probe throws, p_callback is
   * returned unchanged; otherwise the probe's return value takes its place.
   */
  public static Object __ejt_i_exit_processAsync(Object p_callback, Class p_klass, Class p_declaringClass) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return p_callback;
    try
    {
      // Whatever exitProcessAsync returns, null included, becomes this hook's result.
      return l_probe.exitProcessAsync(p_callback, p_klass, p_declaringClass);
    } catch(Throwable t)
    { 
      l_probe.handleThrowable(t);
      // Falling back to the original argument gives the same result as when no probe is set.
      return p_callback;
     }
  }

  public static void __ejt_i_enter_execute_0(Class p_klass, Object p_descriptor, Object p_methodcall) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
          // The leading 0 selects this execute variant, and __ejt_i_exit_execute_0 passes the same
          // 0.
          l_probe.enterExecute(0, p_klass, p_descriptor, p_methodcall);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_execute_0(Class p_klass) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Null fills the last argument because the exit hook carries no result.
      l_probe.exitExecute(0, p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_execute_1(Class p_klass, Object p_descriptor, Object p_creationObject) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
          // Variant 1 forwards a creation object where variant 0 forwards a method call, through
          // the same enterExecute.
          l_probe.enterExecute(1, p_klass, p_descriptor, p_creationObject);
          return;
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_execute_1(Class p_klass) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Passes 1 to match __ejt_i_enter_execute_1.
      l_probe.exitExecute(1, p_klass, null);
      return;
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

}
