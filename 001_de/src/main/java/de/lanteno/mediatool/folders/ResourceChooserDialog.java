/*
 * Dialog for picking a folder or file through a ResourceBrowser. A path combo shows the selected
 * folder and its ancestors, a list shows the sorted entries, and a parent button and double clicks
 * change the selected folder, which the browser then lists again. OK and New Folder are bound to
 * whether the selected folder is writable, and a glass-pane overlay follows the browser's listing
 * state. The result is the list selection or, without one, the selected folder.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.mediatool.LoadingOverlay;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.ArrayListModel;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonPosition;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceChooserDialog extends ButtonDialog {

    private final Logger logger = LoggerFactory.getLogger(ResourceChooserDialog.class);

    final ResourceBrowser browser;

    /**
     * Package-visible so ChooserMouseListener can read the list's selected entry.
     */
    JXList entryList;
    private JComponent loadingPane;

    @Inject
    public ResourceChooserDialog(final Window window, final ResourceBrowser browser) {
        // The title depends only on the browser's foldersOnly flag.
        super(window, browser.isFoldersOnly() ? Resources.getText("ResourceChooserDialog.Titles.Folder") : Resources.getText("ResourceChooserDialog.Titles.File"));

        this.browser = browser;

        setName("fileChooser");

        setOkText(Resources.getText("ResourceChooserDialog.Buttons.Open"));

        final JButton newFolderButton = new JButton(Resources.getText("ResourceChooserDialog.Buttons.NewFolder"));
        newFolderButton.setName("newFolder");
        // Each click opens a fresh NewFolderDialog2 on the same browser, so the new folder goes
        // under the browser's selected folder.
        newFolderButton.addActionListener(e -> new NewFolderDialog2(window, browser).showDialog());
        addComponent(newFolderButton, ButtonPosition.LEFT);
        // Enabled only while a folder is selected and canWrite() returns true for it. The check
        // runs again on every selection change.
        Bindings2.componentEnabledBinding(newFolderButton, Bindings.createBooleanBinding(
                () -> browser.getSelectedFolder() != null && browser.getSelectedFolder().canWrite(),
                browser.selectedFolderProperty()));

        // Created here but installed as the glass pane only in buildContent.
        this.loadingPane = new LoadingOverlay();
    }

    @Override
    protected void buildContent(final Container contentPane) {
        // Besides this binding, single clicks in the list and the parent button call setOkEnabled
        // directly, so between selection changes the state follows canWrite() of the clicked or
        // parent folder.
        Bindings2.componentEnabledBinding(okButton, Bindings.createBooleanBinding(() -> browser.getSelectedFolder() != null && browser.getSelectedFolder().canWrite(),
                browser.selectedFolderProperty()));

        contentPane.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(8)));

        contentPane.add(UI.createFieldLabel(Resources.getText("ResourceChooserDialog.Labels.LookIn")), UI.rightAlignConstraints());

        final JComboBox pathCombo = new JComboBox(new SelectableListModel());
        // Items follow pathItems, so the first item is the selected folder and the rest are its
        // ancestors up to the top.
        Bindings2.comboItemsBinding(pathCombo, browser.getPathItems());
        Bindings2.comboSelectionBinding(pathCombo, browser.selectedFolderProperty());

        ComboBoxSupport.setLabelFunction(pathCombo, (f) -> {
            if (f != null) {
                // The root folder shows FsPath.ROOT as text and every other folder its name; a
                // null item gets a null label.
                return !FsPath.ROOT.equals(((Folder) f).getPath()) ?
                        ((Folder) f).getName() : FsPath.ROOT.toString();
            }
            return null;
        });
        contentPane.add(pathCombo, "span 4, growx");

        final JButton parentButton = new JButton(SwingResources.getIcon(IconName.ANGLE_UP.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
        parentButton.addActionListener(e -> {
            browser.goUp();
            // goUp leaves the selection unchanged when there is no parent, so this then re-reads
            // the current folder's canWrite().
            setOkEnabled(browser.getSelectedFolder().canWrite());
        });
        contentPane.add(parentButton, "wrap");

        this.entryList = new JXList(new ArrayListModel());
        this.entryList.addMouseListener(new ChooserMouseListener(this));
        this.entryList.setHighlighters(HighlighterFactory.createSimpleStriping(ThemeConstants.CHARCOAL));
        this.entryList.setCellRenderer(new ResourceCellRenderer());
        // The list mirrors the browser's sorted view, so its order is by name and changes whenever
        // entries changes.
        Bindings2.listItemsBinding(this.entryList, browser.getEntries());

        final JScrollPane scrollPane = new JScrollPane(this.entryList);
        // The minimum height of 300 is scaled by DpiScaler for the screen's DPI.
        contentPane.add(scrollPane, "span, grow, pushy, hmin " + DpiScaler.scale(300));

        // Loading pane
        setGlassPane(loadingPane);
        // LOADING and READY toggle the glass-pane overlay. ERROR hides the overlay and shows a
        // warning.
        browser.listingStateProperty().addListener((ObservableValue<? extends ListingState> obs, ListingState oldValue, ListingState newValue) -> {
            switch (newValue) {
                case LOADING:
                    loadingPane.setVisible(true);
                    break;
                case READY:
                    loadingPane.setVisible(false);
                    break;
                case ERROR:
                    loadingPane.setVisible(false);
                    JOptionPane.showMessageDialog(ResourceChooserDialog.this,
                            Resources.getText("ResourceChooserDialog.MessageDialogs.ListingFailed.Message"),
                            Resources.getText("ResourceChooserDialog.MessageDialogs.ListingFailed.Title"),
                            JOptionPane.WARNING_MESSAGE);
                    break;
            }
        });
    }

    protected FsNode getSelectedEntry() {
        // An entry selected in the list wins, whether file or folder; with nothing selected the
        // result is the browser's selected folder, the one shown first in the combo.
        final FsNode folder = (FsNode) entryList.getSelectedValue();
        if (folder != null) {
            return folder;
        }
        return browser.getSelectedFolder();
    }

    @Override
    protected Object resultValue() {
        return getSelectedEntry();
    }
}
