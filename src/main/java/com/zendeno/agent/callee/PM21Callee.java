/*
 * Static entry points that forward HTTP client events, such as URL connection, OkHttp call and
 * Java HTTP client activity, to one shared probe. Each method reads the public static probe field
 * once and skips all work when it is null. Otherwise it calls the matching enter, exit, exception
 * or patch method on the probe. Any Throwable from that call, including a failed cast of an
 * argument, goes to the probe's handleThrowable. Methods that return a value give back the probe's
 * result on success and fall back to one of their own arguments otherwise, so a missing or failing
 * probe leaves the caller's object in place.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.http.client.HttpClientProbe;
import com.zendeno.agent.probe.httpclient.ProbeRuntime;
import com.zendeno.agent.probe.okhttp.OkHttpCall;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

public final class PM21Callee {
    /**
     * Declared as HttpClientProbe, but every method reads it through the ProbeRuntime type, so
     * only members visible on ProbeRuntime are called here. Null disables every hook, and nothing
     * in this class assigns it.
     */
    public static HttpClientProbe probe;

    public static void __ejt_i_enter_urlDisconnect(Class clazz, Object target) throws Throwable {
        // Copying the field into a local keeps the null check, the call and handleThrowable on one
        // probe instance, even if the field changes concurrently.
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.enterUrlDisconnect(clazz, target);
            } catch (Throwable ex) {
                // The method declares throws Throwable, so anything handleThrowable rethrows
                // reaches the caller instead of being swallowed here.
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exit_urlDisconnect(Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.exitUrlDisconnect(clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exit_javaNewRequest(Object result, Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // The probe receives the observed call's result together with its target, but this
                // hook returns nothing, so it cannot replace that result.
                probe.exitJavaNewRequest(result, clazz, target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    /**
     * The probe may swap the target object, and its return value is used. Target itself is the
     * fallback when no probe is set or the call throws.
     */
    public static Object __ejt_i_patch_jerseyFlowableInvoker(Class clazz, Object target, Object arg) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                return probe.patchJerseyFlowableInvoker(clazz, target, arg);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

        // Reached both when the probe is null and after a caught failure, so the two cases share
        // one fallback.
        return target;
    }

    public static void __ejt_i_enter_jerseyAsync(Class clazz, Object target, Object arg) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Enter side of a trio with exitJerseyAsync and exceptionJerseyAsync. This class
                // keeps no state between the three calls, so any pairing of them rests with the
                // probe.
                probe.enterJerseyAsync(clazz, target, arg);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static Object __ejt_i_exit_jerseyAsync(Object result, Class clazz, Class clazz1) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // The probe may replace the result; if it throws, the original result is returned
                // after the catch.
                return probe.exitJerseyAsync(result, clazz, clazz1);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

        return result;
    }

    public static void __ejt_i_exception_jerseyAsync(Throwable throwable, Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // The observed throwable is only passed to the probe as data; this method does not
                // rethrow it.
                probe.exceptionJerseyAsync(throwable, clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exception_urlGetInputStream(Throwable throwable, Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // The target is cast to HttpURLConnection inside the try, so a target of another
                // type ends in handleThrowable, and the probe is never called.
                probe.exceptionUrlGetInputStream(throwable, clazz, (HttpURLConnection) target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exit_urlGetInputStream(Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.exitUrlGetInputStream(clazz, (HttpURLConnection) target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_enter_urlFinished(Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Unlike the getInputStream hooks, this one passes the target on as a plain
                // Object, with no cast.
                probe.enterUrlFinished(clazz, target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static Callable __ejt_i_patch_jaxSubmit(Class clazz, Callable callable) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Returns the probe's Callable in place of the given one; the declared types
                // match, so no cast is needed. The given callable is the fallback.
                return probe.patchJaxSubmit(clazz, callable);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

        return callable;
    }

    public static void __ejt_i_enter_okInitCall(Class clazz, Object target, Object arg) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.enterOkInitCall(clazz, target, arg);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exit_okInitCall(Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // The exit hook gets only the class. Anything learned in enterOkInitCall has to be
                // kept by the probe between the two calls.
                probe.exitOkInitCall(clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_enter_jerseyFlowableOnSubscribe(Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Same shape as the okInitCall pair: enter passes the target, and exit passes only
                // the class.
                probe.enterJerseyFlowableOnSubscribe(clazz, target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exit_jerseyFlowableOnSubscribe(Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.exitJerseyFlowableOnSubscribe(clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static Runnable __ejt_i_patch_jerseyClientExecutor(Class clazz, Runnable runnable) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // A failing or missing probe leaves the given runnable in place; otherwise the
                // probe's Runnable is returned instead.
                return probe.patchJerseyClientExecutor(clazz, runnable);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

        return runnable;
    }

    public static void __ejt_i_enter_okNewCall(Class clazz, Object target, Object arg) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.enterOkNewCall(clazz, target, arg);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exception_okNewCall(Throwable throwable, Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.exceptionOkNewCall(throwable, clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exit_okNewCall(Object result, Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Third of the okNewCall hooks. The result is observed but cannot be changed,
                // since nothing is returned.
                probe.exitOkNewCall(result, clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_enter_okCallEnd(Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Casts target to OkHttpCall inside the try. A null target passes the cast and
                // reaches the probe as null.
                probe.enterOkCallEnd(clazz, (OkHttpCall) target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static Object __ejt_i_enter_restEasySse(Class clazz, Object target, Object arg, Class clazz1) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // The fallback is arg, not target. With a null probe or on failure the caller gets
                // back the same object it passed as arg. The Runnable cast is inside the try, so a
                // non-Runnable arg ends in handleThrowable and is then returned unchanged.
                return probe.enterRestEasySse(clazz, target, (Runnable) arg, clazz1);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

        return arg;
    }

    public static Object __ejt_i_enter_javaSend(Class clazz, Object target, Object arg1, Object arg2, Class clazz1) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Of the two arguments, arg2 is the one the probe may replace. The probe's return
                // value stands in for it, and arg2 itself is returned when no probe is set or the
                // call fails.
                return probe.enterJavaSend(clazz, target, arg1, arg2, clazz1);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

        return arg2;
    }

    public static void __ejt_i_exit_javaSend(Object result, Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // This synchronous exit hook returns nothing, so it observes the result without
                // replacing it, unlike exitJavaSendAsync.
                probe.exitJavaSend(result, clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exception_javaSend(Throwable throwable, Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.exceptionJavaSend(throwable, clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_enter_urlRedirect(Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.enterUrlRedirect(clazz, target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exit_urlRedirect(Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.exitUrlRedirect(clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static Object __ejt_i_enter_okWriteHeaders(Class clazz, Object target, Object arg, Class clazz1) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // The probe's value is returned in place of arg, and arg is the fallback.
                return probe.enterOkWriteHeaders(clazz, target, arg, clazz1);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

        return arg;
    }

    public static void __ejt_i_exit_okHttp2Headers(Object result, Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // The result is cast to a raw List. A null result passes the cast, while a
                // non-List result becomes a probe failure.
                probe.exitOkHttp2Headers((List) result, clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_patch_okStreamAllocRelease(Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // This patch hook returns nothing, so it can act on the target but cannot
                // substitute it.
                probe.patchOkStreamAllocRelease(clazz, target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_enter_okCallStart(Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.enterOkCallStart(clazz, (OkHttpCall) target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static Object __ejt_i_enter_javaSendAsync(Class clazz, Object target, Object arg1, Object arg2, Class clazz1) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Same fallback as javaSend: arg2 is returned unless the probe supplies a
                // replacement.
                return probe.enterJavaSendAsync(clazz, target, arg1, arg2, clazz1);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

        return arg2;
    }

    public static Object __ejt_i_exit_javaSendAsync(Object result, Class clazz, Class clazz1) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Here the exit hook can replace the result, and the original result is the
                // fallback.
                return probe.exitJavaSendAsync(result, clazz, clazz1);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

        return result;
    }

    public static void __ejt_i_exception_javaSendAsync(Throwable throwable, Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.exceptionJavaSendAsync(throwable, clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_enter_okCallFailed(Class clazz, Object call, Object exception) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Both casts, to OkHttpCall and to Exception, happen inside the try. If exception
                // holds a Throwable that is not an Exception, the cast fails and only
                // handleThrowable runs.
                probe.enterOkCallFailed(clazz, (OkHttpCall) call, (Exception) exception);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_enter_urlNewPrevOuter(Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Enter takes the target and exit only the class. This pair and the urlNewPrev
                // hooks below share no state in this class.
                probe.enterUrlNewPrevOuter(clazz, target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exit_urlNewPrevOuter(Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.exitUrlNewPrevOuter(clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_enter_urlNew(Class clazz, Object target, Object arg) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // arg must be a URL. If the cast fails, the error goes to handleThrowable and
                // enterUrlNew is never called.
                probe.enterUrlNew(clazz, target, (URL) arg);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exception_urlNew(Throwable throwable, Class clazz, Object url, Object connection) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Both casts run before the probe is called, so a wrong type for either the URL or
                // the connection skips the probe entirely.
                probe.exceptionUrlNew(throwable, clazz, (URL) url, (HttpURLConnection) connection);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exit_urlNew(Object result, Class clazz, Object url, Object connection) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // The hook sees the result, URL and connection, but returns nothing, so the result
                // stays as it is.
                probe.exitUrlNew(result, clazz, (URL) url, (HttpURLConnection) connection);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_enter_javaMultiExchangeInit(Class clazz, Object target, Object arg1, Object arg2) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Target and both arguments are forwarded uncast, so no ClassCastException can
                // arise in this hook.
                probe.enterJavaMultiExchangeInit(clazz, target, arg1, arg2);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exception_okGetResponse(Throwable throwable, Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Only exception and exit hooks exist for okGetResponse in this class; each takes
                // just the throwable or result plus the class.
                probe.exceptionOkGetResponse(throwable, clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exit_okGetResponse(Object result, Class clazz) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.exitOkGetResponse(result, clazz);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static Object __ejt_i_enter_jerseyAsyncSubmit(Class clazz, Object target, Object arg1, Object arg2, Class clazz1) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // The fallback here is arg1, not arg2 as in the javaSend hooks. arg1 is returned
                // when no probe is set or the probe fails.
                return probe.enterJerseyAsyncSubmit(clazz, target, arg1, arg2, clazz1);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

        return arg1;
    }

    public static Object __ejt_i_enter_cfxFlowableCreate(Class clazz, Object target, Object arg1, Class clazz1) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Returns the probe's value in place of arg1, or arg1 itself on a null probe or a
                // failure.
                return probe.enterCfxFlowableCreate(clazz, target, arg1, clazz1);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

        return arg1;
    }

    public static void __ejt_i_enter_okCallResponse(Class clazz, Object target, Object arg) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Only target is cast, to OkHttpCall; arg is passed on uncast.
                probe.enterOkCallResponse(clazz, (OkHttpCall) target, arg);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_enter_okHeaderStart(Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                probe.enterOkHeaderStart(clazz, (OkHttpCall) target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static Object __ejt_i_patch_okInit(Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // The probe may substitute the target object itself. Target is the fallback, so
                // without a probe the caller keeps what it had.
                return probe.patchOkInit(clazz, target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

        return target;
    }

    public static Object __ejt_i_patch_jaxSupplyAsync(Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Same substitution rule as patchOkInit: the probe's result on success, the given
                // target otherwise.
                return probe.patchJaxSupplyAsync(clazz, target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

        return target;
    }

    public static void __ejt_i_enter_urlNewPrev(Class clazz, Object target, Object arg) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // The urlNewPrev hooks mirror urlNew, but their exception and exit hooks take the
                // URL as their only object, with no connection.
                probe.enterUrlNewPrev(clazz, target, (URL) arg);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exception_urlNewPrev(Throwable throwable, Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // Here target is cast to URL, not HttpURLConnection; any other type is handled as
                // a probe failure.
                probe.exceptionUrlNewPrev(throwable, clazz, (URL) target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }

    public static void __ejt_i_exit_urlNewPrev(Object result, Class clazz, Object target) throws Throwable {
        ProbeRuntime probe = PM21Callee.probe;
        if (probe != null) {
            try {
                // The result is observed together with its URL and is not replaced.
                probe.exitUrlNewPrev(result, clazz, (URL) target);
            } catch (Throwable ex) {
                probe.handleThrowable(ex);
            }
        }

    }
}
