package com.zendeno.agent.probe.httpclient;

import com.google.common.collect.MapMaker;
import com.zendeno.agent.AgentInstance;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.ContextNode;
import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.j.Wrapper;
import com.zendeno.agent.probe.okhttp.OkHttpCall;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.InterceptionKey;
import com.zendeno.agent.scripts.HttpClientHotspotScript;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * The core of the HTTP client probe: it names requests through UrlNames and the user's
 * HttpClientHotspotScript (system property zendeno.httpClientHotspotScript, a script of the
 * session config), and records each request as a payload under its name with an event that tells
 * its method and status or failure. The hooks of HttpURLConnection, OkHttp and java.net.http
 * start and end the requests.
 * The async and rx calls of the JAX-RS clients (Jersey, RESTEasy, CXF) enter a call site on the
 * calling thread while they run (jerseyAsync); the work they hand on meanwhile (a Runnable, a
 * Callable, a Supplier or an RxJava FlowableOnSubscribe) is patched with a wrapper that carries
 * the call site, and the thread that runs it enters an interception method linked to it. The
 * FlowableOnSubscribe wrapper is generated (FlowableWrapper), its subscribe woven with the
 * jerseyFlowableOnSubscribe hooks.
 */
public class ProbeRuntime extends AbstractCallProbe {
    private HttpClientHotspotScript script;
    /**
     * The header that carries the calling site to the server, as the Reactor client probe sends it.
     */
    public static final String HEADER = "X-ZendeNo-Call";
    /**
     * The open request of each URL connection and OkHttp call.
     */
    private final Map<Object, RequestContext> connections = new MapMaker().weakKeys().makeMap();
    /**
     * The request that the current thread sends, and the connection it may follow a redirect of
     * with the URL before it.
     */
    private final ThreadLocal<RequestContext> current = new ThreadLocal<RequestContext>();
    private final ThreadLocal<Object[]> redirecting = new ThreadLocal<Object[]>();
    /**
     * The connection that plainConnect0 connects on the current thread.
     */
    private final ThreadLocal<Object> connecting = new ThreadLocal<Object>();
    /**
     * The call site of the async client call that the current thread is in, and the handles of
     * the linked runs it is in.
     */
    private final ThreadLocal<LinkedWork> asyncCall = new ThreadLocal<LinkedWork>();
    private final ThreadLocal<Deque<Long>> runs = ThreadLocal.withInitial(ArrayDeque::new);
    private FlowableWrapper flowables;

