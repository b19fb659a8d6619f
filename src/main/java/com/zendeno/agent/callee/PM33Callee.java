/*
 * Static hooks that forward web service events to a shared ProbeDispatcher: dispatch and port
 * creation, invoke variants, HTTP execution, transport setup, fiber runs, handler calls and Axis
 * execution. Every method follows one pattern. It reads the static probe once, returns if it is
 * null, calls one probe method inside a try and hands any Throwable to handleThrowable. Most hooks
 * come in enter/exit pairs, and createDispatch and getPort also have an exception hook. Exception
 * hooks take the Throwable first, and exit hooks that carry a result take that result first,
 * followed by the class and the receiver. Three invoke variants share enterInvoke and exitInvoke
 * and differ only in the name string they pass.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.ProbeDispatcher;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Web Services Probe
 */
public final class PM33Callee
{
  /**
   * Shared by all hooks in this class; while it is null every hook returns immediately without
   * calling anything.
   */
  public static ProbeDispatcher probe;

  public static void __ejt_i_enter_createDispatch(Class p_klass, Object p_this, Object p_inMessage) throws Throwable
  {
    // A single read keeps the null check and the call on the same instance, even if the field is
    // reassigned concurrently.
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // p_this must be a ProbeDispatcher.ServiceObject. The createDispatch and getPort hooks all
      // make this cast inside the try, so a receiver of another type ends in handleThrowable.
      l_probe.enterCreateDispatch(p_klass, (ProbeDispatcher.ServiceObject) p_this, p_inMessage);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exception_createDispatch(Throwable p_ex, Class p_klass, Object p_this) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The observed exception is forwarded unchanged as the first argument; only the receiver is
      // cast.
      l_probe.exceptionCreateDispatch(p_ex, p_klass, (ProbeDispatcher.ServiceObject) p_this);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_createDispatch(Object p_dispatch, Class p_klass, Object p_this) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Unlike the enter and exception hooks, p_this is forwarded uncast, and the created dispatch
      // object is passed first.
      l_probe.exitCreateDispatch(p_dispatch, p_klass, p_this);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_cxfInitAsync(Class p_klass, Object p_client, Object p_exchange) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // No exit or exception hook for cxfInitAsync appears in this class, so the probe sees only
      // the entry.
      l_probe.enterCxfInitAsync(p_klass, p_client, p_exchange);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_invokeAsync(Class p_klass, Object p_message) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The literal names the variant, so one enterInvoke/exitInvoke pair serves invokeAsync,
      // invokeOneWay and invoke. Each exit hook passes the same string as its enter hook.
      l_probe.enterInvoke("invokeAsync", p_klass, p_message);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_invokeAsync(Class p_klass) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Exit hooks have no result to report, so null fills the last argument.
      l_probe.exitInvoke("invokeAsync", p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_executeHttp(Class p_klass, Object p_request, Object p_httpClient) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Only an entry hook exists for executeHttp; the request and client objects are forwarded
      // untyped.
      l_probe.enterExecuteHttp(p_klass, p_request, p_httpClient);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_initClientTransport(Class p_klass, Object p_endpoint, Object p_trackingMap) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The tracking map is cast to a raw Map inside the try, so a non-Map argument goes to
      // handleThrowable.
      l_probe.enterInitClientTransport(p_klass, p_endpoint, (Map) p_trackingMap);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_javaFiberRunInternal(Class p_klass, Object p_fiber) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Paired with __ejt_i_exit_javaFiberRunInternal, which forwards only the class.
      l_probe.enterJavaFiberRunInternal(p_klass, p_fiber);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_javaFiberRunInternal(Class p_klass) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitJavaFiberRunInternal(p_klass);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_invocationHandler(Class p_klass, Object p_proxy, Object p_args, Object p_method) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // p_method is cast to java.lang.reflect.Method; the proxy and argument array stay as Object.
      l_probe.enterInvocationHandler(p_klass, p_proxy, p_args, (Method) p_method);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_invocationHandler(Class p_klass) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Closes __ejt_i_enter_invocationHandler, with null as the last argument.
      l_probe.exitInvocationHandler(p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_handle(Class p_klass) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Matches __ejt_i_enter_handle below; the order of methods in the class has no effect on how
      // they are called.
      l_probe.exitHandle(p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_handle(Class p_klass, Object p_envelope, Object p_out) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The envelope and output object are forwarded as given, with no cast.
      l_probe.enterHandle(p_klass, p_envelope, p_out);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_axisExecute(Class p_klass, Object p_httpClient, boolean p_block) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The boolean is passed through as it arrives and is the only primitive argument in this
      // class.
      l_probe.enterAxisExecute(p_klass, p_httpClient, p_block);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_axisExecute(Class p_klass) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Paired with __ejt_i_enter_axisExecute.
      l_probe.exitAxisExecute(p_klass);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_axisNonBlocking(Class p_klass, Object p_request) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Paired with __ejt_i_exit_axisNonBlocking, which receives only the class.
      l_probe.enterAxisNonBlocking(p_klass, p_request);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_axisNonBlocking(Class p_klass) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitAxisNonBlocking(p_klass);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_invoke_invokeOneWay(Class p_klass, Object p_message) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Uses the shared enterInvoke with the one-way name; its exit counterpart passes
      // "invokeOneWay" as well.
      l_probe.enterInvoke("invokeOneWay", p_klass, p_message);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_invoke_invokeOneWay(Class p_klass) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitInvoke("invokeOneWay", p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_javaProcessAsync(Class p_klass, Object p_response, Object p_this) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Only an entry hook exists for javaProcessAsync; the response and receiver are forwarded
      // uncast.
      l_probe.enterJavaProcessAsync(p_klass, p_response, p_this);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_getPort(Class p_klass, Object p_this, Object p_args, Object p_port) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Besides the receiver cast, p_port is cast to Class, so both casts can end in
      // handleThrowable.
      l_probe.enterGetPort(p_klass, (ProbeDispatcher.ServiceObject) p_this, p_args, (Class) p_port);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exception_getPort(Throwable p_ex, Class p_klass, Object p_this) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The exception comes first, mirroring __ejt_i_exception_createDispatch.
      l_probe.exceptionGetPort(p_ex, p_klass, (ProbeDispatcher.ServiceObject) p_this);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_getPort(Object p_proxy, Class p_klass, Object p_this) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The returned proxy is passed first and the receiver stays uncast; null fills the fourth
      // argument.
      l_probe.exitGetPort(p_proxy, p_klass, p_this, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_invoke_invoke(Class p_klass, Object p_message) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // The plain invoke variant of the shared enterInvoke call.
      l_probe.enterInvoke("invoke", p_klass, p_message);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_invoke_invoke(Class p_klass) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Uses the same "invoke" literal as its enter hook, so the probe can match the pair.
      l_probe.exitInvoke("invoke", p_klass, null);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_enter_javaFiberRun(Class p_klass, Object p_process) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      // Paired with __ejt_i_exit_javaFiberRun; the process object is forwarded uncast.
      l_probe.enterJavaFiberRun(p_klass, p_process);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

  public static void __ejt_i_exit_javaFiberRun(Class p_klass) throws Throwable
  {
    ProbeDispatcher l_probe = probe;
    if (l_probe == null)
      return;
    try
    {
      l_probe.exitJavaFiberRun(p_klass);
    } catch(Throwable t) { l_probe.handleThrowable(t); }
  }

}
