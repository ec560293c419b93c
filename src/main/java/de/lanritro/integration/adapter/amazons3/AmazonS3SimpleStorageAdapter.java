/*
 * Exposes Amazon S3 bucket and object work as named adapter operations that take and return
 * X4Document values, with nearly every setting read from the shared ConfigurationBean rather than
 * from the input document. Each public operation first builds a fresh S3 client from the
 * configured key, secret and region. It then checks the required configuration fields, usually
 * confirms the bucket exists in the configured region, and delegates to a private helper; S3 and
 * parsing exceptions become error documents. On success most operations hand the input back
 * unchanged, while Search, Download, GetAccessControlList and GetBucketPolicy build new documents.
 * init must supply the Status before any operation runs, and cleanup shuts the client down.
 */
package de.lanritro.integration.adapter.amazons3;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.BucketPolicy;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.CanonicalGrantee;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.VersionListing;
import com.google.common.base.Strings;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.server.license.model.DateFormatter;
import de.lanritro.integration.util.StringUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds a single S3 client in the s3 field, which every operation replaces, and all
 * operations share the same configuration bean and Status.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "Amazon S3 Simple Storage Connector",
        category = "Cloud", description = "Use Amazon S3 Simple Storage Connector",
        configurationBeanClass = AmazonS3SimpleStorageAdapter.ConfigurationBean.class,
        version = "1.0.0")
@AdapterIcon(
        icon16 = "/awsIcons/s3/s3-16.png",
        icon24 = "/awsIcons/s3/s3-24.png",
        icon32 = "/awsIcons/s3/s3-32.png",
        icon48 = "/awsIcons/s3/s3-48.png")
public class AmazonS3SimpleStorageAdapter implements Adapter {

    /**
     * Error text returned by Copy, Move and Rename when a bucket or the source object cannot be
     * found.
     */
    private static final String PLEASE_CHECK_THAT_BUCKETS_OR_FILE_EXIST_MSG = "Please check that Buckets or File exist";
    private static final Logger LOGGER = LoggerFactory.getLogger(AmazonS3SimpleStorageAdapter.class);
    /**
     * Charset name passed to X4DocumentFactory whenever a plain text result or error message is
     * turned into a document.
     */
    private static final String UTF_8 = StandardCharsets.UTF_8.name();
    /**
     * Root element of the Search result; it holds one Bucket child per listed bucket.
     */
    private static final String LISTBUCKETELEMENT = "ListBucket";
    /**
     * Used both for bucket entries in Search results and for grant entries in the ACL result when
     * no file is configured.
     */
    private static final String BUCKETELEMENT = "Bucket";
    private static final String NAMEATTRIBUTELEMENT ="name";
    private static final String REGIONATTRIBUTELEMENT ="region";
    /**
     * Used both for object entries in Search results and for grant entries in the ACL result when
     * a file is configured.
     */
    private static final String OBJECTELEMENT ="Object";
    private static final String METADATAELEMENT = "Metadata";
    private static final String USERMETADATAELEMENT = "UserMetadata";

    /**
     * Upload paths starting with either prefix are opened through java.net.URL instead of being
     * read as local files.
     */
    private static final String X4DB = "x4db:/";
    private static final String XSTORE = "xstore:/";
    private static final String REQUIREDFIELD = "Required fields are missing. Please check parameters (Bucket or File)";
    /**
     * Callers append the bucket name, ")." and the service message, so bucket "logs" yields
     * "...access the Bucket: (logs). " followed by the S3 text.
     */
    private static final String PERMISSIONBUCKET = "You dont have permissions to access the Bucket: (";
    private static final String PUBLICPERMISSIONREQUIRED = "Public Permission is not set properly cause PublicPermission parameter is required for this operation";
    /**
     * Compared case-sensitively with the bucketVersion setting, so only the exact strings
     * "Enabled" and "Suspended" trigger the versioning branches.
     */
    private static final String ENABLED = "Enabled";
    private static final String SUSPENDED = "Suspended";
    // GetBucketLocation gives these location codes instead of the region names
    private static final Map<String, String> LEGACY_LOCATIONS = Map.of("US", "us-east-1", "EU", "eu-west-1");

    /**
     * Returned by getConfigurationBean, so the values written into this instance are exactly what
     * every operation reads.
     */
    private final ConfigurationBean config = new ConfigurationBean();
    /**
     * Assigned in init; every error path and the status-0 informational results write to it.
     */
    private Status status;
    /**
     * Rebuilt at the start of each operation and set back to null by shutdownClient.
     */
    private AmazonS3 s3;


    // ----------------------------------Operations------------------------------------------------


    @AdapterOperation(name = "CreateBucket")
    public X4Document doCreateBucket(X4Document input) {
        // Rebuilding here lets each call pick up the current key, secret and region from the bean.
        buildClient();
        // Only the bucket name is required; the file setting is not checked for this operation.
        if (bucketRequired()) {
            return returnErrorDocument(REQUIREDFIELD);
        }
        try {
            // createBucket itself handles the case where the bucket is already present.
            return createBucket(input);
        } catch (AmazonS3Exception e) {
            return returnErrorDocument(PERMISSIONBUCKET + config.getBucket() + "). " + e.getMessage() + "");
        } catch (IllegalArgumentException e) {
            // Raised for example by Permission.valueOf when publicPermission is not an enum
            // constant name during the public-access step.
            return returnErrorDocument(e.getMessage());
        }
    }


    /**
     * Sets the bucket's versioning status to the bucketVersion setting, but only when it differs
     * from the current status.
     */
    @AdapterOperation(name = "ChangeBucketVersion")
    public X4Document doChangeBucketVersion(X4Document input) {
        buildClient();
        try {
            if (bucketRequired()) {
                return returnErrorDocument(REQUIREDFIELD);
            } else if (checkBucketExist()) {
                return changeBucketVersion(input);
            } else {
                return returnErrorBucketNoExist();
            }
        } catch (AmazonS3Exception e) {
            return returnErrorDocument(PERMISSIONBUCKET + config.getBucket() + "). " + e.getMessage() + "");
        } catch (IllegalArgumentException e) {
            return returnErrorDocument(e.getMessage());
        }
    }

    /**
     * Returns the grants of the bucket ACL, or of the object ACL when a file is configured.
     */
    @AdapterOperation(name = "GetAccessControlList")
    public X4Document doGetAccessControlList(X4Document input) {
        buildClient();
        try {
            if (bucketRequired()) {

                return returnErrorDocument(REQUIREDFIELD);
            } else if (checkBucketExist()) {
                return getAccessControlList();
            } else {
                return returnErrorBucketNoExist();
            }
        } catch (AmazonS3Exception e) {
            return returnErrorDocument(PERMISSIONBUCKET + config.getBucket() + "). " + e.getMessage() + "");
        }
    }

