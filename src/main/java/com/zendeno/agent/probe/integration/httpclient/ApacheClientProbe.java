/*
 * Maps Apache HttpClient 4 hooks to the base class's request tracking. Classic execute hooks push
 * a Request on the thread's stack, and the matching exit or failure hook pops and records it.
 * Async requests are kept per exchange handler: started at preparation, given a status when the
 * response arrives, and recorded on close or failure. Many hook methods just forward to
 * apacheExecuteDefault or apacheExecuteExit, so there is one code path.
 */
package com.zendeno.agent.probe.integration.httpclient;

import com.zendeno.agent.probe.httpclient.ProbeRuntime;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;


/**
 * Apache HttpClient 4: a classic request lasts for the client's execute on the calling thread; an
 * async request lasts from its preparation (for the minimal client, from the start of its exchange
 * handler, which sets its request) to the close of its exchange handler, which receives the
 * response or the failure on an I/O thread. The fluent API runs on the classic client.
 */
public class ApacheClientProbe extends ClientRequestProbe {
    /**
     * JVM descriptor of doExecute(HttpHost, HttpRequest, HttpContext) returning
     * CloseableHttpResponse; argument indices 0 and 1 pass the host and request that the execute
     * hooks take after the client.
     */
    private static final String EXECUTE = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
    private static final String HANDLER = "org.apache.http.impl.nio.client.AbstractClientExchangeHandler";

