/*
 * Drives the DynamoDB adapter's operations one process step at a time through the AdapterSteps
 * helpers and checks the text of what they return. ok is used for steps that succeed, and its
 * result is searched as text. fails takes the expected status first (0 for nothing to do, -1 for
 * an error) and gives back the message to search. Most tests create a table under a name of their
 * own, so items written in one test do not appear in another test's results.
 */
package de.lanritro.integration.adapter.amazondynamodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.AdapterSteps;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.Test;

class AmazonDynamoDBAdapterTest extends AdapterSteps {

    private static final Class<?> ADAPTER = AmazonDynamoDBAdapter.class;
    /**
     * Every scaling parameter that CreateTable with autoScaling=true and EnableAutoScaling need;
     * leaving them out is what tableOperationsCheckTheirParameters expects to fail.
     */
    private static final String[] SCALING = {"scalingMinCapacity=1", "scalingMaxCapacity=5", "scalingInCooldown=60",
        "scalingOutCooldown=60", "scalingTargetValue=70", "scalableType=ReadCapacity", "arnRole=arn:aws:iam::1:role/scaler"};
    /**
     * One item with every attribute type the adapter maps: string, number, binary, boolean, a list
     * of mixed types and a map whose entries are nested Attribute elements. Its keys are id a1 and
     * sk 1.
     */
    private static final String ITEM = "<Items><Item><Attribute name=\"id\" type=\"S\" value=\"a1\"/><Attribute name=\"sk\" type=\"N\" value=\"1\"/>"
        + "<Attribute name=\"title\" type=\"S\" value=\"Hello\"/><Attribute name=\"count\" type=\"N\" value=\"42\"/>"
        + "<Attribute name=\"blob\" type=\"B\" value=\"bytes\"/><Attribute name=\"flag\" type=\"BOOL\" value=\"true\"/>"
        + "<Attribute name=\"tags\" type=\"LIST\"><Attribute type=\"S\" value=\"x\"/><Attribute type=\"N\" value=\"7\"/></Attribute>"
        + "<Attribute name=\"address\" type=\"MAP\"><Attribute name=\"city\" type=\"S\" value=\"Berlin\"/></Attribute></Item></Items>";
    /**
     * Two items that hold only their keys, b1/1 and b2/2, for the operations that need more than
     * one input item.
     */
    private static final String TWO_ITEMS = "<Items><Item><Attribute name=\"id\" type=\"S\" value=\"b1\"/><Attribute name=\"sk\" type=\"N\" value=\"1\"/></Item>"
        + "<Item><Attribute name=\"id\" type=\"S\" value=\"b2\"/><Attribute name=\"sk\" type=\"N\" value=\"2\"/></Item></Items>";

    /** A table with partition key id (S) and sort key sk (N). */
    private static String[] table(String name, String... more) {
        // The four key parameters come first and any extra name=value pairs follow them; for
        // example table("x", "sortKeyValue=1") gives five parameters.
        return ArrayUtils.addAll(new String[] {"tableName=" + name, "partitionKey=id", "sortKey=sk", "sortType=N"}, more);
    }

    private static String getItem(String table, String id, String sk) throws Exception {
        // Reads one item by both key values; when nothing is stored the result contains "No Items
        // to return" rather than failing.
        return ok(ADAPTER, "GetItem", null, table(table, "partitionKeyValue=" + id, "sortKeyValue=" + sk));
    }

    @Test
    void listTableAnswersFromDynalite() throws Exception {
        // A table with only a partition key is enough for ListTable, which shows each table name
        // as an empty element such as <listed/>.
        ok(ADAPTER, "CreateTable", null, "tableName=listed", "partitionKey=id");
        assertTrue(ok(ADAPTER, "ListTable", null).contains("<listed/>"));
    }

    @Test
    void unknownOperationListsTheAdaptersOperations() {
        // The expected text is a run of three adjacent names in the alphabetically sorted list of
        // operations, which comes after the three Batch operations.
        Exception e = assertThrows(IllegalArgumentException.class, () -> step(ADAPTER, "Nope", null));
        assertTrue(e.getMessage().contains("CreateTable, Delete, DisableAutoScaling"), e.getMessage());
    }

