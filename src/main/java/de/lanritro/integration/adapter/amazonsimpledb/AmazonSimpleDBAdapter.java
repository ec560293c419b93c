/*
 * Exposes Amazon SimpleDB operations as adapter operations that each take an X4Document and return
 * one. Every do* method first calls buildClient, which closes the previous client and builds a new
 * one from the configuration bean. It then checks the domain and item settings, makes its SDK
 * calls through private helpers, and turns results into dom4j documents wrapped as X4Documents.
 * Failures go through returnErrorDocument, which logs the message, sets the status passed to init
 * to error, and returns the message as a document. Successful writes return the input unchanged,
 * and cleanup shuts down the last client built.
 */
package de.lanritro.integration.adapter.amazonsimpledb;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.simpledb.AmazonSimpleDB;
import com.amazonaws.services.simpledb.AmazonSimpleDBClient;
import com.amazonaws.services.simpledb.AmazonSimpleDBClientBuilder;
import com.amazonaws.services.simpledb.model.AmazonSimpleDBException;
import com.amazonaws.services.simpledb.model.BatchDeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.BatchPutAttributesRequest;
import com.amazonaws.services.simpledb.model.CreateDomainRequest;
import com.amazonaws.services.simpledb.model.DeletableItem;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.DeleteDomainRequest;
import com.amazonaws.services.simpledb.model.DeleteDomainResult;
import com.amazonaws.services.simpledb.model.DomainMetadataRequest;
import com.amazonaws.services.simpledb.model.DomainMetadataResult;
import com.amazonaws.services.simpledb.model.GetAttributesRequest;
import com.amazonaws.services.simpledb.model.GetAttributesResult;
import com.amazonaws.services.simpledb.model.Item;
import com.amazonaws.services.simpledb.model.ListDomainsRequest;
import com.amazonaws.services.simpledb.model.ListDomainsResult;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;
import com.amazonaws.services.simpledb.model.ReplaceableAttribute;
import com.amazonaws.services.simpledb.model.ReplaceableItem;
import com.amazonaws.services.simpledb.model.SelectRequest;
import com.amazonaws.services.simpledb.model.SelectResult;
import com.google.common.base.Strings;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.server.license.model.DateFormatter;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter whose public do* methods, marked with AdapterOperation, are the operations under the
 * names given there; the configuration bean class named here is the nested ConfigurationBean, held
 * in the config field.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
    displayName = "Amazon S3 SimpleDB Connector",
    category = "Cloud",
    description = "Use Amazon S3 SimpleDB Connector",
    configurationBeanClass = AmazonSimpleDBAdapter.ConfigurationBean.class,
    version = "1.0.0"
)
public class AmazonSimpleDBAdapter implements Adapter {
    private static final Logger LOGGER =  LoggerFactory.getLogger(AmazonSimpleDBAdapter.class);

    private static final String STORING_S3_METADATA_STARTED              = "Storing S3 Object Metadata ...";
    private static final String STORING_S3_METADATA_SUCCESS              = "S3 Object Metadata stored successfully";
    /**
     * bucketRegion and bucketName are SimpleDB attribute names added to every stored S3 object
     * item, while region is the XML attribute read from each bucket element.
     */
    private static final String BUCKET_REGION                            = "bucketRegion";
    private static final String BUCKET_NAME                              = "bucketName";
    private static final String REGION_ATTRIBUTE                         = "region";
    private static final String DOMAIN_NAME_DOES_NOT_EXISTS_MSG          = "Domain name does not exists";
    private static final String DOMAIN_FIELD_IS_REQUIRED_MSG             = "Domain Field is required for this peration";
    private static final String DOMAIN_NAME_ATTRIBUTE                    = "domainName";
    private static final String LISTDOMAINELEMENT                        = "ListDomain";
    private static final String RESULT                                   = "Result";
    private static final String DOMAINELEMENT                            = "Domain";
    private static final String ITEMATTRIBUTE                            = "Attribute";
    /**
     * XML attribute read for item, attribute, bucket and object names, and written on Domain and
     * Attribute output elements.
     */
    private static final String NAME_ATTRIBUTE                           = "name";
    /**
     * XML attribute that carries an attribute's value, both in Put and BatchPut input children and
     * in GetItem and Select output.
     */
    private static final String VALUEATTRIBUTELEMENT                     = "value";
    private static final String ITEM                                     = "Item";
	/**
	 * The only child element name Select accepts; its text becomes the select expression.
	 */
	private static final String QUERYSTATEMENT                           = "queryStatement";
	private static final String METADATA_ELEMENT                         = "Metadata";
	private static final String XML_PARSING_ERROR                        = "XML Parsing Error: <queryStatement> element not found.";
    /**
     * Raised by batchPutFromXMLInput when the input root has fewer than two children.
     */
    private static final String INPUT_HAS_NOT_MULTIPLE_ELEMENTS          = "Input elements size is not appropiated. " +
                                                                           "More than one element should be provided. " +
                                                                           "If only one element needs to be put, " +
                                                                           "Put operation could fit better.";
    /**
     * Raised by putFromXMLInput when the input root does not have exactly one child.
     */
    private static final String INPUT_SIZE_IS_NOT_ONE                    = "Input elements size is not appropiated. " +
                                                                           "Only one element should be provided. " +
                                                                           "If more than one element needs to be put, " +
                                                                           "BatchPut operation could be used.";
    private static final String DOMAIN_AND_ITEM_REQUIRED                 = "Domain Name and Item Name are required for this operation";
    private static final String DOMAIN_FIELD_REQUIRED                    = "Domain Field is Required for this Operation";
    private static final String PUT_STARTED                              = "Put ...";
    private static final String PUT_SUCCESS                              = "Put successfully completed";
    private static final String BATCH_DELETE_SUCCESS                     = "BatchDeleteAttributes successfully completed";
    private static final String BATCH_DELETE_ATTRIBUTES_STARTED          = "Batch Deleting Attributes ...";
    private static final String DELETE_STARTED                           = "Delete ...";
    private static final String DELETE_SUCCESS                           = "DeleteAttributes successfully completed";
    private static final String DELETE_DOMAIN_STARTED                    = "Deleting Domain ...";
    private static final String DELETE_DOMAIN_SUCCESS                    = "Domain deleted successfully";
    private static final String CREATE_DOMAIN_SUCCESS                    = "Domain created successfully";
    private static final String CREATE_DOMAIN_STARTED                    = "Create Domain ...";
    private static final String GET_ITEM_STARTED                         = "Get Item ...";
    private static final String SELECT_STARTED                           = "Select ...";
    private static final String DOMAIN_METADATA_SUCCESS                  = "Domain Metadata returned";
    private static final String DOMAIN_METADATA_STARTED                  = "Domain Metadata ...";
    private static final String BATCH_PUT_STARTED                        = "Batch put ...";
    private static final String BATCH_PUT_SUCCESS                        = "Batch Put successfully completed";
    /**
     * Metadata elements with exactly this name are tagged USER_METADATA when stored; every other
     * element name under an object is tagged STANDARD_METADATA.
     */
    private static final String USER_METADATA_ELEMENT                    = "UserMetadata";

