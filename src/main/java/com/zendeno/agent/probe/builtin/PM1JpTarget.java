/*
 * Receives callbacks for statement parameter setters, execute, prepare, batch add, clear and
 * execute, close, and connection opening, and forwards each to the SqlStatementProbe held in the
 * shared static probe field. Every method reads the field once, returns immediately when it is
 * null, and otherwise calls one listener method inside a try that routes any Throwable to that
 * listener's handleThrowable. Setter callbacks pass an int num and a value of the setter's own
 * primitive or Object type. Execute-style operations come in enter, exit and exception triples.
 * Only the sql, returnValue and params arguments carry extra data into connect, prepare and
 * getConnection calls.
 */
package com.zendeno.agent.probe.builtin;

/**
 * Static entry points called by instrumented code; each one forwards to the installed probe, if any.
 */
public class PM1JpTarget {

    /**
     * Single installation point shared by every callback here. Null disables them all, and because
     * the field is neither volatile nor guarded, each method works from its own local copy.
     */
    public static SqlStatementProbe probe;

    /**
     * The int num and the float value are forwarded in the same order and stay primitive, so no
     * boxing happens on this path.
     */
    public static void __ejt_i_enter_setFloat(Class nativeCallClass, Object instance, int num, float param) throws Throwable {
        // One read of the field keeps the null check, the listener call and handleThrowable on the
        // same listener, even if the field is changed concurrently.
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterSetFloat(nativeCallClass, instance, num, param);
        } catch (Throwable t) {
            // A failure in the listener is handed back to the listener itself; whatever
            // handleThrowable lets escape leaves through the throws Throwable clause.
            probe.handleThrowable(t);
        }
    }

    /**
     * sql arrives as Object and is cast to String inside the try. A non-String value therefore
     * becomes a ClassCastException passed to handleThrowable, while null is forwarded as null.
     */
    public static void __ejt_i_enter_execute(Class nativeCallClass, Object instance, Object sql) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterExecute(nativeCallClass, instance, (String) sql);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Unlike __ejt_i_exit_prepare, this exit carries no return value, only the class and instance.
     */
    public static void __ejt_i_exit_execute(Class nativeCallClass, Object instance) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitExecute(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The Throwable is the first argument here and in exceptionExecute.
     */
    public static void __ejt_i_exception_execute(Throwable throwable, Class nativeCallClass, Object instance) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exceptionExecute(throwable, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The same listener method, enterConnect, is also called by __ejt_i_enter_getConnection below.
     */
    public static void __ejt_i_enter_connect(Class nativeCallClass, Object instance) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterConnect(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The third argument is named param rather than instance and is forwarded uncast, so the
     * listener receives whatever object the caller supplies in that position.
     */
    public static void __ejt_i_exit_connect(Object returnValue, Class nativeCallClass, Object param) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitConnect(returnValue, nativeCallClass, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Carries no sql text, unlike __ejt_i_enter_addBatch, which forwards the String it is given.
     */
    public static void __ejt_i_enter_addBatchPrep(Class nativeCallClass, Object instance) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterAddBatchPrep(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Only an enter callback exists for clearBatch, so the listener sees no exit or exception for
     * it.
     */
    public static void __ejt_i_enter_clearBatch(Class nativeCallClass, Object instance) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterClearBatch(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * First of the enter, exit and exception triple for batch execution; the exit and exception
     * callbacks below pass only the class and instance, or the Throwable with them.
     */
    public static void __ejt_i_enter_execBatch(Class nativeCallClass, Object instance) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterExecBatch(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execBatch(Class nativeCallClass, Object instance) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitExecBatch(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exception_execBatch(Throwable throwable, Class nativeCallClass, Object instance) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exceptionExecBatch(throwable, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The returnValue comes first and is forwarded as Object. Only sql is cast, to String, so a
     * wrong type surfaces as ClassCastException in handleThrowable.
     */
    public static void __ejt_i_exit_prepare(Object returnValue, Class nativeCallClass, Object instance, Object sql) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitPrepare(returnValue, nativeCallClass, instance, (String) sql);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The stream value stays an Object all the way into enterSetStream, with no cast that could
     * fail.
     */
    public static void __ejt_i_enter_setStream(Class nativeCallClass, Object instance, int num, Object param) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterSetStream(nativeCallClass, instance, num, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Same pattern as __ejt_i_enter_setFloat, with a primitive boolean value.
     */
    public static void __ejt_i_enter_setBoolean(Class nativeCallClass, Object instance, int num, boolean param) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterSetBoolean(nativeCallClass, instance, num, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Casts sql to String inside the try, as __ejt_i_enter_execute does.
     */
    public static void __ejt_i_enter_addBatch(Class nativeCallClass, Object instance, Object sql) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterAddBatch(nativeCallClass, instance, (String) sql);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Enter-only, like __ejt_i_enter_clearBatch.
     */
    public static void __ejt_i_enter_close(Class nativeCallClass, Object instance) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterClose(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The double value is forwarded unboxed with its num.
     */
    public static void __ejt_i_enter_setDouble(Class nativeCallClass, Object instance, int num, double param) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterSetDouble(nativeCallClass, instance, num, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The short value is forwarded unboxed with its num.
     */
    public static void __ejt_i_enter_setShort(Class nativeCallClass, Object instance, int num, short param) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterSetShort(nativeCallClass, instance, num, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Forwards only num; there is no value argument for this setter.
     */
    public static void __ejt_i_enter_setNull(Class nativeCallClass, Object instance, int num) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterSetNull(nativeCallClass, instance, num);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The value is passed as a plain Object with no cast, so every argument, null included,
     * reaches enterSetObject.
     */
    public static void __ejt_i_enter_setObject(Class nativeCallClass, Object instance, int num, Object param) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterSetObject(nativeCallClass, instance, num, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The byte value is forwarded unboxed with its num.
     */
    public static void __ejt_i_enter_setByte(Class nativeCallClass, Object instance, int num, byte param) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterSetByte(nativeCallClass, instance, num, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Enter callback of the execPrep triple, which follows the same shape as the execute and
     * execBatch triples.
     */
    public static void __ejt_i_enter_execPrep(Class nativeCallClass, Object instance) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterExecPrep(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_execPrep(Class nativeCallClass, Object instance) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitExecPrep(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Throwable first, then class and instance, as in the other exception callbacks of this class.
     */
    public static void __ejt_i_exception_execPrep(Throwable throwable, Class nativeCallClass, Object instance) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exceptionExecPrep(throwable, nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The int value follows num, so both int arguments must be supplied in that order.
     */
    public static void __ejt_i_enter_setInt(Class nativeCallClass, Object instance, int num, int param) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterSetInt(nativeCallClass, instance, num, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Calls the same enterConnect as __ejt_i_enter_connect, so the listener can only tell the two
     * apart through nativeCallClass and instance. The exit side differs and goes to
     * exitGetConnection.
     */
    public static void __ejt_i_enter_getConnection(Class nativeCallClass, Object instance) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterConnect(nativeCallClass, instance);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The returnValue and params are both forwarded as Object without casts, so this method adds
     * no cast that could fail.
     */
    public static void __ejt_i_exit_getConnection(Object returnValue, Class nativeCallClass, Object params) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.exitGetConnection(returnValue, nativeCallClass, params);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The long value is forwarded unboxed with its num.
     */
    public static void __ejt_i_enter_setLong(Class nativeCallClass, Object instance, int num, long param) throws Throwable {
        SqlStatementProbe probe = PM1JpTarget.probe;
        if (probe == null) return;
        try {
            probe.enterSetLong(nativeCallClass, instance, num, param);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

}
