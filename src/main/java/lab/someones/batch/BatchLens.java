/*
 * Provides a pipeline stage that checks an array of batch weights in grams against inclusive lower
 * and upper limits. On start the module obtains the pipeline extension service and registers the
 * Inspect stage type, passing the registration result to the module context's own. Each stage
 * instance parses its two limits once from its configuration text. For every input it parses up to
 * 256 weights, counts those below and above the limits, and emits a report on the "pass" or
 * "review" port, or a fixed reason on "invalid".
 */
package lab.someones.batch;

import com.someoneslab.scadaops.sdk.GatewayModule;
import com.someoneslab.scadaops.sdk.Invocation;
import com.someoneslab.scadaops.sdk.ModuleContext;
import com.someoneslab.scadaops.sdk.ServiceHandle;
import com.someoneslab.scadaops.sdk.ServiceKey;
import com.someoneslab.scadaops.sdk.pipelines.InvalidConfiguration;
import com.someoneslab.scadaops.sdk.pipelines.PipelineExtensions;
import com.someoneslab.scadaops.sdk.pipelines.PipelineService;
import com.someoneslab.scadaops.sdk.pipelines.StageInstance;
import com.someoneslab.scadaops.sdk.pipelines.StageType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BatchLens implements GatewayModule {
    /**
     * Set in prepare and read in start, so prepare must run first.
     */
    private ModuleContext context;

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
    }

    @Override
    public void start() {
        ServiceHandle handle = context.require(new ServiceKey<>(
                PipelineExtensions.SERVICE, PipelineExtensions.class, PipelineExtensions.EXTEND));
        // The same eight-second invocation covers both the service call and the register call.
        Invocation invocation = context.invocation(Duration.ofSeconds(8));
        context.own(handle.call(invocation, extensions -> extensions.register(invocation, new Inspect())));
    }

    static final class Inspect implements StageType {
        private static final BigDecimal MAX = BigDecimal.valueOf(1_000_000);
        private static final String SCHEMA = """
                {"type":"object","required":["lower","upper"],"additionalProperties":false,
                 "properties":{"lower":{"type":"number","default":495,"minimum":0},
                               "upper":{"type":"number","default":505,"minimum":0}}}
                """;
        /**
         * Both keys are required in either order and no defaults are applied here; value text is
         * loose and is checked later by grams.
         */
        private static final Pattern CONFIG = Pattern.compile(
                "\\s*\\{\\s*\"(lower|upper)\"\\s*:\\s*([^,\\s]+)\\s*,\\s*\"(lower|upper)\"\\s*:\\s*([^}\\s]+)\\s*}\\s*");

        @Override
        public PipelineService.CatalogStage descriptor() {
            return new PipelineService.CatalogStage(
                    "lab.someones.batchlens/inspect", "TRANSFORM", "Inspect batch",
                    "Compare a numeric array of up to 256 weights in grams with inclusive limits.",
                    1, null, List.of("pass", "review", "invalid"), null, "NONE", SCHEMA);
        }

        @Override
        public StageInstance create(Context context, String configuration) {
            Matcher matcher = CONFIG.matcher(configuration);
            // Rejects the same key given twice, e.g. {"lower":1,"lower":2}.
            if (!matcher.matches() || matcher.group(1).equals(matcher.group(3))) {
                throw new InvalidConfiguration("lower", "Supply lower and upper limits in grams");
            }
            BigDecimal lower;
            BigDecimal upper;
            // For {"upper":505,"lower":495}, group 1 is "upper", so lower comes from group 4 and
            // upper from group 2.
            boolean lowerFirst = matcher.group(1).equals("lower");
            try {
                lower = grams(matcher.group(lowerFirst ? 2 : 4));
                upper = grams(matcher.group(lowerFirst ? 4 : 2));
            } catch (IllegalArgumentException ex) {
                throw new InvalidConfiguration("upper", "Use 0–1000000 g with up to six decimal places");
            }
            // Equal limits are rejected too.
            if (lower.compareTo(upper) >= 0) {
                throw new InvalidConfiguration("upper", "Upper limit must exceed lower limit");
            }
            // Malformed numbers throw NumberFormatException, a subclass of
            // IllegalArgumentException, so they are emitted on "invalid" as well.
            return (stageContext, input, output) -> {
                Report report;
                try {
                    report = inspect(input.trim(), lower, upper);
                } catch (IllegalArgumentException ex) {
                    output.emit("invalid", "{\"reason\":\"Expected 1–256 weights in grams (0–1000000, up to six decimals)\"}");
                    return;
                }
                output.emit(report.port(), report.json());
            };
        }

        private static BigDecimal grams(String text) {
            // Caps the length before BigDecimal parsing; callers map every failure here to an
            // invalid result.
            if (text.length() > 32) throw new IllegalArgumentException();
            BigDecimal value = new BigDecimal(text.trim());
            // A scale above 6 means more than six decimals, e.g. "1.2345678" has scale 7 and is
            // rejected.
            if (value.scale() < -6 || value.scale() > 6 || value.signum() < 0 || value.compareTo(MAX) > 0) {
                throw new IllegalArgumentException();
            }
            return value;
        }

        record Report(String port, String json) {
        }

        static Report inspect(String text, BigDecimal lower, BigDecimal upper) {
            if (text.length() > 10_000 || !text.startsWith("[") || !text.endsWith("]")) {
                throw new IllegalArgumentException();
            }
            // With limit 257, a 257th element stays separate and is rejected below; trailing empty
            // parts are kept, so "[]" or "[1,]" fails in grams.
            String[] parts = text.substring(1, text.length() - 1).split(",", 257);
            if (parts.length > 256) {
                throw new IllegalArgumentException();
            }
            int low = 0;
            int high = 0;
            BigDecimal sum = BigDecimal.ZERO;
            // These starting values are safe bounds because grams keeps every weight within 0 to
            // MAX.
            BigDecimal min = MAX;
            BigDecimal max = BigDecimal.ZERO;
            StringJoiner flagged = new StringJoiner(",", "[", "]");
            for (int index = 0; index < parts.length; index++) {
                BigDecimal weight = grams(parts[index]);
                min = min.min(weight);
                max = max.max(weight);
                sum = sum.add(weight);
                // In-range weights skip flagging; flagged holds 1-based positions, e.g. limits
                // 495/505 and [494,500,506] give low 1, high 1, flagged [1,3].
                if (weight.compareTo(lower) < 0) {
                    low++;
                } else if (weight.compareTo(upper) <= 0) {
                    continue;
                } else {
                    high++;
                }
                flagged.add(Integer.toString(index + 1));
            }
            // There is always at least one part, so the divisor is never zero; the mean is rounded
            // half up to six decimals.
            BigDecimal mean = sum.divide(BigDecimal.valueOf(parts.length), 6, RoundingMode.HALF_UP);
            String status = low + high == 0 ? "pass" : "review";
            // The status doubles as the output port, and the trimmed input text is echoed
            // unchanged as "weights".
            String json = """
                    {"status":"%s","count":%d,"low":%d,"high":%d,"mean":%s,"min":%s,"max":%s,
                     "lower":%s,"upper":%s,"flagged":%s,"weights":%s}
                    """
                    .formatted(status, parts.length, low, high, mean, min, max, lower, upper, flagged, text);
            return new Report(status, json);
        }
    }
}
