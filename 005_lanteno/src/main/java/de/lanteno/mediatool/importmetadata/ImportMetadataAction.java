/*
 * Resolves a metadata source and hands it to a matching import action. actionPerformed first calls
 * resolveImportSource. That method uses a source preset through withImportSource if it has
 * content. Otherwise it asks for a file, checks its extension, and parses the file through
 * ImportFormat or as a UTF-8 XML document. launchImportAction then takes the first compatible
 * MetadataImportAction class, builds it in a child injector that binds the action name, selection
 * model and parsed source, and runs it with the same event. The action stays enabled for every
 * selection.
 */
package de.lanteno.mediatool.importmetadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.core.feature.AppStore;
import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.DataStore;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.xml.XmlDocuments;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.Dialogs;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.swing.Action;
import javax.swing.JOptionPane;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a metadata source, either preset or chosen by file dialog, parses it, and runs the
 * first MetadataImportAction that supports it in a child injector.
 */
public class ImportMetadataAction<T> extends SelectionBoundAction<T> {

    private final Logger logger = LoggerFactory.getLogger(ImportMetadataAction.class);

    /**
     * Preference namespace and key for the flag that lets the user skip the unsupported-extension
     * warning.
     */
    private static final String DELEGATING_ACTION_KEY = "delegatingMetadataImportAction";
    private static final String ALWAYS_IMPORT_KEY = "alwaysImportUnsupportedExtensions";

    private final SwingApplication actionContext;
    protected final IndexControl context;
    protected final DescriptiveMetadataStore metadataRegistry;
    protected final AppStore supportedTypes;

    private final DataStore preferences;
    /**
     * Preset source set by withImportSource; when it is null or has no content, actionPerformed
     * falls back to the file dialog.
     */
    private ParsedMetadata<?> importSource;

    private final boolean alwaysImportUnsupported;

    @Inject
    public ImportMetadataAction(
            @Ignored String actionName,
            @Nonnull SelectionModel<T> model,
            @Nonnull SwingApplication actionContext,
            @Nonnull IndexControl context,
            @Nonnull DescriptiveMetadataStore metadataRegistry,
            @Nonnull AppStore supportedTypes,
            @Nonnull AppStorage appContext) {
        super(actionName, model, actionContext);
        this.actionContext = actionContext;
        this.context = context;
        this.metadataRegistry = metadataRegistry;
        this.supportedTypes = supportedTypes;

        this.preferences = appContext.getDataStore().namespace(DELEGATING_ACTION_KEY);
        // Seeds the flag with false on first use so that the getBoolean below always finds a
        // value.
        if (!preferences.contains(ALWAYS_IMPORT_KEY)) {
            preferences.putBoolean(ALWAYS_IMPORT_KEY, false);
        }
        // The flag is read once, here; answers given through the warning dialog's checkbox are
        // written to preferences, not to this final field.
        alwaysImportUnsupported = preferences.getBoolean(ALWAYS_IMPORT_KEY);

        setEnabled(true);
    }

