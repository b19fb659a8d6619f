package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The web service probe (id -33): web service calls of clients and endpoints.
 */
public class ProbeDispatcher extends AbstractCallProbe {
    private static final int TYPE_CLIENT = 0;
    private static final int TYPE_ENDPOINT = 1;
    private static final int TYPE_FAULT = 2;
    private static final String SERVICE_CLASS = "jakarta.xml.ws.Service";
    private static final String DISPATCH_CLASS = "com.sun.xml.ws.client.dispatch.DispatchImpl";

    private final CallRecorder calls = new CallRecorder(-33);
    /**
     * The service name of each port's invocation handler and of each dispatch.
     */
    private final Map<Object, String> services = Collections.synchronizedMap(new WeakHashMap<Object, String>());

    /**
     * Ports and dispatches of the JAX-WS API, calls of the reference implementation's clients (exit
     * hooks without a value run also when the call throws) and the requests of its endpoints.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        int always = 0x4000;
        return new InterceptionMethod[] {
                new InterceptionMethodBuilder(SERVICE_CLASS, "getPort", "(Ljava/lang/Class;)Ljava/lang/Object;", 0x1400).withName("getPort").withArgumentIndices(0),
                new InterceptionMethodBuilder(SERVICE_CLASS, "getPort", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 0x1400).withName("getPort").withArgumentIndices(1),
                new InterceptionMethodBuilder(SERVICE_CLASS, "createDispatch", "*", 0x1400).withName("createDispatch"),
                new InterceptionMethodBuilder("com.sun.xml.ws.client.sei.SEIStub", "invoke", "*", always).withName("invocationHandler").withArgumentIndices(0, 1),
                new InterceptionMethodBuilder(DISPATCH_CLASS, "invoke", "*", always).withName("invoke_invoke"),
                new InterceptionMethodBuilder(DISPATCH_CLASS, "invokeOneWay", "*", always).withName("invoke_invokeOneWay"),
                new InterceptionMethodBuilder(DISPATCH_CLASS, "invokeAsync", "*", always).withName("invoke_invokeAsync"),
                new InterceptionMethodBuilder("com.sun.xml.ws.transport.http.client.HttpTransportPipe", "process", "*", 0x1800).withName("executeHttp"),
                new InterceptionMethodBuilder("com.sun.xml.ws.transport.http.HttpAdapter", "handle", "(Lcom/sun/xml/ws/transport/http/WSHTTPConnection;)V", always).withName("handle")};
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("Web services").payload(true).events(true);
        metaData.customTypeNames(new String[] {"Client call", "Endpoint call", "Fault"});
        return metaData;
    }

    /**
     * A port's calls go to its invocation handler, which is kept with the service's name.
     */
    public void exitGetPort(Object port, Class clazz, Object service, Class serviceInterface) {
        if (port != null) {
            services.put(Proxy.isProxyClass(port.getClass()) ? Proxy.getInvocationHandler(port) : port, serviceName(service, serviceInterface));
        }
    }

    public void exitCreateDispatch(Object dispatch, Class clazz, Object service) {
        if (dispatch != null) {
            services.put(dispatch, serviceName(service, null));
        }
    }

    /**
     * A call of a port's operation, named by service and operation. The methods of Object are not
     * recorded.
     */
    public void enterInvocationHandler(Class clazz, Object handler, Object port, Method method) {
        String name = null;
        if (method.getDeclaringClass() != Object.class) {
            String service = services.get(handler);
            name = (service != null ? service : method.getDeclaringClass().getSimpleName()) + "." + method.getName();
        }
        calls.enter(contextImpl, name, null);
    }

    public void exitInvocationHandler(Class clazz, Object handler) {
        leaveClientCall();
    }

    /**
     * A dispatch call, named by service and the invoke method used.
     */
    public void enterInvoke(String method, Class clazz, Object dispatch) {
        calls.enter(contextImpl, services.get(dispatch) + "." + method, null);
    }

    public void exitInvoke(String method, Class clazz, Object dispatch) {
        leaveClientCall();
    }

    /**
     * The request of the current client call goes out over HTTP: its address is kept for the
     * call's event.
     */
    public void enterExecuteHttp(Class clazz, Object transport, Object packet) {
        if (calls.current() != null) {
            calls.current().setMemento(FieldLookup.lookupField(packet.getClass(), "endpointAddress").get(packet));
        }
    }

    /**
     * Remote tracking headers are not written: the agent tracks no web service calls across JVMs.
     */
    public void enterAddHeader(Class clazz, Object instance) {
    }

    /**
     * A request to an endpoint, named by its service; the connection gives its status when it
     * is left.
     */
    public void enterHandle(Class clazz, Object adapter, Object connection) {
        calls.enter(contextImpl, serviceName(CallRecorder.call(adapter, "getEndpoint"), null) + " endpoint", connection);
    }

    /**
     * A request that the endpoint answers with status 500 carries a fault.
     */
    public void exitHandle(Class clazz, Object adapter) {
        Object status = calls.current() == null ? null : CallRecorder.call(calls.current().getMemento(), "getStatus");
        boolean fault = Integer.valueOf(500).equals(status);
        calls.leave(contextImpl, fault ? TYPE_FAULT : TYPE_ENDPOINT, fault ? calls.current().getDescription() + ": status 500" : null);
    }

    private void leaveClientCall() {
        Object address = calls.current() == null ? null : calls.current().getMemento();
        calls.leave(contextImpl, TYPE_CLIENT, address == null ? null : calls.current().getDescription() + " " + address);
    }

    /**
     * The local name of the service, or of the service interface when the service has no name.
     */
    private String serviceName(Object service, Class serviceInterface) {
        Object name = CallRecorder.call(service, "getServiceName");
        return name != null ? ((javax.xml.namespace.QName)name).getLocalPart() : serviceInterface != null ? serviceInterface.getSimpleName() : null;
    }
}
