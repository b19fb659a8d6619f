// Stand-in for the installer host's part in running a condition script: it builds an
// InstallerContext from name=value arguments, hands the script the context, no action and the
// other arguments in order (true/false as Boolean, anything else as a File), and prints what
// evaluate returns.
package com.install4j.runtime.installer.helper;

import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScriptRunner {
    private ScriptRunner() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, Object> variables = new HashMap<>();
        List<Object> params = new ArrayList<>();
        InstallerContext context = variables::get;
        params.add(context);
        params.add(null);
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                variables.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else if (args[i].equals("true") || args[i].equals("false")) {
                params.add(Boolean.valueOf(args[i]));
            } else {
                params.add(new File(args[i]));
            }
        }
        Script script = (Script)Class.forName(args[0]).getDeclaredConstructor().newInstance();
        System.out.println(script.evaluate(params.toArray()));
    }
}
