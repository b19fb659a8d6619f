/*
 * Script condition that is true unless the installer variable updaterDownloadFile ends in .dmg;
 * evaluate casts the context and action out of params and wraps the boolean.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1401 extends Script {
private static final long serialVersionUID = 1L;

private boolean eval(InstallerContext context, InstallAction action) throws Exception {

// The check is case-sensitive, so "setup.dmg" gives false while "setup.DMG" gives true.
return !(((java.lang.String)context.getVariable("updaterDownloadFile")).endsWith(".dmg"));
  }

  protected Object evaluate(Object[] params) throws Exception {
    return PrimitiveWrapper.wrap(eval((InstallerContext)params[0], (InstallAction)params[1]));
  }

}