    public ProbeRuntime() {
        String scriptName = System.getProperty("zendeno.httpClientHotspotScript");
        try {
            if (scriptName != null) {
                script = (HttpClientHotspotScript)TriggerManager.getAgentScript(scriptName, ClassLoader.getSystemClassLoader());
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * The state of each thread, shared with the Reactor Netty client probe.
     */
    public static final ThreadLocal<ThreadState> THREAD_STATE = ThreadLocal.withInitial(ThreadState::new);

    public static ThreadState currentThreadState() {
        return THREAD_STATE.get();
    }

    /**
     * Remote tracking is not updated by URL: every request carries the tracking header.
     */
    public boolean isUrlTracked() {
        return false;
    }

    public boolean updateRemoteTracking(ThreadState threadState, boolean check, String name) {
        return true;
    }

    /**
     * Requests keep the URL they were sent to.
     */
    public boolean recordsUrls() {
        return true;
    }

    /**
     * Requests end with their response, as those of the other clients do, not when their
     * connection goes.
     */
    public boolean needsDisconnect() {
        return false;
    }

    public String nameSite(ThreadState threadState, boolean check, String url) {
        return UrlNames.resolveName(url, script);
    }

    public String nameSite(ThreadState threadState, boolean check, String url, URI uri) {
        return UrlNames.resolveStringUriName(url, uri, script);
    }

    public String nameSite(ThreadState threadState, boolean check, URI uri) {
        return UrlNames.resolveUriName(uri, script);
    }

    /**
     * Starts a request of the given name, or returns null when it is not recorded.
     */
    private RequestContext startRequest(String name, String url, String method) {
        if (name == null || !contextImpl.isRecording()) {
            return null;
        }
        RequestContext context = new RequestContext(contextImpl, name, url, method);
        ProbeHandler.fillTimingAndId(contextImpl, context);
        return context;
    }

    private RequestContext startRequest(URL url) {
        return startRequest(UrlNames.resolveStringUrlName(url.toString(), url, script), url.toString(), null);
    }

    private RequestContext startRequest(URI uri, String method) {
        return startRequest(nameSite(null, true, uri.toString(), uri), uri.toString(), method);
    }

    public void endRequest(ProbeThreadManager threadManager, RequestContext context) {
        record(context, context.statusCode > 0 ? ", status " + context.statusCode : "");
    }

    public void failRequest(Throwable t, RequestContext context) {
        record(context, ", failed: " + t);
    }

    private void record(RequestContext context, String outcome) {
        if (context == null) {
            return;
        }
        context.calculateTime(contextImpl);
        ProbeEvent event = (ProbeEvent)contextImpl.createCustomEvent(context, 0, null);
        event.setDescription(contextImpl, context.method + " " + context.getDescription() + outcome);
        contextImpl.addEvent(event);
        contextImpl.addPayloadInfo(context);
    }

    /**
     * A request is opened with its connection; it ends when the response is read or the
     * connection is dropped.
     */
    public void enterUrlNew(Class clazz, Object connection, URL url) {
        RequestContext context = startRequest(url);
        if (context != null) {
            connections.put(connection, context);
        }
    }

    public void exitUrlGetInputStream(Class clazz, HttpURLConnection connection) throws Exception {
        RequestContext context = connections.remove(connection);
        if (context != null) {
            context.method = connection.getRequestMethod();
            context.setStatusCode(connection.getResponseCode());
            endRequest(null, context);
        }
    }

    public void exceptionUrlGetInputStream(Throwable t, Class clazz, HttpURLConnection connection) {
        RequestContext context = connection == null ? null : connections.remove(connection);
        if (context != null) {
            context.method = connection.getRequestMethod();
            failRequest(t, context);
        }
    }

    public void enterUrlRedirect(Class clazz, Object connection) {
        redirecting.set(new Object[] {connection, ((HttpURLConnection)connection).getURL()});
    }

    /**
     * A followed location is a request of its own.
     */
    public void exitUrlRedirect(Class clazz) {
        Object[] redirect = redirecting.get();
        redirecting.remove();
        HttpURLConnection connection = redirect == null ? null : (HttpURLConnection)redirect[0];
        RequestContext context = connection == null || connection.getURL() == redirect[1] ? null : startRequest(connection.getURL());
        if (context != null) {
            connections.put(connection, context);
        }
    }

    public void enterUrlDisconnect(Class clazz, Object connection) {
        RequestContext context = connections.remove(connection);
        if (context != null) {
            context.method = ((HttpURLConnection)connection).getRequestMethod();
            endRequest(null, context);
        }
    }

    /**
     * Not woven, with okGetResponse: the call events of OkHttp 4 (below) replace this path.
     */
    public void enterOkInitCall(Class clazz, Object call, Object arg) throws Exception {
        current.set(startOkRequest(call(call, "okhttp3.Call", "request")));
    }

    private RequestContext startOkRequest(Object request) throws Exception {
        return startRequest((URI)call(call(request, "okhttp3.Request", "url"), "okhttp3.HttpUrl", "uri"), (String)call(request, "okhttp3.Request", "method"));
    }

    public void exitOkGetResponse(Object response, Class clazz) throws Exception {
        endCurrent(response, "okhttp3.Response", "code");
    }

    public void exceptionOkGetResponse(Throwable t, Class clazz) {
        failRequest(t, takeCurrent());
    }

    private void endCurrent(Object response, String type, String status) throws Exception {
        RequestContext context = takeCurrent();
        if (context != null) {
            endRequest(context, response, type, status);
        }
    }

    private RequestContext takeCurrent() {
        RequestContext context = current.get();
        current.remove();
        return context;
    }

    /**
     * Ends the request with the status that the response's method of the given type tells.
     */
    private void endRequest(RequestContext context, Object response, String type, String status) throws Exception {
        context.setStatusCode((Integer)call(response, type, status));
        endRequest(null, context);
    }

    /**
     * Returns the request, which the weaving hands in first.
     */
    public Object enterJavaSend(Class clazz, Object client, Object request, Object handler, Class clazz1) throws Exception {
        current.set(startRequest((URI)call(request, "java.net.http.HttpRequest", "uri"), (String)call(request, "java.net.http.HttpRequest", "method")));
        return request;
    }

    public void exitJavaSend(Object response, Class clazz) throws Exception {
        endCurrent(response, "java.net.http.HttpResponse", "statusCode");
    }

    public void exceptionJavaSend(Throwable t, Class clazz) {
        failRequest(t, takeCurrent());
    }

    public Object enterJavaSendAsync(Class clazz, Object client, Object request, Object handler, Class clazz1) throws Exception {
        return enterJavaSend(clazz, client, request, handler, clazz1);
    }

    /**
     * The request ends when the returned future completes.
     */
    public Object exitJavaSendAsync(Object result, Class clazz, Class clazz1) {
        RequestContext context = takeCurrent();
        if (context == null) {
            return result;
        }
        return ((CompletableFuture<Object>)result).whenComplete((response, t) -> {
            try {
                if (t != null) {
                    failRequest(t, context);
                } else {
                    endRequest(context, response, "java.net.http.HttpResponse", "statusCode");
                }
            } catch (Throwable e) {
                ProbeHandler.handleThrowable(e);
            }
        });
    }

    public void exceptionJavaSendAsync(Throwable t, Class clazz) {
        exceptionJavaSend(t, clazz);
    }

    /**
     * Calls a method without parameters through the public type that declares it, as the
     * target's class loader sees that type.
     */
    private static Object call(Object target, String type, String method) throws Exception {
        return Class.forName(type, false, target.getClass().getClassLoader()).getMethod(method).invoke(target);
    }

    /**
     * The request's time runs from the connect to its server (the client that HttpClient.New makes
     * for the connection); a connect that fails fails it.
     */
    public void exitUrlNew(Object client, Class clazz, URL url, HttpURLConnection connection) {
        RequestContext context = connection == null ? null : connections.get(connection);
        if (context != null) {
            ProbeHandler.fillTimingAndId(contextImpl, context);
        }
    }

    public void exceptionUrlNew(Throwable t, Class clazz, URL url, HttpURLConnection connection) {
        exceptionUrlGetInputStream(t, clazz, connection);
    }

    /**
     * The older forms of HttpClient.New take no connection: the one that plainConnect0 connects
     * around them is theirs. They make their client through the newer form with none, which
     * leaves it to them.
     */
    public void enterUrlNewPrevOuter(Class clazz, Object connection) {
        connecting.set(connection);
    }

    public void exitUrlNewPrevOuter(Class clazz) {
        connecting.remove();
    }

    public void exitUrlNewPrev(Object client, Class clazz, URL url) {
        exitUrlNew(client, clazz, url, (HttpURLConnection)connecting.get());
    }

    public void exceptionUrlNewPrev(Throwable t, Class clazz, URL url) {
        exceptionUrlNew(t, clazz, url, (HttpURLConnection)connecting.get());
    }

    // Not woven: the request starts with its connection, ends with its response or disconnect, and
    // the client is finished after either.

    public void enterUrlNewPrev(Class clazz, Object target, URL url) {
    }

    public void exitUrlDisconnect(Class clazz) {
    }

    public void enterUrlFinished(Class clazz, Object target) {
    }

    /**
     * Each send's exchange carries the tracking header among the request's system headers, which
     * jdk.internal.net.http, opened to the agent here, holds.
     */
    public void enterJavaMultiExchangeInit(Class clazz, Object exchange, Object request, Object requestImpl) throws Exception {
        Module module = requestImpl.getClass().getModule();
        if (!module.isExported("jdk.internal.net.http", ProbeRuntime.class.getModule())) {
            Map<String, Set<Module>> agent = Map.of("jdk.internal.net.http", Set.of(ProbeRuntime.class.getModule()));
            AgentInstance.current().getInstrumentation().redefineModule(module, Set.of(), agent, Map.of(), Set.of(), Map.of());
        }
        requestImpl.getClass().getMethod("setSystemHeader", String.class, String.class).invoke(requestImpl, HEADER, trackingHeader(clazz, "send"));
    }

    /**
     * Not woven: a request that is built is named and tracked when it is sent.
     */
    public void exitJavaNewRequest(Object result, Class clazz, Object target) {
    }

    public void exitOkInitCall(Class clazz) {
    }

    /**
     * An OkHttp call is named by its request on the thread that makes it; the request lasts from
     * the call's start (execute or enqueue) to its end, with the status of its last response.
     */
    public void enterOkNewCall(Class clazz, Object client, Object request) throws Exception {
        current.set(startOkRequest(request));
    }

    public void exceptionOkNewCall(Throwable t, Class clazz) {
        current.remove();
    }

    public void exitOkNewCall(Object call, Class clazz) {
        RequestContext context = takeCurrent();
        if (context != null) {
            connections.put(call, context);
        }
    }

    /**
     * A call that newCall did not make (a clone) is named here.
     */
    public void enterOkCallStart(Class clazz, OkHttpCall call) throws Exception {
        RequestContext context = connections.get(call);
        if (context != null) {
            ProbeHandler.fillTimingAndId(contextImpl, context);
        } else if ((context = startOkRequest(call(call, "okhttp3.Call", "request"))) != null) {
            connections.put(call, context);
        }
    }

    /**
     * The exchange's response, after the redirects the call follows, gives the status.
     */
    public void enterOkCallResponse(Class clazz, OkHttpCall exchange, Object response) throws Exception {
        RequestContext context = connections.get(call(exchange, "okhttp3.internal.connection.Exchange", "getCall$okhttp"));
        if (context != null) {
            context.setStatusCode((Integer)call(response, "okhttp3.Response", "code"));
        }
    }

    /**
     * The call ends, with the exception it fails with or null; the failure is taken first.
     */
    public void enterOkCallFailed(Class clazz, OkHttpCall call, Exception e) {
        if (e != null) {
            failRequest(e, connections.remove(call));
        }
    }

    public void enterOkCallEnd(Class clazz, OkHttpCall call) {
        RequestContext context = connections.remove(call);
        if (context != null) {
            endRequest(null, context);
        }
    }

    /**
     * An HTTP/1 request is written with the tracking header; an HTTP/2 one gets it in its header
     * list.
     */
    public Object enterOkWriteHeaders(Class clazz, Object codec, Object request, Class clazz1) throws Exception {
        Object builder = call(request, "okhttp3.Request", "newBuilder");
        builder.getClass().getMethod("header", String.class, String.class).invoke(builder, HEADER, trackingHeader(clazz, "writeRequestHeaders"));
        return call(builder, "okhttp3.Request$Builder", "build");
    }

    public void exitOkHttp2Headers(List headers, Class clazz) throws Exception {
        Constructor header = headers.get(0).getClass().getConstructor(String.class, String.class);
        headers.add(header.newInstance(HEADER.toLowerCase(Locale.ROOT), trackingHeader(clazz, "http2HeadersList")));
    }

    /**
     * The remote string of a call site entered for a request that goes to a server, and left at
     * once, as the call goes on there.
     */
    private static String trackingHeader(Class clazz, String method) {
        ZendeNoThreadManager threads = ZendeNoThreadManager.getZendeNoThreadManager();
        String callSite = threads.enterCallSite(clazz.getName(), method).toRemoteString();
        threads.exitCallSite();
        return callSite;
    }

    // Not woven: OkHttp 4 has no client to patch for its events, which are woven where they
    // happen, nor a StreamAllocation; a response's headers start before they give its status.

    public Object patchOkInit(Class clazz, Object client) {
        return client;
    }

    public void enterOkHeaderStart(Class clazz, OkHttpCall call) {
    }

    public void patchOkStreamAllocRelease(Class clazz, Object target) {
    }

    /**
     * An async client call, also one inside another, opens the call site its work is handed on
     * from.
     */
    public void enterJerseyAsync(Class clazz, Object target, Object arg) {
        LinkedWork call = asyncCall.get();
        if (call == null) {
            asyncCall.set(call = new LinkedWork(ZendeNoThreadManager.getZendeNoThreadManager().enterCallSite(clazz.getName(), "async"), null));
        }
        call.depth++;
    }

    public Object exitJerseyAsync(Object result, Class clazz, Class clazz1) {
        exceptionJerseyAsync(null, clazz);
        return result;
    }

    public void exceptionJerseyAsync(Throwable t, Class clazz) {
        LinkedWork call = asyncCall.get();
        if (call != null && --call.depth == 0) {
            asyncCall.remove();
            ZendeNoThreadManager.getZendeNoThreadManager().exitCallSite();
        }
    }

    /**
     * The work wrapped to run linked to the call site of the async client call that the thread is
     * in; outside one, the work itself.
     */
    private Object linked(Object work) {
        LinkedWork call = asyncCall.get();
        return call == null || work == null ? work : new LinkedWork(call.callSite, work);
    }

    /**
     * A Runnable that the client runtime submits with the result its future gives.
     */
    public Object enterJerseyAsyncSubmit(Class clazz, Object target, Object arg1, Object arg2, Class clazz1) {
        return linked(arg1);
    }

    public Runnable patchJerseyClientExecutor(Class clazz, Runnable runnable) {
        return (Runnable)linked(runnable);
    }

    /**
     * Not woven: the Flowable that Jersey's rx invoker makes is linked where it is created
     * (enterCfxFlowableCreate), as CXF's is.
     */
    public Object patchJerseyFlowableInvoker(Class clazz, Object target, Object arg) {
        return target;
    }

    public void enterJerseyFlowableOnSubscribe(Class clazz, Object target) {
        runLinked(((LinkedWork)((Wrapper)target).__ejt_getPayload()).callSite);
    }

    public void exitJerseyFlowableOnSubscribe(Class clazz) {
        ranLinked();
    }

    public Callable patchJaxSubmit(Class clazz, Callable callable) {
        return (Callable)linked(callable);
    }

    public Object patchJaxSupplyAsync(Class clazz, Object supplier) {
        return linked(supplier);
    }

    /**
     * The work that an SSE event source's open schedules: connecting and reading its events.
     */
    public Object enterRestEasySse(Class clazz, Object target, Runnable runnable, Class clazz1) {
        return linked(runnable);
    }

    /**
     * The source of a Flowable made in an async client call subscribes linked to its call site.
     */
    public Object enterCfxFlowableCreate(Class clazz, Object target, Object onSubscribe, Class clazz1) {
        LinkedWork call = asyncCall.get();
        if (call == null || onSubscribe == null) {
            return onSubscribe;
        }
        if (flowables == null) {
            ClassLoader loader = onSubscribe.getClass().getClassLoader();
            flowables = new FlowableWrapper() {
                protected Class loadFlowableOnSubscribeClass() throws ClassNotFoundException {
                    return Class.forName("io.reactivex.FlowableOnSubscribe", false, loader);
                }
            };
        }
        return flowables.wrapFlowableOnSubscribe(onSubscribe, new LinkedWork(call.callSite, null));
    }

    private void runLinked(ProbeHandler.CallSite callSite) {
        runs.get().push(ZendeNoThreadManager.getZendeNoThreadManager().enterInterceptionMethod(InterceptionKey.parse(callSite.toRemoteString())));
    }

    private void ranLinked() {
        Long handle = runs.get().poll();
        if (handle != null) {
            ZendeNoThreadManager.getZendeNoThreadManager().exitInterceptionMethod(handle, null);
        }
    }

    /**
     * Work handed on from a call site, run linked to it; as a ContextNode, the call site that a
     * generated wrapper carries.
     */
    class LinkedWork extends ContextNode implements Runnable, Callable, Supplier {
        final ProbeHandler.CallSite callSite;
        final Object work;
        int depth;

        LinkedWork(ProbeHandler.CallSite callSite, Object work) {
            super(LinkedWork.class.getName(), "run");
            this.callSite = callSite;
            this.work = work;
        }

        public Object call() throws Exception {
            runLinked(callSite);
            try {
                return ((Callable)work).call();
            } finally {
                ranLinked();
            }
        }

        public void run() {
            get();
        }

        /**
         * Runs a Runnable or gets from a Supplier.
         */
        public Object get() {
            runLinked(callSite);
            try {
                if (work instanceof Runnable) {
                    ((Runnable)work).run();
                    return null;
                }
                return ((Supplier)work).get();
            } finally {
                ranLinked();
            }
        }
    }

    /**
     * A request as recorded: its payload description is the name, the URL and the method go with
     * it.
     */
    public static class RequestContext extends BasePayloadInfo {
        final String originalUri;
        String method;
        int statusCode;

        public RequestContext(InterceptorContext ctx, String name, String originalUri, String method) {
            super(ctx, name);
            this.originalUri = originalUri;
            this.method = method;
        }

        public RequestContext(String method) {
            this.originalUri = null;
            this.method = method;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        @Override
        public int getType() {
            return -21;
        }
    }
}
