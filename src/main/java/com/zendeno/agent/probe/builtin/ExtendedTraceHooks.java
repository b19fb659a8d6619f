/*
 * Maps each hook to one ExtendedDispatcher method, fixing the operation code as a constant
 * argument. Codes run 0 to 4 for enterDepth and exitDepthSimple, 0 to 2 for enterDepthWithList and
 * exitDepth, and 0 to 6 for enterDepthFull and exitDepthFull. enterRoot, exitRoot, exitRootSimple,
 * exitFlat, exitNoDepth, enterWithObject and enterStringArgs take no code. Each hook reads
 * extendedDispatcher once, does nothing while it is null, and sends any Throwable from the call, a
 * failed cast included, to handleThrowable.
 */
package com.zendeno.agent.probe.builtin;

import java.util.List;

/**
 * The hooks of the HBase probe; the number in a hook's name is the operation code it passes on.
 */
public class ExtendedTraceHooks {
    /**
     * Until set, every hook returns without work; all hooks read it and none writes it.
     */
    public static ExtendedDispatcher extendedDispatcher;

    /**
     * Sends code 0 to enterDepth; exitDepth0 sends the same code to exitDepthSimple, whereas
     * exitDepth0List sends it to exitDepth.
     */
    public static void enterDepth0(Class x, Object y) throws Throwable {
        // Reading the static field into a local once lets the null check and the call use the same
        // reference, even if another thread changes the field in between.
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        // A Throwable from the dispatcher, Error included, goes to handleThrowable, and the throws
        // Throwable clause lets whatever handleThrowable throws reach the caller.
        try { extendedDispatcher.enterDepth(0, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void exitDepth0(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepthSimple(0, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * z is cast to List inside the try. A null z passes as null, and a value that is not a List
     * raises ClassCastException, which handleThrowable receives like any dispatcher failure.
     */
    public static void enterDepth0WithList(Class x, Object y, Object z) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepthWithList(0, x, y, (List)z); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * Takes no list and calls exitDepth with code 0; in this class exitDepth gets codes 0, 1 and
     * 2, the same set as enterDepthWithList.
     */
    public static void exitDepth0List(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepth(0, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * The root hooks, like exitFlatAlt and exitNoDepth, pass no code, only x and y.
     */
    public static void exitRoot(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitRoot(x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void enterRoot(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterRoot(x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void exitDepth1(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepth(1, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void enterDepth1WithList(Class x, Object y, Object z) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepthWithList(1, x, y, (List)z); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void enterDepth2WithList(Class x, Object y, Object z) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepthWithList(2, x, y, (List)z); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * enterDepth gets codes 0 to 4 from enterDepth0, enterDepth1Simple, enterDepth2Simple,
     * enterDepth3 and enterDepth4. A Simple suffix on an enter hook therefore does not select a
     * different dispatcher method.
     */
    public static void enterDepth1Simple(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepth(1, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * exitDepthSimple gets codes 0 to 4 from exitDepth0 and from exitDepth1Simple through
     * exitDepth4Simple.
     */
    public static void exitDepth1Simple(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepthSimple(1, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void exitRootSimple(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitRootSimple(x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void enterDepth2Simple(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepth(2, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * Code 2 has three exits: exitDepth2Simple here, exitDepth2 to exitDepth and exitDepth2Full to
     * exitDepthFull. Nothing in this class links an exit to a particular enter beyond the shared
     * code.
     */
    public static void exitDepth2Simple(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepthSimple(2, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void exitDepth2(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepth(2, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * exitFlatAlt forwards to exitFlat, and no other hook here calls exitFlat.
     */
    public static void exitFlatAlt(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitFlat(x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void exitNoDepth(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitNoDepth(x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * Code 3 reaches four dispatcher methods: enterDepth here, exitDepthSimple through
     * exitDepth3Simple, and enterDepthFull and exitDepthFull through the Full hooks.
     */
    public static void enterDepth3(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepth(3, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void exitDepth3Simple(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepthSimple(3, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * Full exits take only x and y, while enterDepthFull hooks take two more arguments, z and w,
     * passed through without a cast.
     */
    public static void exitDepth3Full(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepthFull(3, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * enterDepthFull gets codes 0 to 6. enterDepth5 and enterDepth6 call it too although their
     * names lack Full, and exitDepth5 and exitDepth6 likewise go to exitDepthFull.
     */
    public static void enterDepth3Full(Class x, Object y, Object z, Object w) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepthFull(3, x, y, z, w); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void enterDepth1Full(Class x, Object y, Object z, Object w) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepthFull(1, x, y, z, w); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void exitDepth4Simple(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepthSimple(4, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * No hook takes the code as a parameter, so adding a code means a new hook with the constant
     * written in its body and, by the class's naming, in its name.
     */
    public static void enterDepth4(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepth(4, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void exitDepth1Full(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepthFull(1, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void enterDepth2Full(Class x, Object y, Object z, Object w) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepthFull(2, x, y, z, w); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void enterDepth0Full(Class x, Object y, Object z, Object w) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepthFull(0, x, y, z, w); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void enterDepth4Full(Class x, Object y, Object z, Object w) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepthFull(4, x, y, z, w); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void exitDepth0Full(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepthFull(0, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void exitDepth2Full(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepthFull(2, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void exitDepth4Full(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepthFull(4, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * Example: enterDepth5 calls enterDepthFull(5, x, y, z, w) and exitDepth5 calls
     * exitDepthFull(5, x, y), so both ends of code 5 reach the Full methods.
     */
    public static void enterDepth5(Class x, Object y, Object z, Object w) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepthFull(5, x, y, z, w); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void exitDepth5(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepthFull(5, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void enterDepth6(Class x, Object y, Object z, Object w) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterDepthFull(6, x, y, z, w); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    public static void exitDepth6(Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.exitDepthFull(6, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * The argument order differs here: arg1 comes before the class, so callers must pass the
     * object first, and it is forwarded unchanged.
     */
    public static void enterWithObject(Object arg1, Class x, Object y) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterWithObject(arg1, x, y); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }

    /**
     * arg1 is cast to String inside the try, so a non-String ends in handleThrowable as a
     * ClassCastException while null passes; arg2 and arg3 stay Object.
     */
    public static void enterStringArgs(Class x, Object y, Object arg1, Object arg2, Object arg3) throws Throwable {
        ExtendedDispatcher extendedDispatcher = ExtendedTraceHooks.extendedDispatcher;
        if (extendedDispatcher == null) return;
        try { extendedDispatcher.enterStringArgs(x, y, (String)arg1, arg2, arg3); } catch (Throwable t) { extendedDispatcher.handleThrowable(t); }
    }
}
