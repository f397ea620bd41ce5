// Stand-in for the gateway SDK: only the members that this module and the stand-in gateway call.
package com.someoneslab.scadaops.sdk.pipelines;

import com.someoneslab.scadaops.sdk.Invocation;

public interface PipelineExtensions {
    String SERVICE = "pipelines";
    String EXTEND = "extend";

    /** Returns the registration, which removes the stage type again when closed. */
    AutoCloseable register(Invocation invocation, StageType type);
}
