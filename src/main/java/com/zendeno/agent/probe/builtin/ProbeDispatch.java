/*
 * Routes each static dispatch call to the ProbeListener2 held in the public static handler field,
 * which any code can set or clear. Every method copies handler into a local once, returns without
 * doing anything when it is null, and otherwise calls the same-named handle method with its
 * arguments in the order received, casting a few Object parameters to String, FileChannel,
 * OutputStream or InputStream first. The call sits in a try whose catch hands any Throwable,
 * including a failed cast, to handleThrowable on that same local listener. Only a Throwable raised
 * by handleThrowable itself can leave a dispatch method, and each method declares throws Throwable
 * so that it can propagate.
 */
package com.zendeno.agent.probe.builtin;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * The static dispatch methods forward to the corresponding methods of the listener.
 * If the listener itself throws a Throwable, handleThrowable is called on the listener.
 */
@SuppressWarnings({"unused", "UnusedDeclaration"})
public class ProbeDispatch {

    // May be null; then the dispatch methods return immediately without calling anything.
    public static ProbeListener2 handler;

    // The Class and Object arguments pass through unchanged; only the third argument is converted
    // before the call.
    public static void dispatchNamed(Class c, Object o, Object o1) throws Throwable {
        // The field is read once into a local, so if another thread sets it to null after the
        // check, the call cannot hit a NullPointerException.
        ProbeListener2 probeListener2 = handler;
        // While handler is null no listener method runs at all, not even handleThrowable.
        if (probeListener2 == null) return;
        try {
            // A non-String o1 makes the cast throw inside the try, so it reaches handleThrowable
            // just like a listener failure. A null o1 passes the cast.
            probeListener2.handleNamed(c, o, (String) o1);
        } catch (Throwable t) {
            // handleThrowable is called outside the try, so if it throws, that Throwable
            // propagates to the caller of dispatchNamed.
            probeListener2.handleThrowable(t);
        }
    }

