package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.actions.HprofHeapdumpAction;
import com.zendeno.agent.triggers.actions.RunInterceptorScriptAction;
import com.zendeno.agent.triggers.actions.RunScriptAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

/**
 * A trigger of the session config: its group, whether it is enabled, and the actions it runs when
 * it fires. The element's group and enabled attributes give the first two; its heapDump,
 * runScript and runInterceptorScript children give the actions, in order.
 */
public abstract class RuntimeTrigger {
    /**
     * Runs the timed triggers and the threshold checks.
     */
    static final Timer timer = new Timer("ZendeNo triggers", true);

    private final String name;
    private final String groupId;
    private volatile boolean enabled = true;
    private final List<TriggerAction> actions = new ArrayList<TriggerAction>();

    protected RuntimeTrigger() {
        name = null;
        groupId = "";
    }

    protected RuntimeTrigger(XMLElement eventElement) {
        name = eventElement.getName();
        groupId = eventElement.getStringAttribute("group", "");
        enabled = eventElement.getBooleanAttribute("enabled", true);
        Vector children = eventElement.getChildren();
        for (int i = 0; i < children.size(); i++) {
            TriggerAction action = createAction((XMLElement)children.get(i));
            if (action != null)
                actions.add(action);
        }
    }

    private static TriggerAction createAction(XMLElement actionElement) {
        String name = actionElement.getName();
        if (name.equals("heapDump"))
            return new HprofHeapdumpAction(actionElement);
        if (name.equals("runScript"))
            return new RunScriptAction(actionElement);
        if (name.equals("runInterceptorScript"))
            return new RunInterceptorScriptAction(actionElement);
        return null;
    }

    /**
     * Whether the trigger and triggers as a whole are enabled.
     */
    protected boolean isActive() {
        return enabled && TriggerManager.globalEnabled;
    }

    /**
     * Runs the actions when the trigger is active, and logs that it fired when it comes from an
     * element of the config.
     */
    protected void fire() {
        if (isActive()) {
            if (name != null)
                TriggerLog.out.println("ZendeNo> trigger " + name + " fired");
            TriggerManager.executeActions(actions);
        }
    }

    public void stop() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<TriggerAction> getActions() {
        return actions;
    }
}
