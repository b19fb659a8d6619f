package com.zendeno.agent.probe;

import com.zendeno.agent.util.Script;

/**
 * The loaded enter, exit and exception scripts of a method group; each may be null.
 */
class HookScripts {
    final Script enterScript;
    final Script exitScript;
    final Script exceptionScript;

    HookScripts(Script enterScript, Script exitScript, Script exceptionScript) {
        this.enterScript = enterScript;
        this.exitScript = exitScript;
        this.exceptionScript = exceptionScript;
    }
}
