// Local AWS for the runner and the tests: dynalite (npm) for DynamoDB and the in-memory stand-ins in this
// package, each on the 127.0.0.1 port that the SDK's endpoint override (com/amazonaws/partitions/override) gives it
// in each region; a stand-in's server names its region in the context attribute "region".
package de.lanritro.integration.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocalAws {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalAws.class);
    private static final String ENDPOINTS = "/com/amazonaws/partitions/override/endpoints.json";
    static final String REGION_ATTRIBUTE = "region";
    private static final String REGION = "eu-central-1";
    private static final String SERVICES = "/partitions/0/services/";
    private static final String HOST = "127.0.0.1";
    private static final char[] PASSWORD = "localaws".toCharArray();

    private static boolean started;

    private LocalAws() {
    }

    public static void main(String[] args) throws Exception {
        start();
        LOGGER.info("Local AWS is running; stop it with Ctrl+C");
        Thread.currentThread().join();
    }

    /** Starts each local service whose port is not served yet; they stop when the JVM ends. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Map<String, HttpHandler> standIns = new LinkedHashMap<>();
        standIns.put("s3", new S3StandIn());
        standIns.put("sdb", new SimpleDBStandIn());
        standIns.put("application-autoscaling", new ApplicationAutoScalingStandIn());
        JsonNode endpoints;
        try (InputStream in = LocalAws.class.getResourceAsStream(ENDPOINTS)) {
            endpoints = new ObjectMapper().readTree(in);
        }
        SSLContext ssl = null;
        for (Map.Entry<String, HttpHandler> entry : standIns.entrySet()) {
            for (Iterator<String> regions = endpoints.at(SERVICES + entry.getKey() + "/endpoints").fieldNames(); regions.hasNext();) {
                String region = regions.next();
                int port = port(endpoints, entry.getKey(), region);
                if (!listening(port)) {
                    ssl = ssl != null ? ssl : selfSignedContext();
                    HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, port), 0);
                    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                    server.createContext("/", entry.getValue()).getAttributes().put(REGION_ATTRIBUTE, region);
                    server.setExecutor(Executors.newCachedThreadPool());
                    server.start();
                    LOGGER.info("{} stand-in for {} on https://{}:{}", entry.getKey(), region, HOST, port);
                }
            }
        }
        startDynalite(port(endpoints, "dynamodb", REGION));
        started = true;
    }

    /** Sends a whole response; a HEAD response has the length header and no body. */
    static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
        }
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Escapes text for an XML element or attribute value. */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int port(JsonNode endpoints, String service, String region) {
        String hostname = endpoints.at(SERVICES + service + "/endpoints/" + region + "/hostname").asText();
        return Integer.parseInt(hostname.substring(hostname.indexOf(':') + 1));
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket(HOST, port)) {
            LOGGER.info("Port {} is served already", port);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void startDynalite(int port) throws IOException, InterruptedException {
        if (listening(port)) {
            return;
        }
        File cli = new File("stubs/node_modules/dynalite/cli.js");
        cli = cli.exists() ? cli : new File("node_modules/dynalite/cli.js");
        // The zero delays make dynalite's tables ACTIVE at once, where DynamoDB keeps a created,
        // deleted or updated table in a transitional state for a while.
        Process dynalite = new ProcessBuilder("node", cli.getPath(), "--host", HOST, "--port", Integer.toString(port), "--ssl",
                "--createTableMs", "0", "--deleteTableMs", "0", "--updateTableMs", "0").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(dynalite::destroy));
        for (int i = 0; i < 100 && !listening(port); i++) {
            if (!dynalite.isAlive()) {
                throw new IOException("dynalite ended with " + dynalite.exitValue() + "; run npm ci in stubs/");
            }
            Thread.sleep(100);
        }
        LOGGER.info("dynalite (DynamoDB) on https://{}:{}", HOST, port);
    }

    /** A key pair and certificate for 127.0.0.1, made by the JDK's keytool for this run. */
    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("localaws", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "localaws", "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=IP:" + HOST, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make a certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