    /**
     * With publicAccess set it grants the configured permission to all users; otherwise it reads
     * canonical-user grants from the input document.
     */
    @AdapterOperation(name = "AddGrantsPermission")
    public X4Document doAddGrantsPermission(X4Document input) {
        buildClient();
        try {
            if (bucketRequired()) {
                return returnErrorDocument(REQUIREDFIELD);
            } else if (config.isPublicAccess() && Strings.isNullOrEmpty(config.getPublicPermission())) {
                return returnErrorDocument(PUBLICPERMISSIONREQUIRED);
            } else if (checkBucketExist()) {
                return addGrantsPermission(input);
            } else {
                return returnErrorBucketNoExist();
            }
        } catch (AmazonS3Exception e) {
            return returnErrorDocument(PERMISSIONBUCKET + config.getBucket() + "). " + e.getMessage() + "");
        } catch (DocumentException | IllegalArgumentException e) {
            return returnErrorDocument(e.getMessage());
        }
    }

    /**
     * Removes every permission of each canonical user listed in the input document, on the bucket
     * or on the configured file.
     */
    @AdapterOperation(name = "RevokeGrantsPermission")
    public X4Document doRevokeGrantsPermission(X4Document input) {
        buildClient();
        try {
            if (bucketRequired()) {
                return returnErrorDocument(REQUIREDFIELD);
            } else if (checkBucketExist()) {
                return revokeGrantsPermission(input);
            } else {
                return returnErrorBucketNoExist();
            }
        } catch (AmazonS3Exception e) {
            return returnErrorDocument(PERMISSIONBUCKET + config.getBucket() + "). " + e.getMessage() + "");
        } catch (DocumentException e) {
            return returnErrorDocument(e.getMessage());
        }
    }

    /**
     * Removes every grant held by the all-users group, on the bucket or on the configured file.
     */
    @AdapterOperation(name = "RevokePublicPermission")
    public X4Document doRevokePublicPermission(X4Document input) {
        buildClient();
        try {
            if (bucketRequired()) {
                return returnErrorDocument(REQUIREDFIELD);
            } else if (checkBucketExist()) {
                return revokePublicPermission(input);
            } else {
                return returnErrorBucketNoExist();
            }
        } catch (AmazonS3Exception e) {
            return returnErrorDocument(PERMISSIONBUCKET + config.getBucket() + "). " + e.getMessage() + "");
        }
    }

    /**
     * Stores the input document's text as the bucket policy after it parses as a JSON policy.
     */
    @AdapterOperation(name = "AddBucketPolicy")
    public X4Document doAddBucketPolicy(X4Document input) {
        buildClient();
        try {
            if (bucketRequired()) {
                return returnErrorDocument(REQUIREDFIELD);
            } else if (checkBucketExist()) {
                return addBucketPolicy(input);
            } else {
                return returnErrorBucketNoExist();
            }
        } catch (AmazonS3Exception e) {
            // Unlike the other operations, S3 errors here are reported with only the service
            // message and no bucket prefix.
            return returnErrorDocument(e.getMessage());
        } catch (IllegalArgumentException e) {
            // Policy.fromJson throws IllegalArgumentException when the input text is not valid
            // policy JSON.
            return returnErrorDocument("MALFORMED Json ( " + e.getMessage() + " )");
        }
    }

    /**
     * Returns the bucket policy text, or a status-0 message when the bucket has none.
     */
    @AdapterOperation(name = "GetBucketPolicy")
    public X4Document doGetBucketPolicy(X4Document input) {
        buildClient();
        try {
            if (bucketRequired()) {
                return returnErrorDocument(REQUIREDFIELD);
            } else if (checkBucketExist()) {
                return getBucketPolicy();
            } else {
                return returnErrorBucketNoExist();
            }
        } catch (AmazonS3Exception e) {
            return returnErrorDocument(PERMISSIONBUCKET + config.getBucket() + "). " + e.getMessage() + "");
        }
    }

    @AdapterOperation(name = "RemoveBucketPolicy")
    public X4Document doRemoveBucketPolicy(X4Document input) {
        buildClient();
        try {
            if (bucketRequired()) {
                return returnErrorDocument(REQUIREDFIELD);
            } else if (checkBucketExist()) {
                return removeBucketPolicy(input);
            } else {
                return returnErrorBucketNoExist();
            }
        } catch (AmazonS3Exception e) {
            return returnErrorDocument(PERMISSIONBUCKET + config.getBucket() + "). " + e.getMessage() + "");
        }
    }

    /**
     * Both bucket and file are required, because the file setting is the object key the content is
     * stored under.
     */
    @AdapterOperation(name = "Upload")
    public X4Document doUpload(X4Document input) {
        buildClient();
        if (bucketAndFileRequired()) {
            return returnErrorDocument(REQUIREDFIELD);
        }
        try {
            if (checkBucketExist()) {
                return uploadObject(input);
            } else {
                return returnErrorBucketNoExist();
            }
        } catch (AmazonS3Exception e) {
            return returnErrorDocument(PERMISSIONBUCKET + config.getBucket() + "). " + e.getMessage() + "");
        } catch (IllegalArgumentException | IOException e) {
            return returnErrorDocument(e.getMessage());
        }
    }

    /**
     * Bucket and object existence checks are done inside downloadObject, inside this try.
     */
    @AdapterOperation(name = "Download")
    public X4Document doDownload(X4Document input) {
        buildClient();
        if (bucketAndFileRequired()) {
            return returnErrorDocument(REQUIREDFIELD);
        }
        try {
            return downloadObject();
        } catch (AmazonS3Exception e) {
            return returnErrorDocument(PERMISSIONBUCKET + config.getBucket() + "). " + e.getMessage() + "");
        }
    }

    /**
     * Bucket and file are optional here; with no bucket every bucket of the account is listed.
     */
    @AdapterOperation(name = "Search")
    public X4Document doSearch(X4Document input) {
        buildClient();
        try {
            return createOutputDocument();
        } catch (AmazonS3Exception e) {
            // The S3 message is not appended here, unlike the other operations.
            return returnErrorDocument(PERMISSIONBUCKET + config.getBucket() + ").");

        }
    }

    /**
     * With no file the whole bucket is deleted, contents included; with a file only that object is
     * removed.
     */
    @AdapterOperation(name = "Delete")
    public X4Document doDelete(X4Document input) {
        buildClient();
        if (bucketRequired()) {
            return returnErrorDocument("Bucket Name is required for this Operation");
        } else if (checkFileNoDirectory()) {
            return returnErrorDocument("File Name  must not be a virtual directory");
        }
        // No try block is needed because deleteBucket and deleteSingleObject catch
        // AmazonServiceException themselves.
        return delete(input);
    }

