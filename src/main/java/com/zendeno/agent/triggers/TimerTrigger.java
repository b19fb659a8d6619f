package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.TimerTask;

/**
 * Fires every time units (attributes time and unit: "h", "m" or "s"), the first time one interval
 * after it is created.
 */
public class TimerTrigger extends RuntimeTrigger {
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            fire();
        }
    };

    public TimerTrigger(XMLElement eventElement) {
        super(eventElement);
        long period = TriggerManager.getTimeMillis(eventElement.getIntAttribute("time", 1),
                eventElement.getStringAttribute("unit", "m"));
        timer.schedule(task, period, period);
    }

    @Override
    public void stop() {
        task.cancel();
    }
}
