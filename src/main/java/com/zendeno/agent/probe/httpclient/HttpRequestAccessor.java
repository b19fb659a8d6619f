package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.util.reflect.FieldAccessor;
import com.zendeno.agent.util.reflect.FieldLookup;

import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Given by the weaver to Reactor Netty's HttpClientConnect, which connects a request: its methods
 * read and change the client's configuration (HttpClientConfig), its requests (HttpClientInfos)
 * and responses by reflection, since the agent is loaded apart from Reactor Netty. A callback set
 * on the configuration runs after the one the application set.
 */
public interface HttpRequestAccessor {
    /**
     * The configuration of this client; the request object is not used.
     */
    default Object getConfiguration(Object requestObj) {
        return call(this, "configuration");
    }

    default URI getUri(Object config) {
        return (URI)field(config, "uri").get(config);
    }

    default String getUriStr(Object config) {
        return (String)call(config, "uri");
    }

    default String getBaseUrl(Object config) {
        return (String)call(config, "baseUrl");
    }

    default Boolean isDeferredConf(Object config) {
        return field(config, "deferredConf").get(config) != null;
    }

    default String getMethod(Object config) {
        return (String)call(call(config, "method"), "name");
    }

    /**
     * Sets the header on the configuration's headers, which headers() copies, so that the request
     * is built with it.
     */
    default void setHeader(Object config, String name, String value) throws Exception {
        Object headers = call(config, "headers");
        headers.getClass().getMethod("set", String.class, Object.class).invoke(headers, name, value);
        field(config, "headers").set(config, headers);
    }

    default void setDoOnResponse(Object config, ResponseHooks hooks) {
        addBiConsumer(config, "doOnResponse", hooks);
    }

    default void setDoOnRequestError(Object config, BiConsumer<Object, Object> hook) {
        addBiConsumer(config, "doOnRequestError", hook);
    }

    default void setDoOnResponseError(Object config, BiConsumer<Object, Object> hook) {
        addBiConsumer(config, "doOnResponseError", hook);
    }

    default void setDoOnRequest(Object config, BiConsumer<Object, Object> hook) {
        addBiConsumer(config, "doOnRequest", hook);
    }

    default void setDoOnDisconnected(Object config, Consumer<Object> hook) {
        FieldAccessor field = field(config, "doOnDisconnected");
        Consumer<Object> set = (Consumer<Object>)field.get(config);
        field.set(config, set == null ? hook : set.andThen(hook));
    }

    /**
     * The URL of the request, null while it is not known.
     */
    default String getClientInfosResourceUrl(Object request) {
        return (String)call(request, "resourceUrl");
    }

    default int getStatusCode(Object response) {
        return (Integer)call(call(response, "status"), "code");
    }

    private static void addBiConsumer(Object config, String name, BiConsumer<Object, Object> hook) {
        FieldAccessor field = field(config, name);
        BiConsumer<Object, Object> set = (BiConsumer<Object, Object>)field.get(config);
        field.set(config, set == null ? hook : set.andThen(hook));
    }

    private static FieldAccessor field(Object target, String name) {
        return FieldLookup.lookupField(target.getClass(), name);
    }

    private static Object call(Object target, String method) {
        return FieldLookup.findMethod(target.getClass(), method, new Class[0]).invoke(target);
    }
}
