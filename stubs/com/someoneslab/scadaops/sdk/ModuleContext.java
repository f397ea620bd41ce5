// Stand-in for the gateway SDK: only the members that this module and the stand-in gateway call.
package com.someoneslab.scadaops.sdk;

import java.time.Duration;

public interface ModuleContext {
    ServiceHandle require(ServiceKey<?> key);

    Invocation invocation(Duration timeout);

    /** The gateway closes what it is given here when it stops. */
    void own(AutoCloseable resource);
}
