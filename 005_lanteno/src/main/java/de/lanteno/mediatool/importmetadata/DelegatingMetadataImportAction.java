package de.lanteno.mediatool.importmetadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.app.context.AppContext;
import de.lanteno.app.preferences.PreferenceStore;
import de.lanteno.app.desktop.ActionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.desktop.Selection;
import de.lanteno.content.RegularFile;
import de.lanteno.items.filevolume.FileSupport;
import de.lanteno.xml.Documents;
import de.lanteno.logging.LogArguments;
import de.lanteno.media.components.application.ApplicationContext;
import de.lanteno.media.components.cache.MediaItemService;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionEnabledAction;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.Scaling;
import de.lanteno.swing.dialog.CheckedDialogs;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing.dialog.OptionDialog;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a metadata source, either preset or chosen by file dialog, parses it, and runs the
 * first ImportAction that supports it in a child injector.
 */
public class DelegatingMetadataImportAction<T> extends SelectionEnabledAction {

    private final Logger logger = LoggerFactory.getLogger(DelegatingMetadataImportAction.class);

    private static final String DELEGATING_ACTION_KEY = "delegatingMetadataImportAction";
    private static final String ALWAYS_IMPORT_KEY = "alwaysImportUnsupportedExtensions";

    private final SwingApplication actionContext;
    protected final ProviderRegistry context;
    protected final MediaItemService metadataRegistry;
    protected final AppContext supportedTypes;

    private final PreferenceStore preferences;
    private ParsedMetadata<?> importSource;

    private final boolean alwaysImportUnsupported;

    @Inject
    public DelegatingMetadataImportAction(
            @Nonnull String actionName,
            @Nonnull ActionModel<T> model,
            @Nonnull SwingApplication actionContext,
            @Nonnull ProviderRegistry context,
            @Nonnull MediaItemService metadataRegistry,
            @Nonnull AppContext supportedTypes,
            @Nonnull ApplicationContext appContext) {
        super(actionName, model, actionContext);
        this.actionContext = actionContext;
        this.context = context;
        this.metadataRegistry = metadataRegistry;
        this.supportedTypes = supportedTypes;

        // The flag is read once here. Ticking "always import" in the warning dialog stores the
        // preference, but this instance keeps the old value.
        this.preferences = appContext.getPreferences().node(DELEGATING_ACTION_KEY);
        preferences.putDefaultBoolean(ALWAYS_IMPORT_KEY, false);
        alwaysImportUnsupported = preferences.getBoolean(ALWAYS_IMPORT_KEY);

        setEnabled(true);
    }

