/*
 * Static relays from instrumented code to the SqlStatementProbe in delegate, in four shapes:
 * events carrying only a class and executable, events with a leading pair object, failure events
 * with a leading Throwable, and parameter events with an int index followed by a typed value.
 * Parameter events keep primitive types (int, boolean, byte, short, long, float, double) from call
 * site to listener, so no boxing happens at this layer. Only String arguments are cast here,
 * inside the try, so a non-String goes to handleThrowable and the listener is skipped for that
 * call.
 */
package com.zendeno.agent.probe.builtin;

// Forwards instrumented calls to the installed listener; errors it throws go to its handleThrowable.
public class ValueProbeBridge {

    /**
     * Each forwarder reads this field once per call. While it is null, every method here is a
     * no-op. Errors from the listener go to its handleThrowable, and anything that handler
     * throws reaches the caller.
     */
    public static SqlStatementProbe delegate;

    /**
     * Reaches exitExecute; the entry side of the same listener pair is onStringValue, which adds a
     * String.
     */
    public static void onValueEntry(Class clazz, Object executable) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.exitExecute(clazz, executable);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    public static void onValueExit(Class clazz, Object executable) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterAddBatchPrep(clazz, executable);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    public static void onValueReturn(Class clazz, Object executable) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterClearBatch(clazz, executable);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    /**
     * enterExecBatch here pairs with exitExecBatch in onValueFinish and exceptionExecBatch in
     * onValueThrowableExit.
     */
    public static void onValueCall(Class clazz, Object executable) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterExecBatch(clazz, executable);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    public static void onValueFinish(Class clazz, Object executable) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.exitExecBatch(clazz, executable);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    public static void onValueHalt(Class clazz, Object executable) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterClose(clazz, executable);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    /**
     * onValueUnwind reaches enterExecPrep and onValueSkip reaches exitExecPrep; the failure case
     * for the same step is onValueThrowableCall.
     */
    public static void onValueUnwind(Class clazz, Object executable) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterExecPrep(clazz, executable);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    public static void onValueSkip(Class clazz, Object executable) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.exitExecPrep(clazz, executable);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    /**
     * pair goes to exitConnect uncast; onObjectExitValue below has the same shape but reports
     * exitGetConnection.
     */
    public static void onObjectValue(Object pair, Class typeClass, Object executable) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.exitConnect(pair, typeClass, executable);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    public static void onObjectExitValue(Object pair, Class typeClass, Object executable) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.exitGetConnection(pair, typeClass, executable);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    /**
     * value is cast to String for exitPrepare: a null value passes through, and any other type
     * sends a ClassCastException to handleThrowable so exitPrepare is not called.
     */
    public static void onObjectStringValue(Object pair, Class typeClass, Object executable, Object value) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.exitPrepare(pair, typeClass, executable, (String) value);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    /**
     * Failure forwarders take the Throwable first; this one reports exceptionExecute, the
     * counterpart of exitExecute in onValueEntry.
     */
    public static void onValueThrowable(Throwable value, Class clazz, Object executable) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.exceptionExecute(value, clazz, executable);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    public static void onValueThrowableExit(Throwable value, Class clazz, Object executable) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.exceptionExecBatch(value, clazz, executable);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    /**
     * This onIntValue and the single-int one below are overloads told apart only by parameter
     * count: two ints select enterSetInt and one int selects enterSetNull. Both ints keep their
     * order, value first and value1 second.
     */
    public static void onIntValue(Class clazz, Object executable, int value, int value1) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterSetInt(clazz, executable, value, value1);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    public static void onValueThrowableCall(Throwable value, Class clazz, Object executable) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.exceptionExecPrep(value, clazz, executable);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    /**
     * The String cast sits inside the try like the others, and enterExecute receives null
     * unchanged when the call site passes null.
     */
    public static void onStringValue(Class clazz, Object executable, Object value) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterExecute(clazz, executable, (String) value);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    public static void onIntValue(Class clazz, Object executable, int value) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterSetNull(clazz, executable, value);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    /**
     * value1 is relayed to enterSetStream as a plain Object with no cast to a stream type, so its
     * type is whatever the call site supplied.
     */
    public static void onIndexedObjectValue(Class clazz, Object executable, int value, Object value1) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterSetStream(clazz, executable, value, value1);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    /**
     * The boolean travels as a primitive to enterSetBoolean, after the int that comes first.
     */
    public static void onBooleanValue(Class clazz, Object executable, int value, boolean value1) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterSetBoolean(clazz, executable, value, value1);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    /**
     * Reaches enterAddBatch with the String cast; onValueExit reaches enterAddBatchPrep without
     * any String.
     */
    public static void onStringExitValue(Class clazz, Object executable, Object value) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterAddBatch(clazz, executable, (String) value);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    /**
     * From here to onShortValue, each forwarder takes an int followed by a primitive of one type
     * and passes both in that order, unconverted by this class, to the listener setter named for
     * that type.
     */
    public static void onByteValue(Class clazz, Object executable, int value, byte value1) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterSetByte(clazz, executable, value, value1);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    public static void onDoubleValue(Class clazz, Object executable, int value, double value1) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterSetDouble(clazz, executable, value, value1);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    public static void onFloatValue(Class clazz, Object executable, int value, float value1) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterSetFloat(clazz, executable, value, value1);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    public static void onLongValue(Class clazz, Object executable, int value, long value1) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterSetLong(clazz, executable, value, value1);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    /**
     * The short value stays a short on its way to enterSetShort.
     */
    public static void onShortValue(Class clazz, Object executable, int value, short value1) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterSetShort(clazz, executable, value, value1);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }

    /**
     * Same parameter list as onIndexedObjectValue, but value1 goes to enterSetObject; both leave
     * the Object uncast.
     */
    public static void onIndexedObjectExitValue(Class clazz, Object executable, int value, Object value1) throws Throwable {
        SqlStatementProbe sqlStatementProbe = delegate;
        if (sqlStatementProbe == null) return;
        try {
            sqlStatementProbe.enterSetObject(clazz, executable, value, value1);
        } catch (Throwable e) {
            sqlStatementProbe.handleThrowable(e);
        }
    }
}