    /**
     * Deletes the keys named in the input document from the configured bucket in one batch
     * request.
     */
    @AdapterOperation(name = "DeleteMultiFiles")
    public X4Document doDeleteMultiFiles(X4Document input) {
        buildClient();
        if (bucketRequired()) {
            return returnErrorDocument("Bucket Name is required for this Operation");
        } else if (checkFileNoDirectory()) {
            return returnErrorDocument("File Name  must not be a virtual directory");
        }
        try {
            return deleteMultiFiles(input);
        } catch (DocumentException e) {
            return returnErrorDocument(e.getMessage());
        }
    }

    /**
     * Copy needs the source bucket and file as well as the target bucket and file.
     */
    @AdapterOperation(name = "Copy")
    public X4Document doCopy(X4Document input) {
        buildClient();
        if (bucketAndFileRequired() || destinationBucketAndFileRequired()) {
            return returnErrorDocument(REQUIREDFIELD);

        }
        try {
            return copyObject(input);
        } catch (AmazonServiceException e) {
            // AmazonServiceException also covers AmazonS3Exception; getErrorMessage gives the
            // service's own message text.
            return returnErrorDocument(e.getErrorMessage());
        }
    }

    /**
     * Copies the object to the target location and then deletes the source.
     */
    @AdapterOperation(name = "Move")
    public X4Document doMove(X4Document input) {
        buildClient();
        if (bucketAndFileRequired() || destinationBucketAndFileRequired()) {
            return returnErrorDocument(REQUIREDFIELD);

        }
        try {
            return moveObject(input);
        } catch (AmazonServiceException e) {
            return returnErrorDocument(e.getErrorMessage());
        }
    }

    /**
     * Rename stays inside the configured bucket, so only the target file name is needed besides
     * bucket and file.
     */
    @AdapterOperation(name = "Rename")
    public X4Document doRename(X4Document input) {
        buildClient();
        if (bucketAndFileRequired() || Strings.isNullOrEmpty(config.getTargetFile())) {
            return returnErrorDocument(REQUIREDFIELD);

        }
        try {
            return renameObject(input);
        } catch (AmazonServiceException e) {
            return returnErrorDocument(e.getErrorMessage());
        }
    }


    // ----------------------------------End Operations------------------------------------------------

    private void buildClient() {
        // Shutting down the previous client first releases its resources before the field is
        // replaced.
        shutdownClient();
        // The configured region also decides what checkBucketExist compares bucket locations
        // against.
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(config.getKeyId(), config.getSecretKey());
        s3 = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .withRegion(config.getRegion()).build();
    }

    // -------------------------------------Bucket Operations------------------------------------------

    private X4Document createBucket(X4Document input) throws AmazonS3Exception {
        // Because the existence check also requires a matching region, only a bucket found in the
        // configured region counts as already existing here.
        if (!checkBucketExist()) {
            s3.createBucket(config.getBucket());
            // Versioning and public access are applied after creation; if setBucketConfiguration
            // rejects the settings, it deletes the new bucket again.
            return setBucketConfiguration(input);
        } else {
            // An existing bucket takes the status-0 path rather than setError and returns a text
            // message instead of the input.
            status.setStatus(0);
            return X4DocumentFactory.createX4Document("Bucket " + config.getBucket() + " already exist", UTF_8, null);
        }

    }

    /**
     * Versioning "Enabled" turns versioning on, "Suspended" is rejected, and "Off" or empty does
     * nothing; then public access is granted when both the flag and a permission are set, and
     * rejected when only the flag is set. The input is returned when nothing is rejected.
     */
    private X4Document setBucketConfiguration(X4Document input) {
        if (doSetBucketVersion()) {
            setBucketVersion();
        } else if (!Strings.isNullOrEmpty(config.getBucketVersion()) && SUSPENDED.equals(config.getBucketVersion())) {
            // returnErrorCreateBucket deletes the bucket that was just created, so a rejected
            // request leaves no bucket behind.
            return returnErrorCreateBucket("Bucket can not be create in SUSPENDED BucketVersion state");
        }
        // Versioning is applied before this check, so a bucket rejected for a missing public
        // permission may already have had versioning enabled before it is deleted.
        if (doSetPublicAccess()) {
            setPublicBucket();
        } else if (config.isPublicAccess() && Strings.isNullOrEmpty(config.getPublicPermission())) {
            return returnErrorCreateBucket(PUBLICPERMISSIONREQUIRED);
        }
        return input;
    }

    private boolean doSetPublicAccess() {
        return config.isPublicAccess() && !Strings.isNullOrEmpty(config.getPublicPermission());
    }

    private boolean doSetBucketVersion() {
        return !Strings.isNullOrEmpty(config.getBucketVersion()) && ENABLED.equals(config.getBucketVersion());
    }

    /**
     * Reads the bucket ACL, adds an all-users grant and writes the list back; Permission.valueOf
     * expects an enum constant name, so "Read" becomes Permission.Read.
     */
    private void setPublicBucket() {
        AccessControlList accessControlList = s3.getBucketAcl(config.getBucket());
        // The owner is copied from a second ACL fetch onto the list before it is written back.
        accessControlList.setOwner(s3.getBucketAcl(config.getBucket()).getOwner());
        accessControlList.grantPermission(GroupGrantee.AllUsers, Permission.valueOf(config.getPublicPermission()));
        s3.setBucketAcl(config.getBucket(), accessControlList);
    }

    /**
     * Compares the requested versioning status with the bucket's current one; for example, current
     * "Enabled" and requested "Enabled" gives the status-0 message and no write.
     */
    private X4Document changeBucketVersion(X4Document input) {
        BucketVersioningConfiguration bucketVersion = s3.getBucketVersioningConfiguration(new GetBucketVersioningConfigurationRequest(config.getBucket()));
        // Building a configuration from the setting gives a status string that can be compared
        // directly with the one read from S3.
        if (!new BucketVersioningConfiguration(config.getBucketVersion()).getStatus().equals(bucketVersion.getStatus())) {
            setBucketVersion();
            return input;
        } else {
            status.setStatus(0);
            return X4DocumentFactory.createX4Document("The Bucket " + config.getBucket() + " already have the version " + config.getBucketVersion() + "", UTF_8, null);
        }
    }

    /**
     * Sends the bucketVersion setting as the new versioning status of the configured bucket.
     */
    private void setBucketVersion() {
        SetBucketVersioningConfigurationRequest setBucketVersioningConfigurationRequest =
                new SetBucketVersioningConfigurationRequest(config.getBucket(), new BucketVersioningConfiguration(config.getBucketVersion()));
        s3.setBucketVersioningConfiguration(setBucketVersioningConfigurationRequest);
    }

