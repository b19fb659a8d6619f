/*
 * Instruments reactive HTTP clients. intercept runs when Reactor Netty's HttpClientConnect
 * connects. It writes the caller's context into a request header and, when recording, names the
 * call and attaches ResponseHooks built around this probe. getInterceptionMethods declares that
 * connect interception plus one call-patching method per WrapperHook. The wrap methods bind
 * Supplier and Consumer objects to a context node, so that code run later, possibly on another
 * thread, sees the node captured at wrap time. All per-thread state comes from the shared
 * ThreadLocal, and recordClientInfos, finishResponse, recordError and finish report their own
 * exceptions to ProbeHandler instead of throwing.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler.CallSite;
import com.zendeno.agent.probe.ContextNode;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.wrapper.WrapperHook;
import com.zendeno.agent.probe.wrapper.WrapperHooks;
import com.zendeno.agent.probe.wrapper.WrapperType;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.net.URI;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each hook's name must equal a first column of WRAPPED_IN. Its type picks Supplier or Consumer as
 * the patched call type, and its index is passed on as the argument index.
 */
@WrapperHooks(value = {
        @WrapperHook(name = "webfluxExchange", type = WrapperType.SUPPLIER, index = 0),
        @WrapperHook(name = "webfluxApacheConnect", type = WrapperType.SUPPLIER, index = 0),
        @WrapperHook(name = "webfluxApacheExecute", type = WrapperType.CONSUMER, index = 0)
})
public class HttpClientProbe extends AbstractProbe {

    // Read on the calling thread at each access; intercept and the wrap methods dereference the
    // result directly, so the thread must already have a state.
    private final ThreadLocal<ThreadState> threadState;
    // Header that receives the remote string of the current node or call site.
    private final String headerName;
    // Decides URL tracking and recording of URLs, names call sites, and ends or fails recorded
    // requests.
    final ProbeRuntime core;

    public HttpClientProbe(boolean recording, String headerName, ThreadLocal<ThreadState> threadState, ProbeRuntime core) {
        super(recording);
        this.threadState = threadState;
        this.headerName = headerName;
        this.core = core;
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        // Intercepts connect() returning a Mono under the name reactorConnect, with
        // HttpRequestAccessor named as an interface, which is the type intercept receives as
        // accessor.
        InterceptionMethod converter = (new InterceptionMethodBuilder("reactor.netty.http.client.HttpClientConnect", "connect", "()Lreactor/core/publisher/Mono;", 6144)).withName("reactorConnect").withInterfaces(HttpRequestAccessor.class.getName());
        WrapperHook[] hooks = HttpClientProbe.class.getAnnotation(WrapperHooks.class).value();
        // Slot 0 holds the connect interception and slot i+1 the method for hook i, so the three
        // declared hooks give an array of four.
        InterceptionMethod[] methods = new InterceptionMethod[1 + hooks.length];
        methods[0] = converter;
        for (int i = 0; i < hooks.length; i++) {
            for (String[] caller : WRAPPED_IN) {
                if (caller[0].equals(hooks[i].name())) {
                    // The matching WRAPPED_IN row supplies the declaring class and method name; no
                    // descriptor is given.
                    methods[i + 1] = new InterceptionMethodBuilder(caller[1], caller[2], null, 0x1c00).withArgumentIndices(hooks[i].index())
                            .withName(hooks[i].name()).withPatchedCalls((hooks[i].type() == WrapperType.SUPPLIER ? Supplier.class : Consumer.class).getName());
                }
            }
        }
        return methods;
    }

    /**
     * The method whose calls each wrapper hook patches: WebClient's exchange (in Spring 6 the lambda
     * of its Mono.deferContextual) hands its work to Mono.defer, the Apache HttpClient 5 connector's
     * connect to Mono.defer and its execute to Mono.create.
     */
    private static final String[][] WRAPPED_IN = {
            {"webfluxExchange", "org.springframework.web.reactive.function.client.DefaultWebClient$DefaultRequestBodyUriSpec", "lambda$exchange$12"},
            {"webfluxApacheConnect", "org.springframework.http.client.reactive.HttpComponentsClientHttpConnector", "connect"},
            {"webfluxApacheExecute", "org.springframework.http.client.reactive.HttpComponentsClientHttpConnector", "execute"}};

