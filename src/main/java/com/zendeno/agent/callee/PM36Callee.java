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
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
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
      l_probe.exceptionProcess(p_ex, p_klass);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  /**
   * Exception hooks take the thrown Throwable first, then the class.
   */
  public static void __ejt_i_exception_processAsync(Throwable p_NotBoundException, Class p_klass) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exceptionProcessAsync(p_NotBoundException, p_klass);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_processAsync(Class p_klass, Object p_0, Object p_bean) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterProcessAsync(p_klass, p_0, p_bean);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  /**
   * This is the only hook with a result. With no probe, or when the probe throws, p_stub_Object is
   * returned unchanged; otherwise the probe's return value takes its place.
   */
  public static Object __ejt_i_exit_processAsync(Object p_stub_Object, Class p_GenericHomeObject, Class p_klass) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return p_stub_Object;
    try
    {
      return l_probe.exitProcessAsync(p_stub_Object, p_GenericHomeObject, p_klass);
    } catch(Throwable t)
    { 
      l_probe.handleThrowable(t);
      return p_stub_Object;
     }
  }

  public static void __ejt_i_enter_execute_0(Class p_klass, Object p_descriptor, Object p_methodcall) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
          // Index 0 pairs with the p_methodcall argument, and index 1 pairs with p_creationObject.
          // Each exit hook must pass the same index as its enter hook.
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
      l_probe.exitExecute(1, p_klass, null);
      return;
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

}
