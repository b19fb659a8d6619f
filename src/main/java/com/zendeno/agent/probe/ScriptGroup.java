package com.zendeno.agent.probe;

/**
 * The names of the enter, exit and exception scripts of a method group.
 */
class ScriptGroup {
    final String enterScript;
    final String exitScript;
    final String exceptionScript;

    ScriptGroup(String enterScript, String exitScript, String exceptionScript) {
        this.enterScript = enterScript;
        this.exitScript = exitScript;
        this.exceptionScript = exceptionScript;
    }
}
