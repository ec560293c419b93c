// Stand-in for Amazon S3 (REST, path-style requests), in memory, for the calls that the S3 adapter makes:
// buckets with their ACL, versioning and policy; objects with their versions, metadata and ACL.
// A bucket created without a LocationConstraint is in the region of the endpoint (LocalAws's server) that the request
// reached, as on S3's regional endpoints; us-east-1's location reads back empty, which the SDK gives as "US".
package de.lanritro.integration.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class S3StandIn implements HttpHandler {

    private static final String US_EAST_1 = "us-east-1";
    private static final String NAMESPACE = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";
    private static final String OWNER = "<Owner><ID>local-owner</ID><DisplayName>local</DisplayName></Owner>";
    private static final String ENABLED = "Enabled";
    private static final String NULL_VERSION = "null";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Map<String, Bucket> buckets = new TreeMap<>();

    /** A grant: the grantee's type (CanonicalUser or Group), its ID or URI, and the permission. */
    private record Grant(String type, String grantee, String permission) {
    }

    private static final class Bucket {
        private final String region;
        private final Instant created = Instant.now();
        private final NavigableMap<String, List<Version>> objects = new TreeMap<>();
        private List<Grant> acl = ownerAcl();
        private String versioning;
        private String policy;

        Bucket(String region) {
            this.region = region;
        }

        /** The object's current version, null where there is none or the newest is a delete marker. */
        Version current(String key) {
            List<Version> versions = objects.getOrDefault(key, List.of());
            Version newest = versions.isEmpty() ? null : versions.get(versions.size() - 1);
            return newest == null || newest.content == null ? null : newest;
        }
    }

    /** One version of an object; a delete marker has no content. */
    private static final class Version {
        private final String id;
        private final byte[] content;
        private final Map<String, String> headers;
        private final Instant modified = Instant.now();
        private List<Grant> acl = ownerAcl();

        Version(String id, byte[] content, Map<String, String> headers) {
            this.id = id;
            this.content = content;
            this.headers = headers;
        }

        String etag() {
            try {
                return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content)) + "\"";
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static List<Grant> ownerAcl() {
        return new ArrayList<>(List.of(new Grant("CanonicalUser", "local-owner", "FULL_CONTROL")));
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String bucketName = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
        String key = path.substring(bucketName.length()).replaceFirst("^/", "");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        try {
            if (bucketName.isEmpty()) {
                listBuckets(exchange);
            } else if (key.isEmpty()) {
                bucketRequest(exchange, bucketName, query);
            } else {
                objectRequest(exchange, bucket(bucketName), key, query);
            }
        } catch (S3Error e) {
            LocalAws.respond(exchange, e.status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + e.code
                    + "</Code><Message>" + e.getMessage() + "</Message><Resource>/" + LocalAws.escape(path) + "</Resource><RequestId>"
                    + UUID.randomUUID() + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void listBuckets(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult" + NAMESPACE + ">" + OWNER + "<Buckets>");
        buckets.forEach((name, bucket) -> xml.append("<Bucket><Name>").append(name).append("</Name><CreationDate>")
                .append(ISO.format(bucket.created)).append("</CreationDate></Bucket>"));
        xml(exchange, 200, xml.append("</Buckets></ListAllMyBucketsResult>"));
    }

    private void bucketRequest(HttpExchange exchange, String name, Map<String, String> query) throws IOException, S3Error {
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method) && query.isEmpty()) {
            createBucket(exchange, name);
            return;
        }
        Bucket bucket = bucket(name);
        if (query.containsKey("acl")) {
            // Only an XML body sets the ACL here. A canned x-amz-acl header is ignored, and an
            // empty body fails as MalformedXML, whereas S3 accepts the header in place of a body.
            bucket.acl = "PUT".equals(method) ? readAcl(exchange) : bucket.acl;
            acl(exchange, method, bucket.acl);
        } else if (query.containsKey("location")) {
            xml(exchange, 200, new StringBuilder("<LocationConstraint" + NAMESPACE + ">" + (US_EAST_1.equals(bucket.region) ? "" : bucket.region)
                    + "</LocationConstraint>"));
        } else if (query.containsKey("versioning")) {
            versioning(exchange, bucket, method);
        } else if (query.containsKey("policy")) {
            policy(exchange, bucket, method);
        } else if (query.containsKey("versions")) {
            listVersions(exchange, name, bucket);
        } else if ("POST".equals(method) && query.containsKey("delete")) {
            deleteObjects(exchange, bucket);
        } else if ("DELETE".equals(method)) {
            if (!bucket.objects.isEmpty()) {
                throw new S3Error(409, "BucketNotEmpty", "The bucket you tried to delete is not empty");
            }
            buckets.remove(name);
            LocalAws.respond(exchange, 204, null, new byte[0]);
        } else {
            listObjects(exchange, name, bucket, query);
        }
    }

    /**
     * Bucket names are not checked here, unlike S3, which rejects names that break its naming
     * rules. A second create always gives 409, while S3's us-east-1 endpoint answers 200 to the
     * bucket's owner.
     */
    private void createBucket(HttpExchange exchange, String name) throws IOException, S3Error {
        if (buckets.containsKey(name)) {
            throw new S3Error(409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded and you already own it.");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String region = body.length == 0 ? null : text(parse(body).getDocumentElement(), "LocationConstraint");
        buckets.put(name, new Bucket(region != null && !region.isEmpty() ? region : (String) exchange.getHttpContext().getAttributes().get(LocalAws.REGION_ATTRIBUTE)));
        exchange.getResponseHeaders().set("Location", "/" + name);
        LocalAws.respond(exchange, 200, null, new byte[0]);
    }

    private Bucket bucket(String name) throws S3Error {
        Bucket bucket = buckets.get(name);
        if (bucket == null) {
            throw new S3Error(404, "NoSuchBucket", "The specified bucket does not exist");
        }
        return bucket;
    }

    private static void versioning(HttpExchange exchange, Bucket bucket, String method) throws IOException, S3Error {
        if ("PUT".equals(method)) {
            String status = text(parse(exchange.getRequestBody().readAllBytes()).getDocumentElement(), "Status");
            if (!ENABLED.equals(status) && !"Suspended".equals(status)) {
                throw new S3Error(400, "MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema");
            }
            bucket.versioning = status;
            LocalAws.respond(exchange, 200, null, new byte[0]);
        } else {
            xml(exchange, 200, new StringBuilder("<VersioningConfiguration" + NAMESPACE + ">"
                    + (bucket.versioning == null ? "" : "<Status>" + bucket.versioning + "</Status>") + "</VersioningConfiguration>"));
        }
    }

    private static void policy(HttpExchange exchange, Bucket bucket, String method) throws IOException, S3Error {
        if ("PUT".equals(method)) {
            // The policy is stored without any check, while S3 refuses a policy that is not valid
            // JSON or not a valid policy with MalformedPolicy.
            bucket.policy = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            LocalAws.respond(exchange, 204, null, new byte[0]);
        } else if ("DELETE".equals(method)) {
            bucket.policy = null;
            LocalAws.respond(exchange, 204, null, new byte[0]);
        } else if (bucket.policy == null) {
            throw new S3Error(404, "NoSuchBucketPolicy", "The bucket policy does not exist");
        } else {
            LocalAws.respond(exchange, 200, "application/json", bucket.policy.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A page of at most max-keys (1000 by default) objects after the marker; the SDK takes the last key as the next marker. */
    private static void listObjects(HttpExchange exchange, String name, Bucket bucket, Map<String, String> query) throws IOException {
        // Unlike S3, which returns at most 1000 keys whatever is asked, max-keys is not capped
        // here. Prefix, delimiter and list-type=2 are ignored too, so every call gets a V1 listing
        // of the whole bucket after the marker.
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
        String marker = query.getOrDefault("marker", "");
        StringBuilder contents = new StringBuilder();
        int listed = 0;
        boolean truncated = false;
        for (String key : bucket.objects.tailMap(marker, false).keySet()) {
            Version version = bucket.current(key);
            if (version != null && listed++ == maxKeys) {
                truncated = true;
                break;
            } else if (version != null) {
                contents.append("<Contents><Key>").append(LocalAws.escape(key)).append("</Key>");
                summary(contents, version).append("</Contents>");
            }
        }
        xml(exchange, 200, new StringBuilder("<ListBucketResult" + NAMESPACE + "><Name>" + name + "</Name><Prefix></Prefix><Marker>"
                + LocalAws.escape(marker) + "</Marker><MaxKeys>" + maxKeys + "</MaxKeys><IsTruncated>" + truncated + "</IsTruncated>")
                .append(contents).append("</ListBucketResult>"));
    }

    /**
     * Unlike S3, which pages at 1000 and honours prefix, key-marker and version-id-marker, this
     * lists every version of every key in one response and ignores the query.
     */
    private static void listVersions(HttpExchange exchange, String name, Bucket bucket) throws IOException {
        StringBuilder xml = new StringBuilder("<ListVersionsResult" + NAMESPACE + "><Name>" + name + "</Name><Prefix></Prefix><KeyMarker></KeyMarker>"
                + "<VersionIdMarker></VersionIdMarker><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
        bucket.objects.forEach((key, versions) -> {
            for (int i = versions.size() - 1; i >= 0; i--) {
                Version version = versions.get(i);
                String element = version.content == null ? "DeleteMarker" : "Version";
                xml.append('<').append(element).append("><Key>").append(LocalAws.escape(key)).append("</Key><VersionId>").append(version.id)
                        .append("</VersionId><IsLatest>").append(i == versions.size() - 1).append("</IsLatest>");
                (version.content == null ? xml.append("<LastModified>").append(ISO.format(version.modified)).append("</LastModified>").append(OWNER)
                        : summary(xml, version)).append("</").append(element).append('>');
            }
        });
        xml(exchange, 200, xml.append("</ListVersionsResult>"));
    }

    private static StringBuilder summary(StringBuilder xml, Version version) {
        return xml.append("<LastModified>").append(ISO.format(version.modified)).append("</LastModified><ETag>").append(LocalAws.escape(version.etag()))
                .append("</ETag><Size>").append(version.content.length).append("</Size>").append(OWNER).append("<StorageClass>STANDARD</StorageClass>");
    }

    /**
     * Each entry's VersionId and the Quiet flag are ignored. Every key is deleted as by a plain
     * DeleteObject and reported as Deleted, while S3 deletes the named version and leaves
     * successful deletions out of the result in quiet mode.
     */
    private static void deleteObjects(HttpExchange exchange, Bucket bucket) throws IOException, S3Error {
        NodeList objects = parse(exchange.getRequestBody().readAllBytes()).getElementsByTagName("Object");
        StringBuilder xml = new StringBuilder("<DeleteResult" + NAMESPACE + ">");
        for (int i = 0; i < objects.getLength(); i++) {
            String key = text((Element) objects.item(i), "Key");
            deleteObject(bucket, key);
            xml.append("<Deleted><Key>").append(LocalAws.escape(key)).append("</Key></Deleted>");
        }
        xml(exchange, 200, xml.append("</DeleteResult>"));
    }

    /** While versioning is Enabled a delete leaves a delete marker; else it removes the object's null version. */
    private static void deleteObject(Bucket bucket, String key) {
        // Unlike S3, no delete marker is added where the key has no current version. Under
        // Suspended versioning the null version is removed without the null-version delete marker
        // that S3 puts in its place.
        if (ENABLED.equals(bucket.versioning)) {
            if (bucket.current(key) != null) {
                bucket.objects.get(key).add(new Version(UUID.randomUUID().toString(), null, Map.of()));
            }
        } else if (bucket.objects.containsKey(key)) {
            bucket.objects.get(key).removeIf(version -> NULL_VERSION.equals(version.id));
            bucket.objects.remove(key, List.of());
        }
    }

    private void objectRequest(HttpExchange exchange, Bucket bucket, String key, Map<String, String> query) throws IOException, S3Error {
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method) && !query.containsKey("acl")) {
            putObject(exchange, bucket, key);
        } else if ("DELETE".equals(method)) {
            if (query.containsKey("versionId")) {
                bucket.objects.getOrDefault(key, new ArrayList<>()).removeIf(version -> version.id.equals(query.get("versionId")));
                bucket.objects.remove(key, List.of());
            } else {
                deleteObject(bucket, key);
            }
            LocalAws.respond(exchange, 204, null, new byte[0]);
        } else {
            // A versionId on GET or HEAD is ignored here, so only the current version is read,
            // whereas S3 serves the named version. Range and conditional request headers are
            // ignored too.
            Version version = bucket.current(key);
            if (version == null) {
                throw new S3Error(404, "NoSuchKey", "The specified key does not exist.");
            } else if (query.containsKey("acl")) {
                version.acl = "PUT".equals(method) ? readAcl(exchange) : version.acl;
                acl(exchange, method, version.acl);
            } else {
                version.headers.forEach(exchange.getResponseHeaders()::set);
                exchange.getResponseHeaders().set("ETag", version.etag());
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(version.modified.atZone(ZoneOffset.UTC)));
                exchange.getResponseHeaders().set("x-amz-version-id", version.id);
                LocalAws.respond(exchange, 200, null, version.content);
            }
        }
    }

    /** PutObject, or CopyObject (content and metadata) where x-amz-copy-source names the source; Enabled versioning keeps older versions. */
    private void putObject(HttpExchange exchange, Bucket bucket, String key) throws IOException, S3Error {
        String source = exchange.getRequestHeaders().getFirst("x-amz-copy-source");
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-amz-meta-") || name.equalsIgnoreCase("Content-Type")) {
                headers.put(name, values.get(0));
            }
        });
        byte[] content = exchange.getRequestBody().readAllBytes();
        // On a copy the source's metadata is always kept. S3 does this only for the default COPY
        // directive; x-amz-metadata-directive REPLACE, which makes S3 use the request's own
        // metadata, is ignored here.
        if (source != null) {
            String[] parts = URLDecoder.decode(source.replaceFirst("^/", ""), StandardCharsets.UTF_8).split("/", 2);
            Version original = bucket(parts[0]).current(parts[1]);
            if (original == null) {
                throw new S3Error(404, "NoSuchKey", "The specified key does not exist.");
            }
            content = original.content;
            headers.clear();
            headers.putAll(original.headers);
        }
        String id = ENABLED.equals(bucket.versioning) ? UUID.randomUUID().toString() : NULL_VERSION;
        List<Version> versions = bucket.objects.computeIfAbsent(key, name -> new ArrayList<>());
        versions.removeIf(version -> NULL_VERSION.equals(version.id));
        Version version = new Version(id, content, headers);
        versions.add(version);
        exchange.getResponseHeaders().set("ETag", version.etag());
        exchange.getResponseHeaders().set("x-amz-version-id", id);
        if (source == null) {
            LocalAws.respond(exchange, 200, null, new byte[0]);
        } else {
            xml(exchange, 200, new StringBuilder("<CopyObjectResult" + NAMESPACE + "><LastModified>" + ISO.format(version.modified)
                    + "</LastModified><ETag>" + LocalAws.escape(version.etag()) + "</ETag></CopyObjectResult>"));
        }
    }

    private static List<Grant> readAcl(HttpExchange exchange) throws IOException, S3Error {
        NodeList grants = parse(exchange.getRequestBody().readAllBytes()).getElementsByTagName("Grant");
        List<Grant> acl = new ArrayList<>();
        for (int i = 0; i < grants.getLength(); i++) {
            Element grantee = (Element) ((Element) grants.item(i)).getElementsByTagName("Grantee").item(0);
            String type = grantee.getAttribute("xsi:type");
            String id = text(grantee, "Group".equals(type) ? "URI" : "ID");
            acl.add(new Grant(type, id, text((Element) grants.item(i), "Permission")));
        }
        return acl;
    }

    private static void acl(HttpExchange exchange, String method, List<Grant> acl) throws IOException {
        if ("PUT".equals(method)) {
            LocalAws.respond(exchange, 200, null, new byte[0]);
            return;
        }
        StringBuilder xml = new StringBuilder("<AccessControlPolicy" + NAMESPACE + ">" + OWNER + "<AccessControlList>");
        for (Grant grant : acl) {
            String element = "Group".equals(grant.type()) ? "URI" : "ID";
            xml.append("<Grant><Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"").append(grant.type()).append("\"><")
                    .append(element).append('>').append(LocalAws.escape(grant.grantee())).append("</").append(element).append("></Grantee><Permission>")
                    .append(grant.permission()).append("</Permission></Grant>");
        }
        xml(exchange, 200, xml.append("</AccessControlList></AccessControlPolicy>"));
    }

    private static org.w3c.dom.Document parse(byte[] body) throws S3Error {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new S3Error(400, "MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema");
        }
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }


    private static void xml(HttpExchange exchange, int status, StringBuilder xml) throws IOException {
        LocalAws.respond(exchange, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static final class S3Error extends Exception {
        private final int status;
        private final String code;

        S3Error(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