    // Forwards only the class and instance, with no extra value, unlike the Int, Long and Named
    // variants.
    public static void dispatchEnter(Class c, Object o) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            // Any Throwable from handleEnter, checked or not, is caught below, so the caller
            // returns normally unless handleThrowable throws.
            probeListener2.handleEnter(c, o);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    // The long value comes first, ahead of the class and instance, the same layout the int
    // variants use.
    public static void dispatchLongEvent(long arg1, Class ret, Object ths) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleLongEvent(arg1, ret, ths);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    // The catch variable is named t1 because Java rejects redeclaring the parameter t in the same
    // scope. The same applies to every method with a Throwable parameter named t.
    public static void dispatchThrow(Throwable t, Class c, Object o) throws Throwable {
        // The Throwable parameter t is data for handleThrow; this method does not rethrow it.
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleThrow(t, c, o);
        } catch (Throwable t1) {
            // Only the listener's own failure t1 reaches handleThrowable; the forwarded t is not
            // reported there.
            probeListener2.handleThrowable(t1);
        }
    }

    public static void dispatchFileChannel(Object arg, Class cls, Object target) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            // A non-FileChannel argument fails the cast inside the try and is reported through
            // handleThrowable; null passes the cast.
            probeListener2.handleFileChannel((FileChannel) arg, cls, target);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    public static void dispatchExit(Class c, Object o) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        try {
            // Here the null check sits inside the try, but returning from a try that has no
            // finally behaves the same as the early return used in the other methods.
            if (probeListener2 == null) return;
            probeListener2.handleExit(c, o);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    public static void dispatchIntEvent(int arg1, Class cls, Object target) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            // The int is passed first, matching the parameter order of dispatchIntEvent itself.
            probeListener2.handleIntEvent(arg1, cls, target);
        } catch (Throwable t1) {
            probeListener2.handleThrowable(t1);
        }
    }

    // As in dispatchThrow, t is handed to the listener and the catch uses t1 so the two do not
    // clash.
    public static void dispatchThrowExit(Throwable t, Class c, Object o) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleThrowExit(t, c, o);
        } catch (Throwable t1) {
            probeListener2.handleThrowable(t1);
        }
    }

    public static void dispatchHook(Class cls, Object target) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleHook(cls, target);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    public static void dispatchIntExit(int arg1, Class cls, Object target) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            // handleIntExit receives the int as its first argument, exactly as received.
            probeListener2.handleIntExit(arg1, cls, target);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    // Here the Throwable parameter is named arg, so the catch clause can use the name t.
    public static void dispatchThrowHook(Throwable arg, Class cls, Object target) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleThrowHook(arg, cls, target);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    public static void dispatchOutputStream(Object arg, Class ret, Object that) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            // As with the other casts, a wrong type is reported through handleThrowable rather
            // than thrown from this method.
            probeListener2.handleOutputStream((OutputStream) arg, ret, that);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    public static void dispatchDetail(Class cls, Object target) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            // handleDetail gets the class and target exactly as received; neither is checked for
            // null before the call.
            probeListener2.handleDetail(cls, target);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    public static void dispatchIntEnter(int arg1, Class cls, Object target) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleIntEnter(arg1, cls, target);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    public static void dispatchThrowDetail(Throwable t, Class c, Object o) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleThrowDetail(t, c, o);
        } catch (Throwable t1) {
            probeListener2.handleThrowable(t1);
        }
    }

    // The byte array is forwarded by reference and not copied here, so changes the listener makes
    // to its elements are visible to the caller.
    public static void dispatchJump(Class cls, Object target, byte[] bytes) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleJump(cls, target, bytes);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    public static void dispatchInputStream(Object arg, Class ret, Object that) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            // A non-InputStream argument fails inside the try and goes to handleThrowable; null is
            // forwarded as is.
            probeListener2.handleInputStream((InputStream) arg, ret, that);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    public static void dispatchEnterAlt(Class c, Object object) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleEnterAlt(c, object);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    // The null check comes before the try here, unlike dispatchExit, with the same outcome.
    public static void dispatchExitAlt(Class c, Object object) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleExitAlt(c, object);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    public static void dispatchThrowEnter(Throwable t, Class c, Object o) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleThrowEnter(t, c, o);
        } catch (Throwable t1) {
            probeListener2.handleThrowable(t1);
        }
    }

    public static void dispatchNamedExit(Class c, Object o, Object o1) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            // The String cast behaves as in dispatchNamed: a non-String fails inside the try.
            probeListener2.handleNamedExit(c, o, (String) o1);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    public static void dispatchNamedHook(Class c, Object o, Object o1) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            // The String cast behaves as in dispatchNamed: a non-String fails inside the try.
            probeListener2.handleNamedHook(c, o, (String) o1);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    public static void dispatchHookExit(Class c, Object object) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleHookExit(c, object);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    // Unlike dispatchIntEvent, the int comes last here, and it is passed to the listener in that
    // same position.
    public static void dispatchCodeEvent(Class c, Object o, int i) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleCodeEvent(c, o, i);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    // The Throwable comes first and the int last, and the listener receives them in this order.
    public static void dispatchThrowCode(Throwable t, Class c, Object o, int i) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleThrowCode(t, c, o, i);
        } catch (Throwable t1) {
            probeListener2.handleThrowable(t1);
        }
    }

    public static void dispatchFinish(Class c, Object o) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleFinish(c, o);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    // The int comes first as in dispatchIntEvent, though the class and instance parameters are
    // named ret and ths.
    public static void dispatchIntHook(int arg1, Class ret, Object ths) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleIntHook(arg1, ret, ths);
        } catch (Throwable t1) {
            probeListener2.handleThrowable(t1);
        }
    }

    // t is passed as data to handleThrowFinal; the catch names its variable t1 to keep the two
    // apart.
    public static void dispatchThrowFinal(Throwable t, Class cls, Object target) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleThrowFinal(t, cls, target);
        } catch (Throwable t1) {
            probeListener2.handleThrowable(t1);
        }
    }

    public static void dispatchCompletion(Class c, Object o) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleCompletion(c, o);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    public static void dispatchLongExit(long arg1, Class ret, Object ths) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            // handleLongExit gets the long first, the same layout as dispatchLongEvent.
            probeListener2.handleLongExit(arg1, ret, ths);
        } catch (Throwable t) {
            probeListener2.handleThrowable(t);
        }
    }

    // Like dispatchThrowHook, the Throwable parameter is named arg, so the catch can declare t.
    public static void dispatchThrowAlt(Throwable arg, Class cls, Object target) throws Throwable {
        ProbeListener2 probeListener2 = handler;
        if (probeListener2 == null) return;
        try {
            probeListener2.handleThrowAlt(arg, cls, target);
        } catch (Throwable t) {
            // The local listener is used here too, so the failure goes to the same instance that
            // threw, even if handler has been replaced in the meantime.
            probeListener2.handleThrowable(t);
        }
    }
}
