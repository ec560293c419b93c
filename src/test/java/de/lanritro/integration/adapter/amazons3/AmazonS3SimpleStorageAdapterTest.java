/*
 * Runs the S3 adapter's bucket, permission, policy and object operations step by step through the
 * AdapterSteps helpers. It checks the returned text, the status 0 of steps that find nothing to do
 * and the messages of steps that fail with -1. Each test works on buckets with names of its own,
 * so listings and counts stay apart between tests. Only the search test also writes objects with
 * an S3 client of its own, to set user metadata and to create more objects than one listing page
 * holds.
 */
package de.lanritro.integration.adapter.amazons3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;

import de.lanritro.integration.adapter.AdapterSteps;
import de.lanritro.integration.server.AdapterRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmazonS3SimpleStorageAdapterTest extends AdapterSteps {

    private static final Class<?> ADAPTER = AmazonS3SimpleStorageAdapter.class;
    /**
     * Grants the grantee someone two permissions, which the ACL lists as READ and WRITE_ACP.
     */
    private static final String GRANTS = "<Grants><Grant id=\"someone\"><Permission>Read</Permission><Permission>WriteAcp</Permission></Grant></Grants>";

    /** A new bucket holding the object a.txt with the content "hello". */
    private static void bucketWithObject(String bucket, String... parameters) throws Exception {
        // The bucket name goes after any extra parameters, such as bucketVersion=Enabled.
        ok(ADAPTER, "CreateBucket", null, ArrayUtils.add(parameters, "bucket=" + bucket));
        ok(ADAPTER, "Upload", "hello", "bucket=" + bucket, "file=a.txt");
    }

    private static String download(String bucket, String file) throws Exception {
        return ok(ADAPTER, "Download", null, "bucket=" + bucket, "file=" + file);
    }

    @Test
    void createBucketWithVersioningOrPublicAccess() throws Exception {
        ok(ADAPTER, "CreateBucket", null, "bucket=plain");
        // Creating a bucket that already exists is not an error: it gives status 0 with an
        // "already exist" message. Without a bucket name the step fails with -1.
        assertTrue(fails(0, ADAPTER, "CreateBucket", null, "bucket=plain").contains("already exist"));
        assertTrue(fails(-1, ADAPTER, "CreateBucket", null).contains("Required fields are missing"));
        ok(ADAPTER, "CreateBucket", null, "bucket=versioned", "bucketVersion=Enabled");
        // Asking for the versioning state the bucket already has also gives status 0.
        assertEquals(0, step(ADAPTER, "ChangeBucketVersion", null, "bucket=versioned", "bucketVersion=Enabled").status());
        // S3 takes a create request for us-east-1 without a location constraint, unlike other
        // regions, and the adapter is expected to handle both a new bucket and an existing one
        // there.
        ok(ADAPTER, "CreateBucket", null, "bucket=useast", "region=us-east-1");
        assertTrue(fails(0, ADAPTER, "CreateBucket", null, "bucket=useast", "region=us-east-1").contains("already exist"));
        // publicPermission=Read grants READ to the AllUsers group, while the owner keeps
        // FULL_CONTROL.
        ok(ADAPTER, "CreateBucket", null, "bucket=public", "publicAccess=true", "publicPermission=Read");
        String acl = ok(ADAPTER, "GetAccessControlList", null, "bucket=public");
        assertTrue(acl.contains("<Bucket Permission=\"READ\" Grant=\"http://acs.amazonaws.com/groups/global/AllUsers\"/>"), acl);
        assertTrue(acl.contains("<Bucket Permission=\"FULL_CONTROL\""), acl);
    }

    @Test
    void changeBucketVersionEnablesAndSuspends() throws Exception {
        ok(ADAPTER, "CreateBucket", null, "bucket=changed");
        ok(ADAPTER, "ChangeBucketVersion", null, "bucket=changed", "bucketVersion=Enabled");
        ok(ADAPTER, "ChangeBucketVersion", null, "bucket=changed", "bucketVersion=Suspended");
        // Suspending a bucket that is already suspended gives status 0, while a bucket that does
        // not exist fails with -1.
        assertTrue(fails(0, ADAPTER, "ChangeBucketVersion", null, "bucket=changed", "bucketVersion=Suspended").contains("already have the version"));
        assertTrue(fails(-1, ADAPTER, "ChangeBucketVersion", null, "bucket=missing", "bucketVersion=Enabled").contains("do not exist"));
    }

    @Test
    void grantsAreAddedAndRevokedOnObjectsAndBuckets() throws Exception {
        bucketWithObject("granted");
        ok(ADAPTER, "AddGrantsPermission", GRANTS, "bucket=granted", "file=a.txt");
        String acl = ok(ADAPTER, "GetAccessControlList", null, "bucket=granted", "file=a.txt");
        // Both permissions of the single Grant element appear, in input order, as separate Object
        // entries.
        assertTrue(acl.contains("<Object Permission=\"READ\" Grant=\"someone\"/><Object Permission=\"WRITE_ACP\" Grant=\"someone\"/>"), acl);
        // Revoking with the same Grants document removes both permissions.
        ok(ADAPTER, "RevokeGrantsPermission", GRANTS, "bucket=granted", "file=a.txt");
        assertFalse(ok(ADAPTER, "GetAccessControlList", null, "bucket=granted", "file=a.txt").contains("someone"));
        // Public permissions need no input document; Write shows up as WRITE for AllUsers on the
        // bucket.
        ok(ADAPTER, "AddGrantsPermission", null, "bucket=granted", "publicAccess=true", "publicPermission=Write");
        assertTrue(ok(ADAPTER, "GetAccessControlList", null, "bucket=granted").contains("Permission=\"WRITE\" Grant=\"http://acs.amazonaws.com/groups/global/AllUsers\""));
        // Removes every AllUsers entry, not only the WRITE one added just before.
        ok(ADAPTER, "RevokePublicPermission", null, "bucket=granted");
        assertFalse(ok(ADAPTER, "GetAccessControlList", null, "bucket=granted").contains("AllUsers"));
    }

    @Test
    void bucketPolicyIsAddedReadAndRemoved() throws Exception {
        ok(ADAPTER, "CreateBucket", null, "bucket=guarded");
        // A bucket without a policy gives status 0, and the message is matched exactly as the
        // adapter writes it.
        assertTrue(fails(0, ADAPTER, "GetBucketPolicy", null, "bucket=guarded").contains("There is not aviable policy"));
        String policy = "{\"Version\":\"2012-10-17\",\"Statement\":[{\"Sid\":\"Read\",\"Effect\":\"Allow\",\"Principal\":\"*\","
            + "\"Action\":[\"s3:GetObject\"],\"Resource\":[\"arn:aws:s3:::guarded/*\"]}]}";
        ok(ADAPTER, "AddBucketPolicy", policy, "bucket=guarded");
        // The policy comes back as the same string that was stored.
        assertEquals(policy, ok(ADAPTER, "GetBucketPolicy", null, "bucket=guarded"));
        // Truncated JSON is refused with -1 before it reaches the bucket.
        assertTrue(fails(-1, ADAPTER, "AddBucketPolicy", "{\"Version\": ", "bucket=guarded").contains("MALFORMED Json"));
        ok(ADAPTER, "RemoveBucketPolicy", null, "bucket=guarded");
        fails(0, ADAPTER, "GetBucketPolicy", null, "bucket=guarded");
    }

    @Test
    void uploadFromInputLocalFileOrStoreUrlAndDownload(@TempDir Path store) throws Exception {
        bucketWithObject("uploads");
        assertEquals("hello", download("uploads", "a.txt"));
        // A second upload of an existing name fails with -1 unless overwrite=true is given.
        assertTrue(fails(-1, ADAPTER, "Upload", "again", "bucket=uploads", "file=a.txt").contains("already exist"));
        ok(ADAPTER, "Upload", "replaced", "bucket=uploads", "file=a.txt", "overwrite=true");
        assertEquals("replaced", download("uploads", "a.txt"));
        Files.writeString(store.resolve("local.txt"), "from a file");
        // With path set, the content comes from that file and the input document is null.
        ok(ADAPTER, "Upload", null, "bucket=uploads", "file=local.txt", "path=" + store.resolve("local.txt"));
        assertEquals("from a file", download("uploads", "local.txt"));
        // The runner's handler for x4db:/ and xstore:/ reads this property on each connection and
        // resolves the path under it, so both URLs below point at the local.txt just written. The
        // property stays set for the rest of the JVM.
        System.setProperty(AdapterRunner.STORE_DIR_PROPERTY, store.toString());
        ok(ADAPTER, "Upload", null, "bucket=uploads", "file=db.txt", "path=x4db:/local.txt");
        ok(ADAPTER, "Upload", null, "bucket=uploads", "file=store.txt", "path=xstore:/local.txt");
        assertEquals("from a file", download("uploads", "db.txt"));
        assertEquals("from a file", download("uploads", "store.txt"));
        // Downloading an object that does not exist fails with -1.
        assertTrue(fails(-1, ADAPTER, "Download", null, "bucket=uploads", "file=missing.txt").contains("do not exist"));
    }

    @Test
    void searchListsBucketsObjectsAndTheirMetadata() throws Exception {
        bucketWithObject("searched");
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.addUserMetadata("owner", "me");
        // This client is separate from the adapter; it adds user metadata and writes many objects
        // directly, and it is shut down before the adapter's searches.
        AmazonS3 s3 = AmazonS3ClientBuilder.standard().withRegion("eu-central-1").withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local", "local")))
            .build();
        s3.putObject("searched", "meta.txt", new ByteArrayInputStream("12345".getBytes(StandardCharsets.UTF_8)), metadata);
        ok(ADAPTER, "CreateBucket", null, "bucket=paged");
        // 1001 objects is one more than S3 returns in a single listing page of at most 1000 keys,
        // so both counts below reach 1001 only if the adapter also fetches the next page.
        for (int i = 0; i < 1001; i++) {
            s3.putObject("paged", "object" + i, "x");
        }
        s3.shutdown();
        String all = ok(ADAPTER, "Search", null);
        assertTrue(all.contains("<Bucket region=\"eu-central-1\" name=\"searched\"><Object name=\"a.txt\""), all);
        // Each paged object's URL contains amazonaws.com/paged/ once, so counting that text counts
        // the objects.
        assertEquals(1001, all.split("amazonaws.com/paged/").length - 1);
        assertEquals(1001, ok(ADAPTER, "Search", null, "bucket=paged").split("<Object ").length - 1);
        String bucket = ok(ADAPTER, "Search", null, "bucket=searched", "includeObjectsMetadata=true");
        // includeObjectsMetadata=true adds a Metadata element to each object; contentLength 5 is
        // the byte count of "12345".
        assertTrue(bucket.contains("<Object name=\"meta.txt\" url=\"https://s3-eu-central-1.amazonaws.com/searched/meta.txt\"><Metadata contentLength=\"5\""), bucket);
        assertTrue(bucket.contains("eTag=\"827ccb0eea8a706c4c34a16891f84e7b\"") && bucket.contains("<UserMetadata owner=\"me\"/>"), bucket);
        // file narrows the search to that single object, so meta.txt from the same bucket is left
        // out.
        String file = ok(ADAPTER, "Search", null, "bucket=searched", "file=a.txt");
        assertTrue(file.contains("<Object name=\"a.txt\" url=") && !file.contains("meta.txt"), file);
    }

    @Test
    void deleteRemovesObjectsAndWholeBuckets() throws Exception {
        bucketWithObject("pruned");
        ok(ADAPTER, "Delete", null, "bucket=pruned", "file=a.txt");
        // A second delete of the same object fails with -1.
        assertTrue(fails(-1, ADAPTER, "Delete", null, "bucket=pruned", "file=a.txt").contains("do not exist"));
        bucketWithObject("removed");
        // A bucket that still holds a.txt is deleted as a whole.
        ok(ADAPTER, "Delete", null, "bucket=removed");
        bucketWithObject("removedversions", "bucketVersion=Enabled");
        // With versioning on, the overwrite leaves two versions of a.txt, and the bucket is still
        // expected to be deleted.
        ok(ADAPTER, "Upload", "second", "bucket=removedversions", "file=a.txt", "overwrite=true");
        ok(ADAPTER, "Delete", null, "bucket=removedversions");
        String buckets = ok(ADAPTER, "Search", null);
        // The quotes make the first check match the bucket named exactly removed and not the start
        // of removedversions.
        assertFalse(buckets.contains("\"removed\"") || buckets.contains("removedversions"), buckets);
    }

    @Test
    void deleteMultiFilesRemovesEachNamedObject() throws Exception {
        bucketWithObject("multi");
        ok(ADAPTER, "Upload", "b", "bucket=multi", "file=b.txt");
        ok(ADAPTER, "Upload", "c", "bucket=multi", "file=c.txt");
        // Each File element names one object to delete, so c.txt, which is not named, stays.
        ok(ADAPTER, "DeleteMultiFiles", "<Files><File name=\"a.txt\"/><File name=\"b.txt\"/></Files>", "bucket=multi");
        String left = ok(ADAPTER, "Search", null, "bucket=multi");
        assertTrue(left.contains("c.txt") && !left.contains("a.txt") && !left.contains("b.txt"), left);
    }

    @Test
    void copyMoveAndRenameObjects() throws Exception {
        bucketWithObject("source");
        ok(ADAPTER, "CreateBucket", null, "bucket=target");
        // Copy leaves the source object in place.
        ok(ADAPTER, "Copy", null, "bucket=source", "file=a.txt", "targetBucket=target", "targetFile=copy.txt");
        assertEquals("hello", download("source", "a.txt"));
        assertEquals("hello", download("target", "copy.txt"));
        // Move removes the source, as the failing download below confirms.
        ok(ADAPTER, "Move", null, "bucket=target", "file=copy.txt", "targetBucket=source", "targetFile=moved.txt");
        assertEquals("hello", download("source", "moved.txt"));
        fails(-1, ADAPTER, "Download", null, "bucket=target", "file=copy.txt");
        // Rename stays within one bucket, so it needs no targetBucket.
        ok(ADAPTER, "Rename", null, "bucket=source", "file=moved.txt", "targetFile=renamed.txt");
        assertEquals("hello", download("source", "renamed.txt"));
        fails(-1, ADAPTER, "Download", null, "bucket=source", "file=moved.txt");
        for (String operation : new String[] {"Copy", "Move", "Rename"}) {
            // For each of the three operations, a missing source object fails with -1 and the same
            // message.
            assertTrue(fails(-1, ADAPTER, operation, null, "bucket=source", "file=missing.txt", "targetBucket=target", "targetFile=x.txt")
                .contains("Please check that Buckets or File exist"), operation);
        }
    }
}
