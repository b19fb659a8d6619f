package com.zendeno.agent.probe.integration.httpclient;

import com.zendeno.agent.probe.ContextNode;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.httpclient.ProbeRuntime;
import com.zendeno.agent.probe.httpclient.ThreadState;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;


/**
 * Apache HttpClient 5: a classic request lasts for the client's execute on the calling thread; an
 * async request lasts from the client's execute (also the minimal client's) to the release of its
 * response consumer, which gets the response or the failure on an I/O thread.
 */
public class ExchangeProbe extends ClientRequestProbe {
    private static final String CONSUMER = "org.apache.hc.core5.http.nio.support.AbstractAsyncResponseConsumer";
    private static final String REACTIVE = "org.apache.hc.core5.reactive.ReactiveResponseConsumer";
    private static final String EXCHANGE = Exchange.class.getName();

    public ExchangeProbe(ProbeRuntime core) {
        super("Apache HttpClient 5", -23, core);
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                // The request goes first, so that the hook's result, the request to send,
                // replaces it; it carries its own scheme and authority.
                new InterceptionMethodBuilder("org.apache.hc.client5.http.impl.classic.InternalHttpClient", "doExecute", null, 0)
                        .withArgumentIndices(1, 1, 2).withName("execute").withInterfaces(EXCHANGE),
                // the request producer, the response consumer and the callback
                new InterceptionMethodBuilder("org.apache.hc.client5.http.impl.async.InternalAbstractHttpAsyncClient", "doExecute", null, 6144)
                        .withArgumentIndices(1, 2, 5).withName("asyncExecuteProducer").withInterfaces(EXCHANGE),
                // the minimal client's request producer and response consumer
                new InterceptionMethodBuilder("org.apache.hc.client5.http.impl.async.AbstractMinimalHttpAsyncClientBase", "doExecute", null, 6144)
                        .withArgumentIndices(1, 2).withName("asyncExecuteConsumer").withInterfaces(EXCHANGE),
                new InterceptionMethodBuilder(CONSUMER, "consumeResponse", null, 6144).withName("consumeResponse").withInterfaces(EXCHANGE),
                new InterceptionMethodBuilder(CONSUMER, "failed", null, 6144).withName("failed"),
                new InterceptionMethodBuilder(CONSUMER, "releaseResources", null, 6144).withName("releaseResources"),
                // the consumer of reactive clients, such as Spring's WebClient on HttpClient 5
                new InterceptionMethodBuilder(REACTIVE, "consumeResponse", null, 6144).withName("consumeResponse").withInterfaces(EXCHANGE),
                new InterceptionMethodBuilder(REACTIVE, "failed", null, 6144).withName("failed"),
                new InterceptionMethodBuilder(REACTIVE, "releaseResources", null, 6144).withName("releaseResources")
        };
    }

    /**
     * Starts the classic request; returns the request to send.
     */
    public Object execute(Class cls, Exchange client, Object first, Object request, Object context, Class clientClass) {
        startExecute(startRequest(request));
        return request;
    }

    public void executeExit(Object response, Class cls, Exchange client) {
        endExecute(status(response));
    }

    public void executeFailed(Throwable t, Class cls, Exchange client) {
        failExecute(t);
    }

    /**
     * Starts the async request of the response consumer from what its producer sends, under the
     * node that work handed on to this thread carries (a WebClient's exchange), if any; returns
     * the producer to use.
     */
    public Object asyncExecuteProducer(Class cls, Exchange client, Object producer, Object consumer, Object callback, Class clientClass) {
        Request request = startRequest(field(producer, "request"));
        ThreadState state = ProbeRuntime.currentThreadState();
        if (request != null && state.node instanceof ContextNode.Registrable) {
            ProbeHandler.registerPayload((ContextNode.Registrable)state.node, 32768);
            state.callSiteManager.fillAsync(state.node, request, 32768);
        }
        startExchange(consumer, request);
        return producer;
    }

    public Object asyncExecuteConsumer(Class cls, Exchange client, Object producer, Object consumer, Class clientClass) {
        return asyncExecuteProducer(cls, client, producer, consumer, null, clientClass);
    }

    public Object asyncExecuteExchange(Class cls, Exchange client, Object producer, Object consumer, Class clientClass) {
        return asyncExecuteProducer(cls, client, producer, consumer, null, clientClass);
    }

    public Object internalExecuteExchange(Class cls, Exchange client, Object producer, Object consumer, Class clientClass) {
        return asyncExecuteProducer(cls, client, producer, consumer, null, clientClass);
    }

    public void consumeResponse(Class cls, Exchange consumer, Object response, Object entity, Object context) {
        exchangeStatus(consumer, status(response));
    }

    public void failed(Class cls, Object consumer, Exception e) {
        failExchange(consumer, e);
    }

    public void releaseResources(Class cls, Object consumer) {
        endExchange(consumer);
    }

    public void release(Class cls, Object consumer) {
        releaseResources(cls, consumer);
    }

    /**
     * The request, its channel and its producer are sent as they are.
     */
    public Object produceRequest(Class cls, Exchange exchange, Object request, Object context, Class exchangeClass) {
        return request;
    }

    public Object channelSendRequest(Class cls, Exchange channel, Object request, Object entity, Class channelClass) {
        return request;
    }

    public Object producerSendRequest(Class cls, Exchange producer, Object channel, Object context, Class producerClass) {
        return channel;
    }

    public Runnable fluent(Class cls, Runnable runnable) {
        return runnable;
    }

    private Request startRequest(Object request) {
        Object uri = call(request, "getUri");
        return uri == null ? null : startRequest((String)call(request, "getMethod"), uri.toString());
    }

    private static int status(Object response) {
        Object code = call(response, "getCode");
        return code == null ? -1 : (Integer)code;
    }
}