    /**
     * The same instance is handed out by getConfigurationBean, so values set on it are what every
     * operation reads at call time.
     */
    private final ConfigurationBean config = new ConfigurationBean();
    /**
     * Assigned in init; every error path calls setError on it, so init must run before any
     * operation.
     */
    private Status status;

    /**
     * Rebuilt at the start of each operation by buildClient and closed by shutdownClient; every
     * helper that calls SimpleDB assumes it is non-null.
     */
    private AmazonSimpleDB simpleDB;

    /**
     * The order of checks matters: an empty domain is rejected before any SimpleDB call, and the
     * existence check lists all domains so that an existing one is reported as an error instead of
     * calling createDomain. On success the input document is returned unchanged.
     */
    @AdapterOperation(name = "CreateDomain")
    public X4Document doCreateDomain(X4Document input) {
        buildClient();
        if (checkEmptyDomain()) {
            return returnErrorDocument(DOMAIN_FIELD_IS_REQUIRED_MSG);
        }
        if(existDomain()) {
            return returnErrorDocument("Domain (" + config.getDomain() + ") already exists.");
        }
        try {
            createDomain();
        } catch (AmazonSimpleDBException e) {
        	return returnErrorDocument(e.getErrorMessage());
        }
        LOGGER.info(CREATE_DOMAIN_SUCCESS);
        return input;
    }

    /**
     * Returns a Domain element with seven Metadata children built by buildDomainMetadataResultXML;
     * an unset or unknown domain yields an error document before the metadata request is sent.
     */
    @AdapterOperation(name = "DomainMetadata")
    public X4Document doDomainMetadata(X4Document input) {
        buildClient();
        LOGGER.info(DOMAIN_METADATA_STARTED);
        if (checkEmptyDomain()) {
            return returnErrorDocument(DOMAIN_FIELD_IS_REQUIRED_MSG);
        }
        if (!existDomain()) {
        	return returnErrorDocument(DOMAIN_NAME_DOES_NOT_EXISTS_MSG);
        }
        try {
        	X4Document returnDocument = getDomainMetadata();
			LOGGER.info(DOMAIN_METADATA_SUCCESS);
			return returnDocument;
		} catch (DocumentException | AmazonSimpleDBException e) {
			return returnErrorDocument(e.getMessage());
		}
    }

    /**
     * An empty domain name is an error, but a domain that does not exist is not: it is logged as a
     * warning, the status is set to 0, and null is returned instead of a document.
     */
    @AdapterOperation(name = "DeleteDomain")
    public X4Document doDeleteDomain(X4Document input) {
        buildClient();
        if (checkEmptyDomain()) {
            return returnErrorDocument(DOMAIN_FIELD_REQUIRED);
        }
        if(!existDomain()) {
            LOGGER.warn("Domain (" + config.getDomain() + ") do not exists");
        	status.setStatus(0);
            return null;
        }
        try {
            deleteDomain();
        } catch (AmazonSimpleDBException e) {
            return returnErrorDocument(e.getErrorMessage());
        }
        LOGGER.info(DELETE_DOMAIN_SUCCESS);
        return input;
    }

    /**
     * Reads no configuration besides the credentials and region; lists the domains from all result
     * pages and returns them as a ListDomain document, even when there are none.
     */
    @AdapterOperation(name = "ListDomain")
    public X4Document doListDomain(X4Document input) {
        buildClient();
        try {
            return X4DocumentFactory.createX4Document(documentListDomain());
        } catch (AmazonSimpleDBException e) {
            return returnErrorDocument(e.getErrorMessage());
        }
    }

