package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1400 extends Script {
private static final long serialVersionUID = 1L;

/**
 * Any file with a parent directory passes, whatever the flags.
 */
private boolean eval(InstallerContext context, InstallAction action, java.io.File file, boolean flag, boolean otherFlag) throws Exception {

// a file without a parent only passes if it is an .app bundle and the flag is set
return (file.getParent() == null) ? (file.getName().endsWith(".app") ? flag : false) : (true);
  }

  protected Object evaluate(Object[] params) throws Exception {
    // Parameters arrive by position: context, action, file, then two Booleans; a null Boolean
    // throws NullPointerException on unboxing.
    return PrimitiveWrapper.wrap(eval((InstallerContext)params[0], (InstallAction)params[1], (java.io.File)params[2], ((Boolean)params[3]).booleanValue(), ((Boolean)params[4]).booleanValue()));
  }

}
