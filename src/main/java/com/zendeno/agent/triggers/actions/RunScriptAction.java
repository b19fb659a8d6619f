/*
 * Runs one RunScript, named by the script child element, each time the action executes. The script
 * is loaded through the system class loader on the first execute.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.AgentInstance;
import com.zendeno.agent.scripts.RunScript;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.XmlUtil;

public class RunScriptAction extends TriggerAction
{
    private String className;
    private boolean loaded = false;
    private RunScript script;

    public RunScriptAction(XMLElement eventElement)
    {
        className = XmlUtil.getChildText(eventElement, "script");
    }

    @Override
    public void execute()
    {
        // loaded is set even when loading fails, so a failed load is not retried and later
        // executes return quietly. A null or empty name never loads.
        if (className != null && className.length() != 0 && !loaded)
            loadScript();

        if (script == null)
            return;

        try
        {
            script.run(AgentInstance.current());
        }
        catch(Throwable e)
        {
            TriggerLog.out.println("Script " + className + " threw an exception.");
            e.printStackTrace(TriggerLog.out);
        }
    }

    private void loadScript()
    {
        try
        {
            script = (RunScript)TriggerManager.getAgentScript(className, ClassLoader.getSystemClassLoader());
        }
        catch(Throwable e)
        {
            TriggerLog.out.println("Could not load script " + className);
            e.printStackTrace(TriggerLog.out);
        }
        loaded = true;
    }
}
