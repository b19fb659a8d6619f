package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.payload.TypedPayloadInfo;
import com.zendeno.agent.probe.structures.InterceptionKey;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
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
    private static final String SERVICE_OBJECT = ServiceObject.class.getName();
    private static final String FIBER_CLASS = "com.sun.xml.ws.api.pipe.Fiber";
    private static final String CXF_MESSAGE = "org.apache.cxf.message.Message.";
    private static final String AXIS_CONTEXT = "org.apache.axis2.context.OperationContext";
    /**
     * The request header, and the key of CXF's protocol headers, that carries the call site of a
     * client call to the endpoint it calls.
     */
    private static final String TRACKING_HEADER = "__ejt.rcs";

    private final CallRecorder calls = new CallRecorder(-33);
    /**
     * The service name of each port's invocation handler and of each dispatch.
     */
    private final Map<Object, String> services = Collections.synchronizedMap(new WeakHashMap<Object, String>());
    /**
     * The payload and the call site of each asynchronous call, by its request, until a fiber runs it.
     */
    private final Map<Object, Object[]> asyncCalls = Collections.synchronizedMap(new WeakHashMap<Object, Object[]>());
    /**
     * The call site of the asynchronous call a fiber resumed on this thread, until the fiber runs it.
     */
    private final ThreadLocal<String> resumed = new ThreadLocal<String>();
    /**
     * For each run of a fiber and each endpoint request, the handle of the interception method that
     * links it to its caller's call site, or 0.
     */
    private final ThreadLocalStack links = new ThreadLocalStack();

    /**
     * Ports and dispatches of the JAX-WS API, calls of the reference implementation's clients (exit
     * hooks without a value run also when the call throws) and the requests of its endpoints. The
     * stacks' own points (the fibers of the reference implementation, CXF's exchanges and conduits,
     * Axis2's operation clients) are woven with the second generation of the hooks, PM33Callee,
     * as are the enter and exception hooks of getPort and createDispatch.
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
                new InterceptionMethodBuilder("com.sun.xml.ws.transport.http.HttpAdapter", "handle", "(Lcom/sun/xml/ws/transport/http/WSHTTPConnection;)V", always).withName("handle"),
                new InterceptionMethodBuilder("com.sun.xml.ws.transport.http.client.HttpClientTransport", "createHttpConnection", "()V", 0x1800).withName("addHeader"),
                new InterceptionMethodBuilder("org.apache.cxf.jaxws.JaxWsClientProxy", "invoke", "*", always).withName("invocationHandler").withArgumentIndices(0, 1),
                callee(SERVICE_CLASS, "getPort", "(Ljava/lang/Class;)Ljava/lang/Object;", 0x800).withArgumentIndices(0, 0).withInterfaces(SERVICE_OBJECT),
                callee(SERVICE_CLASS, "getPort", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 0x800).withArgumentIndices(0, 1).withInterfaces(SERVICE_OBJECT),
                callee(SERVICE_CLASS, "createDispatch", "*", 0x800).withArgumentIndices(0).withInterfaces(SERVICE_OBJECT),
                callee("com.sun.xml.ws.client.Stub", "processAsync", "*", 0x1800).withName("javaProcessAsync").withArgumentIndices(1),
                callee(FIBER_CLASS, "run", "()V", always).withName("javaFiberRun"),
                callee(FIBER_CLASS, "doRun", "()Z", always).withName("javaFiberRunInternal"),
                callee("org.apache.cxf.endpoint.ClientImpl", "setExchangeProperties", "*", 0x1800).withName("cxfInitAsync").withArgumentIndices(0),
                callee("org.apache.cxf.transport.http.HTTPConduit", "prepare", "*", 0x1800).withName("initClientTransport").withArgumentIndices(0),
                callee("org.apache.axis2.client.OperationClient", "execute", "(Z)V", always).withName("axisExecute").withArgumentIndices(0),
                callee("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker", "run", "()V", always).withName("axisNonBlocking")};
    }

    private static InterceptionMethodBuilder callee(String className, String method, String descriptor, int flags) {
        InterceptionMethodBuilder builder = new InterceptionMethodBuilder(className, method, descriptor, flags).withName(method);
        builder.setTargetClass("com/zendeno/agent/callee/PM33Callee");
        return builder;
    }

    /**
     * A service of the JAX-WS API, which the service class is made to implement when it is woven.
     */
    public interface ServiceObject {
        javax.xml.namespace.QName getServiceName();
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("Web services").payload(true).events(true);
        metaData.customTypeNames(new String[] {"Client call", "Endpoint call", "Fault"});
        return metaData;
    }

    /**
     * Making a port or a dispatch is entered as a call of the service, recorded only when it fails.
     */
    public void enterGetPort(Class clazz, ServiceObject service, Object portName, Class serviceInterface) {
        calls.enter(contextImpl, serviceName(service, serviceInterface) + ".getPort", null);
    }

    public void exceptionGetPort(Throwable exception, Class clazz, ServiceObject service) {
        calls.leave(contextImpl, TYPE_FAULT, calls.current() == null ? null : calls.current().getDescription() + ": " + exception);
    }

    public void enterCreateDispatch(Class clazz, ServiceObject service, Object portName) {
        calls.enter(contextImpl, serviceName(service, null) + ".createDispatch", null);
    }

    public void exceptionCreateDispatch(Throwable exception, Class clazz, ServiceObject service) {
        exceptionGetPort(exception, clazz, service);
    }

    /**
     * A port's calls go to its invocation handler, which is kept with the service's name.
     */
    public void exitGetPort(Object port, Class clazz, Object service, Class serviceInterface) {
        calls.leave(contextImpl, -1, null);
        if (port != null) {
            services.put(Proxy.isProxyClass(port.getClass()) ? Proxy.getInvocationHandler(port) : port, serviceName(service, serviceInterface));
        }
    }

    public void exitCreateDispatch(Object dispatch, Class clazz, Object service) {
        calls.leave(contextImpl, -1, null);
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
     * The reference implementation's transport of the current client call is about to connect: its
     * request headers get the call's call site, and the transport is kept for the call's event.
     */
    public void enterAddHeader(Class clazz, Object transport) {
        if (calls.current() != null) {
            addTrackingHeader((Map)FieldLookup.lookupField(transport.getClass(), "reqHeaders").get(transport), clazz);
            calls.current().setMemento(transport);
        }
    }

    /**
     * CXF's conduit prepares the request of the current client call: as for the reference
     * implementation, its protocol headers get the call site and the request is kept.
     */
    public void enterInitClientTransport(Class clazz, Object conduit, Map request) {
        if (calls.current() != null) {
            Map headers = (Map)request.get(CXF_MESSAGE + "PROTOCOL_HEADERS");
            if (headers == null) {
                request.put(CXF_MESSAGE + "PROTOCOL_HEADERS", headers = new java.util.TreeMap(String.CASE_INSENSITIVE_ORDER));
            }
            addTrackingHeader(headers, clazz);
            calls.current().setMemento(request);
        }
    }

    /**
     * CXF sets up the exchange of each client call, synchronous or not: the call takes the name of
     * the client's service, also through a port that no service made.
     */
    public void enterCxfInitAsync(Class clazz, Object client, Object exchange) {
        if (calls.current() != null) {
            String name = calls.current().getDescription();
            Object service = CallRecorder.call(CallRecorder.call(CallRecorder.call(client, "getEndpoint"), "getService"), "getName");
            if (service != null) {
                calls.current().setDescription(contextImpl, ((javax.xml.namespace.QName)service).getLocalPart() + name.substring(name.lastIndexOf('.')));
            }
        }
    }

    /**
     * An asynchronous call of the reference implementation hands its request to a fiber that runs
     * on another thread: the call's payload goes with the request, with a call site to link the
     * fiber's run to, and the calling thread leaves the call without recording it.
     */
    public void enterJavaProcessAsync(Class clazz, Object stub, Object request) {
        if (calls.current() != null) {
            asyncCalls.put(request, new Object[] {calls.handOver(), callSite(clazz, "processAsync")});
        }
    }

    /**
     * A fiber that runs on a thread of its own resumes the asynchronous call of its request, if
     * any, and records it when it ends.
     */
    public void enterJavaFiberRun(Class clazz, Object fiber) {
        Object[] call = asyncCalls.remove(CallRecorder.call(fiber, "getPacket"));
        calls.resume(call == null ? null : (TypedPayloadInfo)call[0]);
        resumed.set(call == null ? null : (String)call[1]);
    }

    public void exitJavaFiberRun(Class clazz) {
        leaveClientCall();
    }

    /**
     * A fiber's run of its tubes is linked to the call site of the asynchronous call the fiber
     * resumed; a synchronous run is not linked.
     */
    public void enterJavaFiberRunInternal(Class clazz, Object fiber) {
        String callSite = resumed.get();
        resumed.remove();
        link(callSite);
    }

    public void exitJavaFiberRunInternal(Class clazz) {
        unlink();
    }

    /**
     * An Axis2 operation client's call, named by service and operation. A non-blocking call runs in
     * a worker, where it is recorded. The call keeps the operation's context, which holds its messages.
     */
    public void enterAxisExecute(Class clazz, Object operationClient, boolean block) {
        calls.enter(contextImpl, block ? axisName(operationClient) : null, CallRecorder.call(operationClient, "getOperationContext"));
    }

    public void exitAxisExecute(Class clazz) {
        leaveClientCall();
    }

    public void enterAxisNonBlocking(Class clazz, Object worker) {
        enterAxisExecute(clazz, FieldLookup.lookupField(worker.getClass(), "this$0").get(worker), true);
    }

    public void exitAxisNonBlocking(Class clazz) {
        leaveClientCall();
    }

    /**
     * A request to an endpoint, named by its service; the connection gives its status when it
     * is left.
     */
    public void enterHandle(Class clazz, Object adapter, Object connection) throws ReflectiveOperationException {
        calls.enter(contextImpl, serviceName(CallRecorder.call(adapter, "getEndpoint"), null) + " endpoint", connection);
        link((String)FieldLookup.findMethod(connection.getClass(), "getRequestHeader", new Class[] {String.class}).method.invoke(connection, TRACKING_HEADER));
    }

    /**
     * A request that the endpoint answers with status 500 carries a fault.
     */
    public void exitHandle(Class clazz, Object adapter) {
        Object status = calls.current() == null ? null : CallRecorder.call(calls.current().getMemento(), "getStatus");
        boolean fault = Integer.valueOf(500).equals(status);
        unlink();
        calls.leave(contextImpl, fault ? TYPE_FAULT : TYPE_ENDPOINT, fault ? calls.current().getDescription() + ": status 500" : null);
    }

    /**
     * The call's event gives the address it went to; a response with status 500 marks a fault. The
     * call keeps the address, the reference implementation's transport, CXF's request or the
     * context of Axis2's operation, whose outgoing message has the address and the status.
     */
    private void leaveClientCall() {
        Object memento = calls.current() == null ? null : calls.current().getMemento();
        Object address = memento, status = null;
        if (memento instanceof Map) {
            Object exchange = CallRecorder.call(memento, "getExchange");
            Object response = CallRecorder.call(exchange, "getInFaultMessage");
            address = ((Map)memento).get(CXF_MESSAGE + "ENDPOINT_ADDRESS");
            status = response == null ? null : ((Map)response).get(CXF_MESSAGE + "RESPONSE_CODE");
        } else if (memento != null && memento.getClass().getName().equals(AXIS_CONTEXT)) {
            Object request = ((Map)CallRecorder.call(memento, "getMessageContexts")).get("Out");
            address = CallRecorder.call(CallRecorder.call(request, "getTo"), "getAddress");
            status = ((Map)FieldLookup.lookupField(request.getClass(), "properties").get(request)).get("transport.http.statusCode");
        } else if (memento != null && !(memento instanceof String)) {
            address = FieldLookup.lookupField(memento.getClass(), "endpoint").get(memento);
            status = FieldLookup.lookupField(memento.getClass(), "statusCode").get(memento);
        }
        boolean fault = Integer.valueOf(500).equals(status);
        calls.leave(contextImpl, fault ? TYPE_FAULT : TYPE_CLIENT, address == null ? null
                : calls.current().getDescription() + " " + address + (fault ? ": status 500" : ""));
    }

    private void addTrackingHeader(Map headers, Class clazz) {
        headers.put(TRACKING_HEADER, List.of(callSite(clazz, "invoke")));
    }

    /**
     * The remote string of a call site entered for a call that goes on elsewhere; the call site is
     * left at once, as the call is handed over.
     */
    private String callSite(Class clazz, String method) {
        String callSite = contextImpl.getAgentAccess().getProbeHandler().enterCallSite(clazz.getName(), method).toRemoteString();
        contextImpl.getAgentAccess().getProbeHandler().exitCallSite();
        return callSite;
    }

    /**
     * Links what this thread runs next to a call site, if one is given, until unlink.
     */
    private void link(String callSite) {
        links.push(callSite == null ? 0L : contextImpl.getAgentAccess().getProbeHandler().enterInterceptionMethod(InterceptionKey.parse(callSite)));
    }

    private void unlink() {
        long handle = (Long)links.pop();
        if (handle != 0L) {
            contextImpl.getAgentAccess().getProbeHandler().exitInterceptionMethod(handle, null);
        }
    }

    private static String axisName(Object operationClient) {
        Object context = CallRecorder.call(operationClient, "getOperationContext");
        Object service = CallRecorder.call(CallRecorder.call(context, "getServiceContext"), "getAxisService");
        Object operation = CallRecorder.call(CallRecorder.call(context, "getAxisOperation"), "getName");
        return CallRecorder.call(service, "getName") + "." + ((javax.xml.namespace.QName)operation).getLocalPart();
    }

    /**
     * The local name of the service, or of the service interface when the service has no name.
     */
    private String serviceName(Object service, Class serviceInterface) {
        Object name = CallRecorder.call(service, "getServiceName");
        return name != null ? ((javax.xml.namespace.QName)name).getLocalPart() : serviceInterface != null ? serviceInterface.getSimpleName() : null;
    }
}
