// Stand-in for AWS Application Auto Scaling (JSON 1.1, X-Amz-Target AnyScaleFrontendService.*): it keeps the
// scalable targets and scaling policies that the DynamoDB adapter registers, in memory. Nothing is scaled.
package de.lanritro.integration.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationAutoScalingStandIn implements HttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationAutoScalingStandIn.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String ARN = "arn:aws:application-autoscaling:eu-central-1:000000000000:";

    private final Map<String, JsonNode> targets = new ConcurrentHashMap<>();
    private final Map<String, JsonNode> policies = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        JsonNode request = JSON.readTree(exchange.getRequestBody());
        ObjectNode response = JSON.createObjectNode();
        try {
            switch (target.substring(target.indexOf('.') + 1)) {
                case "RegisterScalableTarget" -> register(request, response);
                case "PutScalingPolicy" -> putPolicy(request, response);
                case "DeleteScalingPolicy" -> remove(policies, policyKey(request), "scaling policy");
                // Only the target is removed here; the real service also deletes the scaling
                // policies that belong to a deregistered target.
                case "DeregisterScalableTarget" -> remove(targets, targetKey(request), "scalable target");
                default -> throw new AutoScalingError("InvalidAction", "Unknown operation " + target);
            }
            send(exchange, 200, response);
        } catch (AutoScalingError e) {
            send(exchange, 400, JSON.createObjectNode().put("__type", e.code).put("message", e.getMessage()));
        }
    }

    private void register(JsonNode request, ObjectNode response) throws AutoScalingError {
        if (request.path("MinCapacity").asInt() > request.path("MaxCapacity").asInt()) {
            throw new AutoScalingError("ValidationException", "MinCapacity must not be above MaxCapacity");
        }
        // Registering an existing target again replaces its whole stored request here, while the
        // real service keeps the settings that an update leaves out.
        targets.put(targetKey(request), request);
        LOGGER.info("Registered scalable target {}", targetKey(request));
        response.put("ScalableTargetARN", ARN + "scalable-target/" + targetKey(request));
    }

    private void putPolicy(JsonNode request, ObjectNode response) throws AutoScalingError {
        if (!targets.containsKey(targetKey(request))) {
            throw new AutoScalingError("ObjectNotFoundException", "No scalable target registered for " + targetKey(request));
        }
        policies.put(policyKey(request), request);
        LOGGER.info("Put scaling policy {}", policyKey(request));
        // Alarms is always empty here, whereas the real service lists the CloudWatch alarms it
        // creates for target tracking policies.
        response.put("PolicyARN", ARN + "scalingPolicy:" + policyKey(request)).putArray("Alarms");
    }

    private static void remove(Map<String, JsonNode> map, String key, String what) throws AutoScalingError {
        if (map.remove(key) == null) {
            throw new AutoScalingError("ObjectNotFoundException", "No " + what + " found for " + key);
        }
        LOGGER.info("Removed {} {}", what, key);
    }

    private static String targetKey(JsonNode request) {
        return request.path("ServiceNamespace").asText() + "|" + request.path("ResourceId").asText() + "|" + request.path("ScalableDimension").asText();
    }

    private static String policyKey(JsonNode request) {
        return targetKey(request) + "|" + request.path("PolicyName").asText();
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        LocalAws.respond(exchange, status, "application/x-amz-json-1.1", JSON.writeValueAsString(body).getBytes(StandardCharsets.UTF_8));
    }

    private static final class AutoScalingError extends Exception {
        private final String code;

        AutoScalingError(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
