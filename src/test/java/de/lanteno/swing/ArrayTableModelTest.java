/*
 * Checks that calling addRows with no arguments, on a model whose table has a row sorter, leaves
 * the table at the one row added before.
 */
package de.lanteno.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class ArrayTableModelTest {

    @Test
    void addingNoRowsToASortedTableFiresNoInsertion() {
        ArrayTableModel<String> model = new ArrayTableModel<>("Name");
        JTable table = new JTable(model);
        table.setAutoCreateRowSorter(true);
        model.addRows("a");

        model.addRows();

        assertEquals(1, table.getRowCount());
    }
}
