/*
 * Stand-in for the gateway that hosts this module, not the real one. It loads modules with
 * ServiceLoader, serves them the pipeline extension service and runs one registered stage over
 * standard input: java ... Gateway STAGE-ID CONFIGURATION < inputs, printing "PORT PAYLOAD".
 */
package com.someoneslab.scadaops.gateway;

import com.someoneslab.scadaops.sdk.GatewayModule;
import com.someoneslab.scadaops.sdk.Invocation;
import com.someoneslab.scadaops.sdk.ModuleContext;
import com.someoneslab.scadaops.sdk.ServiceHandle;
import com.someoneslab.scadaops.sdk.ServiceKey;
import com.someoneslab.scadaops.sdk.pipelines.InvalidConfiguration;
import com.someoneslab.scadaops.sdk.pipelines.PipelineExtensions;
import com.someoneslab.scadaops.sdk.pipelines.PipelineService.CatalogStage;
import com.someoneslab.scadaops.sdk.pipelines.StageInstance;
import com.someoneslab.scadaops.sdk.pipelines.StageType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;

public final class Gateway implements ModuleContext, PipelineExtensions, AutoCloseable {
    private final Map<String, StageType> stages = new LinkedHashMap<>();
    private final Deque<AutoCloseable> owned = new ArrayDeque<>();

    public void start() {
        for (GatewayModule module : ServiceLoader.load(GatewayModule.class)) {
            module.prepare(this);
            module.start();
        }
    }

    public StageType stage(String id) {
        return stages.get(id);
    }

    @Override
    public ServiceHandle require(ServiceKey<?> key) {
        if (!key.equals(new ServiceKey<>(SERVICE, PipelineExtensions.class, EXTEND))) {
            throw new IllegalArgumentException("No such service: " + key);
        }
        return new ServiceHandle() {
            @Override
            public <R> R call(Invocation invocation, Function<PipelineExtensions, R> function) {
                return function.apply(Gateway.this);
            }
        };
    }

    @Override
    public Invocation invocation(Duration timeout) {
        return new Invocation(timeout);
    }

    @Override
    public void own(AutoCloseable resource) {
        owned.push(resource);
    }

    @Override
    public AutoCloseable register(Invocation invocation, StageType type) {
        String id = type.descriptor().id();
        stages.put(id, type);
        return () -> stages.remove(id, type);
    }

    /** Stops the gateway, closing what the modules own, newest first. */
    @Override
    public void close() throws Exception {
        while (!owned.isEmpty()) {
            owned.pop().close();
        }
    }

    public static void main(String[] args) throws Exception {
        try (Gateway gateway = new Gateway()) {
            gateway.start();
            for (StageType type : gateway.stages.values()) {
                CatalogStage stage = type.descriptor();
                System.out.println(stage.id() + " \"" + stage.title() + "\" " + stage.outputs());
            }
            StageType.Context context = new StageType.Context() {
            };
            StageInstance instance = gateway.stage(args[0]).create(context, args[1]);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                instance.process(context, line, (port, payload) -> System.out.println(port + " " + payload.strip()));
            }
        } catch (InvalidConfiguration ex) {
            System.err.println(ex.field() + ": " + ex.getMessage());
            System.exit(1);
        }
    }
}
