/*
 * Static entry points that forward RMI connection, call and stream events to a shared
 * RmiCallProbe. Each method reads the static probe field once, returns at once when it is null,
 * and otherwise passes its arguments to exactly one probe method. Untyped Object parameters are
 * cast to Connection, Throwable, StreamRemoteCall or Method inside the try. Any Throwable from the
 * cast or the probe call goes to the probe's handleThrowable, so what leaves the hook depends on
 * that method. The dispatch and invoke hooks come in enter/exit pairs, and their exit hooks
 * receive only the class.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.RmiCallProbe;

import java.lang.reflect.Method;

import sun.rmi.transport.Connection;
import sun.rmi.transport.StreamRemoteCall;

/**
 * RMI-Probe
 */
public final class PM32Callee
{
  /**
   * Shared by every hook in this class. While it is null each hook returns without doing anything,
   * so assigning a probe turns forwarding on and clearing it turns forwarding off.
   */
  public static RmiCallProbe probe;

  public static void __ejt_i_enter_init(Class p_klass, Object p_this, Object p_connection, int p_idx) throws Throwable
  {
    // Copying the field once means the null check and the call use the same instance, even if
    // another thread reassigns probe in between; the same pattern repeats in every hook.
    RmiCallProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The cast sits inside the try, so an argument of another type surfaces as a
      // ClassCastException handed to handleThrowable.
      l_probe.recordConnection(p_klass, p_this, (Connection) p_connection, p_idx);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_logCallException(Class p_klass, Object p_this, Object p_ex) throws Throwable
  {
    RmiCallProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The exception object arrives as Object and is cast to Throwable here, so a non-Throwable
      // argument also ends in handleThrowable.
      l_probe.recordServerException(p_klass, p_this, (Throwable) p_ex);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_dispatch(Class p_klass, Object p_this, Object p_remoteCall, Object p_remoteRef) throws Throwable
  {
    RmiCallProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.enterServerCall(p_klass, p_this, p_remoteCall, p_remoteRef);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_dispatch(Class p_klass) throws Throwable
  {
    RmiCallProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Closes what __ejt_i_enter_dispatch opened; the exit hook has no result or exception to
      // pass, so the second argument is always null.
      l_probe.exitServerCall(p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_logCall(Class p_klass, Object p_this, Object p_methodArgs) throws Throwable
  {
    RmiCallProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.recordInvokedMethod(p_klass, p_this, p_methodArgs);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_executeCall(Class p_klass, Object p_call) throws Throwable
  {
    RmiCallProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Only this hook casts to StreamRemoteCall; the probe receives the call object before the
      // client call runs.
      l_probe.writeCallSiteHeader(p_klass, (StreamRemoteCall) p_call);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_tcpGetInputStream(Class p_klass, Object p_socket) throws Throwable
  {
    RmiCallProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.ensurePushbackStream(p_klass, p_socket);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_getOutputStream(Class p_klass, Object p_connection, boolean p_b) throws Throwable
  {
    RmiCallProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.wrapOutputStream(p_klass, p_connection, p_b);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_invoke(Class p_klass, Object p_proxy, Object p_args, Object p_method) throws Throwable
  {
    RmiCallProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // p_method is cast to java.lang.reflect.Method, while p_proxy and p_args are forwarded as
      // plain objects.
      l_probe.enterRemoteCall(p_klass, p_proxy, p_args, (Method) p_method);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_invoke(Class p_klass) throws Throwable
  {
    RmiCallProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Paired with __ejt_i_enter_invoke and, like the dispatch exit, passes null as the second
      // argument.
      l_probe.exitRemoteCall(p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_getInputStream(Class p_klass, Object p_connection) throws Throwable
  {
    RmiCallProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.wrapInputStream(p_klass, p_connection);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_releaseInputStream(Class p_klass, Object p_connection) throws Throwable
  {
    RmiCallProbe l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // On entry to releaseInputStream the probe gets the connection so it can read a server
      // header, unlike the other stream hooks, which wrap or prepare streams.
      l_probe.readServerHeader(p_klass, p_connection);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

}
