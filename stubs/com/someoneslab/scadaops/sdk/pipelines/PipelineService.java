// Stand-in for the gateway SDK: only the members that this module and the stand-in gateway call.
package com.someoneslab.scadaops.sdk.pipelines;

import java.util.List;

public interface PipelineService {
    record CatalogStage(String id, String kind, String title, String description, int version,
            List<String> inputs, List<String> outputs, String category, String sideEffects,
            String configurationSchema) {
    }
}
