// Stand-in for the X4 server's part in one process step: it loads an adapter, fills its configuration bean,
// checks the licence, calls init, the named operation and cleanup, and serves the x4db:/ and xstore:/ URLs.
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AdapterRunner {

    /** The folder that x4db:/ and xstore:/ paths resolve under; the working directory by default. */
    public static final String STORE_DIR_PROPERTY = "x4.store.dir";

    private static final Logger LOGGER = LoggerFactory.getLogger(AdapterRunner.class);
    private static final long ACTION_ID = 1L;

    static {
        // The local services speak HTTPS with a self-made certificate.
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        URL.setURLStreamHandlerFactory(protocol -> "x4db".equals(protocol) || "xstore".equals(protocol) ? new StoreHandler() : null);
    }

    private AdapterRunner() {
    }

    /** What a step gives: the returned document (may be null) and the status. */
    public record Result(X4Document document, int status) {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: AdapterRunner <adapter class> <operation> [name=value ...] [input file]");
            System.exit(2);
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        X4Document input = null;
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                try (FileInputStream in = new FileInputStream(args[i])) {
                    input = X4DocumentFactory.createX4Document(in, StandardCharsets.UTF_8.name(), null);
                }
            }
        }
        try {
            Result result = run(args[0], args[1], parameters, input);
            System.out.println(result.document() == null ? "(the operation returned no document)" : result.document().getAsString());
            System.out.println("status: " + result.status());
            System.exit(result.status() == Status.ERROR ? 1 : 0);
        } catch (Exception e) {
            LOGGER.error("The step failed", e);
            System.out.println("failed: " + e);
            System.exit(1);
        }
    }

    public static Result run(String adapterClassName, String operation, Map<String, String> parameters, X4Document input) throws Exception {
        Class<?> adapterClass = Class.forName(adapterClassName);
        Adapter adapter = (Adapter) adapterClass.getDeclaredConstructor().newInstance();
        fillConfiguration(adapter.getConfigurationBean(), parameters);
        checkLicense(adapterClass);
        Method method = findOperation(adapterClass, operation);
        Status status = new Status();
        adapter.init(status, ACTION_ID);
        try {
            X4Document document = input != null ? input : X4DocumentFactory.createX4Document("", StandardCharsets.UTF_8.name(), null);
            return new Result((X4Document) method.invoke(adapter, document), status.getStatus());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        } finally {
            adapter.cleanup();
        }
    }

    private static void checkLicense(Class<?> adapterClass) throws AdapterException {
        RequiresLicense license = adapterClass.getAnnotation(RequiresLicense.class);
        if (license == null) {
            return;
        }
        // There is no licence server here: no licence is ever found, and the adapter's reaction decides.
        if (license.violationReaction() != Reaction.Log) {
            throw new AdapterException("No licence for " + adapterClass.getName());
        }
        LOGGER.warn("No licence for {}: violation logged, the step goes on", adapterClass.getName());
    }

    private static Method findOperation(Class<?> adapterClass, String operation) {
        List<String> names = new ArrayList<>();
        for (Method method : adapterClass.getMethods()) {
            AdapterOperation annotation = method.getAnnotation(AdapterOperation.class);
            if (annotation != null && annotation.name().equals(operation)) {
                return method;
            } else if (annotation != null) {
                names.add(annotation.name());
            }
        }
        names.sort(null);
        throw new IllegalArgumentException("Unknown operation '" + operation + "' of " + adapterClass.getSimpleName() + "; its operations: " + String.join(", ", names));
    }

    private static void fillConfiguration(Object bean, Map<String, String> parameters) throws IllegalAccessException {
        Map<String, String> unknown = new LinkedHashMap<>(parameters);
        for (Field field : bean.getClass().getDeclaredFields()) {
            AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
            if (parameter == null) {
                continue;
            }
            String value = unknown.containsKey(field.getName()) ? unknown.remove(field.getName()) : parameter.defaultValue();
            if (!value.isEmpty()) {
                field.setAccessible(true);
                field.set(bean, convert(value, field.getType()));
            }
        }
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("Unknown parameters " + unknown.keySet() + " for " + bean.getClass().getName());
        }
    }

    private static Object convert(String value, Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(value);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(value);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(value);
        }
        return value;
    }

    /** x4db:/path and xstore:/path: a file under the store folder. */
    private static final class StoreHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            File root = new File(System.getProperty(STORE_DIR_PROPERTY, "."));
            return new File(root, url.getPath()).toURI().toURL().openConnection();
        }
    }
}
