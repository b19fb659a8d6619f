// Stand-in for the installer runtime's install action type: the condition scripts take it as a
// parameter and do not call it.
package com.install4j.api.actions;

public interface InstallAction {
}