    /**
     * Writes one item built from the single child of the input root (see putFromXMLInput). A
     * missing domain takes the same warning-and-null path as DeleteDomain. An input with zero or
     * several items surfaces as a DocumentException and becomes an error document.
     */
    @AdapterOperation(name = "Put")
    public X4Document doPut(X4Document input) {
        buildClient();
        if (checkEmptyDomain()) {
            return returnErrorDocument(DOMAIN_FIELD_REQUIRED);
        }
        if(!existDomain()) {
            LOGGER.warn("Domain (" + config.getDomain() + ") do not exist");
        	status.setStatus(0);
            return null;
        }
        try {
            putFromXMLInput(input);
        } catch (DocumentException | AmazonSimpleDBException e) {
            return returnErrorDocument(e.getMessage());
        }
        LOGGER.info(PUT_SUCCESS);
        return input;
    }

    /**
     * Has the same guards as Put, but the input root must have at least two item children, and all
     * of them are sent in one BatchPutAttributes request.
     */
    @AdapterOperation(name = "BatchPutAttributes")
    public X4Document doBatchPutAttributes(X4Document input) {
        buildClient();
        if (checkEmptyDomain()) {
            return returnErrorDocument(DOMAIN_FIELD_REQUIRED);
        }
        if(!existDomain()) {
            LOGGER.warn("Domain (" + config.getDomain() + ") do not exist");
            status.setStatus(0);
            return null;
        }
        try {
            batchPutFromXMLInput(input);
        } catch (DocumentException | AmazonSimpleDBException e) {
            return returnErrorDocument(e.getMessage());
        }
        LOGGER.info(BATCH_PUT_SUCCESS);
        return input;
    }

    /**
     * Requires both domain and itemName in the configuration; the input document is not read.
     * Unlike Put and DeleteDomain, this operation does not check first whether the domain exists.
     */
    @AdapterOperation(name = "GetItem")
    public X4Document doGetItem(X4Document input) {
        LOGGER.info(GET_ITEM_STARTED);
        buildClient();
        // A missing domain or a missing item name gives the same combined message.
        if (checkEmptyDomain() || checkEmptyItemName(config.getItemName())) {
            return returnErrorDocument(DOMAIN_AND_ITEM_REQUIRED);
        }
        try {
        	return X4DocumentFactory.createX4Document(buildXMLItemResult());
		} catch (AmazonSimpleDBException e) {
			return returnErrorDocument(e.getErrorMessage());
		}
    }

    /**
     * Sends only the domain and item name, with no attribute list, through deleteItem. No
     * existence check is made for the domain or the item.
     */
    @AdapterOperation(name = "DeleteItem")
    public X4Document doDeleteItem(X4Document input) {
        buildClient();
        if (checkEmptyDomain() || checkEmptyItemName(config.getItemName())) {
        	return returnErrorDocument(DOMAIN_AND_ITEM_REQUIRED);
		}
        try {
            deleteItem();
        } catch (AmazonSimpleDBException e) {
        	return returnErrorDocument(e.getErrorMessage());
        }
        LOGGER.info(DELETE_SUCCESS);
        return input;
    }

    /**
     * The items and attribute names to delete come from the input document (see
     * convertXMLItemsToDeletableItems). Only the domain setting is checked for emptiness, not
     * whether the domain exists.
     */
    @AdapterOperation(name = "BatchDeleteAttributes")
    public X4Document doBatchDeleteAttributes(X4Document input) {
        buildClient();
        if (checkEmptyDomain()) {
            return returnErrorDocument(DOMAIN_FIELD_REQUIRED);
        }
        try {
            deleteBatchAttributes(input);
        } catch (AmazonSimpleDBException | DocumentException e) {
            return returnErrorDocument(e.getMessage());
        }
        LOGGER.info(BATCH_DELETE_SUCCESS);
        return input;
    }

    /**
     * Takes the select expression from the input rather than the configuration, so no domain check
     * is made. A wrongly shaped input still returns a document: malformedXML sets the error
     * status, and its Result text is wrapped like a normal result.
     */
    @AdapterOperation(name = "Select")
    public X4Document doSelect(X4Document input) {
        LOGGER.info(SELECT_STARTED);
        buildClient();
        try {
        	return X4DocumentFactory.createX4Document(buildSelectResultXML(input));
		} catch (DocumentException | AmazonSimpleDBException e) {
			return returnErrorDocument(e.getMessage());
		}
    }

    /**
     * There is no separate empty-domain check. With no domain configured, existDomain compares
     * every listed name against null, finds no match, and the call ends on the warning-and-null
     * path.
     */
    @AdapterOperation(name = "StoreAmazonS3ObjectMetadata")
    public X4Document doStoreAmazonS3ObjectMetadata(X4Document input) {
        LOGGER.info(STORING_S3_METADATA_STARTED);
        buildClient();

        try {
        	if (!existDomain()) {
        		LOGGER.warn("Domain (" + config.getDomain() + ") do not exist");
        	    status.setStatus(0);
        	    return null;
        	}

        	storeS3ObjectsMetadata(input);
        } catch (DocumentException | AmazonSimpleDBException e) {
        	return returnErrorDocument(e.getMessage());
        }
        LOGGER.info(STORING_S3_METADATA_SUCCESS);
        return input;
    }

    /**
     * Expects the shape root > bucket elements > object elements > metadata elements, and writes
     * one SimpleDB item per object in a single BatchPutAttributes request. A root with no children
     * is only logged and no request is sent. If buckets exist but none holds an object, the
     * request is still built, with an empty item list.
     */
    private void storeS3ObjectsMetadata(X4Document input) throws DocumentException, AmazonSimpleDBException {
    	List<Element> bucketElements = input.getAsDocument().getRootElement().elements();

        if (!bucketElements.isEmpty()) {
        	BatchPutAttributesRequest batchPutAttributeRequest = new BatchPutAttributesRequest(config.getDomain(), getBucketObjectMetadataItems(bucketElements));
        	simpleDB.batchPutAttributes(batchPutAttributeRequest);
        } else {
        	LOGGER.info("XML has no data to be stored");
        }
    }

