/*
 * Checks the pipeline stage with the id below. The stage is registered when the gateway starts its
 * ServiceLoader modules, and each test gets a fresh gateway that is started before the test and
 * closed after it. The helpers build a stage instance from a JSON configuration. They run one
 * input, which must yield exactly one "port payload" emission, and they capture which field an
 * InvalidConfiguration names.
 */
package lab.someones.batch;

import com.someoneslab.scadaops.gateway.Gateway;
import com.someoneslab.scadaops.sdk.pipelines.InvalidConfiguration;
import com.someoneslab.scadaops.sdk.pipelines.StageInstance;
import com.someoneslab.scadaops.sdk.pipelines.StageType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BatchLensTest {
    private static final String ID = "lab.someones.batchlens/inspect";
    private static final StageType.Context CONTEXT = new StageType.Context() {
    };
    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty stage map.
     */
    private final Gateway gateway = new Gateway();

    @BeforeEach
    void start() {
        gateway.start();
    }

    @AfterEach
    void stop() throws Exception {
        gateway.close();
    }

    private StageInstance create(String configuration) {
        return gateway.stage(ID).create(CONTEXT, configuration);
    }

    private String run(StageInstance instance, String input) {
        List<String> emitted = new ArrayList<>();
        instance.process(CONTEXT, input, (port, payload) -> emitted.add(port + " " + payload));
        // Fails when the stage emits nothing or emits to more than one port for one input.
        assertEquals(1, emitted.size());
        return emitted.get(0);
    }

    private String field(String configuration) {
        return assertThrows(InvalidConfiguration.class, () -> create(configuration)).field();
    }

    @Test
    void startRegistersInspectUntilGatewayStops() throws Exception {
        // After close, the test expects the stage to be gone, so the module must hand its
        // registration to own() for the gateway to close.
        assertEquals(List.of("pass", "review", "invalid"), gateway.stage(ID).descriptor().outputs());
        gateway.close();
        assertNull(gateway.stage(ID));
    }

    @Test
    void configurationTakesBothKeyOrdersAndRejectsEachBrokenRule() {
        // This is the tail of the payload for input [3] with bounds 1 and 2: position 1 is
        // flagged, and the payload ends in a newline.
        String limits = "\"lower\":1,\"upper\":2,\"flagged\":[1],\"weights\":[3]}\n";
        assertTrue(run(create("{\"lower\":1,\"upper\":2}"), "[3]").endsWith(limits));
        assertTrue(run(create(" { \"upper\" : 2 , \"lower\" : 1 } "), "[3]").endsWith(limits));
        assertEquals("lower", field("{\"lower\":495}"));
        assertEquals("lower", field("{\"lower\":1,\"lower\":2}"));
        // An upper bound of 1000001 lies beyond the 0–1000000 weight range.
        assertEquals("upper", field("{\"lower\":495,\"upper\":1000001}"));
        assertEquals("upper", field("{\"lower\":0.1234567,\"upper\":505}"));
        assertEquals("upper", field("{\"lower\":505,\"upper\":505}"));
    }

    @Test
    void inspectionSortsWeightsOntoPassReviewAndInvalid() {
        StageInstance instance = create("{\"lower\":495,\"upper\":505}");
        // 494 is below 495 and 506 is above 505, so low and high are each 1. The flagged positions
        // count from 1. The mean (494+500+506)/3 prints as 500.000000.
        assertEquals("""
                review {"status":"review","count":3,"low":1,"high":1,"mean":500.000000,"min":494,"max":506,
                 "lower":495,"upper":505,"flagged":[1,3],"weights":[494,500,506]}
                """, run(instance, " [494,500,506] "));
        // The bounds are inclusive, so 495 and 505 both pass.
        assertTrue(run(instance, "[495, 505]").startsWith("pass {\"status\":\"pass\",\"count\":2,\"low\":0,\"high\":0,"));
        String invalid = "invalid {\"reason\":\"Expected 1–256 weights in grams (0–1000000, up to six decimals)\"}";
        assertEquals(invalid, run(instance, "[]"));
        // 256 repeats plus a final 500 make 257 weights, one over the limit, which gets the same
        // reason as an empty list.
        assertEquals(invalid, run(instance, "[" + "500,".repeat(256) + "500]"));
    }
}
