// Stand-in for the installer runtime's context: only the installer variables the scripts read.
package com.install4j.api.context;

public interface InstallerContext {
    Object getVariable(String name);
}
