/*
 * Runs the SimpleDB adapter's domain and item operations step by step through the AdapterSteps
 * helpers and compares the returned text with the XML the tests expect. Most tests fill a domain
 * of their own with item1, item2 and item3 through domainWithItems. That helper uses Put for one
 * item and BatchPutAttributes for two, the only input sizes each of them accepts. Several
 * assertions compare the second line of the returned text as a whole, so the attribute order and
 * spacing there matter.
 */
package de.lanritro.integration.adapter.amazonsimpledb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.AdapterSteps;

import org.junit.jupiter.api.Test;

class AmazonSimpleDBAdapterTest extends AdapterSteps {

    private static final Class<?> ADAPTER = AmazonSimpleDBAdapter.class;
    /**
     * item1 holds two values under color, red and blue, plus size 10; SimpleDB keeps several
     * values for one attribute name.
     */
    private static final String ITEM = "<Items><Item name=\"item1\"><Attribute name=\"color\" value=\"red\"/>"
        + "<Attribute name=\"color\" value=\"blue\"/><Attribute name=\"size\" value=\"10\"/></Item></Items>";
    /**
     * The sizes are zero padded, as in 05, because select compares them as strings (see
     * selectKeepsTheWhereClause).
     */
    private static final String TWO_ITEMS = "<Items><Item name=\"item2\"><Attribute name=\"color\" value=\"green\"/><Attribute name=\"size\" value=\"20\"/></Item>"
        + "<Item name=\"item3\"><Attribute name=\"color\" value=\"red\"/><Attribute name=\"size\" value=\"05\"/></Item></Items>";

    /** A new domain holding item1, item2 and item3. */
    private static void domainWithItems(String domain) throws Exception {
        ok(ADAPTER, "CreateDomain", null, "domain=" + domain);
        ok(ADAPTER, "Put", ITEM, "domain=" + domain);
        ok(ADAPTER, "BatchPutAttributes", TWO_ITEMS, "domain=" + domain);
    }

    private static String select(String expression) throws Exception {
        // Wraps the expression in the queryStatement element that Select reads; any other element
        // name fails as an XML parsing error.
        return ok(ADAPTER, "Select", "<Select><queryStatement>" + expression + "</queryStatement></Select>");
    }

    @Test
    void createDomainAppearsInListDomainOnce() throws Exception {
        ok(ADAPTER, "CreateDomain", null, "domain=created");
        assertTrue(ok(ADAPTER, "ListDomain", null).contains("<Domain name=\"created\"/>"));
        // Creating the same domain twice is an error here, and so is leaving out the domain
        // parameter.
        assertTrue(fails(-1, ADAPTER, "CreateDomain", null, "domain=created").contains("already exists"));
        assertTrue(fails(-1, ADAPTER, "CreateDomain", null).contains("Domain Field is required"));
    }

    @Test
    void domainMetadataCountsWhatWasPut() throws Exception {
        domainWithItems("measured");
        String metadata = ok(ADAPTER, "DomainMetadata", null, "domain=measured");
        // The figures follow from the three items. The names color and size give count 2 and 5+4=9
        // bytes. The values red, blue, 10, green, 20, red and 05 give count 7 and 3+4+2+5+2+3+2=21
        // bytes. The item names give count 3 and 3×5=15 bytes.
        for (String figure : new String[] {"attributeNamecount=\"2\"", "attributeNamesSizeBytes=\"9\"", "attributeValueCount=\"7\"",
            "attributeValueSizeBytes=\"21\"", "itemCount=\"3\"", "itemNamesSizeBytes=\"15\"", "timestamp=\""}) {
            assertTrue(metadata.contains(figure), figure + " in " + metadata);
        }
        assertTrue(fails(-1, ADAPTER, "DomainMetadata", null, "domain=unknown").contains("does not exists"));
    }

    @Test
    void deleteDomainRemovesItAndIgnoresAnUnknownOne() throws Exception {
        ok(ADAPTER, "CreateDomain", null, "domain=deleted");
        ok(ADAPTER, "DeleteDomain", null, "domain=deleted");
        assertFalse(ok(ADAPTER, "ListDomain", null).contains("\"deleted\""));
        // Deleting a domain that no longer exists gives status 0 and nothing to search.
        assertNull(fails(0, ADAPTER, "DeleteDomain", null, "domain=deleted"));
    }

    @Test
    void putAddsValuesOrReplacesThem() throws Exception {
        domainWithItems("replaced");
        String item = ok(ADAPTER, "GetItem", null, "domain=replaced", "itemName=item1");
        assertTrue(item.contains("value=\"red\"") && item.contains("value=\"blue\"") && item.contains("value=\"10\""), item);
        String yellow = "<Items><Item name=\"item1\"><Attribute name=\"color\" value=\"yellow\"/></Item></Items>";
        ok(ADAPTER, "Put", yellow, "domain=replaced");
        // Without replaceExistingAttributes, yellow is added beside red and blue.
        assertTrue(ok(ADAPTER, "GetItem", null, "domain=replaced", "itemName=item1").contains("value=\"red\""));
        // With it, color holds yellow alone, while size, which is absent from the input, keeps 10.
        ok(ADAPTER, "Put", yellow, "domain=replaced", "replaceExistingAttributes=true");
        item = ok(ADAPTER, "GetItem", null, "domain=replaced", "itemName=item1");
        assertTrue(item.contains("value=\"yellow\"") && !item.contains("value=\"red\"") && item.contains("value=\"10\""), item);
    }

