package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.CountDispatcher;

/**
 * Forwards instrumented invocations to the probe.
 */
public final class PM36Callee
{
  /**
   * The Cassandra probe; PM36JpTarget holds the hooks that are woven.
   */
  public static CountDispatcher probe;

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
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_execute_0(Class p_klass) throws Throwable
  {
    CountDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitExecute(0, p_klass, null);
    } catch(Throwable t) { probe.handleThrowable(t); }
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
    } catch(Throwable t) { probe.handleThrowable(t); }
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
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

}
