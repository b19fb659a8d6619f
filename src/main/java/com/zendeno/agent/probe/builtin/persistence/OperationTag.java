/*
 * A tag name and level held per entity until JpaProbe.removeTag takes it.
 */
package com.zendeno.agent.probe.builtin.persistence;

class OperationTag {
    String tagName;
    int tagLevel;

    OperationTag(String tagName, int tagLevel) {
        this.tagName = tagName;
        this.tagLevel = tagLevel;
    }
}
