/*
 * Panel for choosing the rename output directory. run builds it: a local File property is seeded
 * from the presenter's path and bound both ways to it through FileStringConverter. An editable
 * combo lists the presenter's history, and typed text is parsed through presenter.validate. The
 * browse button opens a chooser at selectedDirectory() and passes any chosen path to
 * presenter.applyPath. The components exist only after run, so selectedDirectory must not be
 * called before it.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.base.ThrowingTask;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.dialog.FileChooser;

import java.io.File;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class OutputDirectorySelector extends JPanel implements ThrowingTask {
    @Inject
    public OutputDirectorySelector(FileNamingModel presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        setName("outputDirectorySelector");
        setLayout(new MigLayout(LayoutConstants.createLayout(),
                LayoutConstants.createRowsSpec(10)));
        FileStringConverter sc = new FileStringConverter(this);
        ObjectProperty<File> dirProperty = new SimpleObjectProperty<>();
        // Seed the File property first, because on binding JavaFX writes the File property's
        // converted value into the presenter's path string. Without the seed, that path would be
        // replaced by the converter's output for null.
        dirProperty.set(sc.fromString(presenter.getPath()));
        Bindings.bindBidirectional(presenter.getPathProperty(),
                dirProperty,
                sc);

        SelectableListModel<File> completions = new SelectableListModel<>();
        baseDirCombo = new JComboBox<>();
        baseDirCombo.setName("baseDirInput");
        // A null item stands for the source files' directory and shows that label. The same text
        // is the placeholder, and the separator predicate matches null items.
        ComboBoxSupport.setLabelFunction(baseDirCombo,
                (File f) -> f == null ? Resources.getText("FileNamingForm.Labels.SameAsSource") : f.getPath());
        ComboBoxSupport.setPlaceholder(baseDirCombo,
                Resources.getText("FileNamingForm.Labels.SameAsSource"));
        ComboBoxSupport.setSeparatorPredicate(baseDirCombo,
                (File f, Integer i) -> f == null);
        baseDirCombo.setModel(completions);
        baseDirCombo.setEditable(true);
        Bindings2.comboItemsBinding(baseDirCombo,
                presenter.getHistory());
        // Text typed into the combo becomes a File, passes through presenter.validate, and the
        // result goes into dirProperty, which forwards it to the presenter.
        Bindings2.comboParsedSelectionBinding(baseDirCombo,
                dirProperty,
                s -> presenter.validate(new File(s)));

        browseButton = new JButton(Resources.getText("FileNamingForm.Buttons.Directory.SelectDirectory"));
        // The chooser is parented to the window of the button event and starts at
        // selectedDirectory(), which may be null. Cancelling leaves the path unchanged.
        browseButton.addActionListener(e -> new FileChooser()
                .parent(EventWindows.windowOf(e))
                .directory(selectedDirectory())
                .show()
                .ifPresent(presenter::applyPath));


        add(baseDirCombo, "growx, span 8");
        add(browseButton, new CC().span(2));
    }

    final FileNamingModel presenter;
    /**
     * The selected output directory; an empty selection stands for the source files' directory.
     */
    private JComboBox<File> baseDirCombo;

    /**
     * Button that opens a directory chooser.
     */
    private JButton browseButton;

    /**
     * Picks a start directory for the chooser. An existing absolute selected item is used as is.
     * Any other selected item is resolved by the presenter, and if that gives null the result is
     * null. With no selection, it tries the inputs' common parent, then the first history entry if
     * that entry exists on disk.
     */
    private File selectedDirectory() {
        Object item = baseDirCombo.getModel()
                .getSelectedItem();
        if (item != null) {
            File f = (File) item;
            if (f.exists() && f.isAbsolute()) {
                return f;
            }
            File p = presenter.resolveAgainstParent(f);
            if (p != null) {
                return p;
            }
        } else {
            String cp = presenter.getCommonParent();
            if (cp != null) {
                return new File(cp);
            }
            File hf = presenter.getHistory().get(0);
            if (hf != null && hf.exists()) {
                return hf;
            }
        }
        return null;
    }
}