    /**
     * Flattens the objects of every bucket into one list in document order, by letting
     * processBucketObjectMetadataItem append to the shared list.
     */
    private List<ReplaceableItem> getBucketObjectMetadataItems(List<Element> buckets) {
    	List<ReplaceableItem> items = new ArrayList<>();

    	buckets.forEach(bucket -> processBucketObjectMetadataItem(items, bucket));

    	return items;
    }

    /**
     * Reads the bucket's name and region once and passes them to each of its objects, so every
     * stored item repeats its bucket's data. The name attribute of each object element becomes the
     * item name.
     */
    private void processBucketObjectMetadataItem(List<ReplaceableItem> itemsToBeStored, Element bucketElement) {
    	List<Element> bucketObjectsElements = bucketElement.elements();
    	String bucketName = bucketElement.attributeValue(NAME_ATTRIBUTE);
    	String bucketRegion = bucketElement.attributeValue(REGION_ATTRIBUTE);

    	bucketObjectsElements.forEach(element -> {
    		List<Element> objectMetadataElements = element.elements();

    		ReplaceableItem objectMetadataItemToBeStored  = new ReplaceableItem(element.attributeValue(NAME_ATTRIBUTE),
                                                                //ReplaceableAttribute
                                                                getReplaceableObjectMetadataAttributes(objectMetadataElements, element, bucketName, bucketRegion)
                                                            );

    		itemsToBeStored.add(objectMetadataItemToBeStored);
        });
    }

    /**
     * Builds the attributes for one object: url, bucketName and bucketRegion first, then for each
     * metadata child a metadataType entry followed by one entry per XML attribute. For example,
     * Metadata with contentType and eTag plus UserMetadata with owner yields url, bucketName,
     * bucketRegion, metadataType=STANDARD_METADATA, contentType, eTag, metadataType=USER_METADATA,
     * owner. All entries share the configured replace flag.
     */
    private List<ReplaceableAttribute> getReplaceableObjectMetadataAttributes(List<Element> objectMetadataElements, Element bucketObjectElement, String bucketName, String bucketRegion) {
    	List<ReplaceableAttribute> replaceableAttributes = new ArrayList<>();

    	replaceableAttributes.add(new ReplaceableAttribute("url", bucketObjectElement.attributeValue("url"), config.getReplaceExistingAttributes()));
    	replaceableAttributes.add(new ReplaceableAttribute(BUCKET_NAME, bucketName, config.getReplaceExistingAttributes()));
    	replaceableAttributes.add(new ReplaceableAttribute(BUCKET_REGION, bucketRegion, config.getReplaceExistingAttributes()));

    	objectMetadataElements.forEach(metadataElement -> {
    		replaceableAttributes.add(getMetadataType(metadataElement));

    		List<Attribute> attributesElements = metadataElement.attributes();

    		replaceableAttributes.addAll(getObjectMetadataAttributes(attributesElements));

    	});

    	return replaceableAttributes;
    }

    /**
     * Copies each XML attribute as a SimpleDB attribute under its local name, so any namespace
     * prefix is dropped; the value is copied unchanged.
     */
    private List<ReplaceableAttribute> getObjectMetadataAttributes(List<Attribute> attributes) {
    	List<ReplaceableAttribute> replaceableAttributes = new ArrayList<>();

    	attributes.forEach(objectMetadataAttribute -> {
    		replaceableAttributes.add(new ReplaceableAttribute(objectMetadataAttribute.getQName().getName(), objectMetadataAttribute.getValue(), config.getReplaceExistingAttributes()));
    	});

    	return replaceableAttributes;
    }

    /**
     * Classifies a metadata element by its name alone: exactly UserMetadata yields USER_METADATA,
     * and every other name, including Metadata, yields STANDARD_METADATA.
     */
    private ReplaceableAttribute getMetadataType(Element metadataElement) {
    	if (USER_METADATA_ELEMENT.equals(metadataElement.getName())) {
	    	return new ReplaceableAttribute("metadataType", "USER_METADATA", config.getReplaceExistingAttributes());
    	}

    	return new ReplaceableAttribute("metadataType", "STANDARD_METADATA", config.getReplaceExistingAttributes());
    }

    /**
     * Called first by every operation. It closes the client from the previous call, then builds a
     * new one from the keyId, secretKey and region currently in the configuration, so
     * configuration changes take effect on the next operation.
     */
    private void buildClient() {
        shutdownClient();
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(config.getKeyId(), config.getSecretKey());

        simpleDB = AmazonSimpleDBClientBuilder
            .standard()
            .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
            .withRegion(config.getRegion())
            .build();
    }

    /**
     * Logs the start before the request, so a failing call still leaves a start entry; SDK
     * exceptions propagate to doCreateDomain.
     */
    private void createDomain() throws AmazonSimpleDBException {
        LOGGER.info(CREATE_DOMAIN_STARTED);
        simpleDB.createDomain(new CreateDomainRequest(config.getDomain()));
    }

    /**
     * The result is returned, but doDeleteDomain does not use it.
     */
    private DeleteDomainResult deleteDomain() throws AmazonSimpleDBException {
        LOGGER.info(DELETE_DOMAIN_STARTED);
        return simpleDB.deleteDomain(new DeleteDomainRequest(config.getDomain()));
    }

