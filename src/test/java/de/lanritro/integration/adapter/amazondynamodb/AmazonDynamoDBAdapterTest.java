package de.lanritro.integration.adapter.amazondynamodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.AdapterSteps;
import de.lanritro.integration.server.AdapterRunner.Result;

import org.junit.jupiter.api.Test;

class AmazonDynamoDBAdapterTest extends AdapterSteps {

    private static final Class<?> ADAPTER = AmazonDynamoDBAdapter.class;

    @Test
    void listTableAnswersFromDynalite() throws Exception {
        Result result = step(ADAPTER, "ListTable", null);
        assertEquals(1, result.status());
        assertTrue(text(result).contains("<Result"), text(result));
    }

    @Test
    void unknownOperationListsTheAdaptersOperations() {
        Exception e = assertThrows(IllegalArgumentException.class, () -> step(ADAPTER, "Nope", null));
        assertTrue(e.getMessage().contains("CreateTable, Delete, DisableAutoScaling"), e.getMessage());
    }
}
