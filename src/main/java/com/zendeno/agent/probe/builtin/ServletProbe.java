package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

/**
 * The servlet probe (id -4): requests handled by servlets.
 */
public class ServletProbe extends AbstractCallProbe {
    private static final int TYPE_REQUEST = 0;
    private static final int TYPE_FAILED = 1;
    private static final String SERVLET_CLASS = "jakarta.servlet.http.HttpServlet";
    private static final String RESPONSE_CLASS = "jakarta.servlet.http.HttpServletResponse";

    private final CallRecorder calls = new CallRecorder(-4);

    /**
     * The hooks have plain names, so each takes an interception of its own: a request enters and
     * leaves the servlet's service, and an error status set on the response marks it failed.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        String service = "(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V";
        return new InterceptionMethod[] {
                new InterceptionMethodBuilder(SERVLET_CLASS, "service", service, 0x1800).withName("recordValue").withArgumentIndices(0),
                new InterceptionMethodBuilder(SERVLET_CLASS, "service", service, 0x1400).withName("record"),
                new InterceptionMethodBuilder(SERVLET_CLASS, "service", service, 0xc00).withName("recordError"),
                new InterceptionMethodBuilder(RESPONSE_CLASS, "setStatus", "(I)V", 0x1800).withName("recordIndex"),
                new InterceptionMethodBuilder(RESPONSE_CLASS, "sendError", "*", 0x1800).withName("recordIndex").withArgumentIndices(0)};
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("Servlets").payload(true).events(true);
        metaData.customTypeNames(new String[] {"Request", "Failed request"});
        return metaData;
    }

    /**
     * A request enters the servlet; it is named by its URI.
     */
    public void recordValue(Class clazz, Object servlet, Object request) {
        calls.enter(contextImpl, String.valueOf(CallRecorder.call(request, "getRequestURI")), null);
    }

    /**
     * The status the servlet sets on the response; from 400 on, the request has failed.
     */
    public void recordIndex(Class clazz, Object response, int status) {
        if (status >= 400 && calls.current() != null) {
            calls.current().setMemento(Integer.valueOf(status));
        }
    }

    public void record(Class clazz, Object servlet) {
        Object status = calls.current() == null ? null : calls.current().getMemento();
        calls.leave(contextImpl, status == null ? TYPE_REQUEST : TYPE_FAILED, status == null ? null : calls.current().getDescription() + ": status " + status);
    }

    public void recordError(Throwable t, Class clazz, Object servlet) {
        calls.leave(contextImpl, TYPE_FAILED, calls.current() == null ? null : calls.current().getDescription() + ": " + t);
    }
}