    /**
     * Produces ListDomain with one Domain child per name, carrying the name in its name attribute,
     * in the order listDomainNames collected them; with no domains the root element is empty.
     */
    private org.dom4j.Document documentListDomain() throws AmazonSimpleDBException {

        Document document = DocumentFactory.getInstance().createDocument();
        Element  returnElement = DocumentFactory.getInstance().createElement(LISTDOMAINELEMENT);
        List<String> listDomains = listDomainNames();

        //Iterate the Domains

        ListIterator<String> listIterator = listDomains.listIterator();
        while (listIterator.hasNext()) {
            returnElement.addElement(DOMAINELEMENT)
            		.addAttribute(NAME_ATTRIBUTE, listIterator.next());
        }

        document.add(returnElement);

        return document;
    }

    private void deleteItem() throws AmazonSimpleDBException {
        LOGGER.info(DELETE_STARTED);
        simpleDB.deleteAttributes(new DeleteAttributesRequest(config.getDomain(), config.getItemName()));
    }

    /**
     * Treats each root child as one item to delete attributes from. Although public, it uses
     * simpleDB directly, so buildClient must have run first.
     */
    public void deleteBatchAttributes(X4Document input) throws DocumentException,AmazonSimpleDBException {
        LOGGER.info(BATCH_DELETE_ATTRIBUTES_STARTED);
        List<Element> mainElements = input.getAsDocument().getRootElement().elements();
        BatchDeleteAttributesRequest batchDeleteAttributesRequest = new BatchDeleteAttributesRequest(config.getDomain(), convertXMLItemsToDeletableItems(mainElements));
        simpleDB.batchDeleteAttributes(batchDeleteAttributesRequest);
    }

    /**
     * Exactly one root child is required; zero or two children throw a DocumentException, which
     * doPut turns into an error document. For example, a child Item with name i1 holding an
     * Attribute with name color and value red becomes a PutAttributesRequest for item i1 with
     * color=red. Child element names are not checked, only their name and value attributes.
     */
    private void putFromXMLInput(X4Document input) throws DocumentException, AmazonSimpleDBException {
    	LOGGER.info(PUT_STARTED);
        List<Element> elements = input.getAsDocument().getRootElement().elements();
        if(elements.size()!=1) {
            throw new DocumentException(INPUT_SIZE_IS_NOT_ONE);
        }
        PutAttributesRequest putAttributesRequest =
            new PutAttributesRequest(
            				config.getDomain(),
            				elements.get(0).attributeValue(NAME_ATTRIBUTE),
            				convertXMLAttributesToReplaceableAttributes(elements.get(0).elements()));
        simpleDB.putAttributes(putAttributesRequest);
    }

    /**
     * At least two root children are required. A single child throws, and the message points to
     * the Put operation instead.
     */
    private void batchPutFromXMLInput(X4Document input) throws DocumentException, AmazonSimpleDBException {
        LOGGER.info(BATCH_PUT_STARTED);
        List<Element> mainElements = input.getAsDocument().getRootElement().elements();
        if(mainElements.size()<2) {
            throw new DocumentException(INPUT_HAS_NOT_MULTIPLE_ELEMENTS);
        }
        BatchPutAttributesRequest batchPutAttributesRequest =
            new BatchPutAttributesRequest(config.getDomain(), convertXMLItemsToReplaceableItems(mainElements));
        simpleDB.batchPutAttributes(batchPutAttributesRequest);
    }

    /**
     * Builds one ReplaceableItem per root child: the name attribute becomes the item name, and the
     * child's own children become attributes through convertXMLAttributesToReplaceableAttributes.
     */
    private List<ReplaceableItem> convertXMLItemsToReplaceableItems(List<Element> mainElements) {
        List<ReplaceableItem> itemsToPut = new ArrayList<>();
        mainElements.forEach(temp -> {
            ReplaceableItem item = new ReplaceableItem(temp.attributeValue(NAME_ATTRIBUTE));
            Collection<ReplaceableAttribute> attributes = convertXMLAttributesToReplaceableAttributes(temp.elements());
            item.setAttributes(attributes);
            itemsToPut.add(item);
        });
        return itemsToPut;
    }

    /**
     * Each child element must carry both name and value attributes, because dom4j returns null for
     * an absent one and getStringValue is called on it directly. Every attribute gets the
     * configured replace flag: true overwrites existing values of that name, false adds the value
     * next to them.
     */
    private List<ReplaceableAttribute> convertXMLAttributesToReplaceableAttributes(List<Element> attributes) {
        List<ReplaceableAttribute> attributesToSet = new ArrayList<>();
        attributes.forEach(e->attributesToSet.add(
                               new ReplaceableAttribute(
                                  e.attribute(NAME_ATTRIBUTE).getStringValue(),
                                  e.attribute(VALUEATTRIBUTELEMENT).getStringValue(),
                                  config.getReplaceExistingAttributes())));
        return attributesToSet;
    }

    /**
     * Mirrors the put conversion: each root child names an item and its children name the
     * attributes to delete. A child with no children produces an item with an empty attribute
     * list.
     */
    private List<DeletableItem> convertXMLItemsToDeletableItems(List<Element> mainElements) {
        List<DeletableItem> itemsToDelete = new ArrayList<>();
        mainElements.forEach(temp -> {
            DeletableItem item = new DeletableItem(temp.attributeValue(NAME_ATTRIBUTE),convertXMLAttributesToDeletableAttributes(temp.elements()));
            itemsToDelete.add(item);
        });
        return itemsToDelete;
    }

