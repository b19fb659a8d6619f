/*
 * Static hook methods that forward enter and exit events for findAndModify, four numbered query
 * variants, mapReduce, command, insert, group and go to the MongoDbProbe held in the static probe
 * field. Each enter hook passes the class, the instance and the call's arguments to a record
 * method. Each exit hook passes only the class and instance to the matching finish method, so
 * whatever the exit side reports must come from those values or from state the probe keeps itself.
 * Every hook reads the field into a local and does nothing when it is null. Any Throwable from the
 * probe call is handed to handleThrowable rather than leaving the hook directly.
 */
package com.zendeno.agent.probe.builtin;

import java.util.List;

public class PM35JpTarget {
    /**
     * Shared by every hook; while it is null all of them return immediately, so assigning it is
     * the only setup this class needs.
     */
    public static MongoDbProbe probe;

    /**
     * Only calls super; the class keeps no instance state.
     */
    public PM35JpTarget() {
        super();
    }

    public static void __ejt_i_enter_findAndModify(Class clazz, Object instance, Object param, boolean flag) throws Throwable {
        // Reading the field once into a local keeps the null check and the call on the same
        // reference if another thread reassigns or clears probe meanwhile.
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            // The boolean flag is passed through unchanged alongside param; this is the only hook
            // in the class with a primitive argument.
            probe.recordFindAndModify(clazz, instance, param, flag);
        } catch (Throwable e) {
            // The probe gets back its own exception instead of the hook throwing it; only an
            // exception raised inside handleThrowable can still leave, as the throws Throwable
            // clause permits.
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_findAndModify(Class clazz, Object instance) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.finishFindAndModify(clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    /**
     * The queryOp hooks differ only in the integer code they pass, which equals the suffix of the
     * method name. For example, __ejt_i_enter_queryOp_3 sends 3 here and __ejt_i_exit_queryOp_3
     * sends 3 to finishByCode, so each enter and exit pair uses the same number.
     */
    public static void __ejt_i_enter_queryOp_3(Class clazz, Object instance, Object param) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.recordOperationByCode(3, clazz, instance, param);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_queryOp_3(Class clazz, Object instance) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            // Exit side for code 3; no argument is passed, so the probe receives only the code,
            // the class and the instance.
            probe.finishByCode(3, clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_queryOp_2(Class clazz, Object instance, Object param) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.recordOperationByCode(2, clazz, instance, param);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_queryOp_2(Class clazz, Object instance) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.finishByCode(2, clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_queryOp_1(Class clazz, Object instance, Object param) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.recordOperationByCode(1, clazz, instance, param);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_queryOp_1(Class clazz, Object instance) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.finishByCode(1, clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_queryOp_0(Class clazz, Object instance, Object param) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.recordOperationByCode(0, clazz, instance, param);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_queryOp_0(Class clazz, Object instance) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.finishByCode(0, clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_mapReduce(Class clazz, Object instance, Object param) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.recordMapReduce(clazz, instance, param);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_mapReduce(Class clazz, Object instance) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.finishMapReduce(clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_command(Class clazz, Object instance, Object param) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.recordCommand(clazz, instance, param);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_command(Class clazz, Object instance) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.finishCommand(clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_insert(Class clazz, Object instance, Object param) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            // param is cast to List inside the try, so a non-List argument raises a
            // ClassCastException that goes to handleThrowable instead of escaping the hook.
            probe.recordInsert(clazz, instance, (List)param);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_insert(Class clazz, Object instance) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.finishInsert(clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_enter_group(Class clazz, Object instance, Object param) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.recordGroup(clazz, instance, param);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_group(Class clazz, Object instance) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.finishGroup(clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    /**
     * This is the only hook taking two arguments beyond class and instance; both go to
     * recordOperation as given.
     */
    public static void __ejt_i_enter_go(Class clazz, Object instance, Object param, Object param2) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            probe.recordOperation(clazz, instance, param, param2);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }

    public static void __ejt_i_exit_go(Class clazz, Object instance) throws Throwable {
        MongoDbProbe probe = PM35JpTarget.probe;
        if (probe == null) return;
        try {
            // The exit for go calls finishQuery, not a method named after go, and pairs with
            // recordOperation on the enter side.
            probe.finishQuery(clazz, instance);
        } catch (Throwable e) {
            probe.handleThrowable(e);
            return;
        }
    }
}