    /**
     * Builds one element per grant with Permission and Grant attributes, where Grant is the
     * grantee identifier, such as a canonical user ID or a group URI.
     */
    private X4Document getAccessControlList() {
        AccessControlList acl = selectBucketOrObjectACL();
        List<Grant> grants = acl.getGrantsAsList();

        Document document = DocumentFactory.getInstance().createDocument();
        Element returnElement = DocumentFactory.getInstance().createElement("AccessControlList");
        for (Grant grant : grants) {
            // The element name follows the same file rule as selectBucketOrObjectACL, so it shows
            // which ACL was read.
            returnElement.addElement(Strings.isNullOrEmpty(config.getFile()) ? BUCKETELEMENT : OBJECTELEMENT)
                    .addAttribute("Permission", grant.getPermission().toString())
                    .addAttribute("Grant", grant.getGrantee().getIdentifier());
        }
        document.add(returnElement);
        return X4DocumentFactory.createX4Document(document);
    }

    /**
     * Both branches modify the ACL fetched here and write it back to the same bucket or object.
     */
    private X4Document addGrantsPermission(X4Document input) throws DocumentException {
        AccessControlList accessControlList = selectBucketOrObjectACL();
        if(config.isPublicAccess()){
            setPublicAccess(accessControlList);
        }else{
            setGrantsAccess(input,accessControlList);
        }

        return input;
    }

    /**
     * Adds the configured permission for the all-users group to the given list and stores it where
     * it was read from.
     */
    private void setPublicAccess(AccessControlList accessControlList) {
        accessControlList.grantPermission(GroupGrantee.AllUsers, Permission.valueOf(config.getPublicPermission()));
        setBucketOrObjectACL(accessControlList);
    }

    /**
     * Each child of the input root is one grantee: its id attribute is the canonical user ID, and
     * each of its child elements holds one permission name as text. Element names are not checked.
     */
    private void setGrantsAccess(X4Document input, AccessControlList accessControlList) throws DocumentException {
        List<Element> mainElements = input.getAsDocument().getRootElement().elements();
        mainElements.forEach(element -> {
            CanonicalGrantee canonicalGrantee = new CanonicalGrantee(element.attribute("id").getStringValue());
            addPermission(accessControlList, element, canonicalGrantee);
            // The ACL is written once per grantee, and each write carries all grants added so far,
            // so N grantees cause N writes.
            setBucketOrObjectACL(accessControlList);
        });
    }

    /**
     * Each child element's text must exactly match a Permission constant name, such as "Read" or
     * "WriteAcp"; any other text makes valueOf throw IllegalArgumentException.
     */
    private void addPermission(AccessControlList accessControlList, Element element, CanonicalGrantee canonicalGrantee) {
        List<Element> permission = element.elements();
        permission.forEach(perm-> {
            accessControlList.grantPermission(canonicalGrantee, Permission.valueOf(perm.getText()));
        });
    }

    /**
     * Uses the same input shape as setGrantsAccess, but only each child's id attribute is read;
     * all permissions of that user are removed.
     */
    private X4Document revokeGrantsPermission(X4Document input) throws DocumentException {
        AccessControlList accessControlList = selectBucketOrObjectACL();

        List<Element> mainElements = input.getAsDocument().getRootElement().elements();
        mainElements.forEach(element -> {
            accessControlList.revokeAllPermissions(new CanonicalGrantee(element.attribute("id").getStringValue()));
            // As with granting, the list is written back after each grantee.
            setBucketOrObjectACL(accessControlList);
        });
        return input;
    }

    /**
     * Only grants held by the all-users group are removed; grants to canonical users stay.
     */
    private X4Document revokePublicPermission(X4Document input) {
        AccessControlList accessControlList =selectBucketOrObjectACL();
        accessControlList.revokeAllPermissions(GroupGrantee.AllUsers);
        setBucketOrObjectACL(accessControlList);
        return input;
    }

    /**
     * A non-empty file selects the object ACL, otherwise the bucket ACL; setBucketOrObjectACL uses
     * the same rule, so the list is written back to where it was read from.
     */
    private AccessControlList selectBucketOrObjectACL() {
        AccessControlList acl ;
        if (!Strings.isNullOrEmpty(config.getFile())) {
            acl = s3.getObjectAcl(config.getBucket(),config.getFile());
            // The owner is taken from a second fetch of the same ACL and set on the first.
            acl.setOwner(s3.getObjectAcl(config.getBucket(),config.getFile()).getOwner());
        } else {
            acl = s3.getBucketAcl(config.getBucket());
            acl.setOwner(s3.getBucketAcl(config.getBucket()).getOwner());
        }
        return acl;
    }
    /**
     * Writes to the object ACL when a file is configured, otherwise to the bucket ACL.
     */
    private void setBucketOrObjectACL(AccessControlList accessControlList) {
        if (Strings.isNullOrEmpty(config.getFile())) {
            s3.setBucketAcl(config.getBucket(), accessControlList);
        } else {
            s3.setObjectAcl(config.getBucket(), config.getFile(), accessControlList);

        }

    }
    /**
     * The input is parsed with Policy.fromJson and written back through toJson, so S3 stores the
     * re-serialized policy rather than the raw input text.
     */
    private X4Document addBucketPolicy(X4Document input) throws IllegalArgumentException {
        Policy policy = Policy.fromJson(input.getAsString());
        s3.setBucketPolicy(config.getBucket(), policy.toJson());
        return input;
    }
    private X4Document getBucketPolicy() {
        BucketPolicy bucketPolicy = s3.getBucketPolicy(config.getBucket());
        // getPolicyText is null when the bucket has no policy.
        if (bucketPolicy.getPolicyText() != null) {
            return X4DocumentFactory.createX4Document(bucketPolicy.getPolicyText(), UTF_8, null);
        } else {
            status.setStatus(0);
            return X4DocumentFactory.createX4Document("There is not aviable policy in The Bucket ("
                    + config.getBucket() + ")", UTF_8, null);
        }
    }

    /**
     * The input document is returned unchanged once the policy is removed.
     */
    private X4Document removeBucketPolicy(X4Document input) {
        s3.deleteBucketPolicy(config.getBucket());
        return input;
    }

    // -------------------------------------Object Operations------------------------------------------

    private X4Document uploadObject(X4Document input) throws IOException {

        // This amounts to uploading when the object is absent, or when it exists and overwrite is
        // set; in the second case existence is queried twice.
        if (!isFileExist() || (isFileExist() && config.isOverwrite())) {
            return pathOrInputChooser(input);
        } else {
            return returnErrorDocument(
                    "The File you are trying to Upload already exist, to Overwrite it check the parameter (Overwrite)");
        }
    }