    /**
     * Only the name attribute of each child is read, and the value is passed as null, so the
     * request names attributes without naming specific values.
     */
    private List<com.amazonaws.services.simpledb.model.Attribute> convertXMLAttributesToDeletableAttributes(List<Element> attributes) {
        return attributes.
                stream().
                	map(e->new com.amazonaws.services.simpledb.model.Attribute(e.attribute(NAME_ATTRIBUTE).getStringValue(), null))
                	.collect(Collectors.toList());
    }

    /**
     * Output shape is Result > Item with id set to the configured item name, holding one Attribute
     * element (value, name) per entry GetAttributes returns. The id comes from the configuration,
     * not from SimpleDB, so the Item element is present even when no attributes come back.
     */
    private Document buildXMLItemResult() {
        Document document = DocumentFactory.getInstance().createDocument();
        Element  listItemElement = DocumentFactory.getInstance().createElement(RESULT);
        Element  itemElement = DocumentFactory.getInstance().createElement(ITEM);
        itemElement.addAttribute("id", config.getItemName());

        List<com.amazonaws.services.simpledb.model.Attribute> listAttributes = callGetItem().getAttributes();
        listAttributes.forEach(e ->
                               itemElement.
                               addElement(ITEMATTRIBUTE).
                               addAttribute(VALUEATTRIBUTELEMENT,e.getValue()).
                               addAttribute(NAME_ATTRIBUTE, e.getName()));
        listItemElement.add(itemElement);
        document.add(listItemElement);
        return document;
    }

    private GetAttributesResult callGetItem() throws AmazonSimpleDBException {
        GetAttributesRequest getItemRequest = new GetAttributesRequest(config.getDomain(), config.getItemName());
        return simpleDB.getAttributes(getItemRequest);
    }

    /**
     * Every child of the input root must be named queryStatement; the first other name stops the
     * loop and returns the malformedXML document without calling SimpleDB. With several
     * queryStatement children the last text wins; with no children the request is sent without an
     * expression set. Only one select call is made, and a next token in the result is not
     * followed.
     */
    private Document buildSelectResultXML(X4Document input) throws DocumentException, AmazonSimpleDBException {
        Document outputDocument = DocumentFactory.getInstance().createDocument();
        Element outputRoot = DocumentFactory.getInstance().createElement(RESULT);
        SelectRequest selectRequest = new SelectRequest();
        for(Element entry : DOM4jUtils.elements(input.getAsDocument().getRootElement())) {
            if (QUERYSTATEMENT.equals(entry.getName())) {
                selectRequest.setSelectExpression(entry.getText());
            } else {
                return malformedXML();
            }
        }

        SelectResult result = simpleDB.select(selectRequest);
        List<Item> listItem = result.getItems();
        // Each result item becomes an Item element with id set to the item name, holding Attribute
        // children in the same value/name form as GetItem.
        listItem.forEach(temp -> {
            Element selectItemElement = DocumentFactory.getInstance().createElement(ITEM);
            selectItemElement.addAttribute("id", temp.getName());
            temp.getAttributes().forEach(e->{ Element attribute = DocumentFactory.getInstance().createElement(ITEMATTRIBUTE);
                                         attribute.addAttribute(VALUEATTRIBUTELEMENT,e.getValue()).
                                             addAttribute(NAME_ATTRIBUTE, e.getName());
                                         selectItemElement.add(attribute);});
            outputRoot.add(selectItemElement);
        });
        outputDocument.add(outputRoot);

        return outputDocument;
    }

    private X4Document getDomainMetadata() throws DocumentException, AmazonSimpleDBException {
    	return X4DocumentFactory.createX4Document(buildDomainMetadataResultXML());
    }

    /**
     * Writes seven Metadata elements with one attribute each, so consumers read one value per
     * element. Each getter's value is unboxed, so the result must carry all seven fields.
     */
    private Document buildDomainMetadataResultXML() throws DocumentException, AmazonSimpleDBException {
        Document outputDocument = DocumentFactory.getInstance().createDocument();
        Element outputRoot = DocumentFactory.getInstance().createElement(DOMAINELEMENT)
        													.addAttribute(DOMAIN_NAME_ATTRIBUTE, config.getDomain());
        DomainMetadataResult domainMetadataResult = simpleDB.domainMetadata(new DomainMetadataRequest(config.getDomain()));
        outputRoot.add(DocumentFactory.getInstance().createElement(METADATA_ELEMENT).
                       addAttribute("attributeNamecount"      , Integer.toString(domainMetadataResult.getAttributeNameCount().intValue())));
        outputRoot.add(DocumentFactory.getInstance().createElement(METADATA_ELEMENT).
                       addAttribute("attributeNamesSizeBytes" , Long.toString(domainMetadataResult.getAttributeNamesSizeBytes().longValue())));
        outputRoot.add(DocumentFactory.getInstance().createElement(METADATA_ELEMENT).
                       addAttribute("attributeValueCount"     , Integer.toString(domainMetadataResult.getAttributeValueCount().intValue())));
        outputRoot.add(DocumentFactory.getInstance().createElement(METADATA_ELEMENT).
                       addAttribute("attributeValueSizeBytes" , Long.toString(domainMetadataResult.getAttributeValuesSizeBytes().longValue())));
        outputRoot.add(DocumentFactory.getInstance().createElement(METADATA_ELEMENT).
                       addAttribute("itemCount"               , Integer.toString(domainMetadataResult.getItemCount().intValue())));
        outputRoot.add(DocumentFactory.getInstance().createElement(METADATA_ELEMENT).
                       addAttribute("itemNamesSizeBytes"      , Long.toString(domainMetadataResult.getItemNamesSizeBytes().longValue())));
        outputRoot.add(DocumentFactory.getInstance().createElement(METADATA_ELEMENT).
                       addAttribute("timestamp"               , Integer.toString(domainMetadataResult.getTimestamp().intValue())));
        outputDocument.add(outputRoot);

        return outputDocument;
    }

