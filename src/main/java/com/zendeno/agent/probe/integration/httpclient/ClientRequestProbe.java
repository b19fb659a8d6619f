package com.zendeno.agent.probe.integration.httpclient;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.httpclient.ProbeRuntime;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of the HTTP client probes: a request is a payload, named by method and the name that the
 * HTTP client probe gives its URL, that ends with its status code or fails with an exception. The
 * client's objects are read by reflection, since the probes are loaded before and apart from the
 * client library. A blocking request lasts for a call on its thread; an asynchronous one is kept by
 * the object of the client that sees it end.
 */
public abstract class ClientRequestProbe extends AbstractCallProbe {
    private final String name;
    private final int type;
    private final ProbeRuntime core;
    /**
     * The requests that the thread executes, innermost first; null for one that is not recorded.
     */
    private final ThreadLocal<Deque<Request>> executing = ThreadLocal.withInitial(LinkedList::new);
    private final Map<Object, Request> exchanges = Collections.synchronizedMap(new WeakHashMap<Object, Request>());

    protected ClientRequestProbe(String name, int type, ProbeRuntime core) {
        this.name = name;
        this.type = type;
        this.core = core;
        metaData = (com.zendeno.agent.probe.structures.MetaDataImpl)getMetaData();
    }

    @Override
    public ProbeMetaData getMetaData() {
        return name == null ? null : ProbeMetaData.create(name).payload(true);
    }

    /**
     * A started request, or null when the probe does not record or the URL's name is null.
     */
    protected Request startRequest(String method, String url) {
        String site = contextImpl == null || !contextImpl.isRecording() || url == null ? null : core.nameSite(null, true, url);
        if (site == null) {
            return null;
        }
        Request request = new Request(type, method + " " + site);
        ProbeHandler.fillTimingAndId(contextImpl, request);
        return request;
    }

    /**
     * Records the request with its status code; a negative code is left out.
     */
    protected void endRequest(Request request) {
        if (request != null) {
            request.setDescription(contextImpl, request.name + (request.status < 0 ? "" : ", status " + request.status));
            recordPayload(request);
        }
    }

    protected void failRequest(Request request, Throwable t) {
        if (request != null) {
            request.setDescription(contextImpl, request.name + " failed: " + t.getClass().getName());
            recordPayload(request);
        }
    }

    protected void startExecute(Request request) {
        executing.get().push(request);
    }

    /**
     * Ends the innermost request of the thread with the given status.
     */
    protected void endExecute(int status) {
        Request request = executing.get().poll();
        if (request != null) {
            request.setStatus(status);
            endRequest(request);
        }
    }

    protected void failExecute(Throwable t) {
        failRequest(executing.get().poll(), t);
    }

    /**
     * Keeps the request for the key, unless one is kept already.
     */
    protected void startExchange(Object key, Request request) {
        if (key != null && request != null) {
            exchanges.putIfAbsent(key, request);
        }
    }

    protected boolean hasExchange(Object key) {
        return key != null && exchanges.containsKey(key);
    }

    protected void exchangeStatus(Object key, int status) {
        Request request = key == null ? null : exchanges.get(key);
        if (request != null) {
            request.setStatus(status);
        }
    }

    protected void endExchange(Object key) {
        endRequest(key == null ? null : exchanges.remove(key));
    }

    protected void failExchange(Object key, Throwable t) {
        failRequest(key == null ? null : exchanges.remove(key), t);
    }

    /**
     * Calls the public or declared method without parameters; null for a null target.
     */
    protected static Object call(Object target, String method) {
        return target == null ? null : FieldLookup.findMethod(target.getClass(), method, new Class[0]).invoke(target);
    }

    protected static Object field(Object target, String field) {
        return target == null ? null : FieldLookup.lookupField(target.getClass(), field).get(target);
    }

    /**
     * The URL of a request URI, resolved against the scheme and authority or the host given.
     */
    protected static String url(Object host, String uri) {
        if (uri == null || host == null || !uri.startsWith("/")) {
            return uri;
        }
        return String.valueOf(host).replaceAll("/$", "") + uri;
    }

    public static class Request extends BasePayloadInfo {
        private final int type;
        final String name;
        volatile int status = -1;

        Request(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        @Override
        public int getType() {
            return type;
        }
    }
}
