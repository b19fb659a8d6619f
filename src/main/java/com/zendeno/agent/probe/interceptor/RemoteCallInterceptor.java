/*
 * Carries a recorded call site across a remote call and resumes tracking on the receiving side. On
 * the sending side, enterCallSite stores the current call site in per-thread state.
 * writeRemoteCallSite or injectRemoteCallSite then serializes it into the outgoing message, either
 * as a prefixed abbreviation string or as a context-data map entry under REMOTE_CALL_KEY. On the
 * receiving side, enterRemoteCall or enterFromArguments parses it back into an InterceptionKey and
 * enters an interception method, whose handle stays in thread state until the matching exit method
 * closes it. Reflection accessors are resolved lazily on first use and cached in instance fields
 * shared across threads.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.InterceptionKey;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.reflect.FieldAccessor;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.agent.util.reflect.MethodAccessor;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;

public class RemoteCallInterceptor extends InterceptorProbe {

  // Key and prefix under which the serialized call site travels with the remote call
  private static final String REMOTE_CALL_KEY = "__ejt.rcs";

  /**
   * Write-path accessors: getAbbrevs on the output stream and addAbbrev(Object) on its
   * abbreviation holder, each resolved from the class of the first object seen and reused for
   * every later call.
   */
  private MethodAccessor getAbbrevsMethod;
  private MethodAccessor addAbbrevMethod;

  /**
   * Read-path accessors: getAbbrevs on the input stream and the abbrevs field of the returned
   * holder, resolved in the same lazy way as the write-path ones.
   */
  private MethodAccessor abbrevsGetter;
  private FieldAccessor abbrevsField;

  /**
   * getContextData on the invocation context, looked up only once a non-null context has been
   * seen.
   */
  private MethodAccessor contextDataGetter;

  /**
   * Holds the per-thread call site, interception handle and suppression flag; ThreadStateLocal
   * supplies a fresh ThreadState for each thread on its first get().
   */
  private ThreadLocal threadState = new ThreadStateLocal(this);

  /**
   * While suppressed is set, enterCallSite records no call site for this thread; resumeTracking
   * clears the flag again.
   */
  public void suppressTracking(Class probeClass, Object thisObject) {
    ((ThreadState)this.threadState.get()).suppressed = true;
  }

  public void resumeTracking(Class probeClass, Object thisObject) {
    ((ThreadState)this.threadState.get()).suppressed = false;
  }

  /**
   * Appends the current thread's call site to the outgoing message's abbreviations as
   * REMOTE_CALL_KEY followed by callSite.toRemoteString(), so extractCallSite on the receiver can
   * find it by prefix. Each missing piece ends the call silently: tracking off, no call site, a
   * null stream, a missing method or a null holder.
   */
  public void writeRemoteCallSite(Class probeClass, Object thisObject, Object msgAbbrevOutputStream) throws InvocationTargetException, IllegalAccessException {
    if (!isTracking()) {
      return;
    }
    ProbeHandler.CallSite callSite = ((ThreadState)this.threadState.get()).callSite;
    if (callSite == null) {
      return;
    }
    
    if (msgAbbrevOutputStream == null) {
      return;
    }

    // A lookup runs only while the accessor is null, so a result whose method is null is cached as
    // well, and every later call then returns at the next check.
    if (this.getAbbrevsMethod == null) {
      this.getAbbrevsMethod = FieldLookup.findMethod(msgAbbrevOutputStream.getClass(), "getAbbrevs", new Class[0]);
    }
    if (this.getAbbrevsMethod.method == null) {
      return;
    }

    Object messageAbbrevs = this.getAbbrevsMethod.method.invoke(msgAbbrevOutputStream);
    if (messageAbbrevs == null) {
      return;
    }

    if (this.addAbbrevMethod == null) {
      this.addAbbrevMethod = FieldLookup.findMethod(messageAbbrevs.getClass(), "addAbbrev", new Class[] { Object.class });
    }

    // For example, a call site whose remote string is S is written as the single entry
    // REMOTE_CALL_KEY + S.
    if (this.addAbbrevMethod.method != null)
      this.addAbbrevMethod.method.invoke(messageAbbrevs, new Object[] { REMOTE_CALL_KEY + callSite.toRemoteString() });
  }

  /**
   * Reads the abbrevs collection of the inbound stream's holder by reflection and returns the
   * first String entry that starts with REMOTE_CALL_KEY, parsed after the prefix is stripped.
   * Returns null when any step is missing or no entry matches.
   */
  private InterceptionKey extractCallSite(Object messageAbbrevInputStream)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException
  {
    if (messageAbbrevInputStream == null) {
      return null;
    }

    if (this.abbrevsGetter == null) {
      this.abbrevsGetter = FieldLookup.findMethod(messageAbbrevInputStream.getClass(), "getAbbrevs", new Class[0]);
    }
    if (this.abbrevsGetter.method == null) {
      return null;
    }

    Object messageAbbrevs = this.abbrevsGetter.method.invoke(messageAbbrevInputStream);
    if (messageAbbrevs == null) {
      return null;
    }

    if (this.abbrevsField == null) {
      this.abbrevsField = FieldLookup.lookupField(messageAbbrevs.getClass(), "abbrevs");
    }
    if (this.abbrevsField.field == null) {
      return null;
    }

    Object abbreviations = this.abbrevsField.field.get(messageAbbrevs);
    // The field value must be a Collection; anything else, including null, is treated as no call
    // site present.
    if (!(abbreviations instanceof Collection)) {
      return null;
    }

    for (Object abbreviation : (Collection<Object>) abbreviations) {
      // Non-String entries are skipped, because only strings can carry the prefix that
      // writeRemoteCallSite adds.
      if (abbreviation instanceof String) {
        String abbreviationStr = (String)abbreviation;

        if (abbreviationStr.startsWith(REMOTE_CALL_KEY)) {
          // Cutting exactly REMOTE_CALL_KEY.length() characters leaves the toRemoteString() text
          // that the sender appended.
          return InterceptionKey.parse(abbreviationStr.substring(REMOTE_CALL_KEY.length()));
        }
      }
    }

    return null;
  }

  /**
   * Receiving-side entry for streams written by writeRemoteCallSite: when a call site is found,
   * the interception method is entered and its handle is stored so that exitRemoteCall can close
   * it.
   */
  public void enterRemoteCall(Class probeClass, Object thisObject, Object messageAbbrevInputstream) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, NoSuchFieldException {
    if (!isTracking())
      return;

    InterceptionKey callsiteData = extractCallSite(messageAbbrevInputstream);
    if (callsiteData != null) {
      ThreadState ts = (ThreadState)this.threadState.get();
      ts.interceptionHandle = getInterceptorRecorder().getThreadManager().enterInterceptionMethod(callsiteData);
    }
  }

  /**
   * Closes whatever interception method the receiving-side entry opened on this thread, and does
   * nothing if none was opened.
   */
  public void exitRemoteCall(Class probeClass, Object thisObject)
  {
    exitCurrentMethod();
  }

  /**
   * Sending-side alternative to writeRemoteCallSite: puts the call site's remote string, without
   * the prefix, into the invocation context's context-data map under REMOTE_CALL_KEY.
   */
  public void injectRemoteCallSite(Class probeClass, Object thisObject, Object invocationContext) throws InvocationTargetException, IllegalAccessException
  {
    if (!isTracking()) {
      return;
    }
    ProbeHandler.CallSite callSite = ((ThreadState)this.threadState.get()).callSite;
    if (callSite == null) {
      return;
    }

    // The accessor stays null until a non-null context arrives, so a null context ends only this
    // call and does not block a later lookup.
    if ((this.contextDataGetter == null) && (invocationContext != null)) {
      this.contextDataGetter = FieldLookup.findMethod(invocationContext.getClass(), "getContextData", new Class[0]);
    }
    if ((this.contextDataGetter == null) || (this.contextDataGetter.method == null)) {
      return;
    }

    // The getter's result is cast to Map, and the put goes straight into that returned map.
    Map contextDataMap = (Map)this.contextDataGetter.method.invoke(invocationContext);
    if (contextDataMap == null) {
      return;
    }

    contextDataMap.put(REMOTE_CALL_KEY, callSite.toRemoteString());
  }

  /**
   * Receiving-side entry for calls whose last argument is a context-data map: it reads the string
   * under REMOTE_CALL_KEY, parses it and enters an interception method.
   */
  public void enterFromArguments(Class probeClass, Object thisObject, Object[] args)
    throws InvocationTargetException, IllegalAccessException
  {
    if (!isTracking())
      return;

    if ((args == null) || (args.length <= 0)) {
      return;
    }

    // Only the last argument is checked; a map passed in any other position is ignored.
    Object lastArg = args[(args.length - 1)];
    if (!(lastArg instanceof Map)) {
      return;
    }

    Object value = ((Map)lastArg).get(REMOTE_CALL_KEY);
    if (!(value instanceof String)) {
      return;
    }

    InterceptionKey interceptionKey = InterceptionKey.parse((String)value);

    ThreadState threadState = (ThreadState)this.threadState.get();
    // Entry happens only when parsing yields a key and this thread has no current call site
    // recorded.
    if ((interceptionKey != null) && (threadState.callSite == null))
      threadState.interceptionHandle = getInterceptorRecorder().getThreadManager().enterInterceptionMethod(interceptionKey);
  }

  public void exitFromArguments(Class probeClass, Object thisObject) {
    exitCurrentMethod();
  }

  /**
   * Shared exit for both receiving paths: it takes the stored handle, resetting it to 0, and exits
   * only a non-zero handle, so an exit with no matching entry, or a second exit, does nothing.
   */
  private void exitCurrentMethod() {
    ThreadState threadState = (ThreadState)this.threadState.get();
    long interceptionMethod = threadState.takeInterceptionHandle();
    if (interceptionMethod != 0L)
      getInterceptorRecorder().getThreadManager().exitInterceptionMethod(interceptionMethod, null);
  }

  /**
   * Records the call site for thisClass's name and the given name as the thread's current call
   * site, unless tracking is off or suppressTracking is in effect on this thread.
   */
  public void enterCallSite(String name, Class thisClass, Object thisObject)
  {
    if (!isTracking()) {
      return;
    }
    ThreadState threadState = (ThreadState)this.threadState.get();
    if (!threadState.suppressed)
      threadState.callSite = getInterceptorRecorder().getThreadManager().enterCallSite(thisClass.getName(), name);
  }

  /**
   * Clears the thread's call site and exits it in the thread manager only if one was recorded, so
   * an exit after a suppressed or untracked entry leaves the manager untouched; unlike the entry
   * method, it runs regardless of isTracking().
   */
  public void exitCallSite(String name, Class thisClass, Object thisObject)
  {
    ThreadState threadState = (ThreadState)this.threadState.get();
    ProbeHandler.CallSite callSite = threadState.takeCallSite();
    if (callSite != null)
      getInterceptorRecorder().getThreadManager().exitCallSite();
  }

  public InterceptionMethod[] getInterceptionMethods()
  {
    // Each entry gives a target class, method, descriptor (null where none is given) and a name.
    // withArgumentIndices picks which target arguments reach the probe, and withAllArguments
    // passes all of them, which suits the Object[] parameter of enterFromArguments.
    return new InterceptionMethod[] { new InterceptionMethodBuilder("weblogic/rjvm/MsgAbbrevJVMConnection", "writeMsgAbbrevs", "(Lweblogic/rjvm/MsgAbbrevOutputStream;)V", 6144).withName("wlWriteMsgAbbrevs").withArgumentIndices(new int[] { 0 }), new InterceptionMethodBuilder("weblogic/rjvm/BasicOutboundRequest", "sendOneWay", "()V", 16640).withName("client_sendOneWay"), new InterceptionMethodBuilder("weblogic/rjvm/BasicOutboundRequest", "sendReceive", null, 16640).withName("client_sendReceive"), new InterceptionMethodBuilder("weblogic/rjvm/BasicOutboundRequest", "sendAsync", null, 16640).withName("client_sendAsync"), new InterceptionMethodBuilder("weblogic/rmi/internal/BasicServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640).withName("wlServer").withArgumentIndices(new int[] { 1 }), new InterceptionMethodBuilder("weblogic/rmi/internal/ActivatableServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640).withName("wlServer").withArgumentIndices(new int[] { 1 }), new InterceptionMethodBuilder("weblogic/rmi/internal/activation/ActivatableServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640).withName("wlServer").withArgumentIndices(new int[] { 1 }), new InterceptionMethodBuilder("weblogic.jndi.internal.WLContextImpl", "lookup", "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;", 16640).withName("wlLookup"), new InterceptionMethodBuilder("org/jboss/ejb/client/remoting/AbstractMessageWriter", "writeAttachments", "(Ljava/io/ObjectOutput;Lorg/jboss/ejb/client/EJBClientInvocationContext;)V", 6144).withName("jbWriteAttachments").withArgumentIndices(new int[] { 1 }), new InterceptionMethodBuilder("org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver", "processInvocation", "(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V", 16640).withName("client_processInvocation"), new InterceptionMethodBuilder("org/jboss/as/ejb3/remote/protocol/versionone/MethodInvocationMessageHandler", "invokeMethod", null, 16640).withName("jbServer").withAllArguments() };
  }
}
