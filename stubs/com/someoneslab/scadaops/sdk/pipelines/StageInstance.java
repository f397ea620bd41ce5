// Stand-in for the gateway SDK: only the members that this module and the stand-in gateway call.
package com.someoneslab.scadaops.sdk.pipelines;

@FunctionalInterface
public interface StageInstance {
    void process(StageType.Context context, String input, Output output);

    interface Output {
        void emit(String port, String payload);
    }
}
