package de.lanritro.integration.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.amazonaws.http.IdleConnectionReaper;

import de.lanritro.integration.server.AdapterRunner;
import de.lanritro.integration.stubs.LocalAws;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;

/** Runs adapter steps the way the X4 host does, through the runner, against the local AWS services. */
public abstract class AdapterSteps {

    @BeforeAll
    static void startLocalAws() throws Exception {
        LocalAws.start();
    }

    /** Runs one step, which must shut down the clients it built; the parameters are name=value, the region is eu-central-1 unless one is given. */
    protected static AdapterRunner.Result step(Class<?> adapter, String operation, String input, String... parameters) throws Exception {
        // Map.of gives an immutable map, so it is copied to let the given parameters override
        // these defaults.
        Map<String, String> values = new LinkedHashMap<>(Map.of("keyId", "local", "secretKey", "local", "region", "eu-central-1"));
        for (String parameter : parameters) {
            // Splits at the first '=', so a value may hold more.
            // "arnRole=arn:aws:iam::1:role/scaler" gives the key arnRole. A parameter without '='
            // throws, and a repeated name keeps the last value.
            values.put(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
        }
        // Each AWS client registers its connection manager with the reaper until it is shut down,
        // so an unchanged count shows that the step closed every client it built.
        int clients = IdleConnectionReaper.getRegisteredConnectionManagers().size();
        AdapterRunner.Result result = AdapterRunner.run(adapter.getName(), operation, values,
                input == null ? null : X4DocumentFactory.createX4Document(input, StandardCharsets.UTF_8.name(), null));
        assertEquals(clients, IdleConnectionReaper.getRegisteredConnectionManagers().size(), () -> operation + " left a client open");
        return result;
    }

    /** Runs one step that must succeed, and gives the text of the document it returns. */
    protected static String ok(Class<?> adapter, String operation, String input, String... parameters) throws Exception {
        AdapterRunner.Result result = step(adapter, operation, input, parameters);
        assertEquals(1, result.status(), () -> operation + ": " + text(result));
        return text(result);
    }

    /** Runs one step that must end with the given status, and gives the text of the document it returns. */
    protected static String fails(int status, Class<?> adapter, String operation, String input, String... parameters) throws Exception {
        AdapterRunner.Result result = step(adapter, operation, input, parameters);
        assertEquals(status, result.status(), () -> operation + ": " + text(result));
        return text(result);
    }

    /**
     * Null when the step returned no document.
     */
    protected static String text(AdapterRunner.Result result) {
        return result.document() == null ? null : result.document().getAsString();
    }
}
