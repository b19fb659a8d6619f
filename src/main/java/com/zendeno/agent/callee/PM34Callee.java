/*
 * Forwards remoting hooks to the RemoteCallInterceptor in the static probe field, and does nothing
 * while that field is null. Each hook copies the field to a local, makes one forwarding call
 * inside a try and passes any Throwable to handleThrowable. Enter and exit hooks form pairs:
 * wlLookup calls suppressTracking and then resumeTracking, jbServer and jbServer11 call
 * enterFromArguments and exitFromArguments, the client sends and jbClient variants call
 * enterCallSite and exitCallSite keyed by a name literal, and wlServer calls enterRemoteCall and
 * exitRemoteCall. wlWriteMsgAbbrevs makes a single call with no exit partner.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.interceptor.RemoteCallInterceptor;

/**
 * Forwards instrumented remoting calls to the probe.
 */
public final class PM34Callee
{
  /**
   * A null probe disables every hook in this class. Each hook reads the field once into a local
   * before checking it.
   */
  public static RemoteCallInterceptor probe;

  /**
   * Exit hooks get only the class. Nothing from the matching enter hook is passed back through
   * them.
   */
  public static void __ejt_i_exit_wlLookup(Class p_klass) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    // Whatever the interceptor throws goes to handleThrowable. Only a throw from handleThrowable
    // itself can leave the hook, which the throws Throwable clause permits.
    try
    {
      // This is the counterpart of suppressTracking in the enter hook. The null fills the second
      // argument because the exit hook receives nothing but the class.
      l_probe.resumeTracking(p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_wlLookup(Class p_klass, Object p_url) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The lookup URL is the only value forwarded. Tracking stays suppressed until the exit hook
      // calls resumeTracking.
      l_probe.suppressTracking(p_klass, p_url);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  /**
   * jbServer11 and jbClient11 are separate hooks from jbServer and jbClient. They forward to the
   * same interceptor methods.
   */
  public static void __ejt_i_enter_jbServer11(Class p_klass, Object p_this, Object p_dispatcher) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The single dispatcher is wrapped in a one-element array so this hook reaches the same
      // enterFromArguments that jbServer calls with its params array. For example, a dispatcher d
      // arrives as {d}, with p_this as the second argument in place of jbServer's dispatcher.
      l_probe.enterFromArguments(p_klass, p_this, new Object[] {p_dispatcher});
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_jbServer11(Class p_klass) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitFromArguments(p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_jbClient(Class p_klass) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The key "jbClient" must match the literal passed to enterCallSite in
      // __ejt_i_enter_jbClient.
      l_probe.exitCallSite("jbClient", p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_jbClient(Class p_klass, Object p_socketstr, Object p_port) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The socket string takes the message position of enterCallSite, so the interceptor sees it
      // where the send hooks pass their message.
      l_probe.enterCallSite("jbClient", p_klass, p_socketstr);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  /**
   * sendOneWay, sendReceive and sendAsync share enterClientSend and exitClientSend. They are
   * distinguished only by the name string, so each enter and exit pair must use the same literal.
   */
  public static void __ejt_i_enter_client_sendOneWay(Class p_klass, Object p_message) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterCallSite("sendOneWay", p_klass, p_message);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_client_sendOneWay(Class p_klass) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitCallSite("sendOneWay", p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_client_sendReceive(Class p_klass, Object p_message) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterCallSite("sendReceive", p_klass, p_message);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_client_sendReceive(Class p_klass) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitCallSite("sendReceive", p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_jbClient11(Class p_klass) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // "jbClient11" is a separate key from "jbClient", so this pair is told apart from jbClient
      // even though both go through enterCallSite and exitCallSite.
      l_probe.exitCallSite("jbClient11", p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_jbClient11(Class p_klass, Object p_socketstr, Object p_port) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterCallSite("jbClient11", p_klass, p_socketstr);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_client_sendAsync(Class p_klass, Object p_message) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterCallSite("sendAsync", p_klass, p_message);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_client_sendAsync(Class p_klass) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitCallSite("sendAsync", p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_wlServer(Class p_klass) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // This closes the call that __ejt_i_enter_wlServer opened through enterRemoteCall.
      l_probe.exitRemoteCall(p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_wlServer(Class p_klass, Object p_exporter, Object p_channel) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The exporter and channel are passed in the order received.
      l_probe.enterRemoteCall(p_klass, p_exporter, p_channel);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_jbServer(Class p_klass, Object p_dispatcher, Object p_params) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // p_params must be an Object[]. Any other type raises ClassCastException inside the try,
      // while null passes the cast.
      l_probe.enterFromArguments(p_klass, p_dispatcher, (Object[]) p_params);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_jbServer(Class p_klass) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // This is the same exit call as jbServer11's, so both server variants end the same way in
      // the interceptor.
      l_probe.exitFromArguments(p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_wlWriteMsgAbbrevs(Class p_klass, Object p_this, Object p_out) throws Throwable
  {
    RemoteCallInterceptor l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Unlike the paired hooks, this one has no exit hook, so writeRemoteCallSite runs once per
      // call with the receiver and the output object.
      l_probe.writeRemoteCallSite(p_klass, p_this, p_out);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

}