    @Override
    public void onSelectionChanged(Sequence<T> oldSelection, Sequence<T> newSelection) {
        // Re-enables on every selection change, empty or not, because the source comes from a
        // preset or a file dialog and not from the selection.
        setEnabled(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Nothing runs when resolving yields empty, for example after a cancelled dialog, a
        // declined warning or a failed parse.
        resolveImportSource(EventWindows.windowOf(e))
                .ifPresent(p -> launchImportAction(p, e));
    }

    @SuppressWarnings("unchecked")
    public <M> ImportMetadataAction<T> withImportSource(ParsedMetadata<M> importPackage) {
        // Stores the source for later actionPerformed calls; it is kept after use and returns this
        // for chaining.
        this.importSource = importPackage;
        return this;
    }

    private Optional<ParsedMetadata<?>> resolveImportSource(Window activeWindow) {
        if (isImportReady(importSource)) {
            return Optional.of(importSource);
        }
        Optional<RegularFile> metadataFile = chooseMetadataFile(activeWindow);
        if (metadataFile.isPresent()) {
            RegularFile parsable = metadataFile.get();
            // The extension comes from the file name alone; the file's content is not looked at
            // until parsing.
            String extension = FileUtils.getExtension(parsable.getName());

            // When the always-import flag is set, the extension check and its warning are skipped
            // and any chosen file goes straight to parsing.
            if (!alwaysImportUnsupported) {
                // validate metadata export extension
                if (!ImportFormat.supportsExtension(supportedTypes, extension)) {
                    logger.debug("Metadata item with unsupported extension imported. {}", LogFormatter.describe(parsable));
                    // The warning carries a checkbox whose state is saved under ALWAYS_IMPORT_KEY;
                    // any result other than OK cancels the import.
                    DialogResult checkSelection = Dialogs.warning(activeWindow,
                            Resources.getText("ImportMetadataAction.WarningDialog.ExtensionNotSupported.Title"),
                            UI.toWrappedHtml(
                                    Resources.formatText("ImportMetadataAction.WarningDialog.ExtensionNotSupported.Message", extension),
                                    LayoutConstants.spanWidth(5)),
                            Resources.getText("ImportMetadataAction.WarningDialog.ExtensionNotSupported.AlwaysImport"),
                            checked -> preferences.putBoolean(ALWAYS_IMPORT_KEY, checked));
                    if (!DialogResult.OK.equals(checkSelection)) {
                        return Optional.empty();
                    }
                }
            }

            // Format-specific parsing comes first; a null result means no supported format took
            // the file, so it is tried as XML next.
            ParsedMetadata<?> parsed = ImportFormat.parseItem(parsable, supportedTypes);
            if (parsed != null) {
                return Optional.of(parsed);
            }
            // parse xml document
            try {
                Document doc = XmlDocuments.parseFile(parsable, "UTF-8", false);
                // A document with no root element falls through to the empty result without any
                // dialog.
                if (doc.hasRootElement()) {
                    return Optional.of(ParsedMetadata.ofXml(doc));
                }
            } catch (IOException | JDOMException xmlParseError) {
                // Read and parse errors are logged and shown to the user, then the method returns
                // empty.
                logger.error("Error parsing item {} to document", LogFormatter.describe(parsable), xmlParseError);
                JOptionPane.showMessageDialog(activeWindow,
                        Resources.getText("ImportMetadataAction.ErrorDialog.ParsingFailed.Message"),
                        Resources.getText("ImportMetadataAction.ErrorDialog.ParsingFailed.Title"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        return Optional.empty();
    }

    private Optional<RegularFile> chooseMetadataFile(Window activeWindow) {
        FileDialog chooser = FileDialogs.createFileDialog(activeWindow, Resources.getText("FileDialog.Title"), FileDialog.LOAD);
        // The filter shows only names whose extension a supported import format accepts.
        chooser.setFilenameFilter((dir, name) -> {
            String extension = FileUtils.getExtension(name);
            return ImportFormat.supportsExtension(supportedTypes, extension);
        });
        chooser.setVisible(true);
        // A cancelled dialog leaves the file name null, so both the name and the directory must be
        // non-empty before a File is built.
        if (!Strings.isNullOrEmpty(chooser.getFile()) && !Strings.isNullOrEmpty(chooser.getDirectory())) {
            File metadataFile = new File(chooser.getDirectory(), chooser.getFile());
            try {
                return Optional.of(FileUtils.toItem(metadataFile));
            } catch (Exception e) {
                // toItem throws its IOException unchecked.
                ErrorDialogs.showError(actionContext, activeWindow, e.getCause());
                // The dialog shows the wrapped cause, while the log keeps the whole exception.
                logger.error("Error creating item from descriptive metadata file {}", LogFormatter.describe(metadataFile), e);
            }
        }
        return Optional.empty();
    }

    private void launchImportAction(ParsedMetadata<?> importSource, ActionEvent e) {
        // Throws IllegalStateException for a null or empty source; a freshly parsed source is
        // checked only here.
        Preconditions.checkState(isImportReady(importSource), "import metadata not set");

        // take the first import action supporting the metadata
        Optional<Class<? extends MetadataImportAction<?>>> compatible =
                ImportFormat.findActionClasses(supportedTypes, importSource).stream().findFirst();

        if (compatible.isPresent()) {
            // create child injector binding the model and the import source, then run the action
            var rootInjector = actionContext.getInjector();
            // The delegate gets this action's own name through the String binding below.
            String name = (String) getValue(Action.NAME);
            // The raw Class cast lets getInstance take the wildcard class; the child injector
            // supplies the four bindings below to the created action.
            MetadataImportAction<?> action = (MetadataImportAction<?>) rootInjector
                    .createChild(binder -> {
                        binder.bind(String.class, () -> name);
                        binder.bind(SelectionModel.class, () -> model);
                        binder.bind(ParsedMetadata.class, () -> importSource);
                        // The cast runs when this supplier is called, so a Document can only be
                        // supplied for a source whose metadata is a Document.
                        binder.bind(Document.class, () -> (Document) importSource.getMetadata());
                    })
                    .getInstance((Class) compatible.get());
            action.actionPerformed(e);
        }
        else {
            // With no compatible action, a warning names the source's format and nothing runs.
            JOptionPane.showMessageDialog(
                    EventWindows.windowOf(e),
                    Resources.formatText("ImportMetadataAction.WarningDialog.MetadataNotSupported.Message", importSource.getFormatName()),
                    Resources.getText("ImportMetadataAction.WarningDialog.MetadataNotSupported.Title"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    private boolean isImportReady(ParsedMetadata<?> importSource) {
        // Ready means non-null and with content; the preset check and the launch precondition both
        // use this.
        return importSource != null && importSource.hasContent();
    }

    /**
     * Casts the raw change values to sequences without a check, so a value that is not a Sequence
     * fails with ClassCastException.
     */
    @Override
    public void changed(Object oldValue, Object newValue) {
        // Selection changes route through onSelectionChanged, which always enables the action.
        onSelectionChanged((Sequence<T>) oldValue, (Sequence<T>) newValue);
    }
}
