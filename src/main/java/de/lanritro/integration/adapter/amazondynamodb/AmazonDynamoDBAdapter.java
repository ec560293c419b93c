/*
 * Exposes DynamoDB table, item, query and auto-scaling actions as adapter operations that take and
 * return X4Document values. Credentials, region, table name, key names, key types and capacity
 * settings come from one ConfigurationBean, while item contents, batch keys and query expressions
 * come from the root element's direct children in the input. Every public do operation first
 * rebuilds the DynamoDB client from the bean, most then check the bean fields they need, and a
 * private worker converts XML children into SDK attribute maps, calls the client and, for reads,
 * turns returned attribute maps back into Result, Item and Attribute elements. Caught failures go
 * through returnErrorDocument, which uses the Status stored by init, so init must run before any
 * operation.
 */
package de.lanritro.integration.adapter.amazondynamodb;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.applicationautoscaling.AWSApplicationAutoScalingClient;
import com.amazonaws.services.applicationautoscaling.AWSApplicationAutoScalingClientBuilder;
import com.amazonaws.services.applicationautoscaling.model.DeleteScalingPolicyRequest;
import com.amazonaws.services.applicationautoscaling.model.DeregisterScalableTargetRequest;
import com.amazonaws.services.applicationautoscaling.model.MetricType;
import com.amazonaws.services.applicationautoscaling.model.PolicyType;
import com.amazonaws.services.applicationautoscaling.model.PredefinedMetricSpecification;
import com.amazonaws.services.applicationautoscaling.model.PutScalingPolicyRequest;
import com.amazonaws.services.applicationautoscaling.model.RegisterScalableTargetRequest;
import com.amazonaws.services.applicationautoscaling.model.ScalableDimension;
import com.amazonaws.services.applicationautoscaling.model.ServiceNamespace;
import com.amazonaws.services.applicationautoscaling.model.TargetTrackingScalingPolicyConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.ItemCollection;
import com.amazonaws.services.dynamodbv2.document.QueryOutcome;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.TableCollection;
import com.amazonaws.services.dynamodbv2.document.internal.IteratorSupport;
import com.amazonaws.services.dynamodbv2.document.spec.QuerySpec;
import com.amazonaws.services.dynamodbv2.document.utils.ValueMap;
import com.amazonaws.services.dynamodbv2.model.AmazonDynamoDBException;
import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.CreateTableResult;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteTableResult;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.model.TableStatus;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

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
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance holds three pieces of state that every operation reads or replaces: the bean with
 * the adapter parameters, the Status given to init, and the DynamoDB client that buildClient
 * recreates at the start of each operation.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "Amazon S3 DynamoDB Connector",
        category = "Big Data",
        description = "Use Amazon S3 DynamoDB Connector",
        configurationBeanClass = AmazonDynamoDBAdapter.ConfigurationBean.class,
        version = "1.0.0"
)
@AdapterIcon(icon16 = "/awsIcons/dynamoDB/dynamoDB-16.png", icon24 = "/awsIcons/dynamoDB/dynamoDB-24.png",
        icon32 = "/awsIcons/dynamoDB/dynamoDB-32.png", icon48 = "/awsIcons/dynamoDB/dynamoDB-48.png")
