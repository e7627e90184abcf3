/*
 * Dialog that lists a set of variables sorted by name, shows the description of the selected one,
 * and returns that variable as the dialog result. A selection listener keeps selectedVariable
 * current, and a double-click listener confirms the dialog with that selection. With nothing
 * selected, the result is null.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.base.LineSeparators;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.variables.Variable;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;

import java.awt.Container;
import java.awt.Window;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectVariablesDialog extends ButtonDialog {

    /**
     * Package-visible so the double-click listener can log through it.
     */
    Logger log = LoggerFactory.getLogger(SelectVariablesDialog.class.getName());
    private Variable selectedVariable;
    private final Set<Variable> variables;

    public SelectVariablesDialog(Window window, String title, Set<Variable> variables) {
        super(window, title);
        this.variables = variables;
        // The dialog's minimum size is 250 by 410, DPI-scaled, and the layout below adds scaled
        // minimums of 200 by 350.
        setMinimumSize(DpiScaler.dimension(250, 410));
    }

    @Override
    protected void buildContent(Container content) {
        content.setLayout(new MigLayout("fill, wmin " + DpiScaler.scale(200) + ", hmin " + DpiScaler.scale(350) + ", wrap 1"));
        JXList list = new JXList(variables.stream()
                .sorted((v1, v2) -> LineSeparators.compareNames(v1.getName(), v2.getName(), false))
                .toArray(Variable[]::new));
        JTextArea description = new JTextArea(4, 30);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // When the selection is cleared, the field becomes null and the description text is
        // emptied.
        list.addListSelectionListener(e -> {
            selectedVariable = (Variable) list.getSelectedValue();
            description.setText(selectedVariable != null ? selectedVariable.getDescription() : null);
        });

        list.addMouseListener(new VariableDoubleClickListener(this, list));
        
        content.add(new JLabel(Resources.getString("SelectVariablesDialog.Labels.ChooseVariable") + ":"));
        content.add(new JScrollPane(list), "grow, push");
        // A gap of 15 above this label separates the description area from the list.
        content.add(new JLabel(Resources.getString("SelectVariablesDialog.Labels.VariableDescription") + ":"), new CC().gapTop("15").wrap());
        content.add(new JScrollPane(description), "grow, push");
    }

    protected Variable getSelectedVariable() {
        return selectedVariable;
    }

    @Override
    protected Object resultValue() {
        return getSelectedVariable();
    }

}
