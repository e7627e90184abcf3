/*
 * Dialog for running ad-hoc queries against one client. buildContent lays out a query field,
 * Submit button, result table, status label and row-limit field, and wires one QueryAction to both
 * the button and the field's Enter key. The action reads the field and the limit, queries through
 * client, and feeds the rows into model, which rebuilds its columns from the result keys on every
 * query.
 */
package de.lanteno.solr.ui;

import de.lanteno.solr.SolrClientWrapper;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.autocomplete.IntTextField;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryDialog extends ButtonDialog<Void> {
    /**
     * Initial value placed in the row-limit field when the content is built. Later edits are read
     * from the field by the action and never written back here.
     */
    private int maxRows = 1000;
    final SolrClientWrapper client;
    /**
     * Created in a field initializer, before the constructor body sets client. It keeps this
     * dialog as owner so it can log through the dialog's logger later.
     */
    ResultTableModel model = new ResultTableModel(this);
    Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    public QueryDialog(SolrClientWrapper client, Window parent, String title, Dialog.ModalityType modalityType, ButtonType... buttons) {
        super(parent,title,modalityType,buttons);
        this.client = client;
    }

    @Override
    protected void buildContent(Container contentPane) {
        // There are three columns. The label and button columns have growprio 0 so they keep their
        // width while the middle column holds the query field. The minimum size is 1000 by 600.
        contentPane.setLayout(new MigLayout("fill, wmin 1000, hmin 600", "[growprio 0][][growprio 0]", ""));

        contentPane.add(new JLabel("Query:"), "");
        JTextField queryField = new JTextField(30);
        queryField.setText("*:*");
        contentPane.add(queryField, "pushx, growx");
        IntTextField rowLimit = new IntTextField(6,1,999999);
        rowLimit.setValue(maxRows);
        JLabel statusLabel = new JLabel("No query performed");
        JButton queryButton = new JButton("Submit");
        QueryAction queryAction = new QueryAction(this, queryField, rowLimit, statusLabel);
        queryButton.addActionListener(queryAction);
        queryField.addActionListener(queryAction);
        contentPane.add(queryButton, new CC().wrap());

        JXTable table = new JXTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        // With auto-resize off, columns keep their natural width, so results with many fields
        // scroll horizontally instead of being squeezed.
        table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
        contentPane.add(new JScrollPane(table), "spanx 5, push, grow, wrap");

        // Bottom row: the status label spans three cells and pushes the Max Rows label and field
        // to the right.
        contentPane.add(statusLabel, new CC().spanX(3).pushX());
        contentPane.add(new JLabel("Max Rows:"), new CC());
        contentPane.add(rowLimit, "wmin 80");
    }

}
