package com.zendeno.agent.probe.interceptor;

import com.google.common.collect.MapMaker;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.builtin.ProbeDispatcher;
import com.zendeno.agent.probe.builtin.RmiCallProbe;
import com.zendeno.agent.probe.builtin.ServletProbe;
import com.zendeno.agent.probe.structures.InterceptionKey;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Map;

/**
 * The tracking interceptor: it follows work that is handed to another thread, so the call sites
 * of the remote call probes are carried over to the thread that runs the work.
 * A hand-over (submit, execute, schedule and its periodic repeats, invokeAll/invokeAny, Thread.start,
 * SWT's asyncExec and syncExec, the making of an AWT invocation event) enters a call site on
 * the handing thread, and the work handed over keeps it; when the work runs, its thread enters an
 * interception method linked to that call site. A hand-over inside another one (execute inside
 * submit) keeps the outer call site.
 */
public class InterceptorHandler extends InterceptorProbe {
    private static final String EXECUTORS = "java/util/concurrent/";
    private static final String SWT = "org/eclipse/swt/widgets/";
    private static final String AWT_EVENT = "java/awt/event/InvocationEvent";

    final RmiCallProbe rmiCallProbe;
    final ProbeDispatcher webServiceProbe;
    final ServletProbe servletProbe;
    final RemoteCallInterceptor remoteCallInterceptor;

    /**
     * The call site each piece of work was handed over from, until it runs.
     */
    private final Map<Object, ProbeHandler.CallSite> callSites = new MapMaker().weakKeys().makeMap();
    private final ThreadLocal<HandOvers> handOvers = new ThreadLocal<HandOvers>() {
        protected HandOvers initialValue() {
            return new HandOvers();
        }
    };

    private InterceptorHandler(RmiCallProbe rmiCallProbe, ProbeDispatcher webServiceProbe,
                               ServletProbe servletProbe, RemoteCallInterceptor remoteCallInterceptor) {
        this.rmiCallProbe = rmiCallProbe;
        this.webServiceProbe = webServiceProbe;
        this.servletProbe = servletProbe;
        this.remoteCallInterceptor = remoteCallInterceptor;
    }

    public static InterceptorHandler create(RmiCallProbe rmiCallProbe, ProbeDispatcher webServiceProbe,
                                            ServletProbe servletProbe, RemoteCallInterceptor remoteCallInterceptor) {
        return new InterceptorHandler(rmiCallProbe, webServiceProbe, servletProbe, remoteCallInterceptor);
    }

