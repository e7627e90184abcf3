package de.lanteno.mediatool.importmetadata;

import de.lanteno.content.RegularFile;
import de.lanteno.core.feature.AppStore;
import de.lanteno.file.FileUtils;
import de.lanteno.mediatool.Resources;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.action.BaseAction;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Optional;

import javax.inject.Inject;
import javax.swing.Action;
import javax.swing.JOptionPane;

import org.jdom2.Document;

/**
 * The "Import metadata" action of the file menu, the browser and the navigator: takes the document
 * dropped on the navigator, or asks for a metadata file, picks the import action whose
 * {@link ImportFormat} matches it, and runs that action on the selection in a child injector.
 */
public class ImportMetadataAction extends BaseAction {

    private final SwingApplication application;
    private final SelectionModel<?> selection;
    private final AppStore features;
    private final Document document;

    @Inject
    public ImportMetadataAction(@Ignored String name, SelectionModel<?> selection, SwingApplication application,
                                AppStore features, @Ignored Document document) {
        super(name);
        this.selection = selection;
        this.application = application;
        this.features = features;
        this.document = document;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window owner = EventWindows.windowOf(e);
        ParsedMetadata<?> source = document != null ? ParsedMetadata.ofXml(document) : chooseMetadataFile(owner);
        if (source == null) {
            return;
        }
        // the first import action whose format matches the parsed metadata
        Optional<Class<? extends MetadataImportAction<?>>> actionClass =
                ImportFormat.findActionClasses(features, source).stream().findFirst();
        if (!actionClass.isPresent() || !(source.getMetadata() instanceof Document)) {
            JOptionPane.showMessageDialog(owner, Resources.getText("ImportMetadataAction.ErrorDialog.ParsingFailed.Message"),
                    Resources.getText("ImportMetadataAction.ErrorDialog.ParsingFailed.Title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        Document importDocument = (Document) source.getMetadata();
        String name = (String) getValue(Action.NAME);
        application.getInjector()
                .createChild(binder -> {
                    binder.bind(String.class, () -> name);
                    binder.bind(SelectionModel.class, () -> selection);
                    binder.bind(Document.class, () -> importDocument);
                })
                .getInstance(actionClass.get())
                .actionPerformed(e);
    }

    /**
     * Returns null when the user cancels or the file cannot be read as a known format (the error
     * is shown).
     */
    private ParsedMetadata<?> chooseMetadataFile(Window owner) {
        FileDialog chooser = FileDialogs.createFileDialog(owner, Resources.getText("FileDialog.Title"), FileDialog.LOAD);
        chooser.setFilenameFilter((dir, fileName) -> ImportFormat.supportsExtension(features, FileUtils.getExtension(fileName)));
        chooser.setVisible(true);
        if (chooser.getFile() == null || chooser.getDirectory() == null) {
            return null;
        }
        RegularFile item = FileUtils.toItem(new File(chooser.getDirectory(), chooser.getFile()));
        ParsedMetadata<?> parsed = ImportFormat.parseItem(item, features);
        if (parsed == null) {
            JOptionPane.showMessageDialog(owner, Resources.getText("ImportMetadataAction.ErrorDialog.ParsingFailed.Message"),
                    Resources.getText("ImportMetadataAction.ErrorDialog.ParsingFailed.Title"), JOptionPane.ERROR_MESSAGE);
        }
        return parsed;
    }
}
