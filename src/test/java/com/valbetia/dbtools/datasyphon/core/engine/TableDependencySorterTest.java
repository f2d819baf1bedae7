/*
 * Checks the insert order TableDependencySorter gives: parents before the tables that reference
 * them, case-insensitive names, input order kept for unrelated tables, and a cycle that neither
 * throws nor loses a table.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class TableDependencySorterTest {

    private static TableMetadata table(String name, String... references) {
        TableMetadata t = new TableMetadata("S", name);
        for (int i = 0; i < references.length; i++) {
            t.getForeignKeyReferences().put("fk" + i, references[i]);
        }
        return t;
    }

    private static List<String> names(List<TableMetadata> tables) {
        return tables.stream().map(TableMetadata::getTableName).toList();
    }

    @Test
    void parentsComeFirstAndUnrelatedTablesKeepTheirOrder() {
        TableMetadata lines = table("ORDER_LINES", "orders", "PRODUCTS");
        TableMetadata audit = table("AUDIT");
        TableMetadata orders = table("Orders", "customers", "orders", "OUTSIDE_SCHEMA");
        TableMetadata customers = table("CUSTOMERS");
        TableMetadata notes = table("NOTES");
        TableMetadata products = table("products");
        List<TableMetadata> input = new ArrayList<>(List.of(lines, audit, orders, customers, notes, products));

        List<TableMetadata> sorted = TableDependencySorter.sortForInsert(input);

        // Self and outside references are ignored; among free tables the earliest input goes first.
        assertEquals(List.of("AUDIT", "CUSTOMERS", "Orders", "NOTES", "products", "ORDER_LINES"), names(sorted));
        assertSame(orders, sorted.get(2));
        assertEquals(List.of("ORDER_LINES", "AUDIT", "Orders", "CUSTOMERS", "NOTES", "products"), names(input));
    }

    @Test
    void tablesInACycleStayTogetherInInputOrderAheadOfTheirChildren() {
        TableMetadata child = table("CHILD", "A");
        TableMetadata a = table("A", "B");
        TableMetadata b = table("B", "A");
        TableMetadata free = table("FREE");

        List<TableMetadata> sorted = TableDependencySorter.sortForInsert(List.of(child, a, b, free));

        assertEquals(List.of("A", "B", "CHILD", "FREE"), names(sorted));
    }
}
