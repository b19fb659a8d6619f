package com.zendeno.agent.probe.httpclient;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The callbacks that a Reactor Netty request runs through: the response gives the request its
 * status and ends it, unless it ends when the connection goes (end); a request or response error
 * fails it; for a deferred configuration, the request names it once its URL is known. A request
 * is ended or failed once.
 */
public class ResponseHooks implements BiConsumer<Object, Object> {
    private final HttpClientProbe probe;
    private final ProbeRuntime.RequestContext context;
    private final boolean end;
    private final HttpRequestAccessor accessor;
    private final AtomicBoolean done = new AtomicBoolean();

    public ResponseHooks(HttpClientProbe probe, ProbeRuntime.RequestContext context, boolean end, boolean deferred,
            HttpRequestAccessor accessor, Object configuration) {
        this.probe = probe;
        this.context = context;
        this.end = end;
        this.accessor = accessor;
    }

    /**
     * The response and its connection.
     */
    @Override
    public void accept(Object response, Object connection) {
        if (!done.get() && probe.finishResponse(accessor, context, response, !end)) {
            done.set(true);
        }
    }

    public BiConsumer<Object, Object> onRequestError() {
        return (request, t) -> fail((Throwable)t);
    }

    public BiConsumer<Object, Object> onResponseError() {
        return (response, t) -> fail((Throwable)t);
    }

    public Consumer<Object> onDisconnected() {
        return connection -> {
            if (done.compareAndSet(false, true)) {
                probe.finish(context);
            }
        };
    }

    public BiConsumer<Object, Object> onRequest() {
        return (request, connection) -> probe.recordClientInfos(accessor, context, request);
    }

    private void fail(Throwable t) {
        if (done.compareAndSet(false, true)) {
            probe.recordError(context, t);
        }
    }
}