    public ApacheClientProbe(ProbeRuntime core) {
        // The number is stored as the type of every Request this probe starts.
        super("Apache HttpClient", -22, core);
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionMethodBuilder("org.apache.http.impl.client.InternalHttpClient", "doExecute", EXECUTE, 0)
                        .withArgumentIndices(0, 1).withName("apacheExecuteDefault"),
                new InterceptionMethodBuilder("org.apache.http.impl.client.MinimalHttpClient", "doExecute", EXECUTE, 0)
                        .withArgumentIndices(0, 1).withName("apacheExecuteMinimal"),
                new InterceptionMethodBuilder("org.apache.http.impl.client.AbstractHttpClient", "doExecute", EXECUTE, 0)
                        .withArgumentIndices(0, 1).withName("apacheExecute40"),
                // the original request and the exchange handler
                new InterceptionMethodBuilder("org.apache.http.impl.nio.client.MainClientExec", "prepare", null, 6144)
                        .withArgumentIndices(1, 3).withName("asyncPrepareRequest"),
                new InterceptionMethodBuilder("org.apache.http.impl.nio.client.DefaultClientExchangeHandlerImpl", "responseReceived", null, 6144)
                        .withName("asyncReceived"),
                new InterceptionMethodBuilder("org.apache.http.impl.nio.client.MinimalClientExchangeHandlerImpl", "responseReceived", null, 6144)
                        .withName("asyncReceived"),
                new InterceptionMethodBuilder(HANDLER, "setCurrentRequest", null, 6144).withName("async40SetCurrent"),
                new InterceptionMethodBuilder(HANDLER, "failed", null, 6144).withName("asyncFailed"),
                new InterceptionMethodBuilder(HANDLER, "close", null, 6144).withName("asyncClosed")
        };
    }

    /**
     * startExecute pushes even a null Request, so each exit or failure pops the entry its own
     * start pushed, even when nested executes are not recorded.
     */
    public void apacheExecuteDefault(Class cls, Object client, Object host, Object request) {
        startExecute(startRequest(request, host));
    }

    public void apacheExecuteMinimal(Class cls, Object client, Object host, Object request) {
        apacheExecuteDefault(cls, client, host, request);
    }

    public void apacheExecute40(Class cls, Object client, Object host, Object request) {
        apacheExecuteDefault(cls, client, host, request);
    }

    /**
     * With a null host, a relative request-line URI stays as it is, because url returns it
     * unresolved.
     */
    public void apacheExecuteInternal(Class cls, Object client, Object request) {
        apacheExecuteDefault(cls, client, null, request);
    }

    public void apacheExecuteInternalWrap(Class cls, Object client, Object request) {
        apacheExecuteDefault(cls, client, null, request);
    }

    public void apacheWrapDefault(Class cls, Object client, Object request) {
        apacheExecuteDefault(cls, client, null, request);
    }

    /**
     * Ends the innermost request of the thread with the status of the response.
     */
    public void apacheExecuteExit(Object response, Class cls) {
        // status gives -1 when the response has no status line, and endRequest then leaves the
        // status out of the description.
        endExecute(status(response));
    }

    public void apacheExecuteMinimalExit(Object response, Class cls) {
        apacheExecuteExit(response, cls);
    }

    public void apacheExecuteDefaultExit(Object response, Class cls) {
        apacheExecuteExit(response, cls);
    }

    public void apacheExecute40Exit(Object response, Class cls) {
        apacheExecuteExit(response, cls);
    }

    public void apacheWrapExit(Object response, Class cls) {
        apacheExecuteExit(response, cls);
    }

    /**
     * The innermost request is popped and recorded as failed with the exception's class name; a
     * null entry records nothing.
     */
    public void apacheExecuteFailed(Throwable t, Class cls) {
        failExecute(t);
    }

    public void apacheExecuteMinimalFailed(Throwable t, Class cls) {
        apacheExecuteFailed(t, cls);
    }

    public void apacheExecuteDefaultFailed(Throwable t, Class cls) {
        apacheExecuteFailed(t, cls);
    }

    public void apacheExecute40Failed(Throwable t, Class cls) {
        apacheExecuteFailed(t, cls);
    }

    /**
     * A connection released back to the manager ends no request: the execute exit does.
     */
    public void apacheRelease(Class cls, Object manager, Object connection) {
    }

    public void apacheRelease40(Class cls, Object manager, Object connection) {
    }

    /**
     * Starts the async request of the exchange handler, once: redirects and authentication
     * prepare it again.
     */
    public void prepareRequest(Class cls, Object exec, Object request, Object handler) {
        // A redirect or authentication retry prepares the same handler again; hasExchange is then
        // true, so no second Request is started or timed.
        if (!hasExchange(handler)) {
            startExchange(handler, startRequest(request, null));
        }
    }

    public void asyncMinimalStart(Class cls, Object handler, Object request) {
        prepareRequest(cls, null, request, handler);
    }

    public void asyncSetCurrent(Class cls, Object handler, Object request) {
        prepareRequest(cls, null, request, handler);
    }

    /**
     * Only the status is stored here; the request is recorded when the handler closes.
     */
    public void asyncReceived(Class cls, Object handler, Object response) {
        exchangeStatus(handler, status(response));
    }

    public void asyncFailed(Class cls, Object handler, Exception e) {
        failExchange(handler, e);
    }

    public void connectionFailed(Class cls, Object handler, Exception e) {
        asyncFailed(cls, handler, e);
    }

    /**
     * endExchange removes the entry before recording, so a close after asyncFailed finds nothing
     * and each request is recorded once.
     */
    public void asyncClosed(Class cls, Object handler) {
        endExchange(handler);
    }

    /**
     * The async execution keeps its arguments.
     */
    public Object asyncExecute(Class cls, Object client, Object arg, Class clientClass) {
        return arg;
    }

    /**
     * The fluent executor's tasks run as they are.
     */
    public Runnable fluent(Class cls, Runnable runnable) {
        return runnable;
    }

    /**
     * Returns null when the request has no request line, and every hook then skips it.
     */
    private Request startRequest(Object request, Object host) {
        Object line = call(request, "getRequestLine");
        if (line == null) {
            return null;
        }
        // A wrapper's original request is read for its URI, since that URI may be absolute where
        // the wrapper's request line is not.
        Object original = request.getClass().getName().endsWith("RequestWrapper") ? call(request, "getOriginal") : request;
        Object uri = call(original, "getURI");
        String url = uri != null && ((java.net.URI)uri).isAbsolute() ? uri.toString() : url(host, (String)call(line, "getUri"));
        return startRequest((String)call(line, "getMethod"), url);
    }

    private static int status(Object response) {
        Object line = call(response, "getStatusLine");
        // A missing status line yields -1, the same value a Request holds before any status is
        // set.
        return line == null ? -1 : (Integer)call(line, "getStatusCode");
    }
}