    // Runs two stages that share lookups: remote tracking may tag the request header, then
    // recording builds a request context and registers hooks on the configuration. configuration,
    // uri, uriStr, threadState and deferredConf are fetched lazily and reused by the later stage.
    // A null configuration from the accessor ends the whole call wherever it is first fetched.
    public void intercept(Class cls, HttpRequestAccessor accessor, Object requestObj) throws Exception {
        Object configuration = null;
        URI uri = null;
        String uriStr = null;
        ThreadState threadState = null;
        Boolean deferredConf = null;

        if (isRemoteTrackingUpdatePossible()) {
            boolean updateTracking = true;
            // Only with URL tracking does the update depend on the request address; otherwise
            // updateTracking stays true and the header stage runs.
            if (core.isUrlTracked()) {
                configuration = accessor.getConfiguration(requestObj);
                if (configuration == null) {
                    return;
                }
                uri = accessor.getUri(configuration);
                String trackingPath;
                // Without a URI, the resolved string is kept in uriStr so the recording stage does
                // not resolve it again.
                if (uri == null) {
                    uriStr = trackingPath = resolveUrl(accessor, configuration);
                } else {
                    trackingPath = uri.toString();
                }

                if (trackingPath != null) {
                    String crn = trackingPath;
                    // resolveUrl yields "/" when getUriStr and getBaseUrl both return null. In
                    // that case a configuration the accessor reports as deferred is tracked as
                    // "<deferred>". deferredConf is saved so that recording does not query it
                    // again.
                    if (trackingPath.equals("/")) {
                        deferredConf = accessor.isDeferredConf(configuration);
                        if (deferredConf == Boolean.TRUE) {
                            crn = "<deferred>";
                        }
                    }
                    if (threadState == null) {
                        threadState = this.currentState();
                    }
                    // A false result skips the header stage entirely.
                    updateTracking = this.core.updateRemoteTracking(threadState, false, crn);
                }
            }
            // Passes the calling context to the remote side in a request header
            if (updateTracking) {
                if (threadState == null) {
                    threadState = this.currentState();
                }

                // The header value comes from the thread's current node or, when there is none,
                // from a call site entered for the intercepted class's connect. In both cases an
                // id of 0 sends nothing.
                ContextNode context = threadState.node;
                if (context != null) {
                    if (context.getId() != 0) {
                        if (configuration == null) {
                            configuration = accessor.getConfiguration(requestObj);
                            if (configuration == null) {
                                return;
                            }
                        }

                        if (context instanceof ContextNode.Registrable) {
                            ProbeHandler.registerCallSite((ContextNode.Registrable) context);
                        }

                        accessor.setHeader(configuration, headerName, context.toRemoteString());
                    }
                } else {
                    // A null call site also leaves the request without a header.
                    CallSite contextSite = threadState.callSiteManager.enterCallSite(cls.getName(), "connect", true);
                    if (contextSite != null) {
                        if (contextSite.getId() != 0) {
                            if (configuration == null) {
                                configuration = accessor.getConfiguration(requestObj);
                                if (configuration == null) {
                                    return;
                                }
                            }

                            accessor.setHeader(configuration, headerName, contextSite.toRemoteString());
                        }
                    }
                }
            }

        }
        // Recording does not depend on the tracking stage having run, but reuses whatever that
        // stage already fetched.
        if (recording) {
            if (configuration == null) {
                configuration = accessor.getConfiguration(requestObj);
                if (configuration == null) {
                    return;
                }
            }
            if (threadState == null) {
                threadState = currentState();
            }
            if (deferredConf == null) {
                deferredConf = accessor.isDeferredConf(configuration);
            }
            // Only Boolean.TRUE counts, so null and FALSE from the accessor both mean the
            // configuration is not deferred.
            boolean deferred = deferredConf == Boolean.TRUE;
            String originalUri = null;

            ProbeRuntime.RequestContext context = null;
            // Non-deferred requests are named now. Deferred ones get a ClientRequestContext that
            // recordClientInfos can name later from the request object.
            if (!deferred) {
                String crn;

                // There are three cases, depending on what tracking left. With nothing, the URI is
                // fetched, falling back to resolveUrl. With only a URI, it is used directly. With
                // only a resolved string, that string is used. When URLs are recorded, the string
                // form becomes originalUri and, for a URI, is passed to nameSite alongside it.
                if (uri == null && uriStr == null) {
                    uri = accessor.getUri(configuration);
                    if (uri == null) {
                        uriStr = resolveUrl(accessor, configuration);
                        crn = core.nameSite(threadState, true, uriStr);
                        if (core.recordsUrls()) {
                            originalUri = uriStr;
                        }
                    } else {
                        if (core.recordsUrls()) {
                            uriStr = uri.toString();
                            originalUri = uriStr;
                            crn = core.nameSite(threadState, true, uriStr, uri);
                        } else {
                            crn = core.nameSite(threadState, true, uri);
                        }
                    }
                } else if (uriStr == null) {
                    if (core.recordsUrls()) {
                        uriStr = uri.toString();
                        originalUri = uriStr;
                        crn = core.nameSite(threadState, true, uriStr, uri);
                    } else {
                        crn = core.nameSite(threadState, true, uri);
                    }
                } else {
                    crn = core.nameSite(threadState, true, uriStr);
                    if (core.recordsUrls()) {
                        originalUri = uriStr;
                    }
                }

                // A null name from nameSite means the call is not recorded and no hooks are
                // attached.
                if (crn != null) {
                    context = new ProbeRuntime.RequestContext(contextImpl, crn, originalUri, accessor.getMethod(configuration));
                }
            } else {
                context = new HttpClientProbe.ClientRequestContext(accessor.getMethod(configuration));
            }

            if (context != null) {
                ContextNode contextNode = threadState.node;
                if (contextNode instanceof ContextNode.Registrable) {
                    // A registrable current node is registered with a payload before fillAsync
                    // receives the node and the new context.
                    ProbeHandler.registerPayload((ContextNode.Registrable) contextNode, 32768);
                }

                // The same flag is given to ResponseHooks as end and decides whether a disconnect
                // callback is registered.
                boolean end = core.needsDisconnect();
                threadState.callSiteManager.fillAsync(contextNode, context, 32768);
                ResponseHooks hooks = new ResponseHooks(this, context, end, deferred, accessor, configuration);
                accessor.setDoOnResponse(configuration, hooks);
                accessor.setDoOnRequestError(configuration, hooks.onRequestError());
                accessor.setDoOnResponseError(configuration, hooks.onResponseError());
                if (end) {
                    accessor.setDoOnDisconnected(configuration, hooks.onDisconnected());
                }
                if (deferred) {
                    // Only deferred requests get an on-request callback.
                    accessor.setDoOnRequest(configuration, hooks.onRequest());
                }

            }
        }

    }