    @Test
    void createTableWithAutoScalingRegistersThePolicyThatDisableRemoves() throws Exception {
        // ArrayUtils.add appends autoScaling=true to the seven scaling parameters, so the table is
        // created with its scaling policy already registered.
        ok(ADAPTER, "CreateTable", null, table("scaled", ArrayUtils.add(SCALING, "autoScaling=true")));
        ok(ADAPTER, "DisableAutoScaling", null, "tableName=scaled", "scalableType=ReadCapacity");
        // The first Disable removed the policy, so a second one fails with
        // ObjectNotFoundException; EnableAutoScaling on the existing table then lets Disable
        // succeed once more.
        assertTrue(fails(-1, ADAPTER, "DisableAutoScaling", null, "tableName=scaled", "scalableType=ReadCapacity").contains("ObjectNotFoundException"));
        ok(ADAPTER, "EnableAutoScaling", null, table("scaled", SCALING));
        ok(ADAPTER, "DisableAutoScaling", null, "tableName=scaled", "scalableType=ReadCapacity");
    }

    @Test
    void tableOperationsCheckTheirParameters() throws Exception {
        assertTrue(fails(-1, ADAPTER, "CreateTable", null, "tableName=nokey").contains("Partition Key are required"));
        // autoScaling=true without the seven scaling parameters is refused before any table is
        // made.
        assertTrue(fails(-1, ADAPTER, "CreateTable", null, "tableName=halfscaled", "partitionKey=id", "autoScaling=true").contains("all Scaling Parameters are required"));
        // Read units alone are refused, while updateTableSetsNewCapacityUnits below passes read
        // and write units together.
        assertTrue(fails(-1, ADAPTER, "UpdateTable", null, "tableName=listed", "partitionKey=id", "readCapacityUnits=3").contains("CapacityUnits must be informed"));
        assertTrue(fails(-1, ADAPTER, "EnableAutoScaling", null, "tableName=listed").contains("All Scaling Parameters are required"));
    }

    @Test
    void updateTableSetsNewCapacityUnits() throws Exception {
        ok(ADAPTER, "CreateTable", null, "tableName=resized", "partitionKey=id");
        ok(ADAPTER, "UpdateTable", null, "tableName=resized", "partitionKey=id", "readCapacityUnits=3", "writeCapacityUnits=4");
    }

    @Test
    void putItemWritesTypedAttributesThatGetItemReturns() throws Exception {
        ok(ADAPTER, "CreateTable", null, table("items"));
        ok(ADAPTER, "PutItem", ITEM, "tableName=items");
        String item = getItem("items", "a1", "1");
        // GetItem reports the partition key as a partitionKeyValue attribute. Every other
        // attribute keeps its name, type and value, and list members carry only type and value.
        assertTrue(item.contains("partitionKeyValue=\"a1\""), item);
        for (String attribute : new String[] {"name=\"count\" type=\"N\" value=\"42\"", "name=\"blob\" type=\"B\" value=\"bytes\"",
            "name=\"flag\" type=\"BOOL\" value=\"true\"", "type=\"LIST\"><Attribute type=\"S\" value=\"x\"/><Attribute type=\"N\" value=\"7\"/>",
            "name=\"address\" type=\"MAP\"><Attribute name=\"city\" type=\"S\" value=\"Berlin\"/>"}) {
            assertTrue(item.contains(attribute), attribute + " in " + item);
        }
    }

    @Test
    void singleItemOperationsRefuseOtherInput() throws Exception {
        ok(ADAPTER, "CreateTable", null, table("single"));
        // The refused PutItem writes neither item, so the later GetItem for b1/1 finds nothing.
        assertTrue(fails(-1, ADAPTER, "PutItem", TWO_ITEMS, "tableName=single").contains("only one input item"));
        assertTrue(getItem("single", "b1", "1").contains("No Items to return"));
        assertTrue(fails(-1, ADAPTER, "BatchPutMultipleItems", ITEM, "tableName=single").contains("more than one input items"));
        assertTrue(fails(-1, ADAPTER, "BatchDeleteMultipleItems", ITEM, "tableName=single").contains("more than one input items"));
        // Both key names are given but no partitionKeyValue, which GetItem requires.
        assertTrue(fails(-1, ADAPTER, "GetItem", null, table("single")).contains("Partition Key Value are required"));
    }

    @Test
    void batchOperationsPutGetAndDeleteSeveralItems() throws Exception {
        ok(ADAPTER, "CreateTable", null, table("batch"));
        ok(ADAPTER, "BatchPutMultipleItems", TWO_ITEMS, "tableName=batch");
        // Each Key element names one item to fetch, with the sort key under sortedKey rather than
        // sk.
        String keys = "<Keys><Key partitionKey=\"b1\" sortedKey=\"1\"/><Key partitionKey=\"b2\" sortedKey=\"2\"/></Keys>";
        String found = ok(ADAPTER, "BatchGetMultipleItems", keys, table("batch"));
        assertTrue(found.contains("partitionKeyValue=\"b1\"") && found.contains("partitionKeyValue=\"b2\""), found);
        ok(ADAPTER, "BatchDeleteMultipleItems", TWO_ITEMS, "tableName=batch");
        // After the batch delete, BatchGetMultipleItems still succeeds, but its result holds no
        // Item element.
        assertFalse(ok(ADAPTER, "BatchGetMultipleItems", keys, table("batch")).contains("<Item"));
    }