    /**
     * Hand-overs get the work (argument 0) on entry; runs get it as this. Enter and exit hooks
     * only, or the enter hook alone for Thread.start and the exit hook alone for the making of an
     * invocation event. The run of any Runnable or Callable class is woven; a lambda's class
     * cannot be, so SWT's Display hands over the RunnableLock it makes for the work, which its UI
     * thread runs, as AWT's InvocationEvent.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                point(EXECUTORS + "AbstractExecutorService", "submit", "submit"),
                point(EXECUTORS + "AbstractExecutorService", "invokeAll", "invokeMany"),
                point(EXECUTORS + "AbstractExecutorService", "invokeAny", "invokeMany"),
                point(EXECUTORS + "ThreadPoolExecutor", "execute", "execute"),
                point(EXECUTORS + "ForkJoinPool", "execute", "execute"),
                point(EXECUTORS + "CompletableFuture$ThreadPerTaskExecutor", "execute", "execute"),
                point(EXECUTORS + "ScheduledThreadPoolExecutor", "delayedExecute", "schedule"),
                new InterceptionMethodBuilder("java/lang/Thread", "start", "()V", 0x1800).withName("start"),
                point("java/lang/Thread", "run", "run"),
                point(EXECUTORS + "FutureTask", "run", "run"),
                point(EXECUTORS + "CompletableFuture$AsyncRun", "run", "run"),
                point(EXECUTORS + "CompletableFuture$AsyncSupply", "run", "run"),
                new InterceptionMethodBuilder(SWT + "Display", "asyncExec", null, 0x4000).withName("displayExec").withArgumentIndices(),
                new InterceptionMethodBuilder(SWT + "Display", "syncExec", null, 0x4000).withName("displayExec").withArgumentIndices(),
                new InterceptionMethodBuilder(SWT + "RunnableLock", "<init>", null, 0x1400).withName("initInvocationEvent"),
                point(SWT + "RunnableLock", "run", "dispatchInvocationEvent"),
                new InterceptionMethodBuilder(AWT_EVENT, "<init>", "(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Ljava/lang/Runnable;Z)V",
                        0x1400).withName("initInvocationEvent"),
                point(AWT_EVENT, "dispatch", "dispatchInvocationEvent"),
                point(EXECUTORS + "ScheduledThreadPoolExecutor", "reExecutePeriodic", "repeat"),
                new InterceptionMethodBuilder("java/lang/Runnable", "run", "()V", 0x4000).withName("run"),
                new InterceptionMethodBuilder(EXECUTORS + "Callable", "call", "()Ljava/lang/Object;", 0x4000).withName("call"),
                point(EXECUTORS + "CompletableFuture$Completion", "exec", "run")};
    }

    private static InterceptionMethodBuilder point(String className, String method, String name) {
        return new InterceptionMethodBuilder(className, method, null, 0x4000).withName(name).withArgumentIndices(0);
    }

    public void enterSubmit(Class cls, Object executor, Object work) {
        handOver(cls, "submit", work);
    }

    public void exitSubmit(Class cls, Object executor) {
        handedOver();
    }

    public void enterExecute(Class cls, Object executor, Object work) {
        handOver(cls, "execute", work);
    }

    public void exitExecute(Class cls, Object executor) {
        handedOver();
    }

    public void enterSchedule(Class cls, Object executor, Object work) {
        handOver(cls, "schedule", work);
    }

    public void exitSchedule(Class cls, Object executor) {
        handedOver();
    }

    public void enterRepeat(Class cls, Object executor, Object work) {
        handOver(cls, "repeat", work);
    }

    public void exitRepeat(Class cls, Object executor) {
        handedOver();
    }

    public void enterDisplayExec(Class cls, Object display, Object work) {
        handOver(cls, "displayExec", work);
    }

    public void exitDisplayExec(Class cls, Object display) {
        handedOver();
    }

    public void enterInvokeMany(Class cls, Object executor, Collection works) {
        handOver(cls, "invokeMany", null);
        for (Object work : works) {
            callSites.put(work, handOvers.get().callSite);
        }
    }

    public void exitInvokeMany(Class cls, Object executor) {
        handedOver();
    }

    /**
     * A thread and an invocation event are handed over when they are started or made; nothing
     * follows that would end the hand-over later.
     */
    public void enterStart(Class cls, Object thread) {
        handOver(cls, "start", thread);
        handedOver();
    }

    public void exitInitInvocationEvent(Class cls, Object event) {
        handOver(cls, "<init>", event);
        handedOver();
    }

    public void enterRun(Class cls, Object work) {
        run(work);
    }

    public void exitRun(Class cls, Object work) {
        ran();
    }

    public void enterCall(Class cls, Object work) {
        run(work);
    }

    public void exitCall(Class cls, Object work) {
        ran();
    }

    public void enterDispatchInvocationEvent(Class cls, Object event) {
        run(event);
    }

    public void exitDispatchInvocationEvent(Class cls, Object event) {
        ran();
    }

    private ProbeThreadManager threadManager() {
        return getInterceptorRecorder().getThreadManager();
    }

    private void handOver(Class cls, String method, Object work) {
        HandOvers state = handOvers.get();
        if (state.depth++ == 0) {
            state.callSite = threadManager().enterCallSite(cls.getName(), method);
        }
        if (work != null) {
            callSites.put(work, state.callSite);
        }
    }

    private void handedOver() {
        HandOvers state = handOvers.get();
        if (--state.depth == 0) {
            state.callSite = null;
            threadManager().exitCallSite();
        }
    }

    /**
     * Work that was not handed over runs unlinked; its run still has a handle (0) so that runs
     * nested in it end in the right order.
     */
    private void run(Object work) {
        ProbeHandler.CallSite callSite = callSites.remove(work);
        handOvers.get().runs.push(callSite == null ? 0L
                : threadManager().enterInterceptionMethod(InterceptionKey.parse(callSite.toRemoteString())));
    }

    private void ran() {
        Long handle = handOvers.get().runs.poll();
        if (handle != null && handle != 0L) {
            threadManager().exitInterceptionMethod(handle, null);
        }
    }

    /**
     * A thread's hand-over in progress, how deeply hand-overs are nested in it, and the handles of
     * the runs it is in.
     */
    private static class HandOvers {
        ProbeHandler.CallSite callSite;
        int depth;
        final Deque<Long> runs = new ArrayDeque<Long>();
    }
}
