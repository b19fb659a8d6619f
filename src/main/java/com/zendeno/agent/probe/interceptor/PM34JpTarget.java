/*
 * Static bridge methods that instrumented remote-call code invokes on enter and exit, each
 * forwarding to the RemoteCallInterceptor stored in the static probe field. Every hook copies
 * probe into a local and returns at once when it is null. Otherwise it calls one interceptor
 * method inside a try block whose catch hands any throwable to that same interceptor's
 * handleThrowable, so setting probe to null turns all hooks into no-ops. Sites come in enter and
 * exit pairs, except jbWriteAttachments and wlWriteMsgAbbrevs, which have only an enter hook.
 */
package com.zendeno.agent.probe.interceptor;

public class PM34JpTarget {
    public static RemoteCallInterceptor probe;

    /**
     * Server-side entry: call site, method and args go unchanged to enterRemoteCall, and args
     * stays an Object here, unlike in the jbServer hook.
     */
    public static void __ejt_i_enter_wlServer(Class callSite, Object method, Object args) throws Throwable {
        // Reading probe once means the null check, the call and the error handling all use one
        // instance even if another thread replaces or clears the field in between.
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.enterRemoteCall(callSite, method, args);
        } catch (Throwable t) {
            // The hook declares throws Throwable, so whether an interceptor failure reaches the
            // instrumented code depends on what handleThrowable does with it.
            tmpProbe.handleThrowable(t);
        }
    }

    /**
     * Exit counterpart of the wlServer hook; it receives no args.
     */
    public static void __ejt_i_exit_wlServer(Class callSite, Object method) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.exitRemoteCall(callSite, method);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    /**
     * The sendReceive, sendAsync, processInvocation and sendOneWay hooks share the same
     * interceptor methods and differ only by the name string. Enter calls enterCallSite, and exit
     * calls exitCallSite.
     */
    public static void __ejt_i_enter_client_sendReceive(Class target, Object method) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.enterCallSite("sendReceive", target, method);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_client_sendReceive(Class target, Object method) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.exitCallSite("sendReceive", target, method);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_jbWriteAttachments(Class callSite, Object method, Object args) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            // This site has only an enter hook, which passes call site, method and args to
            // injectRemoteCallSite.
            tmpProbe.injectRemoteCallSite(callSite, method, args);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_jbServer(Class callSite, Object method, Object args) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            // The cast to Object[] happens inside the try, so a non-array args value raises a
            // ClassCastException that goes to handleThrowable; null passes the cast.
            tmpProbe.enterFromArguments(callSite, method, (Object[]) args);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbServer(Class callSite, Object method) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            // The jbServer exit passes only call site and method to exitFromArguments.
            tmpProbe.exitFromArguments(callSite, method);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_wlWriteMsgAbbrevs(Class target, Object method, Object args) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            // Like jbWriteAttachments, this site has only an enter hook, which hands target,
            // method and args to writeRemoteCallSite.
            tmpProbe.writeRemoteCallSite(target, method, args);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_client_sendAsync(Class target, Object method) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.enterCallSite("sendAsync", target, method);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_client_sendAsync(Class target, Object method) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.exitCallSite("sendAsync", target, method);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_client_processInvocation(Class target, Object method) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.enterCallSite("processInvocation", target, method);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_client_processInvocation(Class target, Object method) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.exitCallSite("processInvocation", target, method);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_wlLookup(Class callSite, Object method) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            // The lookup is bracketed: entering suppresses tracking and the matching exit hook
            // resumes it, and both receive the call site and method.
            tmpProbe.suppressTracking(callSite, method);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_wlLookup(Class callSite, Object method) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.resumeTracking(callSite, method);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_client_sendOneWay(Class target, Object method) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.enterCallSite("sendOneWay", target, method);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_client_sendOneWay(Class target, Object method) throws Throwable {
        RemoteCallInterceptor tmpProbe = probe;
        if (tmpProbe == null) return;
        try {
            tmpProbe.exitCallSite("sendOneWay", target, method);
        } catch (Throwable t) {
            tmpProbe.handleThrowable(t);
        }
    }
}
