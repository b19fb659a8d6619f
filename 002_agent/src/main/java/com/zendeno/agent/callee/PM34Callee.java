package com.zendeno.agent.callee;

import com.zendeno.agent.probe.appserver.RemotingProbe;

/**
 * Forwards instrumented remoting calls to the probe.
 */
public final class PM34Callee
{
  /**
   * A null probe disables every hook in this class. Each hook reads the field once into a local
   * before checking it.
   */
  public static RemotingProbe probe;

  /**
   * Exit hooks get only the class. Nothing from the matching enter hook is passed back through
   * them.
   */
  public static void __ejt_i_exit_wlLookup(Class p_klass) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitWlLookup(p_klass);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_wlLookup(Class p_klass, Object p_url) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterWlLookup(p_klass, p_url);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  /**
   * jbServer11 and jbClient11 are separate hooks from jbServer and jbClient. They forward to their
   * own probe methods.
   */
  public static void __ejt_i_enter_jbServer11(Class p_klass, Object p_0, Object p_dispatcher) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterJbServer11(p_klass, p_0, p_dispatcher);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_jbServer11(Class p_klass) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitJbServer11(p_klass);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_jbClient(Class p_klass) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitJbClient(p_klass);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_jbClient(Class p_klass, Object p_socketstr, Object p_port) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterJbClient(p_klass, p_socketstr, p_port);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  /**
   * sendOneWay, sendReceive and sendAsync share enterClientSend and exitClientSend. They are
   * distinguished only by the name string, so each enter and exit pair must use the same literal.
   */
  public static void __ejt_i_enter_client_sendOneWay(Class p_klass, Object p_message) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterClientSend("sendOneWay", p_klass, p_message);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_client_sendOneWay(Class p_klass) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitClientSend("sendOneWay", p_klass);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_client_sendReceive(Class p_klass, Object p_message) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterClientSend("sendReceive", p_klass, p_message);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_client_sendReceive(Class p_klass) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitClientSend("sendReceive", p_klass);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_jbClient11(Class p_klass) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitJbClient11(p_klass);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_jbClient11(Class p_klass, Object p_socketstr, Object p_port) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterJbClient11(p_klass, p_socketstr, p_port);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_client_sendAsync(Class p_klass, Object p_message) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterClientSend("sendAsync", p_klass, p_message);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_client_sendAsync(Class p_klass) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitClientSend("sendAsync", p_klass);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_wlServer(Class p_klass) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitWlServer(p_klass);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_wlServer(Class p_klass, Object p_exporter, Object p_channel) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterWlServer(p_klass, p_exporter, p_channel);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_jbServer(Class p_klass, Object p_dispatcher, Object p_params) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // p_params must be an Object[]. Any other type raises ClassCastException inside the try,
      // while null passes the cast.
      l_probe.enterJbServer(p_klass, p_dispatcher, (Object[]) p_params);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_jbServer(Class p_klass) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitJbServer(p_klass);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_wlWriteMsgAbbrevs(Class p_klass, Object p_out, Object p_0) throws Throwable
  {
    RemotingProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterWlWriteMsgAbbrevs(p_klass, p_out, p_0);
    } catch(Throwable t) { probe.handleThrowable(t); }
  }

}
