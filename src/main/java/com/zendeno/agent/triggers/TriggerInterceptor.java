package com.zendeno.agent.triggers;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.definition.ProbeContext2;
import com.zendeno.agent.triggers.actions.InvokeInterceptorAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The interceptor of the methodInvocation triggers and the custom probes. Its trigger table maps
 * each intercepted method to its triggers; a method without a signature stands for all its
 * overloads. When an intercepted method is entered, a trigger runs its plain actions and hands the
 * entry, exit and exception to the interceptors of its InvokeInterceptorActions.
 */
public class TriggerInterceptor extends AbstractCallProbe {
    private static final TriggerInterceptor instance = new TriggerInterceptor();

    private final Map<MethodIdentifier, List<MethodTrigger>> triggerTable =
            new ConcurrentHashMap<MethodIdentifier, List<MethodTrigger>>();
    private InterceptionMethod[] interceptionMethods;

    public static TriggerInterceptor getInstance() {
        return instance;
    }

    /**
     * A methodInvocation element: its method children (class, name, signature attributes) and its
     * actions.
     */
    public synchronized RuntimeTrigger createTrigger(XMLElement eventElement) {
        MethodTrigger trigger = new MethodTrigger(eventElement);
        Vector children = eventElement.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = (XMLElement)children.get(i);
            if (child.getName().equals("method"))
                add(new MethodIdentifier(child), trigger);
        }
        return trigger;
    }

    /**
     * A custom probe: the probe of the context is called for the given methods.
     */
    public synchronized RuntimeTrigger createTrigger(Collection methodIdentifiers, boolean ignoreRecursiveCalls,
                                                     ProbeContext2 probeContext) {
        MethodTrigger trigger = new MethodTrigger(ignoreRecursiveCalls);
        trigger.getActions().add(new InvokeInterceptorAction((AbstractCallProbe)probeContext.getProbe(),
                probeContext.getDispatcher()));
        for (Object methodIdentifier : methodIdentifiers)
            add((MethodIdentifier)methodIdentifier, trigger);
        return trigger;
    }

    private void add(MethodIdentifier methodIdentifier, MethodTrigger trigger) {
        triggerTable.computeIfAbsent(methodIdentifier, key -> new CopyOnWriteArrayList<MethodTrigger>()).add(trigger);
    }

    public synchronized void reset() {
        triggerTable.clear();
        interceptionMethods = null;
    }

    /**
     * Builds the interception methods from the trigger table, once all triggers are created.
     */
    public synchronized void finishTriggerCreation() {
        List<InterceptionMethod> methods = new ArrayList<InterceptionMethod>();
        for (MethodIdentifier methodIdentifier : triggerTable.keySet())
            methods.add(new InterceptionMethod(methodIdentifier.getClassName(), methodIdentifier.getMethodName(),
                    methodIdentifier.getSignature()));
        interceptionMethods = methods.toArray(new InterceptionMethod[methods.size()]);
    }

    @Override
    public synchronized InterceptionMethod[] getInterceptionMethods() {
        return interceptionMethods;
    }

    @Override
    public void interceptionEnter(InterceptorContext interceptorContext, Object target, Class cls, String className,
                                  String methodName, String signature, Object[] params) throws Throwable {
        for (MethodTrigger trigger : lookup(className, methodName, signature))
            trigger.enter(target, cls, className, methodName, signature, params);
    }

    @Override
    public void interceptionExit(InterceptorContext interceptorContext, Object target, Class cls, String className,
                                 String methodName, String signature, Object returnValue) throws Throwable {
        for (MethodTrigger trigger : lookup(className, methodName, signature))
            trigger.exit(target, cls, className, methodName, signature, returnValue, null);
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object target, Class cls,
                                          String className, String methodName, String signature,
                                          Throwable exception) throws Throwable {
        for (MethodTrigger trigger : lookup(className, methodName, signature))
            trigger.exit(target, cls, className, methodName, signature, null, exception);
    }

    /**
     * The triggers of the method with this signature, then those of all its overloads.
     */
    private List<MethodTrigger> lookup(String className, String methodName, String signature) {
        List<MethodTrigger> found = new ArrayList<MethodTrigger>();
        List<MethodTrigger> triggers = triggerTable.get(new MethodIdentifier(className, methodName, signature));
        if (triggers != null)
            found.addAll(triggers);
        triggers = triggerTable.get(new MethodIdentifier(className, methodName, null));
        if (triggers != null)
            found.addAll(triggers);
        return found;
    }

    private static class MethodTrigger extends RuntimeTrigger {
        private final boolean ignoreRecursiveCalls;
        /**
         * How deep the current thread is in the trigger's methods, counted when recursive calls
         * are ignored.
         */
        private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

        MethodTrigger(XMLElement eventElement) {
            super(eventElement);
            ignoreRecursiveCalls = false;
        }

        MethodTrigger(boolean ignoreRecursiveCalls) {
            this.ignoreRecursiveCalls = ignoreRecursiveCalls;
        }

        void enter(Object target, Class cls, String className, String methodName, String signature,
                   Object[] params) throws Throwable {
            if (ignoreRecursiveCalls && depth.get()[0]++ > 0)
                return;
            if (!isActive())
                return;
            // plain actions run on entry; interceptor actions do nothing on execute
            fire();
            for (TriggerAction action : getActions())
                if (action instanceof InvokeInterceptorAction)
                    ((InvokeInterceptorAction)action).interceptionEnter(target, cls, className, methodName,
                            signature, params);
        }

        /**
         * The exit of the method: with an exception when it threw, else with its return value.
         */
        void exit(Object target, Class cls, String className, String methodName, String signature,
                  Object returnValue, Throwable exception) throws Throwable {
            if (ignoreRecursiveCalls && --depth.get()[0] > 0)
                return;
            if (!isActive())
                return;
            for (TriggerAction action : getActions())
                if (action instanceof InvokeInterceptorAction && exception == null)
                    ((InvokeInterceptorAction)action).interceptionExit(target, cls, className, methodName,
                            signature, returnValue);
                else if (action instanceof InvokeInterceptorAction)
                    ((InvokeInterceptorAction)action).interceptionExceptionExit(target, cls, className,
                            methodName, signature, exception);
        }
    }
}
