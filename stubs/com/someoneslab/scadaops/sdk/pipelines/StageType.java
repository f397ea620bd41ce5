// Stand-in for the gateway SDK: only the members that this module and the stand-in gateway call.
package com.someoneslab.scadaops.sdk.pipelines;

public interface StageType {
    PipelineService.CatalogStage descriptor();

    StageInstance create(Context context, String configuration);

    interface Context {
    }
}
