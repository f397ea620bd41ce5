// Stand-in for the gateway SDK: only the members that this module and the stand-in gateway call.
package com.someoneslab.scadaops.sdk;

public record ServiceKey<T>(String service, Class<T> type, String scope) {
}
