/*
 * Runs configured user scripts from an interceptor probe's enter, exit and exception hooks. Each
 * hook takes the intercepted class's loader and looks up a per-loader bundle of the three scripts.
 * The bundle is loaded through TriggerManager.getAgentScript on first use, or again after it has
 * been collected. Script, load and cast failures are written to TriggerLog.out and are never
 * rethrown into the intercepted method.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.AgentInstance;
import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.scripts.InterceptorActionExceptionScript;
import com.zendeno.agent.scripts.InterceptorActionExitScript;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.XmlUtil;
import com.zendeno.agent.util.collections.WeakKeyHashMap;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

/**
 * Runs user scripts when an intercepted method is entered, returns or throws. The enterScript,
 * exitScript and exceptionScript child elements name the script classes, and an empty name means no
 * script for that hook.
 */
public class RunInterceptorScriptAction extends InvokeInterceptorAction
{
    public RunInterceptorScriptAction(XMLElement eventElement)
    {
        // A null or empty name makes loadScript return null, and the matching hook then does
        // nothing.
        super(new Interceptor(
                XmlUtil.getChildText(eventElement, "enterScript"),
                XmlUtil.getChildText(eventElement, "exitScript"),
                XmlUtil.getChildText(eventElement, "exceptionScript")));
    }

    private static class Interceptor extends AbstractCallProbe
    {
        /**
         * Holds the scripts loaded for one class loader. Any of the three can be null when no name
         * was given or loading failed.
         */
        private static class Scripts
        {
            Script enterScript;
            InterceptorActionExitScript exitScript;
            InterceptorActionExceptionScript exceptionScript;

            private Scripts(Script enterScript, InterceptorActionExitScript exitScript,
                            InterceptorActionExceptionScript exceptionScript)
            {
                this.enterScript = enterScript;
                this.exitScript = exitScript;
                this.exceptionScript = exceptionScript;
            }
        }

        private String classNameEnter;
        private String classNameExit;
        private String classNameException;
        /**
         * synchronizedMap lets concurrent hook calls share the cache. Values are weak references,
         * so a collected bundle is loaded again on the next call for that loader.
         */
        private Map<ClassLoader, WeakReference<Scripts>> classLoaderToScripts =
                Collections.synchronizedMap(new WeakKeyHashMap<ClassLoader, WeakReference<Scripts>>());

        public Interceptor(String classNameEnter, String classNameExit, String classNameException)
        {
            this.classNameEnter = classNameEnter;
            this.classNameExit = classNameExit;
            this.classNameException = classNameException;
        }

        @Override
        public void interceptionEnter(InterceptorContext interceptorContext,
                                      Object thisReference, Class instance,
                                      String className, String name, String signature,
                                      Object[] parameters)
        {
            try
            {
                Scripts scripts = getScripts(instance);
                if (scripts.enterScript != null)
                {
                    // Layout: the running agent, then thisReference, then the method parameters.
                    // For example, two parameters give four elements.
                    Object[] newParameters = new Object[parameters == null ? 2 : 2 + parameters.length];
                    newParameters[0] = AgentInstance.current();
                    newParameters[1] = thisReference;
                    if (parameters != null)
                        System.arraycopy(parameters, 0, newParameters, 2, parameters.length);
                    scripts.enterScript.evaluate(newParameters);
                }
            }
            catch(Throwable e)
            {
                e.printStackTrace(TriggerLog.out);
            }
        }

        @Override
        public void interceptionExit(InterceptorContext interceptorContext, Object target, Class instance, String className,
                                     String name, String signature, Object returnValue)
        {
            try
            {
                Scripts scripts = getScripts(instance);
                // The exit and exception scripts get only the current agent and the return value
                // or exception, not the target or parameters.
                if (scripts.exitScript != null)
                    scripts.exitScript.handleExit(AgentInstance.current(), returnValue);
            }
            catch(Throwable e)
            {
                e.printStackTrace(TriggerLog.out);
            }
        }

        @Override
        public void interceptionExceptionExit(InterceptorContext interceptorContext,
                                              Object target, Class instance, String className,
                String name, String signature, Throwable exception)
        {
            try
            {
                Scripts scripts = getScripts(instance);
                if (scripts.exceptionScript != null)
                    scripts.exceptionScript.handleException(AgentInstance.current(), exception);
            }
            catch(Throwable e)
            {
                e.printStackTrace(TriggerLog.out);
            }
        }

        public InterceptionMethod[] getInterceptionMethods()
        {
            return null;
        }

        /**
         * A null class, or a bootstrap class whose getClassLoader is null, uses the system class
         * loader as its cache key.
         */
        private Scripts getScripts(Class instance)
        {
            ClassLoader loader = null;
            if (instance != null)
                loader = instance.getClassLoader();

            if (loader == null)
                loader = ClassLoader.getSystemClassLoader();

            Scripts scripts = null;
            Reference<Scripts> reference = classLoaderToScripts.get(loader);
            if (reference != null)
                scripts = reference.get();

            // The casts run outside loadScript's catch. A script of the wrong type throws
            // ClassCastException to the hook, which logs it, and nothing is cached, so later calls
            // retry.
            if (scripts == null)
            {
                scripts = new Scripts(loadScript(classNameEnter, loader), (InterceptorActionExitScript)loadScript(classNameExit, loader),
                        (InterceptorActionExceptionScript)loadScript(classNameException, loader));
                classLoaderToScripts.put(loader, new WeakReference<Scripts>(scripts));
            }

            return scripts;
        }

        /**
         * A failed load is logged and yields null. The bundle holding that null is still cached,
         * so the loader keeps it until the bundle is collected.
         */
        private Script loadScript(String className, ClassLoader loader)
        {
            if (className == null || className.length() == 0)
                return null;
            try
            {
                return TriggerManager.getAgentScript(className, loader);
            }
            catch(Throwable e)
            {
                TriggerLog.out.println("Could not load script " + className);
                e.printStackTrace(TriggerLog.out);
                return null;
            }
        }
    }
}
