package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fires when an OutOfMemoryError ends a thread. The errors reach it through the default uncaught
 * exception handler, which then hands them on to the handler that was there before.
 */
public class OOMTrigger extends RuntimeTrigger {
    private static final List<OOMTrigger> triggers = new CopyOnWriteArrayList<OOMTrigger>();
    private static boolean handlerInstalled;

    public OOMTrigger(XMLElement eventElement) {
        super(eventElement);
        installHandler();
        triggers.add(this);
    }

    private static synchronized void installHandler() {
        if (handlerInstalled)
            return;
        handlerInstalled = true;
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            if (exception instanceof OutOfMemoryError)
                for (OOMTrigger trigger : triggers)
                    trigger.fire();
            if (previousHandler != null)
                previousHandler.uncaughtException(thread, exception);
            else
            {
                // what the JVM prints without a handler
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                exception.printStackTrace(System.err);
            }
        });
    }

    @Override
    public void stop() {
        triggers.remove(this);
    }
}
