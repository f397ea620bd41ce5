// Stand-in for the gateway SDK: only the members that this module and the stand-in gateway call.
package com.someoneslab.scadaops.sdk.pipelines;

public class InvalidConfiguration extends RuntimeException {
    private final String field;

    public InvalidConfiguration(String field, String message) {
        super(message);
        this.field = field;
    }

    public String field() {
        return field;
    }
}
