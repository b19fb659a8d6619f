/*
 * Instruments the JDK's RMI transport by declaring interception points on StreamRemoteCall,
 * UnicastRef, UnicastServerRef and TCPConnection, and by keeping a per-thread stack of
 * ClientCallState and ServerCallState objects. On the client side, a state is pushed when a remote
 * call starts, and it gathers the connection and call site. The call's output stream is wrapped so
 * a call-site header can be written, and the payload is recorded when the state is popped. On the
 * server side, a state is pushed on dispatch, the wrapped input stream yields a header that enters
 * an interception method, and the invoked Method and any thrown exception are kept until the state
 * is popped and recorded. Reflective field accessors are resolved lazily into static fields shared
 * by every instance.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.probe.context.ProbeAgentAccess;
import com.zendeno.agent.probe.context.ProbeException;
import com.zendeno.agent.probe.context.ProbeState;
import com.zendeno.agent.probe.structures.InterceptionKey;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.reflect.FieldAccessor;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PushbackInputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.rmi.MarshalException;
import java.rmi.Remote;

import sun.rmi.transport.Connection;
import sun.rmi.transport.ZendeNoConnectionInputStream;
import sun.rmi.transport.ZendeNoConnectionOutputStream;
import sun.rmi.transport.StreamRemoteCall;
import sun.rmi.transport.tcp.TCPConnection;

public class RmiCallProbe extends AbstractCallProbe {

    /**
     * Holds ClientCallState or ServerCallState objects for the current thread. Every hook peeks or
     * pops it and checks the element's type first, so a hook that finds the other kind of state on
     * top does nothing.
     */
    private ThreadLocalStack callStack;
    private boolean recordClient;
    private boolean recordServer;
    private int splitLevel;

    /**
     * Resolved on the first exact TCPConnection or StreamRemoteCall seen. If a lookup yields an
     * accessor with a null field, that accessor is kept and not looked up again, so the matching
     * init method keeps returning false.
     */
    private static FieldAccessor tcpInputField;
    private static FieldAccessor tcpSocketField;
    private static FieldAccessor callInputField;
    private static FieldAccessor callOutputField;
    private static FieldAccessor callConnectionField;

    /**
     * The call-type index used for telemetry counting and operation names: getMetaData registers
     * the client telemetries under 0 and the server ones under 1, and lists the custom type names
     * in that same order.
     */
    private static final int CLIENT_INDEX = 0;
    private static final int SERVER_INDEX = 1;
    private static final String STREAM_REMOTE_CALL_CLASS = "sun/rmi/transport/StreamRemoteCall";
    private static final String UNICAST_REF_CLASS = "sun/rmi/server/UnicastRef";
    private static final String UNICAST_SERVER_REF_CLASS = "sun/rmi/server/UnicastServerRef";
    private static final String TCP_CONNECTION_CLASS = "sun/rmi/transport/tcp/TCPConnection";
    private static final String INVOKE_METHOD = "invoke";

    public RmiCallProbe() {
        callStack = new ThreadLocalStack();
        // Both recording flags stay off until setConfiguration receives an RmiProbeSettings,
        // although that class itself defaults both to true. A splitLevel of 1 matches its default.
        recordClient = false;
        recordServer = false;
        splitLevel = 1;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        int flags = 6144;
        // Ten interception points: five on StreamRemoteCall, invoke on UnicastRef, three on
        // UnicastServerRef, and getInputStream on TCPConnection. Each gives the class in JVM
        // internal form, the method with its JVM descriptor, a hook name, and optionally the
        // argument positions to pass along.
        return new InterceptionMethod[] { new InterceptionMethodBuilder(STREAM_REMOTE_CALL_CLASS, "<init>", "(Lsun/rmi/transport/Connection;Ljava/rmi/server/ObjID;IJ)V", flags).withName("init").withArgumentIndices(0, 2), new InterceptionMethodBuilder(STREAM_REMOTE_CALL_CLASS, "getOutputStream", "(Z)Ljava/io/ObjectOutput;", flags).withName("getOutputStream").withArgumentIndices(new int[] {0}), new InterceptionMethodBuilder(STREAM_REMOTE_CALL_CLASS, "getInputStream", "()Ljava/io/ObjectInput;", flags).withName("getInputStream"), new InterceptionMethodBuilder(STREAM_REMOTE_CALL_CLASS, "releaseInputStream", "()V", flags | 2).withName("releaseInputStream"), new InterceptionMethodBuilder(STREAM_REMOTE_CALL_CLASS, "executeCall", "()V", flags).withName("executeCall"), new InterceptionMethodBuilder(UNICAST_REF_CLASS, INVOKE_METHOD, "(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;", 16642).withName(INVOKE_METHOD).withArgumentIndices(0, 1), new InterceptionMethodBuilder(UNICAST_SERVER_REF_CLASS, "dispatch", "(Ljava/rmi/Remote;Ljava/rmi/server/RemoteCall;)V", 16640).withName("dispatch").withArgumentIndices(0, 1), new InterceptionMethodBuilder(TCP_CONNECTION_CLASS, "getInputStream", "()Ljava/io/InputStream;", flags).withName("tcpGetInputStream"), new InterceptionMethodBuilder(UNICAST_SERVER_REF_CLASS, "logCall", "(Ljava/rmi/Remote;Ljava/lang/Object;)V", flags).withName("logCall").withArgumentIndices(new int[] {1}), new InterceptionMethodBuilder(UNICAST_SERVER_REF_CLASS, "logCallException", "(Ljava/lang/Throwable;)V", flags).withName("logCallException")};
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Declares payloads, events and telemetry for the probe, plus a count and an
        // average-duration telemetry for each call type.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("RMI").payload(true).events(true).telemetry(true);
        metaData.addCountTelemetry("Client Calls", new int[] {0}, "cc", true);
        metaData.addCountTelemetry("Server Calls", new int[] {1}, "sc", true);
        metaData.addAverageDurationTelemetry("Average Client Call Duration", new int[] {0}, "cd", false);
        metaData.addAverageDurationTelemetry("Average Server Call Duration", new int[] {1}, "sd", false);
        metaData.customTypeNames(new String[] {
            "Client Call", "Server Call"
        });
        metaData.formatPayloadOperation(true);
        return metaData;
    }

    /**
     * Stores the Method only into a ServerCallState on top of the stack whose input stream
     * enterServerCall handled. readServerHeader names the server payload from this Method and
     * builds no payload while it is still null.
     */
    public void recordInvokedMethod(Class class1, Object obj, Object obj1) {
        if (!(obj1 instanceof Method) || callStack.isEmpty()) {
            return;
        }
        Object obj2 = callStack.peek();
        if (!(obj2 instanceof ServerCallState)) {
            return;
        }
        ServerCallState serverCallState = (ServerCallState) obj2;
        if (serverCallState.nextCallHandled)
            serverCallState.method = (Method) obj1;
    }

    /**
     * For a reusable TCPConnection, swaps its input field for a PushbackInputStream (with the
     * default one-byte buffer) around the current stream. If the field is still null, it wraps a
     * BufferedInputStream over the socket's stream instead. A stream that is already a
     * PushbackInputStream is left as is, so repeated calls never stack wrappers.
     */
    public void ensurePushbackStream(Class class1, Object obj) throws IOException {
        InputStream inputStream;
        boolean flag;
        if (!initTcpFields(obj)) {
            return;
        }
        TCPConnection connection = (TCPConnection) obj;
        if (!connection.isReusable()) {
            return;
        }
        inputStream = (InputStream) tcpInputField.get(obj);
        if (inputStream == null) {
            Socket socket = (Socket) tcpSocketField.get(obj);
            inputStream = new BufferedInputStream(socket.getInputStream());
        }
        flag = inputStream instanceof PushbackInputStream;
        if (!flag) {
            PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream);
            tcpInputField.set(obj, pushbackInputStream);
        }
    }

    public void enterRemoteCall(Class class1, Object obj, Object obj1, Method method) {
        int i;
        Class class2;
        Class class3 = obj1.getClass();
        // When markType returns true, the stub class's interfaces other than java.rmi.Remote are
        // counted, and the class is registered under the last one found only if exactly one
        // exists. For example, a stub implementing Remote and Hello is registered under Hello,
        // while one implementing Remote, A and B is not registered.
        if (contextImpl.getClassRegistry().markType(class3, 10)) {
            class2 = null;
            i = 0;
            Class aclass[] = class3.getInterfaces();
            for (Class class4 : aclass) {
                if (!class4.getName().equals(Remote.class.getName())) {
                    class2 = class4;
                    i++;
                }
            }

            if (i == 1) {
                contextImpl.getClassRegistry().registerType(class3, class3.getName(), class2.getName(), 10);
            }
        }
        // A state is pushed even when nothing is recorded, so exitRemoteCall's pop stays paired
        // with this push. With recording and recordClient on, the payload name is the client
        // operation name followed by, for example, "com.example.Hello.say".
        final ClientCallState clientCallState = new ClientCallState();
        if (contextImpl.isRecording() && recordClient)
            clientCallState.payload = new RemoteCallPayload(contextImpl, metaData.getOperationName(0) + describeMethod(method));
        callStack.push(clientCallState);
    }

    public void exitRemoteCall(Class class1, Object obj) {
        if (callStack.isEmpty()) {
            return;
        }
        final Object stackElement = callStack.pop();
        if (!(stackElement instanceof ClientCallState)) {
            return;
        }
        
        final ClientCallState state = (ClientCallState) stackElement;
        // Only a call for which enterCallSite2 opened a call site closes one, which keeps the
        // handler's enter and exit calls paired.
        if (state.callSite != null) {
            contextImpl.getAgentAccess().getProbeHandler().exitCallSite();
        }
        // A null payload, as when recording or recordClient was off at entry, records and counts
        // nothing.
        recordCall(state.payload, CLIENT_INDEX);
    }

    /**
     * If the call is a StreamRemoteCall whose input is the probe's wrapped stream, that stream is
     * told to handle the next call, and the state is flagged. An IOException leaves the flag
     * false, so readServerHeader and recordInvokedMethod then skip this dispatch. A state is
     * pushed in every case to keep exitServerCall balanced.
     */
    public void enterServerCall(Class class1, Object obj, Object obj1, Object obj2) {
        contextImpl.getClassRegistry().markType(obj1.getClass(), 11);
        ServerCallState serverCallState = new ServerCallState();
        if (obj2 instanceof StreamRemoteCall) {
            StreamRemoteCall streamRemoteCall = (StreamRemoteCall) obj2;
            try {
                ObjectInput objectInput = streamRemoteCall.getInputStream();
                if (objectInput instanceof ZendeNoConnectionInputStream) {
                    ((ZendeNoConnectionInputStream) objectInput).handleNextCall();
                    serverCallState.nextCallHandled = true;
                }
            } catch (IOException ioexception) {
                // ignore
            }
        }
        callStack.push(serverCallState);
    }

    /**
     * Keeps the exception that the dispatched method threw, so the server call exits with it.
     */
    public void recordServerException(Class class1, Object obj, Throwable throwable) {
        if (!callStack.isEmpty() && (callStack.peek() instanceof ServerCallState)) {
            ((ServerCallState) callStack.peek()).exception = throwable;
        }
    }

    public void exitServerCall(Class class1, Object obj) {
        if (callStack.isEmpty()) {
            return;
        }
        Object obj1 = callStack.pop();
        if (!(obj1 instanceof ServerCallState)) {
            return;
        }
        
        final ServerCallState state = (ServerCallState) obj1;

        // An id of zero means readServerHeader entered no interception method, so there is nothing
        // to exit. Otherwise the exception kept by recordServerException, or null, is passed to
        // the exit.
        if (state.interceptionId != 0L) {
            contextImpl.getAgentAccess().getProbeHandler().exitInterceptionMethod(state.interceptionId, state.exception);
        }
        recordCall(state.payload, SERVER_INDEX);
    }

    /**
     * Records the payload of a call and counts it in the telemetries of its type.
     */
    private void recordCall(RemoteCallPayload payload, int type) {
        // The payload is null when recording or the client or server flag was off, or, for a
        // server call, when no Method was captured before the header was read.
        if (payload != null) {
            recordPayload(payload);
            contextImpl.count(type, payload);
        }
    }

    @Override
    protected boolean isAnnotatePayload(int i) {
        // Only client call payloads, type 0, are annotated; server payloads are not.
        return i == CLIENT_INDEX;
    }

    public int getSplitLevel() {
        return splitLevel;
    }

    /**
     * Reads and clears the drop flag of the client call on top, so a drop noted by
     * recordConnection is reported at most once. The result is true only if tracking is also on,
     * and false when no client call is on top.
     */
    public boolean consumeTrackingFlag() {
        boolean flag = false;
        if (!callStack.isEmpty() && (callStack.peek() instanceof ClientCallState)) {
            ClientCallState clientCallState = (ClientCallState) callStack.peek();
            flag = clientCallState.connectionDropped && isTracking();
            clientCallState.connectionDropped = false;
        }
        return flag;
    }

    /**
     * Opens a call site named after UnicastRef.invoke for the client call on top, and stores it so
     * exitRemoteCall can close it. Returns null when no client call is on top.
     */
    public ProbeHandler.CallSite enterCallSite2(ProbeAgentAccess probeAgentAccess) {
        ProbeHandler.CallSite callSite = null;
        if (!callStack.isEmpty() && (callStack.peek() instanceof ClientCallState)) {
            ClientCallState clientCallState = (ClientCallState) callStack.peek();
            callSite = probeAgentAccess.getProbeHandler().enterCallSite(UNICAST_REF_CLASS, INVOKE_METHOD);
            clientCallState.callSite = callSite;
        }
        return callSite;
    }

    /**
     * connectionDropped becomes true exactly when depthMode is -1. Any other value clears it, even
     * if an earlier call had set it.
     */
    public void recordConnection(Class class1, Object obj, Connection connection, int depthMode) {
        if (!callStack.isEmpty() && (callStack.peek() instanceof ClientCallState)) {
            ClientCallState clientCallState = (ClientCallState) callStack.peek();
            clientCallState.connection = connection;
            clientCallState.connectionDropped = depthMode == -1;
        }
    }

    /**
     * Acts only on an exact StreamRemoteCall whose connection is a reusable TCPConnection. It
     * installs the probe's output stream only while the call's out field is still null, passing
     * the boolean argument through, and never replaces an existing stream.
     */
    public void wrapOutputStream(Class class1, Object obj, boolean flag) throws IOException {
        if (!initCallFields(obj)) {
            return;
        }
        Connection connection = getConnection(obj);
        if (connection == null) {
            return;
        }
        DataOutput dataOutput = (DataOutput) callOutputField.get(obj);
        if (dataOutput == null) {
            ZendeNoConnectionOutputStream zendenoConnectionOutputStream = new ZendeNoConnectionOutputStream(contextImpl.getAgentAccess(), this, connection, flag);
            callOutputField.set(obj, zendenoConnectionOutputStream);
        }
    }

    /**
     * Same conditions as wrapOutputStream, for the call's in field. The stream installed here is
     * the one enterServerCall and readServerHeader later detect by type.
     */
    public void wrapInputStream(Class class1, Object obj) throws IOException {
        if (!initCallFields(obj)) {
            return;
        }
        Connection connection = getConnection(obj);
        if (connection == null) {
            return;
        }
        DataInput dataInput = (DataInput) callInputField.get(obj);
        if (dataInput == null) {
            ZendeNoConnectionInputStream zendenoConnectionInputStream = new ZendeNoConnectionInputStream(connection, this);
            callInputField.set(obj, zendenoConnectionInputStream);
        }
    }

    /**
     * Runs only for a server call whose stream enterServerCall handled. It reads one splitting
     * object from the wrapped input. A String, or an InterceptionKey while tracking, enters an
     * interception method, but only while no id is stored yet, so at most one is entered per
     * dispatch.
     */
    public void readServerHeader(Class class1, Object obj) throws IOException {
        if (callStack.isEmpty()) {
            return;
        }
        Object obj1 = callStack.peek();
        if (!(obj1 instanceof ServerCallState)) {
            return;
        }
        
        final ServerCallState state = (ServerCallState) obj1;

        if (state.nextCallHandled && initCallFields(obj)) {
            ObjectInput objectInput = (ObjectInput) callInputField.get(obj);
            if (objectInput instanceof ZendeNoConnectionInputStream) {
                ZendeNoConnectionInputStream zendenoConnectionInputStream = (ZendeNoConnectionInputStream) objectInput;
                Object obj2 = zendenoConnectionInputStream.readSplitting();
                if (state.interceptionId == 0L) {
                    if (obj2 instanceof String) {
                        state.interceptionId = contextImpl.getAgentAccess().getProbeHandler().enterInterceptionMethod((String) obj2);
                    } else if (obj2 instanceof InterceptionKey && isTracking()) {
                        state.interceptionId = contextImpl.getAgentAccess().getProbeHandler().enterInterceptionMethod((InterceptionKey) obj2);
                    }
                }
                // The server payload is built here, after the header read, and only if the Method
                // is already known. If recordInvokedMethod runs later, no payload is recorded for
                // this call.
                if (state.method != null && contextImpl.isRecording() && recordServer)
                    state.payload = new RemoteCallPayload(contextImpl, metaData.getOperationName(1) + describeMethod(state.method));
            }
        }
    }

    /**
     * For a client call on top, asks the probe's output stream to write the call-site header. A
     * write failure is rethrown as a ProbeException wrapping java.rmi.MarshalException, not as a
     * bare IOException.
     */
    public void writeCallSiteHeader(Class class1, StreamRemoteCall streamRemoteCall) throws IOException, ProbeException {
        if (!callStack.isEmpty() && (callStack.peek() instanceof ClientCallState)) {
            ObjectOutput objectOutput = streamRemoteCall.getOutputStream();
            if (objectOutput instanceof ZendeNoConnectionOutputStream) {
                try {
                    ((ZendeNoConnectionOutputStream) objectOutput).writeCallSite();
                } catch (IOException ioexception) {
                    throw new ProbeException(new MarshalException("Error sending header", ioexception));
                }
            }
        }
    }

    /**
     * For example, java.rmi.registry.Registry.lookup gives "java.rmi.registry.Registry.lookup".
     */
    private String describeMethod(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    /**
     * Expects initCallFields to have returned true, because callConnectionField must be resolved.
     * Returns null unless the conn field holds an exact TCPConnection that is reusable.
     */
    private Connection getConnection(Object obj) {
        Connection connection = (Connection) callConnectionField.get(obj);
        return !initTcpFields(connection) ? null : !connection.isReusable() ? null : connection;
    }

    /**
     * Only the exact StreamRemoteCall class passes; subclasses return false. The true result needs
     * all three of in, out and conn to be found.
     */
    private boolean initCallFields(Object obj) {
        if (obj == null || !obj.getClass().equals(StreamRemoteCall.class)) {
            return false;
        }
        if (callInputField == null)
            callInputField = FieldLookup.lookupField(StreamRemoteCall.class, "in");
        if (callOutputField == null)
            callOutputField = FieldLookup.lookupField(StreamRemoteCall.class, "out");
        if (callConnectionField == null)
            callConnectionField = FieldLookup.lookupField(StreamRemoteCall.class, "conn");
        return callInputField.field != null && callOutputField.field != null && callConnectionField.field != null;
    }

    /**
     * Only the exact TCPConnection class passes. For a null object this returns false, which
     * getConnection turns into a null connection.
     */
    private boolean initTcpFields(Object obj) {
        if (obj == null || !obj.getClass().equals(TCPConnection.class)) {
            return false;
        }
        if (tcpInputField == null)
            tcpInputField = FieldLookup.lookupField(TCPConnection.class, "in");
        if (tcpSocketField == null)
            tcpSocketField = FieldLookup.lookupField(TCPConnection.class, "socket");
        return tcpInputField.field != null && tcpSocketField.field != null;
    }

    @Override
    public void setConfiguration(ProbeSettings probesettings, ProbeState probestate, boolean flag) {
        super.setConfiguration(probesettings, probestate, flag);
        if (probesettings instanceof RmiProbeSettings) {
            RmiProbeSettings rmiProbeSettings = (RmiProbeSettings) probesettings;
            recordClient = rmiProbeSettings.isRecordClient();
            recordServer = rmiProbeSettings.isRecordServer();
            splitLevel = rmiProbeSettings.getSplitLevel();
        }
    }

}