    /**
     * With an empty path the input document's stream is uploaded; otherwise the content comes from
     * the path. Null metadata leaves the object metadata to the SDK.
     */
    private X4Document pathOrInputChooser(X4Document input) throws IOException {
        if (pathNotInformed()) {
            // try-with-resources closes the input stream once putObject returns or throws.
            try (InputStream inputStream = input.getAsInputStream();) {
                s3.putObject(config.getBucket(), config.getFile(), inputStream, null);
            }
        } else {
            uploadFileFromPath();
        }
        infoLog("Object (" + config.getFile() + ") uploaded to Bucket (" + config.getBucket() + ").");
        return input;
    }

    /**
     * new URL only accepts x4db:/ and xstore:/ when a handler for that scheme is available to the
     * JVM; otherwise it throws MalformedURLException, an IOException that doUpload reports.
     */
    private void uploadFileFromPath() throws IOException {
        if (config.getPath().startsWith(X4DB) || config.getPath().startsWith(XSTORE)) {
            try (InputStream inputStream = new URL(config.getPath()).openStream();) {
                s3.putObject(config.getBucket(), config.getFile(), inputStream, null);
            }
        } else {
            // Any other path is read as a local file path.
            s3.putObject(config.getBucket(), config.getFile(), new File(config.getPath()));
        }
    }

    /**
     * Checks the bucket, including its region, before the object, so each failure gets its own
     * message.
     */
    private X4Document downloadObject() {
        if (checkBucketExist()) {
            if (isFileExist()) {
                return getFile();
            } else {
                return returnErrorDocument("The File: " + config.getFile() + " do not exist.");
            }
        } else {
            return returnErrorBucketNoExist();
        }
    }

    /**
     * The object's content stream is handed to the result document without being read or closed
     * here, and the stored content type becomes the document's MIME type.
     */
    private X4Document getFile() {
        S3Object object = s3.getObject(config.getBucket(), config.getFile());
        S3ObjectInputStream s3inputStream = object.getObjectContent();
        ObjectMetadata objectMeta = object.getObjectMetadata();
        String mimeType = objectMeta.getContentType();
        infoLog("Download The File (" + config.getFile() + ") from The Bucket (" + config.getBucket() + ")");
        return X4DocumentFactory.createX4Document(s3inputStream, UTF_8, mimeType);

    }

    /**
     * With no bucket configured every bucket is listed; with a bucket that exists in the
     * configured region only that bucket is listed. A configured bucket that is missing gives an
     * empty ListBucket root, not an error.
     */
    private X4Document createOutputDocument() throws AmazonS3Exception {
        Document document = DocumentFactory.getInstance().createDocument();
        Element returnElement = DocumentFactory.getInstance().createElement(LISTBUCKETELEMENT);
        if(StringUtils.isEmpty(config.getBucket())) {
            unfilteredBucketSearch(returnElement);
        }else if(checkBucketExist()){
            filterBucketSearch(returnElement);
        }
        document.add(returnElement);
        return X4DocumentFactory.createX4Document(document);
    }

    /**
     * listBuckets returns every bucket of the account, and each one costs an extra location
     * request for its region attribute.
     */
    private void unfilteredBucketSearch(Element returnElement) {
        for (Bucket bucket : s3.listBuckets()) {
            Element elementbucket = returnElement
                    .addElement(BUCKETELEMENT)
                    .addAttribute(REGIONATTRIBUTELEMENT, getBucketRegion(bucket.getName()))
                    .addAttribute(NAMEATTRIBUTELEMENT, bucket.getName());
            // Every object of each bucket is then listed under its Bucket element.
            unfilteredFileSearch(elementbucket, bucket);
        }
    }


    /**
     * Writes one Bucket element, then lists all its objects when no file is set, or only the
     * configured file.
     */
    private void filterBucketSearch(Element returnElement) {
        Element elementbucket = returnElement
                .addElement(BUCKETELEMENT)
                .addAttribute(REGIONATTRIBUTELEMENT, getBucketRegion(config.getBucket()))
                .addAttribute(NAMEATTRIBUTELEMENT, config.getBucket());
        if(StringUtils.isEmpty(config.getFile())){
            unfilteredFileBucketSearch(elementbucket);
        }else {
            filteredFileSearch(elementbucket);
        }
    }

    /**
     * Nothing is added when the configured object does not exist; metadata is fetched only when
     * includeObjectsMetadata is set.
     */
    private void filteredFileSearch(Element elementbucket) {
        if(isFileExist()) {
            ObjectMetadata objectMetadata =null;
            if(config.isIncludeObjectsMetadata()){
                 objectMetadata = s3.getObjectMetadata(new GetObjectMetadataRequest(config.getBucket(), config.getFile()));
            }
            buildSingleElementObject(elementbucket, objectMetadata);
        }
    }

    /**
     * The metadata argument may be null, in which case both metadata builders add nothing.
     */
    private void buildSingleElementObject(Element elementbucket, ObjectMetadata objectMetadata) {
        Element elementObject = elementbucket.addElement(OBJECTELEMENT);
        elementObject.addAttribute(NAMEATTRIBUTELEMENT, config.getFile());
        elementObject.addAttribute("url", "https://s3-" + config.region + ".amazonaws.com/" + config.getBucket() + "/" + config.getFile());
        buildElementMetadatas(elementObject, objectMetadata);
        buildElementUserMetadatas(elementObject,objectMetadata);
    }

    /**
     * When includeObjectsMetadata is set, each object costs one extra metadata request, so 500
     * objects mean 500 extra calls.
     */
    private void unfilteredFileSearch(Element elementbucket, Bucket bucket) {
        List<S3ObjectSummary> objectsListSummary = listObjectSummaries(bucket.getName());
        for (S3ObjectSummary objectSummary : objectsListSummary) {
            ObjectMetadata objectMetadata =null;
            if(config.isIncludeObjectsMetadata()){
                 objectMetadata = s3.getObjectMetadata(new GetObjectMetadataRequest(objectSummary.getBucketName(), objectSummary.getKey()));
            }
                buildElementObject(objectSummary, elementbucket, bucket, objectMetadata);
            }
        }

    /**
     * Passes a null bucket to buildElementObject, so the object URLs use the configured region and
     * bucket.
     */
    private void unfilteredFileBucketSearch(Element elementbucket) {
        List<S3ObjectSummary> objectsListSummary = listObjectSummaries(config.getBucket());
        for (S3ObjectSummary objectSummary : objectsListSummary) {
            ObjectMetadata objectMetadata =null;
            if(config.isIncludeObjectsMetadata()){
                 objectMetadata = s3.getObjectMetadata(new GetObjectMetadataRequest(objectSummary.getBucketName(), objectSummary.getKey()));
            }
            buildElementObject(objectSummary, elementbucket, null, objectMetadata);
        }
    }