    /**
     * Sets the error status itself, because doSelect wraps the returned document as a normal
     * result instead of going through returnErrorDocument.
     */
    private Document malformedXML() {
    	status.setError();
        Document document = DocumentFactory.getInstance().createDocument();
        Element outputRoot = DocumentFactory.getInstance().createElement(RESULT);
        outputRoot.setText(XML_PARSING_ERROR);
        document.add(outputRoot);
        return document;
    }

    /**
     * Lists the domains from every page on each call and compares with String.equals, so matching
     * is exact and case-sensitive, and a null configured domain never matches. Each check costs at
     * least one ListDomains request.
     */
    private boolean existDomain() {
        Predicate<String> domainName = domain -> domain.equals(config.getDomain());
        List<String> listDomains = listDomainNames();
        return listDomains.stream().anyMatch(domainName);
    }

    /**
     * Follows the NextToken chain. For example, if the first page returns names a and b with a
     * token and the second returns c with none, the result is [a, b, c] after two calls. The token
     * from each result is stored on the same request object before the loop test reads it.
     */
    private List<String> listDomainNames() throws AmazonSimpleDBException {
        ListDomainsRequest listDomainsRequest = new ListDomainsRequest();
        List<String> domainNames = new ArrayList<>();
        do {
            ListDomainsResult listDomainsResult = simpleDB.listDomains(listDomainsRequest);
            domainNames.addAll(listDomainsResult.getDomainNames());
            listDomainsRequest.setNextToken(listDomainsResult.getNextToken());
        } while (listDomainsRequest.getNextToken() != null);
        return domainNames;
    }

    /**
     * Null and the empty string both count as unset; a value made only of spaces counts as set.
     */
    private boolean checkEmptyDomain() {
        return Strings.isNullOrEmpty(config.getDomain());
    }

    private boolean checkEmptyItemName(String itemName) {
    	return Strings.isNullOrEmpty(itemName);
	}
    
    /**
     * This is the shared failure path: it logs the message, marks the status as errored, and
     * builds the returned document from the message text with the UTF-8 charset name. The caller
     * therefore receives a document rather than an exception.
     */
    private X4Document returnErrorDocument(String message) {
    	LOGGER.error(message);

        status.setError();

        return X4DocumentFactory.createX4Document(message, StandardCharsets.UTF_8.name(), null);
    }

