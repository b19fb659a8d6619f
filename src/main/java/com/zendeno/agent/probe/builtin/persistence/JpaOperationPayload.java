/*
 * A composite payload whose description is the shared metadata's name for its operation type
 * followed by a suffix. It keeps the type so that updateDescription can rebuild that prefix and
 * getSuffix can strip it.
 */
package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.CompositePayloadInfo;
import com.zendeno.agent.probe.structures.Origin;

class JpaOperationPayload extends CompositePayloadInfo {
    int operationType;

    public JpaOperationPayload(ProbeContext2 context, String description, int type, Origin origin) {
        super(context, JpaProbe.sharedMetaData.getOperationName(type) + description, origin);
        operationType = type;
    }

    public void updateDescription(ProbeContext2 context, String suffix) {
        setDescription(context, JpaProbe.sharedMetaData.getOperationName(operationType) + suffix);
    }

    public int getType() {
        return -14;
    }

    // description without the leading operation name
    public String getSuffix() {
        String description = getDescription();
        int prefixLength = JpaProbe.sharedMetaData.getOperationName(operationType).length();
        // With a prefix of length 6, the description "InsertFoo" gives "Foo"; a description
        // shorter than the prefix is returned whole.
        return description.length() >= prefixLength ? description.substring(prefixLength) : description;
    }
}