    /**
     * Follows the truncation flag page by page, because a single listObjects call returns at most
     * 1000 keys.
     */
    private List<S3ObjectSummary> listObjectSummaries(String bucketName) {
        ObjectListing objectList = s3.listObjects(bucketName);
        // Copying the first page into a new ArrayList gives a list owned here for the later pages
        // to be appended to.
        List<S3ObjectSummary> objectsListSummary = new ArrayList<>(objectList.getObjectSummaries());
        while (objectList.isTruncated()) {
            objectList = s3.listNextBatchOfObjects(objectList);
            objectsListSummary.addAll(objectList.getObjectSummaries());
        }
        return objectsListSummary;
    }

    /**
     * With a Bucket given, the URL region comes from the region attribute already written on the
     * parent element; with null, it comes from the configuration.
     */
    private void buildElementObject(S3ObjectSummary objectSummary, Element elementbucket, Bucket bucket,ObjectMetadata metadata) {
        Element elementObject = elementbucket.addElement(OBJECTELEMENT);
        elementObject.addAttribute(NAMEATTRIBUTELEMENT, objectSummary.getKey());
        if(bucket!=null) {
            elementObject.addAttribute("url", "https://s3-" + elementbucket.attributeValue(REGIONATTRIBUTELEMENT) + ".amazonaws.com/" + bucket.getName() + "/" + objectSummary.getKey());
        }else{
            elementObject.addAttribute("url", "https://s3-" + config.region + ".amazonaws.com/" + config.getBucket() + "/" + objectSummary.getKey());
        }
        buildElementMetadatas(elementObject, metadata);
        buildElementUserMetadatas(elementObject,metadata);

    }

    /**
     * Adds an attribute only for values that are non-null, or non-zero for the lengths, and
     * formats dates with DateFormatter.STRING; a null metadata argument adds nothing at all.
     */
    private void buildElementMetadatas(Element elementObject, ObjectMetadata metadata) {
        if(metadata!=null) {
            Element elementMetadata = elementObject.addElement(METADATAELEMENT);
            if (metadata.getCacheControl() != null) {
                elementMetadata.addAttribute("cacheControl", metadata.getCacheControl());
            }
            if (metadata.getContentDisposition() != null) {
                elementMetadata.addAttribute("contentDisposition", metadata.getContentDisposition());
            }
            if (metadata.getContentEncoding() != null) {
                elementMetadata.addAttribute("contentEncoding", metadata.getContentEncoding());
            }
            if (metadata.getContentLanguage() != null) {
                elementMetadata.addAttribute("contentLanguage", metadata.getContentLanguage());
            }
            // A zero-byte object therefore gets no contentLength attribute.
            if (metadata.getContentLength() != 0) {
                elementMetadata.addAttribute("contentLength", Long.toString(metadata.getContentLength()));
            }
            if (metadata.getContentMD5() != null) {
                elementMetadata.addAttribute("contentMD5", metadata.getContentMD5());
            }
            if (metadata.getContentRange() != null) {
                elementMetadata.addAttribute("contentRange", metadata.getContentRange().toString());
            }
            if (metadata.getContentType() != null) {
                elementMetadata.addAttribute("contentType", metadata.getContentType());
            }
            if (metadata.getETag() != null) {
                elementMetadata.addAttribute("eTag", metadata.getETag());
            }
            if (metadata.getExpirationTime() != null) {
                elementMetadata.addAttribute("expirationTime", DateFormatter.STRING.format(metadata.getExpirationTime()));
            }
            if (metadata.getExpirationTimeRuleId() != null) {
                elementMetadata.addAttribute("expirationTimeRuleId", metadata.getExpirationTimeRuleId());
            }
            if (metadata.getHttpExpiresDate() != null) {
                elementMetadata.addAttribute("httpExpiresDate", DateFormatter.STRING.format(metadata.getHttpExpiresDate()));
            }
            if (metadata.getInstanceLength() != 0) {
                elementMetadata.addAttribute("instanceLength", Long.toString(metadata.getInstanceLength()));
            }
            if (metadata.getLastModified() != null) {
                elementMetadata.addAttribute("lastModified", DateFormatter.STRING.format(metadata.getLastModified()));
            }
            if (metadata.getOngoingRestore() != null) {
                elementMetadata.addAttribute("ongoingRestore", Boolean.toString(metadata.getOngoingRestore()));
            }
            if (metadata.getPartCount() != null) {
                elementMetadata.addAttribute("partCount", Integer.toString(metadata.getPartCount()));
            }
            if (metadata.getReplicationStatus() != null) {
                elementMetadata.addAttribute("replicationStatus", metadata.getReplicationStatus());
            }
            if (metadata.getRestoreExpirationTime() != null) {
                elementMetadata.addAttribute("restoreExpirationTime", DateFormatter.STRING.format(metadata.getRestoreExpirationTime()));
            }
            if (metadata.getSSEAlgorithm() != null) {
                elementMetadata.addAttribute("serverSideEncryptation", metadata.getSSEAlgorithm());
            }
            if (metadata.getSSEAwsKmsKeyId() != null) {
                elementMetadata.addAttribute("sSEAwsKmsKeyId", metadata.getSSEAwsKmsKeyId());
            }
            if (metadata.getSSECustomerAlgorithm() != null) {
                elementMetadata.addAttribute("sSECustomerAlgorithm", metadata.getSSECustomerAlgorithm());
            }
            if (metadata.getSSECustomerKeyMd5() != null) {
                elementMetadata.addAttribute("sSECustomerKeyMd5", metadata.getSSECustomerKeyMd5());
            }
            if (metadata.getStorageClass() != null) {
                elementMetadata.addAttribute("storageClass", metadata.getStorageClass());
            }
            if (metadata.getVersionId() != null) {
                elementMetadata.addAttribute("versionId", metadata.getVersionId());
            }
        }
    }

    /**
     * Adds one attribute per user metadata entry, with the key as the attribute name; an empty map
     * adds no UserMetadata element.
     */
    public void buildElementUserMetadatas(Element elementObject, ObjectMetadata metadata) {
        if(metadata!=null){
            Map<String, String> userMetadata = metadata.getUserMetadata();
            if(userMetadata.size() >0) {
                Element elementUserMetadata = elementObject.addElement(USERMETADATAELEMENT);
                userMetadata.forEach(elementUserMetadata::addAttribute);
            }
        }
    }
    /**
     * An empty file setting means the whole bucket is deleted; any other value deletes only that
     * object.
     */
    private X4Document delete(X4Document input){
        if(Strings.isNullOrEmpty(config.getFile())){
            return deleteBucket(input);
        }else{
            return deleteSingleObject(input);
        }
    }

