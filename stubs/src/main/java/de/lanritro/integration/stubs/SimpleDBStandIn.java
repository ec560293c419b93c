// Stand-in for Amazon SimpleDB (query protocol, Version 2009-04-15), in memory: domains of items whose
// attributes hold several values. Select takes this subset of SimpleDB's grammar:
//   select (* | itemName() | name[, name...]) from domain|`domain`
//     [where COMPARISON ((and | or) COMPARISON)...] [limit n]
//   COMPARISON: (name | `name` | itemName()) (= | != | < | <= | > | >= | like) 'value' or "value" (like: % matches any text)
// 'and' binds before 'or'; a comparison holds when any value of the attribute meets it, compared as text,
// as in SimpleDB. Anything else is InvalidQueryExpression.
package de.lanritro.integration.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleDBStandIn implements HttpHandler {

    private static final String NAMESPACE = "http://sdb.amazonaws.com/doc/2009-04-15/";
    private static final String ITEM_NAME = "itemName()";
    private static final Pattern TOKEN = Pattern.compile("\\s*(`(?:[^`]|``)*`|'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|itemName\\(\\)|<=|>=|!=|[=<>,*]|[\\w.$-]+)",
            Pattern.CASE_INSENSITIVE);

    /** domain, item, attribute name, values */
    private final Map<String, Map<String, Map<String, Set<String>>>> domains = new LinkedHashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        // Only the form-encoded POST body is read, and no Signature or AWSAccessKeyId is checked,
        // whereas SimpleDB also takes its parameters from a GET query string and rejects requests
        // that are not signed correctly.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String action = parameters.get("Action");
        StringBuilder result = new StringBuilder();
        try {
            switch (action) {
                // The domain name and the number of domains are not checked here, unlike SimpleDB,
                // which only allows names of 3 to 255 letters, digits, underscores, hyphens and
                // dots.
                case "CreateDomain" -> domains.putIfAbsent(required(parameters, "DomainName"), new LinkedHashMap<>());
                case "DeleteDomain" -> domains.remove(required(parameters, "DomainName"));
                case "ListDomains" -> listDomains(parameters, result);
                case "DomainMetadata" -> metadata(domain(parameters), result);
                // Expected.N conditions are ignored, so the put always happens, whereas SimpleDB
                // applies it only when those conditions hold.
                case "PutAttributes" -> put(domain(parameters), parameters, "");
                case "BatchPutAttributes" -> {
                    Map<String, Map<String, Set<String>>> domain = domain(parameters);
                    // Any number of items is taken here, whereas SimpleDB rejects a batch of more
                    // than 25 items.
                    for (int i = 1; parameters.containsKey("Item." + i + ".ItemName"); i++) {
                        put(domain, parameters, "Item." + i + ".");
                    }
                }
                // AttributeName.N is ignored here, so every attribute comes back, whereas SimpleDB
                // returns only the named ones when some are given.
                case "GetAttributes" -> attributes(domain(parameters).getOrDefault(required(parameters, "ItemName"), Map.of()), null, result);
                // The whole item is removed even when Attribute.N names or values are sent, unlike
                // SimpleDB, which then deletes only those attributes or values.
                case "DeleteAttributes" -> domain(parameters).remove(required(parameters, "ItemName"));
                case "BatchDeleteAttributes" -> {
                    Map<String, Map<String, Set<String>>> domain = domain(parameters);
                    for (int i = 1; parameters.containsKey("Item." + i + ".ItemName"); i++) {
                        delete(domain, parameters, "Item." + i + ".");
                    }
                }
                case "Select" -> select(required(parameters, "SelectExpression"), result);
                default -> throw new SimpleDBError("InvalidAction", "The action " + action + " is not valid for this web service.");
            }
            // BoxUsage is the same fixed number for every request here, whereas SimpleDB reports
            // the usage each request took.
            send(exchange, 200, "<" + action + "Response xmlns=\"" + NAMESPACE + "\">"
                    + (result.length() > 0 ? "<" + action + "Result>" + result + "</" + action + "Result>" : "")
                    + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId><BoxUsage>0.0000219907</BoxUsage></ResponseMetadata></"
                    + action + "Response>");
        } catch (SimpleDBError e) {
            send(exchange, 400, "<Response><Errors><Error><Code>" + e.code + "</Code><Message>" + LocalAws.escape(e.getMessage())
                    + "</Message><BoxUsage>0.0000219907</BoxUsage></Error></Errors><RequestID>" + UUID.randomUUID() + "</RequestID></Response>");
        }
    }

    private static String required(Map<String, String> parameters, String name) throws SimpleDBError {
        String value = parameters.get(name);
        if (value == null || value.isEmpty()) {
            throw new SimpleDBError("MissingParameter", "The request must contain the parameter " + name);
        }
        return value;
    }

    private Map<String, Map<String, Set<String>>> domain(Map<String, String> parameters) throws SimpleDBError {
        return domain(required(parameters, "DomainName"));
    }

    private Map<String, Map<String, Set<String>>> domain(String name) throws SimpleDBError {
        Map<String, Map<String, Set<String>>> domain = domains.get(name);
        if (domain == null) {
            throw new SimpleDBError("NoSuchDomain", "The specified domain does not exist.");
        }
        return domain;
    }

    /** A page of at most MaxNumberOfDomains (100 by default) domains; its NextToken is the page's last domain, where more follow. */
    private void listDomains(Map<String, String> parameters, StringBuilder result) {
        List<String> names = new ArrayList<>(domains.keySet());
        int from = names.indexOf(parameters.get("NextToken")) + 1;
        // MaxNumberOfDomains is not capped here, whereas SimpleDB rejects values above 100.
        int to = Math.min(names.size(), from + Integer.parseInt(parameters.getOrDefault("MaxNumberOfDomains", "100")));
        names.subList(from, to).forEach(name -> element(result, "DomainName", name));
        if (to < names.size()) {
            element(result, "NextToken", names.get(to - 1));
        }
    }

    /** Puts the attributes under prefix + Attribute.N; Replace=true first drops the values that the name had. */
    private static void put(Map<String, Map<String, Set<String>>> domain, Map<String, String> parameters, String prefix) throws SimpleDBError {
        Map<String, Set<String>> item = domain.computeIfAbsent(required(parameters, prefix + "ItemName"), name -> new LinkedHashMap<>());
        for (int i = 1; parameters.containsKey(prefix + "Attribute." + i + ".Name"); i++) {
            if (Boolean.parseBoolean(parameters.get(prefix + "Attribute." + i + ".Replace"))) {
                item.remove(parameters.get(prefix + "Attribute." + i + ".Name"));
            }
        }
        for (int i = 1; parameters.containsKey(prefix + "Attribute." + i + ".Name"); i++) {
            item.computeIfAbsent(parameters.get(prefix + "Attribute." + i + ".Name"), name -> new LinkedHashSet<>())
                    .add(required(parameters, prefix + "Attribute." + i + ".Value"));
        }
    }

    /** Deletes the named attributes of an item, or the whole item where none is named. */
    private static void delete(Map<String, Map<String, Set<String>>> domain, Map<String, String> parameters, String prefix) {
        String name = parameters.get(prefix + "ItemName");
        Map<String, Set<String>> item = domain.get(name);
        if (item == null || !parameters.containsKey(prefix + "Attribute.1.Name")) {
            domain.remove(name);
            return;
        }
        for (int i = 1; parameters.containsKey(prefix + "Attribute." + i + ".Name"); i++) {
            // Attribute.N.Value is ignored, so the whole attribute goes, whereas SimpleDB deletes
            // only the given value when one is sent.
            item.remove(parameters.get(prefix + "Attribute." + i + ".Name"));
        }
        if (item.isEmpty()) {
            domain.remove(name);
        }
    }

    private static void metadata(Map<String, Map<String, Set<String>>> domain, StringBuilder result) {
        Set<String> names = new LinkedHashSet<>();
        long itemNamesSize = 0;
        long valueCount = 0;
        long valuesSize = 0;
        for (Map.Entry<String, Map<String, Set<String>>> item : domain.entrySet()) {
            itemNamesSize += bytes(item.getKey());
            for (Map.Entry<String, Set<String>> attribute : item.getValue().entrySet()) {
                names.add(attribute.getKey());
                valueCount += attribute.getValue().size();
                for (String value : attribute.getValue()) {
                    valuesSize += bytes(value);
                }
            }
        }
        element(result, "ItemCount", Integer.toString(domain.size()));
        element(result, "ItemNamesSizeBytes", Long.toString(itemNamesSize));
        element(result, "AttributeNameCount", Integer.toString(names.size()));
        element(result, "AttributeNamesSizeBytes", Long.toString(names.stream().mapToLong(SimpleDBStandIn::bytes).sum()));
        element(result, "AttributeValueCount", Long.toString(valueCount));
        element(result, "AttributeValuesSizeBytes", Long.toString(valuesSize));
        element(result, "Timestamp", Long.toString(System.currentTimeMillis() / 1000));
    }

    private static long bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    /** The item's attributes, only those named where a list is given. */
    private static void attributes(Map<String, Set<String>> item, List<String> only, StringBuilder result) {
        item.forEach((name, values) -> {
            if (only == null || only.contains(name)) {
                values.forEach(value -> result.append("<Attribute>").append(element(new StringBuilder(), "Name", name))
                        .append(element(new StringBuilder(), "Value", value)).append("</Attribute>"));
            }
        });
    }

    private void select(String expression, StringBuilder result) throws SimpleDBError {
        Query query = new Query(expression);
        List<String> output = query.output();
        query.expect("from");
        Map<String, Map<String, Set<String>>> domain = domain(query.name());
        Predicate<Map.Entry<String, Map<String, Set<String>>>> where = item -> true;
        // Without a limit, every matching item is returned and no NextToken is given, whereas
        // SimpleDB returns at most 100 items by default and 2500 at most, with a NextToken for the
        // rest.
        int limit = Integer.MAX_VALUE;
        if (query.accept("where")) {
            where = query.or();
        }
        if (query.accept("limit")) {
            limit = query.number();
        }
        query.end();
        for (Map.Entry<String, Map<String, Set<String>>> item : domain.entrySet()) {
            boolean hasOutput = output == null || output.isEmpty() || item.getValue().keySet().stream().anyMatch(output::contains);
            if (limit > 0 && hasOutput && where.test(item)) {
                limit--;
                result.append("<Item>").append(element(new StringBuilder(), "Name", item.getKey()));
                attributes(item.getValue(), output, result);
                result.append("</Item>");
            }
        }
    }

    /** The tokens of a select expression, read from left to right. */
    private static final class Query {
        private final List<String> tokens = new ArrayList<>();
        private final String expression;
        private int next;

        Query(String expression) throws SimpleDBError {
            this.expression = expression;
            Matcher matcher = TOKEN.matcher(expression);
            int end = 0;
            while (matcher.find() && matcher.start() == end) {
                tokens.add(matcher.group(1));
                end = matcher.end();
            }
            if (!expression.substring(end).isBlank()) {
                throw invalid();
            }
            expect("select");
        }

        /** null for *, empty for itemName(), else the attribute names. */
        List<String> output() throws SimpleDBError {
            if (accept("*")) {
                return null;
            } else if (accept(ITEM_NAME)) {
                return List.of();
            }
            List<String> names = new ArrayList<>(List.of(name()));
            while (accept(",")) {
                names.add(name());
            }
            return names;
        }

        Predicate<Map.Entry<String, Map<String, Set<String>>>> or() throws SimpleDBError {
            Predicate<Map.Entry<String, Map<String, Set<String>>>> predicate = and();
            while (accept("or")) {
                predicate = predicate.or(and());
            }
            return predicate;
        }

        private Predicate<Map.Entry<String, Map<String, Set<String>>>> and() throws SimpleDBError {
            Predicate<Map.Entry<String, Map<String, Set<String>>>> predicate = comparison();
            while (accept("and")) {
                predicate = predicate.and(comparison());
            }
            return predicate;
        }

        private Predicate<Map.Entry<String, Map<String, Set<String>>>> comparison() throws SimpleDBError {
            String attribute = accept(ITEM_NAME) ? ITEM_NAME : name();
            String operator = token().toLowerCase();
            String value = token();
            if (!List.of("=", "!=", "<", "<=", ">", ">=", "like").contains(operator) || !value.matches("(?s)(['\"]).*\\1")) {
                throw invalid();
            }
            String quote = value.substring(0, 1);
            String text = value.substring(1, value.length() - 1).replace(quote + quote, quote);
            Predicate<String> test = switch (operator) {
                case "=" -> text::equals;
                case "!=" -> candidate -> !candidate.equals(text);
                case "<" -> candidate -> candidate.compareTo(text) < 0;
                case "<=" -> candidate -> candidate.compareTo(text) <= 0;
                case ">" -> candidate -> candidate.compareTo(text) > 0;
                case ">=" -> candidate -> candidate.compareTo(text) >= 0;
                default -> candidate -> candidate.matches(likePattern(text));
            };
            return item -> ITEM_NAME.equals(attribute) ? test.test(item.getKey())
                    : item.getValue().getOrDefault(attribute, Set.of()).stream().anyMatch(test);
        }

        private static String likePattern(String text) {
            String[] parts = text.split("%", -1);
            StringBuilder pattern = new StringBuilder("(?s)").append(Pattern.quote(parts[0]));
            for (int i = 1; i < parts.length; i++) {
                pattern.append(".*").append(Pattern.quote(parts[i]));
            }
            return pattern.toString();
        }

        String name() throws SimpleDBError {
            String token = token();
            if (token.startsWith("`")) {
                return token.substring(1, token.length() - 1).replace("``", "`");
            } else if (!token.matches("[A-Za-z_$][\\w.$-]*") || List.of("from", "where", "and", "or", "limit", "select").contains(token.toLowerCase())) {
                throw invalid();
            }
            return token;
        }

        int number() throws SimpleDBError {
            String token = token();
            if (!token.matches("\\d+")) {
                throw invalid();
            }
            return Integer.parseInt(token);
        }

        boolean accept(String word) {
            if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(word)) {
                next++;
                return true;
            }
            return false;
        }

        void expect(String word) throws SimpleDBError {
            if (!accept(word)) {
                throw invalid();
            }
        }

        void end() throws SimpleDBError {
            if (next != tokens.size()) {
                throw invalid();
            }
        }

        private String token() throws SimpleDBError {
            if (next >= tokens.size()) {
                throw invalid();
            }
            return tokens.get(next++);
        }

        private SimpleDBError invalid() {
            return new SimpleDBError("InvalidQueryExpression", "The specified query expression syntax is not valid: " + expression);
        }
    }

    private static StringBuilder element(StringBuilder result, String name, String text) {
        return result.append('<').append(name).append('>').append(LocalAws.escape(text)).append("</").append(name).append('>');
    }


    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        LocalAws.respond(exchange, status, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static final class SimpleDBError extends Exception {
        private final String code;

        SimpleDBError(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