    /**
     * Only the status is stored; the actionId is not kept.
     */
    @Override
    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
    }

    /**
     * Returns the live bean, not a copy, so values set on it change what later operations use.
     */
    @Override
    public Object getConfigurationBean() {
        return config;
    }

    @Override
    public void cleanup() throws AdapterException {
        // Each operation creates a new instance of the client: shut the last one down
        shutdownClient();
    }

    /**
     * Does nothing when no client exists. After shutdown the field is set to null, so a later call
     * from buildClient or cleanup does not shut down the same client twice. The cast requires the
     * client built by AmazonSimpleDBClientBuilder to be an AmazonSimpleDBClient.
     */
    private void shutdownClient() {
        if (simpleDB != null) {
            ((AmazonSimpleDBClient) simpleDB).shutdown();
            simpleDB = null;
        }
    }

    /**
     * Method building the metadata field present inside item field.
     *
     * @param elementObject Item element.
     * @param metadata The s3 object metadata.
     *
     */
    private void buildElementMetadatas(Element elementObject, ObjectMetadata metadata) {
        // The Metadata element is added even when every field below is null or zero, so an object
        // can get an empty Metadata element; each present field becomes one attribute.
        Element elementMetadata = elementObject.addElement(METADATA_ELEMENT);
        if (metadata.getCacheControl() != null) {
            elementMetadata.addAttribute("cacheControl",metadata.getCacheControl());
        }
        if (metadata.getContentDisposition() != null) {
            elementMetadata.addAttribute("contentDisposition",metadata.getContentDisposition());
        }
        if (metadata.getContentEncoding() != null) {
            elementMetadata.addAttribute("contentEncoding",metadata.getContentEncoding());
        }
        if (metadata.getContentLanguage() != null) {
            elementMetadata.addAttribute("contentLanguage",metadata.getContentLanguage());
        }
        // Length fields are primitives, so 0 is taken as unset and omitted; a real zero-length
        // object gets no contentLength attribute.
        if (metadata.getContentLength() != 0) {
            elementMetadata.addAttribute("contentLength",Long.toString(metadata.getContentLength()));
        }
        if (metadata.getContentMD5() != null) {
            elementMetadata.addAttribute("contentMD5",metadata.getContentMD5());
        }
        if (metadata.getContentRange() != null) {
            elementMetadata.addAttribute("contentRange",metadata.getContentRange().toString());
        }
        if (metadata.getContentType() != null) {
            elementMetadata.addAttribute("contentType",metadata.getContentType());
        }
        if (metadata.getETag() != null) {
            elementMetadata.addAttribute("eTag",metadata.getETag());
        }
        if (metadata.getExpirationTime() != null) {
            // Date-valued fields go through DateFormatter.STRING before becoming attribute text.
            elementMetadata.addAttribute("expirationTime",DateFormatter.STRING.format(metadata.getExpirationTime()));
        }
        if (metadata.getExpirationTimeRuleId() != null) {
            elementMetadata.addAttribute("expirationTimeRuleId",metadata.getExpirationTimeRuleId());
        }
        if (metadata.getHttpExpiresDate() != null) {
            elementMetadata.addAttribute("httpExpiresDate", DateFormatter.STRING.format(metadata.getHttpExpiresDate()));
        }
        if (metadata.getInstanceLength() != 0) {
            elementMetadata.addAttribute("instanceLength",Long.toString(metadata.getInstanceLength()));
        }
        if (metadata.getLastModified() != null) {
            elementMetadata.addAttribute("lastModified",DateFormatter.STRING.format(metadata.getLastModified()));
        }
        if (metadata.getOngoingRestore() != null) {
            elementMetadata.addAttribute("ongoingRestore",Boolean.toString(metadata.getOngoingRestore()));
        }
        if (metadata.getPartCount() != null) {
            elementMetadata.addAttribute("partCount",Integer.toString(metadata.getPartCount()));
        }
        if (metadata.getReplicationStatus() != null) {
            elementMetadata.addAttribute("replicationStatus",metadata.getReplicationStatus());
        }
        if (metadata.getRestoreExpirationTime() != null) {
            elementMetadata.addAttribute("restoreExpirationTime",DateFormatter.STRING.format(metadata.getRestoreExpirationTime()));
        }
        if (metadata.getSSEAlgorithm() != null) {
            // Attribute names here are fixed strings, not header names. If such an element is
            // stored through StoreAmazonS3ObjectMetadata, these names become the SimpleDB
            // attribute names exactly as written.
            elementMetadata.addAttribute("serverSideEncryptation",metadata.getSSEAlgorithm());
        }
        if (metadata.getSSEAwsKmsKeyId() != null) {
            elementMetadata.addAttribute("sSEAwsKmsKeyId",metadata.getSSEAwsKmsKeyId());
        }
        if (metadata.getSSECustomerAlgorithm() != null) {
            elementMetadata.addAttribute("sSECustomerAlgorithm",metadata.getSSECustomerAlgorithm());
        }
        if (metadata.getSSECustomerKeyMd5() != null) {
            elementMetadata.addAttribute("sSECustomerKeyMd5",metadata.getSSECustomerKeyMd5());
        }
        if (metadata.getStorageClass() != null) {
            elementMetadata.addAttribute("storageClass",metadata.getStorageClass());
        }
        if (metadata.getVersionId() != null) {
            elementMetadata.addAttribute("versionId",metadata.getVersionId());
        }
    }
    /**
     * Method building the user metadata fields present inside item fields.
     *
     * @param elementObject Item element.
     * @param metadata The s3 object metadata.
     *
     */
    public void buildElementUserMetadatas(Element elementObject,ObjectMetadata metadata) {
        // Unlike Metadata, the UserMetadata element is added only when the map has entries; each
        // key becomes an attribute name holding its value.
        Map<String,String> userMetadata = metadata.getUserMetadata();
        if (userMetadata.size() > 0) {
            Element elementUserMetadata = elementObject.addElement(USER_METADATA_ELEMENT);
            for (String key : userMetadata.keySet()) {
                elementUserMetadata.addAttribute(key,userMetadata.get(key));
            }
        }
    }
    /**
     * Configuration class
     */
    public static class ConfigurationBean {
        /**
         * Access key id passed with secretKey to BasicAWSCredentials on every buildClient call.
         */
        @AdapterParameter(
            dataType = AdapterParameterDataType.INTEGER,
            displayName = "keyId",
            description = "AWS Access Key Id",
            optional = false
        )
        private String keyId;

        @AdapterParameter(
            dataType = AdapterParameterDataType.PASSWORD,
            displayName = "secretKey",
            description = "AWS Secret Access Key",
            optional = false
        )
        private String secretKey;

        /**
         * Passed to withRegion as a region name string each time the client is built.
         */
        @AdapterParameter(
            dataType = AdapterParameterDataType.INTEGER,
            displayName = "region",
            description = "Region",
            optional = false
        )
        private String region;

        /**
         * Optional here, but required by every operation that calls checkEmptyDomain; Select and
         * ListDomain never read it.
         */
        @AdapterParameter(
            dataType = AdapterParameterDataType.STRING,
            displayName = "domain",
            description = "Domain Name. The domain is identified by unique key (name)." +
            			  "The name must be between 3 and 255 characters and can contain" +
            			  " the following characters: a-z, A-Z, 0-9, '_', '-', and '.'.",
            optional = true
        )
        private String domain;

        /**
         * Read only by GetItem and DeleteItem, both of which reject a null or empty value.
         */
        @AdapterParameter(
            dataType = AdapterParameterDataType.STRING,
            displayName = "itemName",
            description = "Item Name. Represented by rows, items represent individual objects that " +
            			  "contain one or more attribute name-value pairs.",
            optional = true
        )
        private String itemName;

        /**
         * Used as the replace flag on every ReplaceableAttribute built by Put, BatchPutAttributes
         * and StoreAmazonS3ObjectMetadata.
         */
        @AdapterParameter(
            dataType = AdapterParameterDataType.BOOLEAN,
            displayName = "replaceExistingAttributes",
            description = "If checked, existing item attributes with the same name will be overwritten, " +
            			  "instead of adding new values to the current ones. Default value is unchecked",
            optional = true,
            defaultValue ="false"
        )
        private Boolean replaceExistingAttributes;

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

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public Boolean getReplaceExistingAttributes() {
			return replaceExistingAttributes;
		}

		public void setReplaceExistingAttributes(Boolean replaceExistingAttributes) {
			this.replaceExistingAttributes = replaceExistingAttributes;
		}
    }
}