    /**
     * Each child of the input root supplies one key through its name attribute, and no version IDs
     * are set, so all keys go into one DeleteObjects request.
     */
    private X4Document deleteMultiFiles(X4Document input) throws DocumentException {
        DeleteObjectsRequest deleteObjectRequest = new DeleteObjectsRequest(config.getBucket());
        List<Element> mainElements = input.getAsDocument().getRootElement().elements();
        List<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<>();
        mainElements.forEach(element -> keys.add(new DeleteObjectsRequest.KeyVersion(element.attribute(NAMEATTRIBUTELEMENT).getStringValue())));
        deleteObjectRequest.setKeys(keys);
        s3.deleteObjects(deleteObjectRequest);
        return  input;
    }

    /**
     * Current objects go first, then any remaining versions, then the bucket itself, because S3
     * refuses to delete a bucket that is not empty.
     */
    private X4Document deleteBucket(X4Document input) {
        try {
            if(checkBucketExist()) {
                deleteAllObject();
                deleteAllVersioningObject();
                s3.deleteBucket(config.getBucket());
                return input;
            }else{
                return returnErrorBucketNoExist();
            }
        } catch (AmazonServiceException e) {
            return returnErrorDocument(e.getErrorMessage());
        }
    }

    /**
     * Sends one delete request per key in the full paged listing.
     */
    private void deleteAllObject() {
        for (S3ObjectSummary summary : listObjectSummaries(config.getBucket())) {
            s3.deleteObject(config.getBucket(), summary.getKey());
        }
    }

    /**
     * Runs only when versioning was ever turned on, meaning the status is "Enabled" or "Suspended"
     * rather than "Off". The version listing also includes the delete markers that deleteAllObject
     * created, so these get removed too.
     */
    private void deleteAllVersioningObject() {
        BucketVersioningConfiguration bucketVersion = s3.getBucketVersioningConfiguration(new GetBucketVersioningConfigurationRequest(config.getBucket()));
        if (!bucketVersion.getStatus().equals(BucketVersioningConfiguration.OFF)) {
            VersionListing versionListing = s3.listVersions(
                    new ListVersionsRequest().withBucketName(config.getBucket()));
            while (true) {
                for (Iterator<S3VersionSummary> iterator = versionListing.getVersionSummaries().iterator(); iterator.hasNext();) {
                    S3VersionSummary vs = iterator.next();
                    // Deleting by version ID removes that version permanently instead of adding
                    // another delete marker.
                    s3.deleteVersion(config.getBucket(), vs.getKey(), vs.getVersionId());
                }
                // Fetches the next page until the listing is no longer truncated, then leaves the
                // loop.
                if (versionListing.isTruncated()) {
                     versionListing = s3.listNextBatchOfVersions(versionListing);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * The existence check comes first because an S3 delete of a missing key still succeeds, and
     * this method reports that case as an error instead.
     */
    private X4Document deleteSingleObject(X4Document input) {
        try {
            if (s3.doesObjectExist(config.getBucket(), config.getFile())) {
                s3.deleteObject(config.getBucket(), config.getFile());
                return input;
            } else {
                return returnErrorDocument("The object you are trying to delete do not exist");
            }
        } catch (AmazonServiceException e) {
            return returnErrorDocument(e.getErrorMessage());
        }
    }

    /**
     * Both buckets and the source object must exist; S3 replaces any object already stored under
     * the target key. The region is not checked here.
     */
    private X4Document copyObject(X4Document input){
        if(doesBucketsAndFileToCopyExist()) {
            s3.copyObject(config.getBucket(), config.getFile(), config.getTargetBucket(), config.getTargetFile());
            return input;
        }else {
            return returnErrorDocument(PLEASE_CHECK_THAT_BUCKETS_OR_FILE_EXIST_MSG);
        }
    }
    /**
     * The copy and the delete are two separate requests, so if the delete throws, the object
     * exists at both the source and the target.
     */
    private X4Document moveObject(X4Document input){
        if(doesBucketsAndFileToCopyExist()) {
            s3.copyObject(config.getBucket(), config.getFile(), config.getTargetBucket(), config.getTargetFile());
            s3.deleteObject(config.getBucket(),config.getFile());
            return input;
        }else {
            return returnErrorDocument(PLEASE_CHECK_THAT_BUCKETS_OR_FILE_EXIST_MSG);
        }
    }

    /**
     * Copies to the new key in the same bucket and then deletes the old key; bucket existence is
     * checked without the region comparison.
     */
    private X4Document renameObject(X4Document input){
        if(s3.doesBucketExistV2(config.getBucket()) && isFileExist()) {
            s3.copyObject(config.getBucket(), config.getFile(), config.getBucket(), config.getTargetFile());
            s3.deleteObject(config.getBucket(),config.getFile());
            return input;
        }else {
            return returnErrorDocument(PLEASE_CHECK_THAT_BUCKETS_OR_FILE_EXIST_MSG);
        }

    }
// -------------------------------------Auxiliary Methods------------------------------------------

    private boolean bucketRequired() {
        // True when the bucket setting is null or empty, meaning the required value is missing.
        return Strings.isNullOrEmpty(config.getBucket());
    }

    private boolean bucketAndFileRequired() {
        // True when either the bucket or the file setting is missing.
        return bucketRequired() || Strings.isNullOrEmpty(config.getFile()) ;
    }
    private boolean destinationBucketAndFileRequired() {
        // True when either the target bucket or the target file is missing.
        return  Strings.isNullOrEmpty(config.getTargetBucket()) || Strings.isNullOrEmpty(config.getTargetFile());
    }


    private boolean checkBucketExist() {
        // The bucket must exist and its location must equal the configured region; for example, a
        // configured eu-west-1 and a bucket in us-east-1 give false. Short-circuiting skips the
        // location request when the bucket is absent.
        return s3.doesBucketExistV2(config.getBucket()) && config.getRegion().equals(getBucketRegion(config.getBucket()));
    }

    private String getBucketRegion(String bucketName) {
        String location = s3.getBucketLocation(bucketName);
        // Any location not in the map is returned unchanged.
        return LEGACY_LOCATIONS.getOrDefault(location, location);
    }

    private boolean doesBucketsAndFileToCopyExist() {
        // Checks the source bucket, the target bucket and the source object; the target object
        // does not need to exist.
        return s3.doesBucketExistV2(config.getBucket()) && s3.doesBucketExistV2(config.getTargetBucket()) && s3.doesObjectExist(config.getBucket(),config.getFile());
    }


    /**
     * True when no upload path is configured, so the input document is uploaded instead.
     */
    private boolean pathNotInformed() {
        return Strings.isNullOrEmpty(config.getPath());
    }

    /**
     * Checks the configured file key in the configured bucket.
     */
    private boolean isFileExist() {
        return s3.doesObjectExist(config.getBucket(), config.getFile());
    }

    /**
     * True for a non-empty key ending in "/", such as "docs/".
     */
    private boolean checkFileNoDirectory() {
        return !Strings.isNullOrEmpty(config.getFile()) && config.getFile().endsWith("/");
    }

    // -------------------------------------Error Handler------------------------------------------


    private X4Document returnErrorBucketNoExist() {
        return returnErrorDocument("The Bucket :" + config.getBucket() + " do not exist.");
    }

    /**
     * Logs the message, marks the Status as an error and returns the message as a text document,
     * so callers only need to return the result.
     */
    private X4Document returnErrorDocument(String message) {
        LOGGER.error(message);
        status.setError();
        return X4DocumentFactory.createX4Document(message, UTF_8, null);
    }
    /**
     * Uses status 0 rather than setError, and deletes the configured bucket before returning the
     * message.
     */
    private X4Document returnErrorCreateBucket(String message) {
        status.setStatus(0);
        s3.deleteBucket(config.getBucket());
        return X4DocumentFactory.createX4Document(message, UTF_8, null);
    }


    /**
     * The isInfoEnabled guard skips the logger call when info logging is off.
     */
    private void infoLog(String message) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(message);
        }
    }

    // ----------------------------------Standard Adapter Methods------------------------------------------
    @Override
    public void init(Status status, long actionId) throws AdapterException {
        // Only the Status is kept; the action id is not stored.
        this.status = status;
    }

    @Override
    public Object getConfigurationBean() {
        // The same bean instance is returned every time, so values set on it are seen by later
        // operations.
        return config;
    }

    @Override
    public void cleanup() throws AdapterException {
        // Releases the current S3 client, if any.
        shutdownClient();
    }

    /**
     * Resetting the field to null makes repeated calls do nothing after the first.
     */
    private void shutdownClient() {
        if (s3 != null) {
            s3.shutdown();
            s3 = null;
        }
    }


// -------------------------------------Configuration Bean------------------------------------------

    public static class ConfigurationBean {

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "keyId", description = "AWS Access Key Id", optional = false)
        private String keyId;

        @AdapterParameter(dataType = AdapterParameterDataType.PASSWORD, displayName = "secretKey", description = "AWS Secret Access Key", optional = false)
        private String secretKey;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "region", description = "Region", optional = false)
        private String region;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "bucket", description = "Bucket Name. Each bucket is known by a key (name), which must be unique.", optional = true)
        private String bucket;