public class AmazonDynamoDBAdapter implements Adapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(AmazonDynamoDBAdapter.class); //NOSONAR
    /**
     * Input attribute that carries the sort key value of one key in BatchGetMultipleItems; it
     * differs from SORTKEY, which names the attribute written on output Item elements.
     */
    private static final String SORTED_KEY = "sortedKey";
    private static final String SINGLE_ELEMENT_OPERATION_MSG = "This operation is suitable for only one input item.";
    private static final String TABLE_NAME_AND_PARTITION_KEY_REQUIRED = "Table Name and Partition Key are required Parameters";
    private static final String UNPROCESSED_ITEMS = "There are items that have not been processed";
    private static final String MORE_THAN_ONE_PUT_MSG = "This operation is suitable for more than one input items. If only one item needs to be put, PutItem operation can be used.";
    private static final String MORE_THAN_ONE_DELETE_MSG = "This operation is suitable for more than one input items. If only one item needs to be deleted, DeleteItem operation can be used.";
    private static final String ONLY_ONE_ITEM_PUT_MSG = "This operation is suitable for only one input item. If more than one items needs to be put, batchPutMultipleItems operation can be used.";

    /**
     * Attribute on each QueryParameters child giving the placeholder the expressions refer to,
     * such as ":id"; it becomes the key in the query's ValueMap.
     */
    private static final String ALIAS = "alias";
    private static final String INVALID_XML_ELEMENT_FOR_THIS_OPERATION_MSG = "This xml element is not valid for this operation";
    private static final String PARTITION_KEY_IS_MANDATORY_MSG = "PartitionKey is mandatory";
    /**
     * Names of the root children that getQuerySpecObject recognises; any other child name is
     * logged and skipped.
     */
    private static final String QUERY_PARAMETERS = "QueryParameters";
    private static final String OTHER_FILTERS = "OtherFilters";
    private static final String KEY_CONDITION = "KeyCondition";
    private static final String ATTRIBUTE = "Attribute";
    private static final String HAS_MORE_PAGES = "hasMorePages";
    /**
     * Compared exactly with the bean's scalableType; any other value, including a different letter
     * case, selects write capacity.
     */
    private static final String READ_CAPACITY = "ReadCapacity";
    private static final String TABLE_NAME_REQUIRED_MSG = "Table Name is required Parameter";

    /**
     * Attribute names read from every item child element in the input: name is the DynamoDB
     * attribute name, value its text and type one of the codes below.
     */
    private static final String VALUE = "value";
    private static final String NAME = "name";
    private static final String TYPE = "type";

    /**
     * Names used in output documents: one Result root, one Item per returned item, and key names
     * and values as Item attributes.
     */
    private static final String RESULT = "Result";
    private static final String ITEM = "Item";
    private static final String PARTITIONKEY = "partitionKey";
    private static final String PARTITIONKEYVALUE = "partitionKeyValue";
    private static final String SORTKEY = "SortKey";
    private static final String SORTKEYVALUE = "SortKeyValue";
    private static final String ITEMATTRIBUTE = "Attribute";
    /**
     * Type codes matched case-sensitively against the input "type" attribute; N, S and B are the
     * DynamoDB scalar codes, and any unknown code falls back to string handling.
     */
    private static final String NUMBER = "N";
    private static final String STRING = "S";
    private static final String BINARY = "B";
    private static final String BOOLEAN = "BOOL";
    private static final String LIST = "LIST";
    private static final String MAP = "MAP";

    /**
     * Single-letter codes as they appear in the text of AttributeValue.toString, used by
     * checkAttributeType to spot nested lists and maps in read results.
     */
    private static final String LIST_DATATYPE = "L";
    private static final String MAP_DATATYPE = "M";
    /**
     * PUT and DELETE both select the batch request kind and are compared with the upper-cased
     * action attribute in fillUpdateItemValueMap.
     */
    private static final String DELETE = "DELETE";
    private static final String PUT = "PUT";
    private static final String ACTION = "action";
    /**
     * Prefix of the auto-scaling resource id, so a table named Orders becomes "table/Orders".
     */
    private static final String TABLE_TYPE = "table/";
    /**
     * One fixed policy name shared by putScalingPolicy and deleteScalingPolicy, which is how
     * DisableAutoScaling finds the policy that EnableAutoScaling created.
     */
    private static final String POLICYNAME = "AWSApplicationAutoscalingDynamoDBTablePolicy";
    /**
     * BatchWriteItem accepts at most 25 put or delete requests per call, so larger inputs are
     * split into chunks of this size.
     */
    private static final int MAX_BATCH_WRITE_ITEMS = 25;
    /**
     * A CharsetEncoder keeps coding state and must not be shared between threads, so each thread
     * gets its own instance.
     */
    private static final ThreadLocal<CharsetEncoder> UTF8_CHARSET_ENCODER = ThreadLocal.withInitial(() -> Charset.forName("UTF-8").newEncoder());

    /**
     * The same instance is returned by getConfigurationBean, so whatever values are set on it are
     * what every operation reads.
     */
    private final ConfigurationBean config = new ConfigurationBean(); //NOSONAR
    /**
     * Set only by init; error and warning helpers call methods on it, so it must be set before any
     * operation runs.
     */
    private Status status;
    /**
     * Replaced by buildClient at the start of each operation and shut down and set to null by
     * shutdownClient.
     */
    private AmazonDynamoDB amazonDynamoDB;

    
    /**
     * Table name and partition key must be set; the auto-scaling fields are checked only when
     * autoScaling is on, so a table can be created without them. Any exception, such as
     * IllegalArgumentException from ScalarAttributeType.fromValue for an unknown key type, is
     * turned into an error document.
     */
    @AdapterOperation(name = "CreateTable")
    public X4Document doCreateTable(X4Document input) {

        // Replaces any client left from an earlier operation with one built from the current bean
        // values.
        buildClient();

        if(requiredTableName() || requiredPartitionKey())
            return returnErrorDocument(TABLE_NAME_AND_PARTITION_KEY_REQUIRED);

        if(config.isAutoScaling() && requiredAutoScalingParameters())
            return returnErrorDocument("AutoScaling parameter is Set, all Scaling Parameters are required. Please inform all the missed parameters");

        try {
            return createTable(input);
        } catch (Exception e) {
            return returnErrorDocument(e.getMessage());
        }

    }

    /**
     * Requires the partition key name as well, although updateTable uses only the table name and
     * both capacity values. Exceptions other than AmazonDynamoDBException and InterruptedException
     * propagate to the caller.
     */
    @AdapterOperation(name ="UpdateTable")
    public X4Document doUpdateTable(X4Document input) {

        buildClient();

        if(requiredTableName() || requiredPartitionKey())
            return returnErrorDocument(TABLE_NAME_AND_PARTITION_KEY_REQUIRED);

        // Both capacities are needed because the ProvisionedThroughput sent in updateTable sets
        // read and write together.
        if(requiredCapacityUnits())
            return returnErrorDocument("Read and Write CapacityUnits must be informed.");

        try {
            return updateTable(input);
        } catch (AmazonDynamoDBException | InterruptedException e) {
            return returnErrorDocument(e.getMessage());
        }
    }

    /**
     * Every auto-scaling field must be set, with zero counting as unset for the int fields; on
     * success the input is returned unchanged.
     */
    @AdapterOperation(name = "EnableAutoScaling")
    public X4Document doEnableAutoScaling(X4Document input) {
        buildClient();

        if(requiredTableName())
            return returnErrorDocument(TABLE_NAME_REQUIRED_MSG);

        if(requiredAutoScalingParameters())
            return returnErrorDocument("All Scaling Parameters are required for EnableAutoScaling operation. Please inform all the missed parameters");

        try {
            enableAutoScaling();
        } catch (Exception e) {
            return returnErrorDocument(e.getMessage());
        }
        return input;
    }

    /**
     * Only table name and scalable type are needed, because the delete and deregister requests are
     * built from the resource id, the dimension and the fixed policy name.
     */
    @AdapterOperation(name = "DisableAutoScaling")
    public X4Document doDisableAutoScaling(X4Document input) {
        buildClient();

        if(requiredTableName())
            return returnErrorDocument(TABLE_NAME_REQUIRED_MSG);

        if(Strings.isNullOrEmpty(config.getScalableType()))
            return returnErrorDocument("Scalable Type Parameter is required for DisableAutoScaling operation. Please inform all the missed parameters");

        try {
            disableAutoScaling();
        } catch (Exception e) {
            return returnErrorDocument(e.getMessage());
        }
        return input;
    }

    /**
     * The input is not read; the result is a Result element with one child element per table,
     * named after the table.
     */
    @AdapterOperation(name = "ListTable")
    public X4Document doListTable(X4Document input){
        buildClient();
        try {
            return X4DocumentFactory.createX4Document(listTable(input));
        } catch (AmazonDynamoDBException e) {
            return returnErrorDocument(e.getErrorMessage());
        }
    }

    /**
     * The single item is read from the input's root children and written with PutItem; errors come
     * back as error documents.
     */
    @AdapterOperation(name = "PutItem")
    public X4Document doPutItem(X4Document input) {
        buildClient();

        if(requiredTableName())
            return returnErrorDocument(TABLE_NAME_REQUIRED_MSG);

        try {
            return putItem(input);
        } catch (DocumentException e) {
            return returnErrorDocument(e.getMessage());
        } catch (AmazonDynamoDBException e) {
            return returnErrorDocument(e.getErrorMessage());
        }
    }

    /**
     * Shares batchWriteMultipleItems with BatchDeleteMultipleItems; the PUT string makes each
     * child a PutRequest.
     */
    @AdapterOperation(name = "BatchPutMultipleItems")
    public X4Document doBatchPutMultipleItems(X4Document input) {
        buildClient();

        if(requiredTableName())
            return returnErrorDocument(TABLE_NAME_REQUIRED_MSG);

        try {
            return batchWriteMultipleItems(input, PUT);
        } catch (DocumentException e) {
            return returnErrorDocument(e.getMessage());
        } catch (AmazonDynamoDBException e) {
            return returnErrorDocument(e.getErrorMessage());
        }
    }

    /**
     * Same worker as BatchPutMultipleItems; the DELETE string makes each child a DeleteRequest
     * built from its attributes.
     */
    @AdapterOperation(name = "BatchDeleteMultipleItems")
    public X4Document doBatchDeleteMultipleItems(X4Document input) {
        buildClient();

        if(requiredTableName())
            return returnErrorDocument(TABLE_NAME_REQUIRED_MSG);

        try {
            return batchWriteMultipleItems(input, DELETE);
        } catch (DocumentException e) {
            return returnErrorDocument(e.getMessage());
        } catch (AmazonDynamoDBException e) {
            return returnErrorDocument(e.getErrorMessage());
        }
    }

    /**
     * The key comes from the bean's partition and sort settings, the changes from the single root
     * child. There is no table-name check here, and parsing or service failures are thrown to the
     * caller rather than turned into error documents.
     */
    @AdapterOperation(name = "UpdateItem")
    public X4Document doUpdateItem(X4Document input) throws AmazonDynamoDBException, DocumentException {

        buildClient();

        List<Element> mainElements = getMainElements(input);

        // Zero or more than one root child is rejected, since one UpdateItemRequest targets one
        // key.
        if(mainElements.size() != 1)
            return returnErrorDocument(SINGLE_ELEMENT_OPERATION_MSG);


        Element singleElement = mainElements.get(0);

        UpdateItemRequest updateItemRequest = new UpdateItemRequest(config.getTableName(), getPrimaryKey(), fillUpdateItemValueMap(singleElement));

        UpdateItemResult updateItemResult = amazonDynamoDB.updateItem(updateItemRequest);

        // A non-empty attribute map in the result is treated as a failure and reported as an error
        // document.
        if(updateItemResult.getAttributes() != null && !updateItemResult.getAttributes().isEmpty())
            return returnErrorDocument("Item not processed successfully");

        LOGGER.info("Update operation completed successfully");
        return input;
    }

    /**
     * The input is not read; partition key name and value come from the bean, and the sort key is
     * added only when both its name and value are set.
     */
    @AdapterOperation(name ="GetItem")
    public X4Document doGetItem(X4Document input) {

        buildClient();

        if(partitionKeyOrValueMissing())
            return returnErrorDocument("Partition Key and Partition Key Value are required parameters for this operation");

        try {
            return getItem();
        } catch (AmazonDynamoDBException e) {
            return returnErrorDocument(e.getErrorMessage());
        }

    }

    /**
     * The keys come from the input's root children, while the key names and types come from the
     * bean.
     */
    @AdapterOperation(name ="BatchGetMultipleItems")
    public X4Document doBatchGetMultipleItems(X4Document input) {
        buildClient();

        if(requiredTableName())
            return returnErrorDocument(TABLE_NAME_REQUIRED_MSG);

        try {
            return batchGetMultipleItems(input);
        } catch (DocumentException e) {
            return returnErrorDocument(e.getMessage());
        } catch (AmazonDynamoDBException e) {
            return returnErrorDocument(e.getErrorMessage());
        }
    }

    /**
     * Each root child gives one key: its partitionKey attribute and, when present, its sortedKey
     * attribute, converted with the bean's partition and sort types. For example,
     * partitionKey="42" and sortedKey="a" with types N and S give the key {pk: N 42, sk: S a}. All
     * keys go into one request for the configured table.
     */
    private X4Document batchGetMultipleItems(X4Document input) throws DocumentException {
        Document document = DocumentFactory.getInstance().createDocument();
        Element listItemElement = DocumentFactory.getInstance().createElement(RESULT);
        BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();
        KeysAndAttributes keysAndAttributes = new KeysAndAttributes();

        List<Element> mainElements = getMainElements(input);

        Collection<Map<String, AttributeValue>> keysCollection =new ArrayList<>();
        mainElements.forEach(element -> {
            Map<String, AttributeValue> itemKeys = new HashMap<>();
            String partitionKeyValue = element.attributeValue(PARTITIONKEY);
            String sortedKeyValue = element.attributeValue(SORTED_KEY);

            itemKeys.put(config.getPartitionKey(), getAttributeValue(partitionKeyValue, config.getPartitionType()));

            // The sort key is added only when the attribute is present and non-empty, so tables
            // with only a partition key work.
            if(!StringUtils.isEmpty(sortedKeyValue)){
                itemKeys.put(config.getSortKey(), getAttributeValue(sortedKeyValue, config.getSortType()));
            }
            keysCollection.add(itemKeys);
        });

        keysAndAttributes.withKeys(keysCollection);

        batchGetItemRequest.addRequestItemsEntry(config.getTableName(), keysAndAttributes);

        BatchGetItemResult batchGetItemsResult = amazonDynamoDB.batchGetItem(batchGetItemRequest);

        return getBatchGetItemResult(document, listItemElement, batchGetItemsResult);
    }

    /**
     * Maps key text to an AttributeValue by type: N keeps the text as a number, B encodes it as
     * UTF-8 bytes, anything else becomes a string. It returns null when the text cannot be
     * encoded, such as an unpaired surrogate, and a null type makes the string switch throw
     * NullPointerException.
     */
    private AttributeValue getAttributeValue(String keyValue, String type) {
        AttributeValue attributeValue = new AttributeValue();
        try {
            switch (type){
                case NUMBER:
                    attributeValue.withN(keyValue);
                    break;
                case BINARY:
                    // CharsetEncoder.encode(CharBuffer) resets the encoder and returns a new
                    // buffer, so reusing the thread's encoder carries no state between calls.
                    attributeValue.withB(UTF8_CHARSET_ENCODER.get().encode(CharBuffer.wrap(keyValue)));
                    break;
                default:
                    attributeValue.withS(keyValue);
                    break;
            }
        } catch (CharacterCodingException e) {
            return null;
        }
        return attributeValue;
    }

    /**
     * Only the responses for the configured table are read; each returned attribute map becomes
     * one Item under the Result element.
     */
    private X4Document getBatchGetItemResult(Document document, Element listItemElement, BatchGetItemResult batchGetItemsResult) {
        List<Map<String,AttributeValue>> items = batchGetItemsResult.getResponses().get(config.getTableName());
        items.forEach(item -> listItemElement.add(buildGetItemOutputXMLDocument(item)));
        document.add(listItemElement);
        return X4DocumentFactory.createX4Document(document);
    }

    /**
     * One operation deletes either an item or the whole table; delete chooses between them from
     * the bean's fields.
     */
    @AdapterOperation(name = "Delete")
    public X4Document doDelete(X4Document input) {

        buildClient();

        if(requiredTableName())
            return returnErrorDocument(TABLE_NAME_REQUIRED_MSG);

        try {
            return delete(input);
        } catch (AmazonDynamoDBException e) {
            return returnErrorDocument(e.getErrorMessage());
        }

    }

    /**
     * IllegalArgumentException covers an empty KeyCondition and, through its subclass
     * NumberFormatException, number values in QueryParameters that fail to parse.
     */
    @AdapterOperation(name = "Query")
    public X4Document doQuery(X4Document input) {
        buildClient();

        if(requiredTableName())
            return returnErrorDocument(TABLE_NAME_REQUIRED_MSG);
        try {
            // Table.query is lazy and fetches result pages while the collection is iterated, so
            // service errors can surface inside getDocumentWithQueryResults, which still runs
            // inside this try.
            DynamoDB dynamoDB = new DynamoDB(amazonDynamoDB);
            Table table = dynamoDB.getTable(config.getTableName());
            ItemCollection<QueryOutcome> items = table.query(getQuerySpecObject(input));

            return getDocumentWithQueryResults(items);
        } catch (AmazonDynamoDBException | DocumentException | IllegalArgumentException e) {
            return returnErrorDocument(e.getMessage());
        }
    }

    /**
     * Builds one Result element with one Item child per query result.
     */
    private X4Document getDocumentWithQueryResults(ItemCollection<QueryOutcome> items) {
        Document document = DocumentFactory.getInstance().createDocument();
        Element listItemElement = DocumentFactory.getInstance().createElement(RESULT);
        // Taken from the collection's last low-level result at this moment, before the loop below
        // has pulled any page.
        listItemElement.addAttribute(HAS_MORE_PAGES, Boolean.toString(items.getLastLowLevelResult() != null));
        IteratorSupport<Item, QueryOutcome> iterator = items.iterator();

        // Iterating the collection requests further pages from the service as needed, so items
        // from every page end up under Result.
        while(iterator.hasNext())
            listItemElement.add(getQueryResultItemElement(iterator));

        document.add(listItemElement);
        return X4DocumentFactory.createX4Document(document);
    }

    /**
     * Advances the iterator by one, so the caller must have checked hasNext. Values are written
     * with toString, so their types are lost; a number attribute, for example, appears as its
     * BigDecimal text.
     */
    private Element getQueryResultItemElement(IteratorSupport<Item, QueryOutcome> iterator) {
        Element itemElement = DocumentFactory.getInstance().createElement(ITEM);
        Item item = iterator.next();
        Map<String, Object> itemAttributeTypes = item.asMap();
        itemAttributeTypes.forEach((key, value) -> {
            Element attributeElement = DocumentFactory.getInstance().createElement(ATTRIBUTE);
            attributeElement.addAttribute(NAME, key);
            attributeElement.addAttribute(VALUE, value.toString());
            itemElement.add(attributeElement);
        });

        return itemElement;
    }

    /**
     * Each recognised root child sets one part of the spec; if a name repeats, the later child
     * replaces the earlier setting. Consistent read comes from the bean.
     */
    private QuerySpec getQuerySpecObject(X4Document input) throws DocumentException {
        QuerySpec spec = new QuerySpec().withConsistentRead(config.isConsistentRead());

        getMainElements(input).forEach(element -> {
                    // An empty KeyCondition element is rejected with IllegalArgumentException,
                    // which doQuery turns into an error document.
                    if(element.getName().equals(KEY_CONDITION) && element.getText() != null){
                        String keyConditionExpression = element.getText();
                        if(StringUtils.isEmpty(keyConditionExpression))
                            throw new IllegalArgumentException(PARTITION_KEY_IS_MANDATORY_MSG);
                        spec.withKeyConditionExpression(keyConditionExpression);
                    }
                    else if(element.getName().equals(OTHER_FILTERS) && element.getText() != null) {
                        spec.withFilterExpression(element.getText());
                    }
                    else if(element.getName().equals(QUERY_PARAMETERS)) {
                        ValueMap valueMap = getValueMap(element);
                        spec.withValueMap(valueMap);
                    }
                    else {
                        LOGGER.warn(INVALID_XML_ELEMENT_FOR_THIS_OPERATION_MSG);
                    }
                }
        );

        return spec;
    }

    /**
     * Collects every child of the QueryParameters element into one ValueMap, with the alias of
     * each child as its key.
     */
    private ValueMap getValueMap(Element element) {
        ValueMap valueMap = new ValueMap();
        List<Element> parametersElements = element.elements();
        parametersElements.forEach(parameterElement ->
                fillValueMapWithParameters(valueMap, parameterElement)
        );
        return valueMap;
    }

    /**
     * The alias, value and type attributes are all required; a missing one makes attribute()
     * return null and the call throws NullPointerException.
     */
    private void fillValueMapWithParameters(ValueMap valueMap, Element parameterElement) {
        String parameterAlias = parameterElement.attribute(ALIAS).getStringValue();
        String parameterValue = parameterElement.attribute(VALUE).getStringValue();
        String parameterType = parameterElement.attribute(TYPE).getStringValue();

        switch (parameterType){
            case NUMBER:
                // A value with a comma or dot becomes a BigDecimal with the comma read as a
                // decimal point, so "3,5" gives 3.5; without either it becomes a Long, so "12"
                // gives 12.
                if(parameterValue.contains(",") || parameterValue.contains("."))
                    valueMap.withNumber(parameterAlias, new BigDecimal(parameterValue.replace(',', '.')));
                else
                    valueMap.withNumber(parameterAlias, Long.valueOf(parameterValue));
                break;
            case BOOLEAN:
                // Boolean.valueOf gives true only for "true" in any letter case; every other text,
                // including "1", gives false.
                valueMap.withBoolean(parameterAlias, Boolean.valueOf(parameterValue));
                break;
            default:
                valueMap.withString(parameterAlias, parameterValue);
                break;
        }
    }

    /**
     * Shuts down any earlier client before building a new one with static credentials and the
     * bean's region.
     */
    public void buildClient() {
        shutdownClient();
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(config.getKeyId(), config.getSecretKey());

        amazonDynamoDB = AmazonDynamoDBClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .withRegion(config.getRegion())
                .build();
    }

    /**
     * Builds key schema and attribute definitions from the bean, uses 10 read and write units when
     * capacities are unset, and waits for ACTIVE before it turns on auto-scaling.
     */
    private X4Document createTable(X4Document input) throws Exception {

            CreateTableRequest request = new CreateTableRequest()
                    .withTableName(config.getTableName())
                    .withAttributeDefinitions(createAttributeDefinition())
                    .withKeySchema(createKeySchema())
                    .withProvisionedThroughput(new ProvisionedThroughput()
                            .withReadCapacityUnits(readCapacitybyParamOrbyDefault())
                            .withWriteCapacityUnits(writeCapacitybyParamOrbyDefault()));

            CreateTableResult tableResult = amazonDynamoDB.createTable(request);

            String tableStatus = tableResult.getTableDescription().getTableStatus();
            // Calls describeTable again and again with no pause until the status reads ACTIVE;
            // TableStatus.valueOf throws IllegalArgumentException for status text it does not
            // know.
            while(!TableStatus.ACTIVE.equals(TableStatus.valueOf(tableStatus))){
                tableStatus = getTableStatus();
            }

            // Runs only after the wait, so the table that the scalable target names already
            // reports ACTIVE.
            if(config.isAutoScaling())
                enableAutoScaling();
        return input;
    }

    /**
     * An unset capacity, a null Long, falls back to 10 units; an explicit value, even 0, is passed
     * through unchanged.
     */
    private long writeCapacitybyParamOrbyDefault() {
        return (config.getWriteCapacityUnits() != null) ? config.getWriteCapacityUnits(): 10L;
    }

    private long readCapacitybyParamOrbyDefault() {
        return (config.getReadCapacityUnits() != null) ? config.getReadCapacityUnits(): 10L;
    }

    /**
     * Throws ResourceNotFoundException once the table no longer exists; deleteTable relies on this
     * to end its wait.
     */
    private String getTableStatus() {
        return amazonDynamoDB.describeTable(config.getTableName()).getTable().getTableStatus();
    }

    /**
     * The partition key is always the HASH key, and a RANGE key is added only when a sort key name
     * is set. This uses the same test as createAttributeDefinition, so every key attribute gets
     * exactly one definition.
     */
    private List<KeySchemaElement> createKeySchema() {
        List<KeySchemaElement> keySchema = new ArrayList<>();
        keySchema.add(new KeySchemaElement()
                .withAttributeName(config.getPartitionKey())
                .withKeyType(KeyType.HASH));

        if(!Strings.isNullOrEmpty(config.getSortKey())){
            keySchema.add(new KeySchemaElement()
                    .withAttributeName(config.getSortKey())
                    .withKeyType(KeyType.RANGE));
        }
        return keySchema;
    }

    /**
     * Defines only the key attributes, typed with ScalarAttributeType.fromValue, which accepts
     * only S, N or B.
     */
    private List<AttributeDefinition> createAttributeDefinition() {
        List<AttributeDefinition> attributeDefinitions = new ArrayList<>();
        attributeDefinitions.add(new AttributeDefinition()
                .withAttributeName(config.getPartitionKey())
                .withAttributeType(ScalarAttributeType.fromValue(config.getPartitionType())));

        if(!Strings.isNullOrEmpty(config.getSortKey())){
            attributeDefinitions.add(new AttributeDefinition()
                    .withAttributeName(config.getSortKey())
                    .withAttributeType(ScalarAttributeType.fromValue(config.getSortType())));
        }
        return attributeDefinitions;
    }

    /**
     * The scalable target is registered before the policy is put, because the policy names the
     * same resource and dimension. The finally block shuts down the client even when a call
     * throws.
     */
    private void enableAutoScaling() throws Exception {
        AWSApplicationAutoScalingClient aaClient = buildAutoScalingClient();
        try {
            defineScalableTarget(aaClient);

            TargetTrackingScalingPolicyConfiguration targetTrackingScalingPolicyConfiguration = configureScalingPolicy();

            putScalingPolicy(aaClient, targetTrackingScalingPolicyConfiguration);
        } finally {
            aaClient.shutdown();
        }
    }

    /**
     * Exact, case-sensitive comparison: "ReadCapacity" gives read units, while "WriteCapacity" or
     * "readcapacity" both give write units.
     */
    private ScalableDimension getScalableDimension() {
        if(config.getScalableType().equals(READ_CAPACITY))
            return ScalableDimension.DynamodbTableReadCapacityUnits;
        else
            return ScalableDimension.DynamodbTableWriteCapacityUnits;
    }

    /**
     * Uses the same test as getScalableDimension, so the policy's metric always matches the
     * dimension registered for the target.
     */
    private MetricType getMetricType() {
        if(config.getScalableType().equals(READ_CAPACITY))
            return MetricType.DynamoDBReadCapacityUtilization;
        else
            return MetricType.DynamoDBWriteCapacityUtilization;
    }

    /**
     * Uses the same static credentials and region as the DynamoDB client; each caller shuts the
     * returned client down when it is done.
     */
    private AWSApplicationAutoScalingClient buildAutoScalingClient() {
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(config.getKeyId(), config.getSecretKey());

        return (AWSApplicationAutoScalingClient) AWSApplicationAutoScalingClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .withRegion(config.getRegion())
                .build();
    }

    /**
     * Registers the table's chosen capacity dimension with the bean's minimum and maximum capacity
     * and role ARN, under resource id "table/" plus the table name.
     */
    private void defineScalableTarget(AWSApplicationAutoScalingClient aaClient) {
        RegisterScalableTargetRequest rstRequest = new RegisterScalableTargetRequest()
                .withServiceNamespace(ServiceNamespace.Dynamodb)
                .withResourceId(TABLE_TYPE + config.getTableName())
                .withScalableDimension(getScalableDimension())
                .withMinCapacity(config.getScalingMinCapacity())
                .withMaxCapacity(config.getScalingMaxCapacity())
                .withRoleARN(config.getArnRole());

        aaClient.registerScalableTarget(rstRequest);
    }

    /**
     * Target tracking on the predefined utilisation metric that matches the scalable type, with
     * the bean's target value and scale-in and scale-out cooldowns.
     */
    private TargetTrackingScalingPolicyConfiguration configureScalingPolicy() {
        return new TargetTrackingScalingPolicyConfiguration()
                .withPredefinedMetricSpecification(
                        new PredefinedMetricSpecification()
                                .withPredefinedMetricType(getMetricType()))
                .withTargetValue(config.getScalingTargetValue())
                .withScaleInCooldown(config.getScalingInCooldown())
                .withScaleOutCooldown(config.getScalingOutCooldown());
    }

    /**
     * The namespace, dimension and resource id must equal those of the registered target for the
     * policy to attach to it.
     */
    private void putScalingPolicy(AWSApplicationAutoScalingClient aaClient, TargetTrackingScalingPolicyConfiguration targetTrackingScalingPolicyConfiguration) {
        PutScalingPolicyRequest pspRequest = new PutScalingPolicyRequest()
                .withServiceNamespace(ServiceNamespace.Dynamodb)
                .withScalableDimension(getScalableDimension())
                .withResourceId(TABLE_TYPE + config.getTableName())
                .withPolicyName(POLICYNAME)
                .withPolicyType(PolicyType.TargetTrackingScaling)
                .withTargetTrackingScalingPolicyConfiguration(targetTrackingScalingPolicyConfiguration);

        aaClient.putScalingPolicy(pspRequest);
    }

    /**
     * Reverses enableAutoScaling: the policy is deleted before the scalable target is
     * deregistered, and the client is shut down in every case.
     */
    private void disableAutoScaling() throws Exception {
        AWSApplicationAutoScalingClient aaClient = buildAutoScalingClient();
        try {
            deleteScalingPolicy(aaClient);

            deleteScalableTarget(aaClient);
        } finally {
            aaClient.shutdown();
        }
    }

    /**
     * Finds the policy by the fixed POLICYNAME and the dimension from scalableType, so the
     * scalable type must match the one used when the policy was enabled.
     */
    private void deleteScalingPolicy(AWSApplicationAutoScalingClient aaClient) {
        DeleteScalingPolicyRequest deleteScalingPolicyRequest = new DeleteScalingPolicyRequest()
                    .withServiceNamespace(ServiceNamespace.Dynamodb)
                    .withScalableDimension(getScalableDimension())
                    .withResourceId(TABLE_TYPE + config.getTableName())
                    .withPolicyName(POLICYNAME);

            aaClient.deleteScalingPolicy(deleteScalingPolicyRequest);
    }

    /**
     * Removes the registration for the same resource id and dimension that defineScalableTarget
     * used.
     */
    private void deleteScalableTarget(AWSApplicationAutoScalingClient aaClient) {
        DeregisterScalableTargetRequest deleteScalableTargetRequest = new DeregisterScalableTargetRequest()
                .withServiceNamespace(ServiceNamespace.Dynamodb)
                .withScalableDimension(getScalableDimension())
                .withResourceId(TABLE_TYPE + config.getTableName());
        aaClient.deregisterScalableTarget(deleteScalableTargetRequest);

    }

    /**
     * Sends both capacities from the bean, then blocks in waitForActive until the table is active
     * again; an interrupt during the wait ends up in doUpdateTable as InterruptedException.
     */
    private X4Document updateTable(X4Document input) throws InterruptedException {

        DynamoDB dynamoDB = new DynamoDB(amazonDynamoDB);

        Table table = dynamoDB.getTable(config.getTableName());

        ProvisionedThroughput provisionedThroughput = new ProvisionedThroughput().withReadCapacityUnits(config.getReadCapacityUnits())
                .withWriteCapacityUnits(config.getWriteCapacityUnits());

        table.updateTable(provisionedThroughput);

        table.waitForActive();

        return input;
    }

    /**
     * The input is not read. Each table name becomes the name of an empty child element under
     * Result, so the names appear as element names rather than as text.
     */
    private Document listTable(X4Document input) {
        Document document = DocumentFactory.getInstance().createDocument();
        Element listItemElement = DocumentFactory.getInstance().createElement(RESULT);

        DynamoDB dynamoDB = new DynamoDB(amazonDynamoDB);

        TableCollection<ListTablesResult> tables = dynamoDB.listTables();

        tables.forEach(temp -> {
            Element tableElement = DocumentFactory.getInstance().createElement(temp.getTableName());
            listItemElement.add(tableElement);
        });

        document.add(listItemElement);

        return document;
    }

    /**
     * Exactly one root child is accepted; zero or two or more give an error document, and the
     * child's subelements become the full item that PutItem writes.
     */
    private X4Document putItem(X4Document input) throws DocumentException, AmazonDynamoDBException {

        List<Element> mainElements = getMainElements(input);

        if(mainElements.size() != 1) {
            return returnErrorDocument(ONLY_ONE_ITEM_PUT_MSG);
        }

        mainElements.forEach(element -> {
            PutItemRequest itemRequest = new PutItemRequest(config.getTableName(), fillItemValueMap(element));
            amazonDynamoDB.putItem(itemRequest);
        });

        return input;
    }

    /**
     * Turns every root child into a put or delete request for the configured table and sends them
     * in chunks of at most 25. For DELETE, the child's attributes form the key, so they should be
     * exactly the table's key attributes.
     */
    private X4Document batchWriteMultipleItems(X4Document input, String operation) throws DocumentException, AmazonDynamoDBException {

        List<Element> mainElements = getMainElements(input);

        // Fewer than two children, including none, are rejected for both operations, pointing
        // single-item callers to PutItem or Delete.
        if(mainElements.size() <= 1) {
            if(DELETE.equals(operation))
                return returnErrorDocument(MORE_THAN_ONE_DELETE_MSG);
            else if(PUT.equals(operation))
                return returnErrorDocument(MORE_THAN_ONE_PUT_MSG);

        }

        BatchWriteItemRequest batchOperations = new BatchWriteItemRequest();
        List<WriteRequest> writeRequestList = new ArrayList<>();

        mainElements.forEach(element -> {

            if(DELETE.equals(operation)){
                writeRequestList.add(new WriteRequest(new DeleteRequest(fillItemValueMap(element))));
            }
            else if(PUT.equals(operation)){
                writeRequestList.add(new WriteRequest(new PutRequest( fillItemValueMap(element))));
            }
        });

        Map<String, List<WriteRequest>> unprocessedItems = new HashMap<>();
        // Sixty requests, for example, become chunks of 25, 25 and 10, so three calls are made.
        // The one request object gets new request items before each call.
        for (List<WriteRequest> writeRequests : Lists.partition(writeRequestList, MAX_BATCH_WRITE_ITEMS)) {
            batchOperations.setRequestItems(Collections.singletonMap(config.getTableName(), writeRequests));
            // The unprocessed map is keyed by table name, so after the loop a non-empty map means
            // at least one chunk returned leftovers. These are not resent; any of them turns the
            // whole call into an error document, although the other chunks were already written.
            unprocessedItems.putAll(amazonDynamoDB.batchWriteItem(batchOperations).getUnprocessedItems());
        }

        if(unprocessedItems.size() > 0){
           return returnErrorDocument(UNPROCESSED_ITEMS);
        }

        LOGGER.info("Batch operation completed successfully");

        return input;
    }

    /**
     * Each child needs name and type attributes, and a value attribute unless its type is LIST or
     * MAP, whose children are read recursively. A repeated name keeps the last value. For example,
     * name="tags" type="LIST" with two children of type S, valued a and b, gives tags: L [S a, S
     * b].
     */
    private Map<String, AttributeValue> fillItemValueMap(Element element) {
        Map<String, AttributeValue> itemValues = new HashMap<>();
        List<Element> itemElements = element.elements();

        itemElements.forEach(subElement -> {
            switch (subElement.attribute(TYPE).getStringValue()){
                case NUMBER:
                    itemValues.put(subElement.attribute(NAME).getStringValue(), new AttributeValue().withN(subElement.attribute(VALUE).getStringValue()));
                    break;
                case BINARY:
                    itemValues.put(subElement.attribute(NAME).getStringValue(), new AttributeValue().withB(ByteBuffer.wrap(subElement.attribute(VALUE).getStringValue().getBytes(Charsets.UTF_8))));
                    break;
                case BOOLEAN:
                	// BOOL is true only when value equals "true" in any letter case; any other
                	// text gives false.
                	itemValues.put(subElement.attribute(NAME).getStringValue(), new AttributeValue().withBOOL(subElement.attribute(VALUE).getStringValue().equalsIgnoreCase(Boolean.TRUE.toString())));
                    break;
                case LIST:
                    itemValues.put(subElement.attribute(NAME).getStringValue(), new AttributeValue().withL(fillItemValueList(subElement)));
                    break;
                case MAP:
                    itemValues.put(subElement.attribute(NAME).getStringValue(), new AttributeValue().withM(fillItemValueMap(subElement)));
                    break;
                default:
                    itemValues.put(subElement.attribute(NAME).getStringValue(), new AttributeValue().withS(subElement.attribute(VALUE).getStringValue()));
                    break;
            }
        });
        return itemValues;
    }

    /**
     * Each child needs an action attribute that, once upper-cased, names an AttributeAction (PUT,
     * ADD or DELETE); any other text makes valueOf throw IllegalArgumentException. PUT stores the
     * typed value, DELETE sends no value so the whole attribute is removed, and ADD keeps the
     * value built above, so action="add" type="N" value="1" adds 1 to a number attribute.
     */
    private Map<String, AttributeValueUpdate> fillUpdateItemValueMap(Element element) {
        Map<String, AttributeValueUpdate> itemValues = new HashMap<>();
        List<Element> itemElements = element.elements();

        itemElements.forEach(subElement -> {
            String action = subElement.attribute(ACTION).getStringValue().toUpperCase();
            AttributeValueUpdate attributeValueUpdate = new AttributeValueUpdate();
            attributeValueUpdate.setAction(AttributeAction.valueOf(action));

            switch (subElement.attribute(TYPE).getStringValue()){
                case NUMBER:
                    attributeValueUpdate.setValue(new AttributeValue().withN(subElement.attribute(VALUE).getStringValue()));
                    break;
                case BINARY:
                    attributeValueUpdate.setValue(new AttributeValue().withB(ByteBuffer.wrap(subElement.attribute(VALUE).getStringValue().getBytes(Charsets.UTF_8))));
                    break;
                case BOOLEAN:
                    attributeValueUpdate.setValue(new AttributeValue().withBOOL(subElement.attribute(VALUE).getStringValue().equalsIgnoreCase(Boolean.TRUE.toString())));
                    break;
                case LIST:
                    attributeValueUpdate.setValue(new AttributeValue().withL(fillItemValueList(subElement)));
                    break;
                case MAP:
                    attributeValueUpdate.setValue(new AttributeValue().withM(fillItemValueMap(subElement)));
                    break;
                default:
                    attributeValueUpdate.setValue(new AttributeValue().withS(subElement.attribute(VALUE).getStringValue()));
                    break;
            }

            // PUT and DELETE replace the entry built above with a fresh one; only ADD uses
            // attributeValueUpdate as it stands.
            if(PUT.equals(action)) {
                itemValues.put(subElement.attribute(NAME).getStringValue(), new AttributeValueUpdate().withAction(AttributeAction.PUT).withValue(getAttributeValue(subElement.attribute(TYPE).getStringValue(), subElement)));
            } else if( DELETE.equals(action)) {
                itemValues.put(subElement.attribute(NAME).getStringValue(), new AttributeValueUpdate().withAction(AttributeAction.DELETE));
            } else {
                itemValues.put(subElement.attribute(NAME).getStringValue(), attributeValueUpdate);
            }
        });
        return itemValues;
    }

    /**
     * The same type mapping as fillItemValueMap, applied to one element; LIST and MAP read the
     * element's children.
     */
    private AttributeValue getAttributeValue(String dataType, Element subElement) {
        AttributeValue attributeValue = new AttributeValue();
        switch (dataType) {
            case NUMBER:
                attributeValue.withN(subElement.attribute(VALUE).getStringValue());
                break;
            case BINARY:
                attributeValue.withB(ByteBuffer.wrap(subElement.attribute(VALUE).getStringValue().getBytes(Charsets.UTF_8)));
                break;
            case BOOLEAN:
                attributeValue.withBOOL(subElement.attribute(VALUE).getStringValue().equalsIgnoreCase(Boolean.TRUE.toString()));
                break;
            case LIST:
                attributeValue.withL(fillItemValueList(subElement));
                break;
            case MAP:
                attributeValue.withM(fillItemValueMap(subElement));
                break;
            default:
                attributeValue.withS(subElement.attribute(VALUE).getStringValue());
                break;
        }
        return attributeValue;
    }

    /**
     * List members keep their document order; their name attributes are not read, but each member
     * still needs a type and, for scalars, a value.
     */
    private List<AttributeValue> fillItemValueList(Element element) {
        List<AttributeValue> itemValues = new ArrayList<>();
        List<Element> itemElements = element.elements();

        itemElements.forEach(subElement -> {

            switch (subElement.attribute(TYPE).getStringValue()){

                case NUMBER:
                    itemValues.add(new AttributeValue().withN(subElement.attribute(VALUE).getStringValue()));
                    break;
                case BINARY:
                    itemValues.add(new AttributeValue().withB(ByteBuffer.wrap(subElement.attribute(VALUE).getStringValue().getBytes(Charsets.UTF_8))));
                    break;
                case BOOLEAN:
                	itemValues.add(new AttributeValue().withBOOL(Boolean.valueOf(subElement.attribute(VALUE).getStringValue().equalsIgnoreCase(Boolean.TRUE.toString()))));
                    break;
                case LIST:
                    itemValues.add(new AttributeValue().withL(fillItemValueList(subElement)));
                    break;
                case MAP:
                    itemValues.add(new AttributeValue().withM(fillItemValueMap(subElement)));
                    break;
                default:
                    itemValues.add(new AttributeValue().withS(subElement.attribute(VALUE).getStringValue()));
                    break;
            }

        });
        return itemValues;
    }

    /**
     * The key comes only from the bean. The Result always holds exactly one Item; when nothing is
     * found, the returned map is null and the Item carries an explanatory text instead.
     */
    private X4Document getItem() {

        GetItemRequest request = new GetItemRequest().withKey(getPrimaryKey()).withTableName(config.getTableName());

        Map<String, AttributeValue> itemsMap = amazonDynamoDB.getItem(request).getItem();

        Document document = DocumentFactory.getInstance().createDocument();
        Element listItemElement = DocumentFactory.getInstance().createElement(RESULT);
        listItemElement.add(buildGetItemOutputXMLDocument(itemsMap));
        document.add(listItemElement);

        return X4DocumentFactory.createX4Document(document);
    }

    /**
     * With both table name and partition key set, one item is deleted; otherwise the table is
     * deleted. Because doDelete already requires a table name, leaving the partition key empty
     * deletes the whole table.
     */
    private X4Document delete(X4Document input) throws AmazonDynamoDBException {

        if(!requiredTableName() && !requiredPartitionKey())
            return deleteItem(input);
        else
            return deleteTable(input);
    }

    /**
     * Needs the partition key value as well; a missing item is not an error but sets the status to
     * 0 with a warning and returns the input.
     */
    private X4Document deleteItem(X4Document input) {

        if(!partitionKeyOrValueMissing()) {

            // getPrimaryKey builds the key from the bean on every call, so this request and the
            // lookup below use equal keys.
            DeleteItemRequest deleteItemRequest = new DeleteItemRequest().withKey(getPrimaryKey()).withTableName(config.getTableName());

            // Look the item up first so a missing item can be reported
            GetItemRequest request = new GetItemRequest().withKey(getPrimaryKey()).withTableName(config.getTableName());
            if (amazonDynamoDB.getItem(request).getItem() != null) {
                amazonDynamoDB.deleteItem(deleteItemRequest);
            } else {
                setStatusZero("Item: (" + config.getPartitionKeyValue() + ") do not exist");
                return input;
            }

            return input;
        }
        else
            return returnErrorDocument("Partition Key Value is required for this operation");
    }

    /**
     * Returns the input on every path. A table that was already missing sets status 0 with a
     * warning instead of an error.
     */
    private X4Document deleteTable(X4Document input) {
        try {
            DeleteTableResult tableResult = amazonDynamoDB.deleteTable(config.getTableName());

            String tableStatus = tableResult.getTableDescription().getTableStatus();
            // Polls describeTable with no pause while the status reads DELETING;
            // ResourceNotFoundException during polling means the table is gone and ends the wait.
            while (TableStatus.DELETING.equals(TableStatus.valueOf(tableStatus))) {
                try {
                    tableStatus = getTableStatus();
                } catch (ResourceNotFoundException e) {
                    return input;
                }
            }
            return input;

        } catch (ResourceNotFoundException e) {
            setStatusZero("Table (" + config.getTableName() + ") do not found");
            return input;
        }
    }

    /**
     * The partition key is always present, and the sort key is added only when both its name and
     * value are set in the bean.
     */
    private HashMap<String, AttributeValue> getPrimaryKey() {
        HashMap<String, AttributeValue> primaryKey = new HashMap<>();

        putPartitionKeyByType(primaryKey);

        putSortKeyByType(primaryKey);

        return primaryKey;
    }

    /**
     * The type is compared ignoring case, so "n" counts as number; a null partition type throws
     * NullPointerException.
     */
    private void putPartitionKeyByType(HashMap<String, AttributeValue> primaryKey) {
        if(config.getPartitionType().equalsIgnoreCase(NUMBER))
            primaryKey.put(config.getPartitionKey(), new AttributeValue().withN(config.getPartitionKeyValue()));
        else if(config.getPartitionType().equalsIgnoreCase(BINARY))
            primaryKey.put(config.getPartitionKey(), new AttributeValue().withB(ByteBuffer.wrap(config.getPartitionKeyValue().getBytes(Charsets.UTF_8))));
        else
            primaryKey.put(config.getPartitionKey(), new AttributeValue().withS(config.getPartitionKeyValue()));
    }

    /**
     * Unlike the partition key, the sort type is compared exactly, so a sort type of "n" stores
     * the value as a string.
     */
    private void putSortKeyByType(HashMap<String, AttributeValue> primaryKey) {
        if(!sortKeyOrValueMissing()) {
            if(NUMBER.equals(config.getSortType()))
                primaryKey.put(config.getSortKey(), new AttributeValue().withN(config.getSortKeyValue()));
            else if (BINARY.equals(config.getSortType()))
                primaryKey.put(config.getSortKey(), new AttributeValue().withB(ByteBuffer.wrap((config.getSortKeyValue().getBytes(Charsets.UTF_8)))));
            else
                primaryKey.put(config.getSortKey(), new AttributeValue().withS(config.getSortKeyValue()));
        }
    }

    /**
     * A null map, meaning no item, gives an Item element holding only a message. Otherwise key
     * values are read from the item, falling back to the bean's values when the item lacks that
     * key attribute, and every other attribute becomes an Attribute child.
     */
    private Element buildGetItemOutputXMLDocument(Map<String, AttributeValue> itemsMap) {

        Element itemElement = DocumentFactory.getInstance().createElement(ITEM);

        if(itemsMap != null) {

            String partitionKeyValue = (itemsMap.get(config.getPartitionKey()) != null) ? getValueFromObject(itemsMap.get(config.getPartitionKey()), config.getPartitionType()) : config.getPartitionKeyValue();
            String sortedKeyValue = (itemsMap.get(config.getSortKey()) != null) ? getValueFromObject(itemsMap.get(config.getSortKey()), config.getSortType()) : config.getSortKeyValue();

            addItemElementAttributes(itemElement, config.getPartitionKey(), partitionKeyValue, config.getSortKey(), sortedKeyValue);

            addItemAttributesToAttributesElements(itemsMap, itemElement);
        }
        else {
            itemElement.setText("No Items to return please check the primary Key is well formed");
        }

        return itemElement;
    }

    /**
     * Reads the value that matches the given key type; B is decoded as UTF-8, and any type other
     * than N or B is read as a string.
     */
    private String getValueFromObject(AttributeValue attributeValue, String type) {
        String valueFromObject;
        switch (type){
            case NUMBER:
                valueFromObject = attributeValue.getN();
                break;
            case BINARY:
                valueFromObject = StandardCharsets.UTF_8.decode(attributeValue.getB()).toString();
                break;
            default:
                valueFromObject = attributeValue.getS();
                break;
        }
        return valueFromObject;
    }

    /**
     * && binds before ||, so the sort attributes are written when the bean has both sort key name
     * and value, or else when both the resolved sort value and the sort key name are non-empty. In
     * a batch get with a sort key name but no sort key value, a returned sort value of "a" is
     * therefore still written.
     */
    private void addItemElementAttributes(Element itemElement, String partitionKey, String partitionKeyValue, String sortedKey, String sortedKeyValue) {
        if(!sortKeyOrValueMissing() || !StringUtils.isEmpty(sortedKeyValue) && !StringUtils.isEmpty(sortedKey)) {
            itemElement.addAttribute(SORTKEYVALUE, sortedKeyValue);
            itemElement.addAttribute(SORTKEY, sortedKey);
        }
        itemElement.addAttribute(PARTITIONKEYVALUE, partitionKeyValue);
        itemElement.addAttribute(PARTITIONKEY, partitionKey);
    }

    /**
     * Reads the type from AttributeValue.toString: for a number that text looks like "{N: 5,}", so
     * the part before the first colon is "{N", and checkAttributeType drops its first character.
     */
    private void addItemAttributesToAttributesElements(Map<String, AttributeValue> itemsMap, Element itemElement) {

        Set<String> keys = itemsMap.keySet();

        for (String key : keys) {
            String valueKeys = itemsMap.get(key).toString();
            String[] typeValue = valueKeys.split(":");
            fillAttributeElement(itemsMap, itemElement, key, typeValue, false);
        }
    }

    /**
     * Key attributes are skipped, maps recurse into their entries, and lists recurse once per
     * member. The avoidAddingNameAttribute flag is true for scalar list members, so they appear as
     * unnamed Attribute elements, while nested lists and maps keep the parent's name.
     */
    private void fillAttributeElement(Map<String, AttributeValue> itemsMap, Element itemElement, String key, String[] typeValue, boolean avoidAddingNameAttribute) {

        if(filterGenericAttributes(key)) {
            Element element = DocumentFactory.getInstance().createElement(ATTRIBUTE);

            if(!avoidAddingNameAttribute)
                element.addAttribute(NAME, key);

            if (checkAttributeType(typeValue, NUMBER)) {
                element.addAttribute(TYPE, NUMBER).addAttribute(VALUE, itemsMap.get(key).getN());
            } else if (checkAttributeType(typeValue, BINARY)) {
                element.addAttribute(TYPE, BINARY).addAttribute(VALUE, StandardCharsets.UTF_8.decode(itemsMap.get(key).getB()).toString());
            } else if (checkAttributeType(typeValue, BOOLEAN)) {
                element.addAttribute(TYPE, BOOLEAN).addAttribute(VALUE, itemsMap.get(key).getBOOL().toString());
            } else if (checkAttributeType(typeValue, MAP_DATATYPE)) {
                element.addAttribute(TYPE, MAP);
                addItemAttributesToAttributesElements(itemsMap.get(key).getM(), element);
            } else if (checkAttributeType(typeValue, LIST_DATATYPE)) {
                List<AttributeValue> attributeValues = itemsMap.get(key).getL();
                element.addAttribute(TYPE, LIST);
                // Each member is put under the parent's key in this one-entry map, so the
                // recursive call finds it by the same key; the key passed the filter above, so it
                // passes again.
                Map<String, AttributeValue> singleListElementMap = new HashMap<>();
                attributeValues.forEach(attributeValue -> {
                    singleListElementMap.put(key, attributeValue);
                    String[] types = attributeValue.toString().split(":");
                    boolean isListOrMapAttribute = checkAttributeType(types, LIST_DATATYPE) || checkAttributeType(types, MAP_DATATYPE);
                    fillAttributeElement(singleListElementMap, element, key, types, !isListOrMapAttribute);
                });
            } else {
                element.addAttribute(TYPE, STRING).addAttribute(VALUE, itemsMap.get(key).getS());
            }
            itemElement.add(element);
        }
    }

    /**
     * Drops the leading character and compares the rest ignoring case, so "{BOOL" matches BOOL but
     * not B, and "{NS" does not match N.
     */
    private boolean checkAttributeType(String[] typeValue, String type) {
        return typeValue[0].substring(1).equalsIgnoreCase(type);
    }

    /**
     * True when the key is neither the partition key name nor a set sort key name, ignoring case.
     * This also filters nested map entries with those names, and a null partition key name throws
     * NullPointerException.
     */
    private boolean filterGenericAttributes(String key) {
        return !(config.getPartitionKey().equalsIgnoreCase(key) || !Strings.isNullOrEmpty(config.getSortKey()) && config.getSortKey().equalsIgnoreCase(key));
    }

    private boolean requiredTableName() {
        return Strings.isNullOrEmpty(config.getTableName());
    }

    private boolean requiredPartitionKey() {
        return Strings.isNullOrEmpty(config.getPartitionKey());
    }

    private boolean sortKeyOrValueMissing() {
        return Strings.isNullOrEmpty(config.getSortKey()) || Strings.isNullOrEmpty(config.getSortKeyValue());
    }

    private boolean partitionKeyOrValueMissing() {
        return Strings.isNullOrEmpty(config.getPartitionKey()) || Strings.isNullOrEmpty(config.getPartitionKeyValue());
    }

    private boolean requiredCapacityUnits() {
        return config.getReadCapacityUnits() == null || config.getWriteCapacityUnits() == null;
    }

    /**
     * The int fields cannot tell zero from unset, so a zero capacity or cooldown counts as missing
     * and is always rejected.
     */
    private boolean requiredAutoScalingParameters(){
        return config.getScalingMinCapacity() == 0 || config.getScalingMaxCapacity() == 0 || config.getScalingInCooldown() == 0 ||
                config.getScalingOutCooldown() == 0  || config.getScalingTargetValue() == null || Strings.isNullOrEmpty(config.getScalableType()) ||
                Strings.isNullOrEmpty(config.getArnRole());
    }

    /**
     * Only the root's direct children are returned; DocumentException comes from getAsDocument
     * when the input cannot be read as a document.
     */
    private List<Element> getMainElements(X4Document input) throws DocumentException {
        return input.getAsDocument().getRootElement().elements();
    }

    /**
     * Logs the message, marks the status as error and returns the message text itself as the
     * result document in UTF-8.
     */
    private X4Document returnErrorDocument(String message) {
        LOGGER.error(message);
        status.setError();
        return X4DocumentFactory.createX4Document(message, StandardCharsets.UTF_8.name(), null);
    }

    /**
     * Used where the target is already absent: the status is set to 0 with a warning and no error
     * is raised.
     */
    private void setStatusZero(String message) {
        LOGGER.warn(message);
        status.setStatus(0);
    }

    /**
     * Stores the status that returnErrorDocument and setStatusZero update; it must be called
     * before any operation.
     */
    @Override
    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
    }

    @Override
    public Object getConfigurationBean() {
        return config;
    }

    /**
     * Releases the DynamoDB client; auto-scaling clients are already shut down inside their own
     * calls.
     */
    @Override
    public void cleanup() throws AdapterException {
        shutdownClient();
    }

    /**
     * Setting the field to null makes a second call do nothing and lets buildClient start from no
     * client.
     */
    private void shutdownClient() {
        if (amazonDynamoDB != null) {
            amazonDynamoDB.shutdown();
            amazonDynamoDB = null;
        }
    }

    /**
     * Holds the adapter parameters; all key names, key values, types and capacities used by the
     * operations come from here, not from the input.
     */
    public static class ConfigurationBean {

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "keyId", description = "AWS Access Key Id", optional = false)
        private String keyId;

        @AdapterParameter(dataType = AdapterParameterDataType.PASSWORD, displayName = "secretKey", description = "AWS Secret Access Key", optional = false)
        private String secretKey;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "region", description = "Region", optional = false)
        private String region;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "tableName", description = "Table Name", optional = true)
        private String tableName;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "partitionKey", description = "Partition Key", optional = true)
        private String partitionKey;

        /**
         * Compared case-insensitively in putPartitionKeyByType but exactly in the string switches,
         * so only "S", "N" or "B" behave the same everywhere.
         */
        @AdapterParameter(
                dataType = AdapterParameterDataType.ARRAY,
                displayName = "partitionType",
                description = "Partition Type. S - the attribute is of type String, N - the attribute is of type Number, B - the attribute is of type Binary",
                optional = true,
                defaultValue = "S")
        @AllowedPropertiesValue({
                @AllowedPropertyValue(displayName = "S", value = "S"),
                @AllowedPropertyValue(displayName = "N", value = "N"),
                @AllowedPropertyValue(displayName = "B", value = "B")
        })
        private String partitionType;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "partitionKeyValue", description = "Item Partition Key Value", optional = true)
        private String partitionKeyValue;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "sortKey", description = "Sort Key", optional = true)
        private String sortKey;

        @AdapterParameter(
                dataType = AdapterParameterDataType.ARRAY,
                displayName = "sortType",
                description = "Sort Type. S - the attribute is of type String, N - the attribute is of type Number, B - the attribute is of type Binary",
                optional = true,
                defaultValue = "S")
        @AllowedPropertiesValue({
                @AllowedPropertyValue(displayName = "S", value = "S"),
                @AllowedPropertyValue(displayName = "N", value = "N"),
                @AllowedPropertyValue(displayName = "B", value = "B")
        })
        private String sortType;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "sortKeyValue", description = "Item Sort Key Value", optional = true)
        private String sortKeyValue;

        /**
         * A Long so that null can mean unset: CreateTable then uses 10 units, while UpdateTable
         * rejects the call.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "readCapacityUnits",
                description = "For provisioned mode tables, you specify throughput capacity in terms of read capacity units. " +
                        "One read capacity unit represents one strongly consistent read per second, or two eventually consistent reads per second, for an item up to 4 KB in size", optional = true)
        private Long readCapacityUnits;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "writeCapacityUnits",
                description = "For provisioned mode tables, you specify throughput capacity in terms of write capacity units. " +
                        "One write capacity unit represents one write per second for an item up to 1 KB in size. If you need to write an item that is larger than 1 KB, DynamoDB must consume additional write capacity units", optional = true)
        private Long writeCapacityUnits;

        /**
         * When true, CreateTable requires every auto-scaling field and enables auto-scaling once
         * the table is active.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "autoScaling", description = "Sets flag defining if the table will be AutoScaling", optional = true)
        private boolean autoScaling;

        /**
         * Compared exactly with "ReadCapacity" to choose read units; every other value chooses
         * write units.
         */
        @AdapterParameter(
                dataType = AdapterParameterDataType.ARRAY,
                displayName = "scalableType",
                description = "Type of AutoScaling (Read Capacity or Write Capacity units)",
                optional = true,
                defaultValue = "false"
        )
        @AllowedPropertiesValue({
                @AllowedPropertyValue(displayName = READ_CAPACITY, value = "ReadCapacity"),
                @AllowedPropertyValue(displayName = "WriteCapacity", value = "WriteCapacity")
        })
        private String scalableType;

        /**
         * Zero counts as unset in requiredAutoScalingParameters, which applies to all four int
         * scaling fields.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "scalingMinCapacity", description = "Minimun capacity units to scale to in response to a scale-in event", optional = true)
        private int scalingMinCapacity;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "scalingMaxCapacity", description = "Maximun capacity units to scale to in response to a scale-out event", optional = true)
        private int scalingMaxCapacity;

        /**
         * A Double so that null can mean unset; this is the target value for the utilisation
         * metric.
         */
        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "scalingTargetValue", description = "The target value for the metric. The range is 8.515920e-109 to 1.174271e+108 (Base 10) or 2e-360 to 2e360 (Base 2)", optional = true)
        private Double scalingTargetValue;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "scalingInCooldown", description = "The amount of time, in seconds, after a scale-in activity completes before another scale in activity can start", optional = true)
        private int scalingInCooldown;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "scalingOutCooldown", description = "The amount of time, in seconds, after a scale-out activity completes before another scale-out activity can start", optional = true)
        private int scalingOutCooldown;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "arnRole", description = "ARN of the role authorized to handle the AutoScaling operation for the Resource of tables", optional = true)
        private String arnRole;

        /**
         * Read only by the Query operation, through QuerySpec.withConsistentRead.
         */
        @AdapterParameter(
                dataType = AdapterParameterDataType.BOOLEAN,
                displayName = "consistentRead",
                description = "Ensures that the query operation will return the most up-to-date data",
                optional = true,
                defaultValue = "false"
        )
        private boolean consistentRead;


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

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public String getPartitionKey() {
            return partitionKey;
        }

        public void setPartitionKey(String partitionKey) {
            this.partitionKey = partitionKey;
        }

        public String getPartitionType() {
            return partitionType;
        }

        public void setPartitionType(String partitionType) {
            this.partitionType = partitionType;
        }

        public String getSortKey() {
            return sortKey;
        }

        public void setSortKey(String sortKey) {
            this.sortKey = sortKey;
        }

        public String getSortType() {
            return sortType;
        }

        public void setSortType(String sortType) {
            this.sortType = sortType;
        }

        public String getPartitionKeyValue() {
            return partitionKeyValue;
        }

        public void setPartitionKeyValue(String partitionKeyValue) {
            this.partitionKeyValue = partitionKeyValue;
        }

        public String getSortKeyValue() {
            return sortKeyValue;
        }

        public void setSortKeyValue(String sortKeyValue) {
            this.sortKeyValue = sortKeyValue;
        }

        public Long getReadCapacityUnits() {
            return readCapacityUnits;
        }

        public void setReadCapacityUnits(Long readCapacityUnits) {
            this.readCapacityUnits = readCapacityUnits;
        }

        public Long getWriteCapacityUnits() {
            return writeCapacityUnits;
        }

        public void setWriteCapacityUnits(Long writeCapacityUnits) {
            this.writeCapacityUnits = writeCapacityUnits;
        }


        public boolean isAutoScaling() {
            return autoScaling;
        }

        public void setAutoScaling(boolean autoScaling) {
            this.autoScaling = autoScaling;
        }

        public int getScalingMinCapacity() {
            return scalingMinCapacity;
        }

        public void setScalingMinCapacity(int scalingMinCapacity) {
            this.scalingMinCapacity = scalingMinCapacity;
        }

        public int getScalingMaxCapacity() {
            return scalingMaxCapacity;
        }

        public void setScalingMaxCapacity(int scalingMaxCapacity) {
            this.scalingMaxCapacity = scalingMaxCapacity;
        }

        public Double getScalingTargetValue() {
            return scalingTargetValue;
        }

        public void setScalingTargetValue(Double scalingTargetValue) {
            this.scalingTargetValue = scalingTargetValue;
        }

        public int getScalingInCooldown() {
            return scalingInCooldown;
        }

        public void setScalingInCooldown(int scalingInCooldown) {
            this.scalingInCooldown = scalingInCooldown;
        }

        public int getScalingOutCooldown() {
            return scalingOutCooldown;
        }

        public void setScalingOutCooldown(int scalingOutCooldown) {
            this.scalingOutCooldown = scalingOutCooldown;
        }

        public String getArnRole() {
            return arnRole;
        }

        public void setArnRole(String arnRole) {
            this.arnRole = arnRole;
        }

        public String getScalableType() {
            return scalableType;
        }

        public void setScalableType(String scalableType) {
            this.scalableType = scalableType;
        }

        public boolean isConsistentRead() {
            return consistentRead;
        }

        public void setConsistentRead(boolean consistentRead) {
            this.consistentRead = consistentRead;
        }
    }

}