    @Test
    void itemOperationsCheckTheirInput() throws Exception {
        ok(ADAPTER, "CreateDomain", null, "domain=checked");
        assertTrue(fails(-1, ADAPTER, "Put", TWO_ITEMS, "domain=checked").contains("Only one element"));
        assertTrue(fails(-1, ADAPTER, "BatchPutAttributes", ITEM, "domain=checked").contains("More than one element"));
        assertTrue(fails(-1, ADAPTER, "GetItem", null, "domain=checked").contains("Item Name are required"));
        // Getting an item that was never put still succeeds, with an Item element that has no
        // attributes.
        assertEquals("<Result><Item id=\"item2\"/></Result>", ok(ADAPTER, "GetItem", null, "domain=checked", "itemName=item2").split("\n")[1]);
    }

    @Test
    void deleteItemAndBatchDeleteAttributes() throws Exception {
        domainWithItems("pruned");
        ok(ADAPTER, "DeleteItem", null, "domain=pruned", "itemName=item1");
        // An Attribute without a value removes every value of that name: color from item2 and size
        // from item3.
        ok(ADAPTER, "BatchDeleteAttributes", "<Items><Item name=\"item2\"><Attribute name=\"color\"/></Item>"
            + "<Item name=\"item3\"><Attribute name=\"size\"/></Item></Items>", "domain=pruned");
        // item1 is gone after DeleteItem, and each remaining item keeps only the attribute that
        // was not deleted.
        assertEquals("<Result><Item id=\"item2\"><Attribute value=\"20\" name=\"size\"/></Item>"
            + "<Item id=\"item3\"><Attribute value=\"red\" name=\"color\"/></Item></Result>", select("select * from pruned").split("\n")[1]);
    }

    @Test
    void selectKeepsTheWhereClause() throws Exception {
        domainWithItems("selected");
        // item1 passes color != 'red' through its blue value and item2 through green, while item3
        // has red only. size > '06' compares strings, so 10 and 20 pass. itemName() like 'item9%'
        // matches nothing, which leaves item1 and item2 with their sizes.
        assertEquals("<Result><Item id=\"item1\"><Attribute value=\"10\" name=\"size\"/></Item><Item id=\"item2\"><Attribute value=\"20\" name=\"size\"/></Item></Result>",
            select("select size from `selected` where color != 'red' and size &gt; '06' or itemName() like 'item9%'").split("\n")[1]);
        // item1 and item3 both have red, and limit 1 keeps only the first of them, item1.
        assertTrue(select("select itemName() from selected where color like 're%' limit 1").contains("<Item id=\"item1\"/></Result>"));
        assertTrue(fails(-1, ADAPTER, "Select", "<Select><query>x</query></Select>").contains("XML Parsing Error"));
        // A where clause with nothing after it is refused as InvalidQueryExpression.
        assertTrue(fails(-1, ADAPTER, "Select", "<Select><queryStatement>select * from selected where</queryStatement></Select>").contains("InvalidQueryExpression"));
    }

    @Test
    void storeAmazonS3ObjectMetadataMakesAnItemOfEachObject() throws Exception {
        // The input has the shape of the S3 adapter's Search output: one bucket with a.txt, its
        // standard metadata and its user metadata.
        String search = "<ListBucket><Bucket region=\"eu-central-1\" name=\"bk\"><Object name=\"a.txt\" url=\"https://s3/bk/a.txt\">"
            + "<Metadata contentLength=\"5\"/><UserMetadata owner=\"me\"/></Object></Bucket></ListBucket>";
        ok(ADAPTER, "CreateDomain", null, "domain=objects");
        ok(ADAPTER, "StoreAmazonS3ObjectMetadata", search, "domain=objects");
        // The object becomes an item named after it, holding its URL, bucket name and region, a
        // metadataType value for each kind of metadata, and the metadata entries as attributes.
        String item = ok(ADAPTER, "GetItem", null, "domain=objects", "itemName=a.txt");
        for (String attribute : new String[] {"\"https://s3/bk/a.txt\" name=\"url\"", "\"bk\" name=\"bucketName\"", "\"eu-central-1\" name=\"bucketRegion\"",
            "\"STANDARD_METADATA\" name=\"metadataType\"", "\"USER_METADATA\" name=\"metadataType\"", "\"5\" name=\"contentLength\"", "\"me\" name=\"owner\""}) {
            assertTrue(item.contains(attribute), attribute + " in " + item);
        }
        // Storing into a domain that does not exist gives status 0.
        fails(0, ADAPTER, "StoreAmazonS3ObjectMetadata", search, "domain=unknown");
    }
}