    @Override
    public void updateEnabled(Selection oldSelection, Selection newSelection) {
        // The action stays enabled regardless of the selection.
        setEnabled(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        resolveImportSource(EventWindows.windowOf(e))
                .ifPresent(p -> launchImportAction(p, e));
    }

    @SuppressWarnings("unchecked")
    public <M> DelegatingMetadataImportAction<T> withImportSource(ParsedMetadata<M> importPackage) {
        this.importSource = importPackage;
        return this;
    }

    private Optional<ParsedMetadata<?>> resolveImportSource(Window activeWindow) {
        // A preset source is used only while it has content. Otherwise the user is asked for a
        // file.
        if (isImportReady(importSource)) {
            return Optional.of(importSource);
        }
        Optional<RegularFile> metadataFile = chooseMetadataFile(activeWindow);
        if (metadataFile.isPresent()) {
            RegularFile parsable = metadataFile.get();
            String extension = FileSupport.extensionOf(parsable.getName());

            // Unsupported extensions need explicit confirmation. Dismissing the dialog aborts the
            // import.
            if (!alwaysImportUnsupported) {
                // validate metadata export extension
                if (!ImportFormat.supportsExtension(supportedTypes, extension)) {
                    logger.debug("Metadata item with unsupported extension imported. {}", LogArguments.wrap((Object) parsable));
                    DialogResult checkSelection = CheckedDialogs.showCheckedConfirm(activeWindow,
                            Resources.getText("ImportMetadataAction.WarningDialog.ExtensionNotSupported.Title"),
                            UI.wrapWidth(
                                    Resources.formatText("ImportMetadataAction.WarningDialog.ExtensionNotSupported.Message", extension),
                                    Scaling.scaled(5)),
                            Resources.getText("ImportMetadataAction.WarningDialog.ExtensionNotSupported.AlwaysImport"),
                            checked -> preferences.putBoolean(ALWAYS_IMPORT_KEY, checked),
                            Resources.getText("ImportMetadataAction.WarningDialog.ExtensionNotSupported.ImportAnyway"),
                            Resources.getText("ImportMetadataAction.WarningDialog.ExtensionNotSupported.Dismiss")
                    );
                    if (!DialogResult.OK.equals(checkSelection)) {
                        return Optional.empty();
                    }
                }
            }

            // Registered formats are tried first. A null result falls back to parsing the file as
            // UTF-8 XML.
            ParsedMetadata<?> parsed = ImportFormat.parseItem(parsable, supportedTypes);
            if (parsed != null) {
                return Optional.of(parsed);
            }
            // parse xml document
            try {
                Document doc = Documents.readDocument(parsable, "UTF-8", false);
                // A document without a root element yields empty with no message shown.
                if (doc.hasRootElement()) {
                    return Optional.of(ParsedMetadata.ofXml(doc));
                }
            } catch (IOException | JDOMException xmlParseError) {
                logger.error("Error parsing item {} to document", LogArguments.wrap((Object) parsable), xmlParseError);
                OptionDialog.showMessageTitled(activeWindow,
                        Resources.getText("ImportMetadataAction.ErrorDialog.ParsingFailed.Message"),
                        Resources.getText("ImportMetadataAction.ErrorDialog.ParsingFailed.Title"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        return Optional.empty();
    }

    private Optional<RegularFile> chooseMetadataFile(Window activeWindow) {
        FileDialog chooser = FileDialogs.create(activeWindow, Resources.getText("FileDialog.Title"), FileDialog.LOAD);
        // AWT file dialogs may ignore filename filters on some platforms, so files picked there
        // still pass the extension check in resolveImportSource.
        chooser.setFilenameFilter((dir, name) -> {
            String extension = FileSupport.extensionOf(name);
            return ImportFormat.supportsExtension(supportedTypes, extension);
        });
        chooser.setVisible(true);
        // Cancelling leaves the file or directory null or empty and yields no item.
        if (!Strings.isNullOrEmpty(chooser.getFile()) && !Strings.isNullOrEmpty(chooser.getDirectory())) {
            File metadataFile = new File(chooser.getDirectory(), chooser.getFile());
            try {
                return Optional.of(FileSupport.createItem(metadataFile));
            } catch (IOException e) {
                ErrorDialogs.showError(actionContext, activeWindow, e.getCause());
                logger.error("Error creating item from descriptive metadata file {}", LogArguments.wrap((Object) metadataFile), e);
            }
        }
        return Optional.empty();
    }

    private void launchImportAction(ParsedMetadata<?> importSource, ActionEvent e) {
        Preconditions.checkState(isImportReady(importSource), "import metadata not set");

        // take the first import action supporting the metadata
        Optional<Class<? extends ImportAction<?>>> compatible =
                ImportFormat.findActionClasses(supportedTypes, importSource).stream().findFirst();

        if (compatible.isPresent()) {
            // create child injector binding the model and the import source, then run the action
            var rootInjector = actionContext.getInjector();
            // The child injector binds the action model and this source, so the created action
            // receives both by injection.
            ImportAction<?> action = (ImportAction<?>) rootInjector
                    .createChild(binder -> {
                        binder.bind(ActionModel.class, () -> model);
                        binder.bind(ParsedMetadata.class, () -> importSource);
                    })
                    .getInstance((Class) compatible.get());
            action.actionPerformed(e);
        }
        else {
            // No action supports this format, so the user is warned with the format name.
            OptionDialog.showMessageTitled(
                    EventWindows.windowOf(e),
                    Resources.formatText("ImportMetadataAction.WarningDialog.MetadataNotSupported.Message", importSource.getFormatName()),
                    Resources.getText("ImportMetadataAction.WarningDialog.MetadataNotSupported.Title"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    private boolean isImportReady(ParsedMetadata<?> importSource) {
        return importSource != null && importSource.hasContent();
    }

    @Override
    public void changed(Object oldValue, Object newValue) {
        // Selection changes route through updateEnabled, which always enables the action.
        updateEnabled((Selection)oldValue, (Selection)newValue);
    }
}