    private ThreadState currentState() {
        return this.threadState.get();
    }

    // Prefixes a path-only string with the base URL, dropping one trailing slash from the base:
    // base "svc/" and "/a" give "svc/a". A string not starting with "/" is returned as is, a null
    // string becomes "/", and without a base URL the path stays unprefixed.
    private String resolveUrl(HttpRequestAccessor accessor, Object config) {
        String resourceStr = accessor.getUriStr(config);
        if (resourceStr == null) {
            resourceStr = "/";
        }

        if (resourceStr.startsWith("/")) {
            String baseUrl = accessor.getBaseUrl(config);
            if (baseUrl != null) {
                if (baseUrl.endsWith("/")) {
                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                }

                resourceStr = baseUrl + resourceStr;
            }
        }

        return resourceStr;
    }

    // Names a deferred request at most once, from the request's resource URL. nameSite is called
    // with false here, where intercept passes true, and the URL is kept only when URLs are
    // recorded. A null path leaves the context undescribed, so a later call may try again. A
    // context that is not a ClientRequestContext fails the cast, and the failure is reported.
    void recordClientInfos(HttpRequestAccessor accessor, ProbeRuntime.RequestContext context, Object request) {
        try {
            HttpClientProbe.ClientRequestContext clientContext = (HttpClientProbe.ClientRequestContext) context;
            if (!clientContext.described) {
                String path = accessor.getClientInfosResourceUrl(request);
                if (path != null) {
                    String name = core.nameSite(currentState(), false, path);
                    String url = core.recordsUrls() ? path : null;
                    clientContext.record(contextImpl, name, url);
                }
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }

    }

    // Returns false only when the context has a descriptor and end is false: the status code is
    // set but the request is not ended here. A context without a descriptor, or one whose handling
    // throws, counts as done.
    boolean finishResponse(HttpRequestAccessor accessor, ProbeRuntime.RequestContext context, Object response, boolean end) {
        boolean done = true;
        try {
            if (context.getDescriptor() != null) {
                context.setStatusCode(accessor.getStatusCode(response));
                if (end) {
                    core.endRequest(null, context);
                } else {
                    done = false;
                }
            }
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }

        return done;
    }

    void recordError(ProbeRuntime.RequestContext context, Throwable t) {
        try {
            // As in finishResponse, only a context with a descriptor is passed to the runtime.
            if (context.getDescriptor() != null) {
                core.failRequest(t, context);
            }
        } catch (Throwable th) {
            ProbeHandler.handleThrowable(th);
        }
    }

    // Ends the request without the descriptor check that finishResponse and recordError apply.
    public void finish(ProbeRuntime.RequestContext context) {
        try {
            core.endRequest(null, context);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    // Unlike wrapCurrentSupplier, binds the supplier to a new node from createDeferredAsyncSite
    // rather than to the thread's current node. The input is returned unwrapped when it is null,
    // when neither recording nor remote tracking is on, or when no node is created.
    public Supplier wrapDeferredSupplier(Class clazz, Supplier supplierObj) {
        if (supplierObj != null) {
            boolean recording = this.recording;
            boolean remoteTracking = this.isRemoteTracking();
            boolean calleeTrackingEnabled = recording || remoteTracking;
            if (calleeTrackingEnabled) {
                ThreadState state = this.currentState();
                ContextNode asyncNode = state.callSiteManager.createDeferredAsyncSite(remoteTracking, recording, 32768);
                if (asyncNode != null) {
                    return new ContextualSupplier(asyncNode, supplierObj);
                }
            }
        }

        return supplierObj;
    }

    // Captures the thread's node at wrap time so the supplier sees it when run later. With no
    // current node, the supplier passes through unchanged.
    public Supplier wrapCurrentSupplier(Class clazz, Supplier supplierObj) {
        if (supplierObj != null) {
            boolean recording = this.recording;
            boolean remoteTracking = this.isRemoteTracking();
            boolean calleeTrackingEnabled = recording || remoteTracking;
            if (calleeTrackingEnabled) {
                ThreadState state = currentState();
                ContextNode contextNode = state.node;
                if (contextNode != null) {
                    return new HttpClientProbe.ContextualSupplier(contextNode, supplierObj);
                }
            }
        }

        return supplierObj;
    }

    // Same capture rule as wrapCurrentSupplier, applied to a Consumer.
    public Consumer wrapConsumer(Class clazz, Consumer consumerObj) {
        if (consumerObj != null) {
            boolean recording = this.recording;
            boolean remoteTracking = this.isRemoteTracking();
            boolean calleeTrackingEnabled = recording || remoteTracking;
            if (calleeTrackingEnabled) {
                ThreadState state = this.currentState();
                ContextNode contextNode = state.node;
                if (contextNode != null) {
                    return new HttpClientProbe.ContextualConsumer(contextNode, consumerObj);
                }
            }
        }

        return consumerObj;
    }

    // Runs the supplier with the captured node set as the thread's current node
    public static class ContextualSupplier implements Supplier {

        private final ContextNode site;
        private final Supplier supplier;

        public ContextualSupplier(ContextNode site, Supplier supplier) {
            this.site = site;
            this.supplier = supplier;
        }

        @Override
        public Object get() {
            // The state belongs to the running thread, not the one that wrapped the supplier. The
            // finally restores the previous node even if the supplier throws, so the thread is not
            // left on the captured site.
            ThreadState state = ProbeRuntime.currentThreadState();
            ContextNode previous = state.node;
            state.node = site;

            try {
                return this.supplier.get();
            } finally {
                state.node = previous;
            }
        }
    }

    // Runs the consumer with the captured node set as the thread's current node
    public static class ContextualConsumer implements Consumer {

        private final ContextNode site;
        private final Consumer consumer;

        public ContextualConsumer(ContextNode site, Consumer consumer) {
            this.site = site;
            this.consumer = consumer;
        }

        @Override
        public void accept(Object o) {
            // Same save, swap and restore as ContextualSupplier.get.
            ThreadState state = ProbeRuntime.currentThreadState();
            ContextNode previous = state.node;
            state.node = site;

            try {
                this.consumer.accept(o);
            } finally {
                state.node = previous;
            }
        }
    }

    // Request context for deferred configurations, named like the others; description, the URL,
    // stays null until record runs with a non-null name.
    public static class ClientRequestContext extends ProbeRuntime.RequestContext {
        public String description;
        /**
         * Set by the first record call even when nameInAgent was null, after which
         * recordClientInfos skips this context.
         */
        public boolean described;

        public ClientRequestContext(String type) {
            super(type);
        }

        public void record(InterceptorContext agent, String nameInAgent, String description) {
            if (nameInAgent != null) {
                this.setDescription(agent, nameInAgent);
                this.description = description;
            }

            this.described = true;
        }
    }
}
