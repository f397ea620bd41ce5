// Stand-in for the gateway SDK: only the members that this module and the stand-in gateway call.
package com.someoneslab.scadaops.sdk;

import java.time.Duration;

public record Invocation(Duration timeout) {
}