    @Test
    void updateItemPutsAndDeletesAttributes() throws Exception {
        ok(ADAPTER, "CreateTable", null, table("updated"));
        ok(ADAPTER, "PutItem", ITEM, "tableName=updated");
        String update = "<Update><Item><Attribute name=\"title\" type=\"S\" value=\"Changed\" action=\"put\"/>"
            + "<Attribute name=\"flag\" type=\"BOOL\" value=\"\" action=\"delete\"/><Attribute name=\"count\" type=\"N\" value=\"8\" action=\"add\"/></Item></Update>";
        // put replaces title and delete drops flag whatever value is given. add sums numbers, so
        // count 42 plus 8 gives the 50 asserted below.
        ok(ADAPTER, "UpdateItem", update, table("updated", "partitionKeyValue=a1", "sortKeyValue=1"));
        String item = getItem("updated", "a1", "1");
        assertTrue(item.contains("value=\"Changed\"") && !item.contains("flag") && item.contains("name=\"count\" type=\"N\" value=\"50\""), item);
    }

    @Test
    void deleteRemovesAnItemOrTheWholeTable() throws Exception {
        ok(ADAPTER, "CreateTable", null, table("deleted"));
        ok(ADAPTER, "PutItem", ITEM, "tableName=deleted");
        ok(ADAPTER, "Delete", null, table("deleted", "partitionKeyValue=a1", "sortKeyValue=1"));
        assertTrue(getItem("deleted", "a1", "1").contains("No Items to return"));
        // Deleting the same item again gives status 0 rather than an error.
        fails(0, ADAPTER, "Delete", null, table("deleted", "partitionKeyValue=a1", "sortKeyValue=1"));
        // Without key values, Delete drops the whole table, so ListTable no longer names it.
        ok(ADAPTER, "Delete", null, "tableName=deleted");
        assertFalse(ok(ADAPTER, "ListTable", null).contains("<deleted/>"));
    }

    @Test
    void queryFiltersByKeyConditionAndOtherFilters() throws Exception {
        ok(ADAPTER, "CreateTable", null, table("queried"));
        ok(ADAPTER, "PutItem", ITEM, "tableName=queried");
        // Replacing b2 with a1 writes the items b1/1 and a1/2, so partition a1 now holds sort keys
        // 1 and 2, and only a1/1 has a title.
        ok(ADAPTER, "BatchPutMultipleItems", TWO_ITEMS.replace("b2", "a1"), "tableName=queried");
        // The key condition id = a1 and sk >= 1 matches a1/1 and a1/2; the other filter, title =
        // Hello, then keeps a1/1 alone. The &gt; is the XML escape of > inside the input document.
        String query = "<Query><KeyCondition>id = :id and sk &gt;= :sk</KeyCondition><OtherFilters>title = :t</OtherFilters>"
            + "<QueryParameters><Parameter alias=\":id\" type=\"S\" value=\"a1\"/><Parameter alias=\":sk\" type=\"N\" value=\"1\"/>"
            + "<Parameter alias=\":t\" type=\"S\" value=\"Hello\"/></QueryParameters></Query>";
        String found = ok(ADAPTER, "Query", query, "tableName=queried", "consistentRead=true");
        // Splitting on <Item> gives one piece more than there are items, hence the minus one.
        assertEquals(1, found.split("<Item>").length - 1, found);
        // Query results give each attribute as name and value only, without the type attribute
        // that GetItem shows.
        assertTrue(found.contains("name=\"title\" value=\"Hello\""), found);
        ok(ADAPTER, "PutItem", "<Items><Item><Attribute name=\"id\" type=\"S\" value=\"a1\"/><Attribute name=\"sk\" type=\"N\" value=\"0.123456789\"/></Item></Items>", "tableName=queried");
        // The N parameter is written with a decimal comma, yet it matches the stored 0.123456789,
        // and the result shows the number with a point.
        String decimal = ok(ADAPTER, "Query", "<Query><KeyCondition>id = :id and sk = :sk</KeyCondition><QueryParameters><Parameter alias=\":id\" type=\"S\" value=\"a1\"/>"
            + "<Parameter alias=\":sk\" type=\"N\" value=\"0,123456789\"/></QueryParameters></Query>", "tableName=queried");
        assertTrue(decimal.contains("<Attribute name=\"sk\" value=\"0.123456789\"/>"), decimal);
    }
}
