// Stand-in for the gateway SDK: only the members that this module and the stand-in gateway call.
package com.someoneslab.scadaops.sdk;

public interface GatewayModule {
    void prepare(ModuleContext context);

    void start();
}