        /**
         * Defaults to "Off"; the two other values match the ENABLED and SUSPENDED constants used
         * by the versioning checks.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.ARRAY, displayName = "bucketVersion", description = "BucketVersion Configuration. ENABLED - status indicating that versioning is enabled for a bucket, SUSPENDED - status indicating that versioning is suspended for a bucket. Use the Suspended status when you want to disable versioning on a bucket that has versioning enabled.", optional = true, defaultValue = "Off")
        @AllowedPropertiesValue({@AllowedPropertyValue(displayName = "OFF", value = "Off"),
                @AllowedPropertyValue(displayName = "ENABLED", value = "Enabled"),
                @AllowedPropertyValue(displayName = "SUSPENDED", value = "Suspended")})
        private String bucketVersion;

        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "publicAccess", description = "Sets flag defining whether or not Buckerts or Files are Public Access", optional = true, defaultValue = "false")
        private boolean publicAccess;

        /**
         * The values are Permission enum constant names, since they are passed straight to
         * Permission.valueOf.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.ARRAY, displayName = "publicPermission", description = "Public Access Configuration.", optional = true)
        @AllowedPropertiesValue({@AllowedPropertyValue(displayName = "FULLCONTROL", value = "FullControl"),
                @AllowedPropertyValue(displayName = "READ", value = "Read"),
                @AllowedPropertyValue(displayName = "WRITE", value = "Write"),
                @AllowedPropertyValue(displayName = "READPERMISSIONS", value = "ReadAcp"),
                @AllowedPropertyValue(displayName = "WRITEPERMISSIONS", value = "WriteAcp")})
        private String publicPermission;

        /**
         * This value is the object key; left empty, ACL operations act on the bucket and Delete
         * removes the whole bucket.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "file", description = "File Name. The name with which your file will be uploaded. Use '/' to create directory tree. Example 'Files/helloWorld.xml' will create a tree with Files folder and inside file helloWorld.xml", optional = true)
        private String file;

        /**
         * Values starting with x4db:/ or xstore:/ are opened as URLs; any other non-empty value is
         * read as a local file path.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "path", description = "File Path. In case of reporting this field the file specified in the route will be uploaded, otherwise the file received by the input will be uploaded", optional = true)
        private String path;

        /**
         * Checked only when the object being uploaded already exists.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "overwrite", description = "Sets flag defining whether or not Files are overwritten", optional = true, defaultValue = "false")
        private boolean overwrite;

        /**
         * Used only by Copy and Move; Rename keeps the source bucket.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "targetBucket", description = "Destination Bucket Name. Each bucket is known by a key (name), which must be unique.", optional = true)
        private String targetBucket;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "targetFile", description = "Destination File Name. The name with which your file will be copy. Use '/' to create directory tree. Example 'Files/helloWorld.xml' will create a tree with Files folder and inside file helloWorld.xml", optional = true)
        private String targetFile;

        /**
         * Each included object costs one extra metadata request during Search.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "includeObjectsMetadata", description = "Sets flag defining whether or not objects metadata will be included as part of the response", optional = true, defaultValue = "false")
        private boolean includeObjectsMetadata;


        public String getKeyId() {
            return keyId;
        }

        public void setKeyId(String keyId) {
            this.keyId = keyId;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public void setSecretKey(String secretKey) {
            this.secretKey = secretKey;
        }

        public String getRegion() {
            return region;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public String getBucket() {
            return bucket;
        }

        public void setBucket(String bucket) {
            this.bucket = bucket;
        }

        public String getBucketVersion() {
            return bucketVersion;
        }

        public void setBucketVersion(String bucketVersion) {
            this.bucketVersion = bucketVersion;
        }

        public boolean isPublicAccess() {
            return publicAccess;
        }

        public void setPublicAccess(boolean publicAccess) {
            this.publicAccess = publicAccess;
        }

        public String getPublicPermission() {
            return publicPermission;
        }

        public void setPublicPermission(String publicPermission) {
            this.publicPermission = publicPermission;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }


        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public boolean isOverwrite() {
            return overwrite;
        }

        public void setOverwrite(boolean overwrite) {
            this.overwrite = overwrite;
        }

        public String getTargetBucket() {
            return targetBucket;
        }

        public void setTargetBucket(String targetBucket) {
            this.targetBucket = targetBucket;
        }

        public String getTargetFile() {
            return targetFile;
        }

        public void setTargetFile(String targetFile) {
            this.targetFile = targetFile;
        }

        public boolean isIncludeObjectsMetadata() {
            return includeObjectsMetadata;
        }

        public void setIncludeObjectsMetadata(boolean includeObjectsMetadata) {
            this.includeObjectsMetadata = includeObjectsMetadata;
        }

    }
}
