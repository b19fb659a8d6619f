package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.probe.builtin.IndexDispatcher;
import com.zendeno.agent.probe.builtin.ProbeDispatcher;
import com.zendeno.agent.probe.builtin.RmiCallProbe;

/**
 * The tracking interceptor: it follows work that is handed to another thread, so the call sites
 * of the remote call probes are carried over to the thread that runs the work.
 */
public class InterceptorHandler extends InterceptorProbe {

    final RmiCallProbe rmiCallProbe;
    final ProbeDispatcher webServiceProbe;
    final IndexDispatcher servletProbe;
    final RemoteCallInterceptor remoteCallInterceptor;

    private InterceptorHandler(RmiCallProbe rmiCallProbe, ProbeDispatcher webServiceProbe,
                               IndexDispatcher servletProbe, RemoteCallInterceptor remoteCallInterceptor) {
        this.rmiCallProbe = rmiCallProbe;
        this.webServiceProbe = webServiceProbe;
        this.servletProbe = servletProbe;
        this.remoteCallInterceptor = remoteCallInterceptor;
    }

    public static InterceptorHandler create(RmiCallProbe rmiCallProbe, ProbeDispatcher webServiceProbe,
                                            IndexDispatcher servletProbe, RemoteCallInterceptor remoteCallInterceptor) {
        return new InterceptorHandler(rmiCallProbe, webServiceProbe, servletProbe, remoteCallInterceptor);
    }
}
