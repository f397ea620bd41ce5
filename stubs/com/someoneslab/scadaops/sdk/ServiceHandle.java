// Stand-in for the gateway SDK: only the members that this module and the stand-in gateway call.
package com.someoneslab.scadaops.sdk;

import com.someoneslab.scadaops.sdk.pipelines.PipelineExtensions;

import java.util.function.Function;

public interface ServiceHandle {
    <R> R call(Invocation invocation, Function<PipelineExtensions, R> function);
}
