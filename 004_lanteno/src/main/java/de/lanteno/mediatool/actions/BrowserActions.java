/*
 * Builds the action groups behind a media browser's menus: the Set, Tag As, Rating, Export, Export
 * Subclips, Send To, Deliver To and Open With menus. Most builders wrap the caller's data source
 * and create actions through the application's service container, using per-action bindings for
 * the data source, the label and other constructor inputs. The enable helpers then walk the
 * finished group and set each action's enabled state from the current selection. Other helpers
 * turn a finished group into Swing menus by recursing through nested groups. The only shared state
 * is the logger.
 */
package de.lanteno.mediatool.actions;

import com.beust.jcommander.internal.Lists;
import com.google.common.base.Strings;

import de.lanteno.apple.frameworks.applicationservices.ApplicationDesc;
import de.lanteno.apple.frameworks.applicationservices.ApplicationServices;
import de.lanteno.assets.Asset;
import de.lanteno.assets.MediaKind;
import de.lanteno.assets.MediaNames;
import de.lanteno.assets.index.IndexStore;
import de.lanteno.core.ServiceBinding;
import de.lanteno.core.ServiceContainer;
import de.lanteno.core.actions.ActionDataSource;
import de.lanteno.core.actions.ActionGroup;
import de.lanteno.core.actions.ActionList;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.actions.KeyedActionGroup;
import de.lanteno.core.actions.MediaSelection;
import de.lanteno.core.actions.MediaSelections;
import de.lanteno.core.actions.NamedActionGroup;
import de.lanteno.core.actions.NamedKeyedActionGroup;
import de.lanteno.core.features.FeatureChecker;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.components.ClipBuilder;
import de.lanteno.media.components.archiware.ArchiwareManager;
import de.lanteno.media.components.cache.Clip;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.cache.Tag;
import de.lanteno.media.components.cache.TagKeys;
import de.lanteno.media.components.conversion.ImportService;
import de.lanteno.media.components.conversion.LimitMode;
import de.lanteno.media.components.conversion.QualityFilter;
import de.lanteno.media.components.delivery.DeliveryFeature;
import de.lanteno.media.components.delivery.PanelService;
import de.lanteno.media.components.delivery.TransferContext;
import de.lanteno.media.components.delivery.destinations.DeliveryDestination;
import de.lanteno.media.components.telestream.VantageManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.SelectionSummary;
import de.lanteno.mediatool.browser.ActionDataSources;
import de.lanteno.mediatool.browser.MediaItem;
import de.lanteno.mediatool.browser.actions.DeliverToAction;
import de.lanteno.mediatool.browser.actions.FilterableAction;
import de.lanteno.mediatool.browser.actions.RatingAction;
import de.lanteno.mediatool.browser.actions.TagAsAction;
import de.lanteno.mediatool.browser.actions.TranscodeMode;
import de.lanteno.mediatool.ale.AleExportAction;
import de.lanteno.mediatool.export3.ExportMarkerExcelAction;
import de.lanteno.mediatool.export.targets.AppRegistry;
import de.lanteno.mediatool.export.targets.ExportFcpXmlAction;
import de.lanteno.mediatool.export.fcpxml.ExportAction;
import de.lanteno.mediatool.export.metadata.ExportDescriptiveAction;
import de.lanteno.mediatool.frameio.FrameIoProvider;
import de.lanteno.mediatool.services.AppLookup;
import de.lanteno.mediatool.services.AppSelection;
import de.lanteno.mediatool.services.ApplicationInfo;
import de.lanteno.mediatool.services.ExportApplication;
import de.lanteno.mediatool.services.FeatureFlag;
import de.lanteno.mediatool.transcode.TranscodeActionFactory;
import de.lanteno.mediatool.transcoding.TranscodeFlags;
import de.lanteno.process.Platform;
import de.lanteno.swing.ActionMenuItem;
import de.lanteno.swing.MenuBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the builders keep no state between calls, so each menu is rebuilt
 * from scratch for the selection passed in.
 */
public class BrowserActions {

    /**
     * Used only by handlersForExtension and findApplication, and only for warnings; neither
     * failure stops a menu from being built.
     */
    private static final Logger logger = LoggerFactory.getLogger(BrowserActions.class);

    @Nonnull
    public static ActionGroup buildSetMenu(ActionMap actionMap) {
        ActionGroup actions = new NamedActionGroup("Set");
        actions.add(getNamedAction(actionMap, "Inpoint"));
        actions.add(getNamedAction(actionMap, "Outpoint"));
        actions.add(getNamedAction(actionMap, "Marker"));
        return actions;
    }

    @Nonnull
    private static Action getNamedAction(@Nullable ActionMap actionMap, String string) {
        Action action = null;
        if (actionMap != null) {
            action = actionMap.get(string);
        }
        if (action != null) {
            // This sets the name on the shared action from the map itself, so every other menu
            // that shows the same action also shows this label.
            action.putValue(Action.NAME, string);
        } else {
            action = new PlaceholderAction(string);
        }
        return action;
    }


    @Nonnull
    public static ActionGroup buildTagAsMenu(@Nonnull DescriptiveMetadataStore session,
                                             @Nonnull ActionDataSource<MediaItem> dataSource,
                                             @Nonnull SwingApplication actionRegistry,
                                             @Nonnull SelectionSummary summary) {
        // Only tags not yet on the selection are offered; a tag present in the summary is matched
        // with List.contains and therefore with the tag's equals.
        ActionGroup tagAsActions = new NamedActionGroup(Resources.getString("Browser.Actions.TagAs"));

        // skip existing tags
        List<Tag> assigned = summary.getTags();
        List<Tag> tags = session.getTags();
        for (Tag tag : tags) {
            if (!assigned.contains(tag)) {
                tagAsActions.add(actionRegistry.getActionInstance(TagAsAction.class, dataSource, tag));
            }
        }

        return tagAsActions;
    }

    @Nonnull
    public static KeyedActionGroup buildRatingMenu(@Nonnull ActionDataSource<MediaItem> dataSource,
                                                  @Nonnull SwingApplication actionRegistry) {

        KeyedActionGroup ratingMenu = new NamedKeyedActionGroup(Resources.getString("Browser.Actions.Rating"));
        // Counts down from 5 to -1, giving the order 5, 4, 3, 2, 1, unrated, reject. The value 0
        // matches no case and keeps the default "MetadataRatingUnrated" key, so Rating.fromValue(0) is
        // the unrated entry.
        for (int i = 5; i >= -1 ; i--) {
            String key = "MetadataRatingUnrated";
            switch (i) {
                case 5: key = "MetadataRating5"; break;
                case 4: key = "MetadataRating4"; break;
                case 3: key = "MetadataRating3"; break;
                case 2: key = "MetadataRating2"; break;
                case 1: key = "MetadataRating1"; break;
                case -1: key = "MetadataRatingReject"; break;
            }
            // Each entry is keyed by its resource key, so callers can find a rating action by key
            // rather than by position.
            ratingMenu.put(key, actionRegistry.getActionInstance(RatingAction.class, dataSource, Rating.fromValue(i)));
        }
        return ratingMenu;
    }


    @Nonnull
    public static KeyedActionGroup buildExportMenu(AppLookup appLookup, SwingApplication actionRegistry,
                                               FeatureChecker featureChecker,
                                               ActionDataSource<MediaItem> sourceRaw) {

        // The wrapped source is what gets bound into the created actions, while ALE export and the
        // final enabling step read the raw source.
        ActionDataSource<MediaItem> dataSource = ActionDataSources.wrap(sourceRaw);

        KeyedActionGroup exportActions = new NamedKeyedActionGroup(Resources.getString("Browser.Actions.ExportMetadata"));

        ServiceContainer services = actionRegistry.services();
        // Every export action below is created with this binding, so each one reads the same
        // wrapped data source when it is built.
        ServiceBinding bindDs = n -> n.bind(ActionDataSource.class, () -> dataSource);

        // Descriptive Metadata
        exportActions.put("ExportDescriptiveMetadata", services.withBindings(bindDs, n -> n.bind(String.class, () -> Resources.getString("Browser.Actions.Export.Metadata"))).create(ExportDescriptiveAction.class));

        // xml
        ServiceBinding bindXml = n -> {
            // With no specific application bound, the generic XML export gets the full handler
            // list instead; the Send To menu binds one application and true for the boolean.
            n.bind(ExportApplication.class, () -> null);
            // The handler list is bound through a supplier, so collectSendToHandlers runs when the
            // container resolves the List rather than while this binding is defined.
            n.bind(List.class, () -> collectSendToHandlers(appLookup));
            n.bind(String.class, () -> Resources.getString("Browser.Actions.Export.FCPXml"));
            n.bind(boolean.class, () -> false);
        };
        exportActions.put("ExportFcpXml", services.withBindings(bindDs, bindXml).create(ExportFcpXmlAction.class));

        // fcpxml
        ServiceBinding binds = n -> {
            n.bind(String.class, () -> Resources.getString("Browser.Actions.Export.FCPXXml"));
            n.bind(SwingApplication.class, () -> actionRegistry);
            n.bind(boolean.class, () -> false);
        };
        exportActions.put("ExportFcpxXml", services.withBindings(bindDs, binds).create(ExportAction.class));

        // ALE
        if (featureChecker.isEnabled(FeatureFlag.AVID)) {
            // Added only when the AVID feature is enabled, so callers must not assume the
            // "ExportALE" key exists.
            exportActions.put("ExportALE", actionRegistry.getActionInstance(AleExportAction.class, sourceRaw));
        }


        // excel
        exportActions.add(ActionGroup.SEPARATOR);
        // The Excel action comes straight from the container with no extra bindings, so its
        // selection and name are set by hand here. enableForAudioVideoSelection refreshes that
        // selection again further down.
        ExportMarkerExcelAction excelAction = actionRegistry.services().get(ExportMarkerExcelAction.class).setSelection(dataSource.selection());
        excelAction.putValue(Action.NAME, Resources.getString("Browser.Actions.Export.Excel"));
        exportActions.put("ExportExcel", excelAction);

        // Runs last, so every entry added above, the separator included, gets its enabled state
        // from the raw selection.
        enableForAudioVideoSelection(exportActions, sourceRaw.selection());

        return exportActions;
    }


    @Nonnull
    public static KeyedActionGroup buildExportSubclipsMenu(ImportService importService,
                                                           SwingApplication registry,
                                                           ActionDataSource<MediaItem> sourceRaw) {
        ActionDataSource<MediaItem> source = ActionDataSources.wrap(sourceRaw);
        // The template flags make each subclip's output file name follow the template below rather
        // than the source name alone.
        TranscodeFlags templateFlags = new TranscodeFlags();
        templateFlags.useFileNameTemplate = true;
        templateFlags.fileNameTemplate = "${basename}-subclip-${index.twoDigit}.${extension}";

        // The supplier lambda is handed to the factory, which decides when to run it; it turns the
        // current selection into a list of clips to transcode.
        KeyedActionGroup exportMenu = TranscodeActionFactory.createMenu(registry, importService, null, () -> {
            try {
                // Raw List because it is passed straight into an ActionList of clips.
                List markerSelections = new ArrayList<>();
                for (Asset item : source.selection()) {
                    Clip clip = item.getFacet(Clip.class);

                    // subclip markers become clips of their own, otherwise the in/out range is used
                    List<Marker> markers = clip.getMarkers(TagKeys.of("subclip"));
                    // Each marker tagged "subclip" becomes one clip starting at the marker with
                    // the marker's duration, title and ID. An asset with three such markers yields
                    // three clips, and its in and out points are ignored.
                    if (markers.size() > 0) {
                        markers.forEach(marker -> markerSelections.add(
                                ClipBuilder.from(item, marker.getStart()).withDuration(marker.getDuration()).withAttribute("title", marker.getTitle()).withAttribute("markerID", marker.getId()).build()
                        ));
                    } else {
                        AvMetadata in = clip.getInPoint();
                        AvMetadata out = clip.getOutPoint();
                        // Assets with no subclip markers and without both an in point and an out
                        // point add nothing, so a selection of such assets produces an empty list.
                        if (in != null && out != null) {
                            // A blank clip name falls back to the base name of the asset's
                            // location before the localized in-to-out suffix is appended.
                            String title = !Strings.isNullOrEmpty(clip.getName()) ? clip.getName() : MediaNames.baseName(item.getLocation());
                            markerSelections.add(
                                    ClipBuilder.from(item, in).withOutPoint(out).withAttribute("title", title + "-" + Resources.getString("Media.In2Out")).build()
                            );
                        }
                    }
                }
                return new ActionList<>(markerSelections);
            } catch (Exception e) {
                // The supplier cannot throw checked exceptions, so any failure while reading
                // facets or markers is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }, null, input -> input.getOutputSettings().setLimitMode(LimitMode.GIVEN_LIMITS), "ExportSubclipsItem", templateFlags,
                TranscodeMode.CONVERT);

        exportMenu.putValue(Action.NAME, Resources.getString("Browser.Actions.ExportSubclips"));

        MediaSelection<MediaItem> selection = sourceRaw.selection();
        // A fresh SelectionSummary is built from the raw selection so that transcode entries whose
        // filter does not cover the selected media kinds end up disabled.
        enableByMediaKind(exportMenu, selection, new SelectionSummary(selection));
        return exportMenu;
    }

    @Nonnull
    public static KeyedActionGroup buildSendToMenu(AppLookup appLookup,
                                                    FeatureChecker featureChecker,
                                                    SwingApplication actionRegistry,
                                                    ActionDataSource<MediaItem> sourceRaw) {
        ActionDataSource<MediaItem> source = ActionDataSources.wrap(sourceRaw);

        KeyedActionGroup sendToActions = new NamedKeyedActionGroup(Resources.getString("Browser.Actions.SendTo"));

        ServiceContainer services = actionRegistry.services();
        ServiceBinding dsBind = n -> n.bind(ActionDataSource.class, () -> source);

        // Entries without an app ID are dropped before sorting, but the unfiltered list is still
        // used below for version counting and bound into each action.
        List<ExportApplication> apps = collectSendToHandlers(appLookup);
        apps.stream().filter(Objects::nonNull).filter(app -> app.getAppId() != null).sorted((a1, a2) -> {

            // same application: newest version first
            if (a1.getAppId().equals(a2.getAppId())) {
                // Within one application, versions are compared as plain strings in reverse order.
                return Comparator.nullsLast(String::compareTo).reversed().compare(a1.getVersion(), a2.getVersion());
            }

            // fallback sort by name
            return a1.getName().compareTo(a2.getName());

        }).forEach(ea -> {

            // determine if multiple apps share the same id,
            // i.e. there are multiple apps named FCP7 with different version strings
            Set<String> allVersions = apps.stream()
                    .filter(Objects::nonNull)
                    .filter(app -> Objects.equals(app.getAppId(), ea.getAppId()))
                    .map(ExportApplication::getVersion)
                    .collect(Collectors.toSet());
            // A version is shown only when entries sharing this app ID report more than one
            // distinct version. For example, entries "App" with versions "1" and "2" become "App
            // 1" and "App 2", while a single "App" stays "App".
            String label;
            if (allVersions.size() > 1 && ea.getVersion() != null) {
                label = ea.getName() + " " + ea.getVersion();
            } else {
                label = ea.getName();
            }

            ServiceBinding bind = n -> {
                n.bind(ExportApplication.class, () -> ea);
                n.bind(List.class, () -> apps);
                // The label is passed through the Actions.Ellipsify resource, so it is displayed
                // with the ellipsis form that resource defines.
                n.bind(String.class, () -> Resources.formatText("Actions.Ellipsify", label));
                n.bind(boolean.class, () -> true);
            };

            // all but the latest version get name and version appended to keep the keys unique
            String key = "SendToPrefix." + ea.getAppId().name();

            // The latest entry is the maximum by name on platforms that use file handlers and by
            // version otherwise. Only that entry keeps the short key, so lookups by
            // "SendToPrefix." plus the ID find the latest version.
            ExportApplication latestVersion = apps.stream().filter(other -> ea.getAppId().equals(other.getAppId())).
                    max(Comparator.comparing(Platform.usesFileHandlers() ? ExportApplication::getName : ExportApplication::getVersion)).orElse(null);

            if (!ea.equals(latestVersion)) {
                // Example: for versions "1" and "2" of App, the "2" entry keeps "SendToPrefix.ID"
                // and the other becomes "SendToPrefix.ID.App.1", so the put does not overwrite it.
                key = key + "." + ea.getName();
                if (ea.getVersion() != null) {
                    key = key + "." + ea.getVersion();
                }
            }

            sendToActions.put(key, services.withBindings(dsBind, bind).create(ExportFcpXmlAction.class));
        });

        // fcpx
        if (Platform.isMac()) {
            // Uses the first of the two bundle IDs that is installed, and the chosen bundle ID
            // becomes part of the menu key.
            String fcpx = Stream.of("com.apple.FinalCut", "com.apple.FinalCutTrial").filter(bundleId -> ApplicationServices.findByBundleId(bundleId) != null).findFirst().orElse(null);
            if (fcpx != null) {
                ServiceBinding bind = n -> {
                    n.bind(String.class, () -> Resources.formatText("Actions.Ellipsify", Resources.getString("Browser.Actions.SendTo.FCPX")));
                    n.bind(SwingApplication.class, () -> actionRegistry);
                    n.bind(boolean.class, () -> true);
                };

                sendToActions.put("SendToPrefix." + fcpx, services.withBindings(dsBind, bind).create(ExportAction.class));
            }
        }

        // All three delivery-style sections share this flag, so exactly one separator is placed
        // before the first of them that is added, whichever ones are enabled.
        boolean separatorAdded = false;

        if (featureChecker.isEnabled(DeliveryFeature.FRAME_IO)) {
            FrameIoProvider iovider = services.get(FrameIoProvider.class);
            // The Frame.io entry appears only when the feature is enabled and the provider reports
            // itself available.
            if (iovider.getProvider().isAvailable()) {
                DeliveryDestination destination = iovider.getProvider();
                ServiceBinding transferContextBinding = n -> {
                    n.bind(String.class, destination::getName);
                    n.bind(TransferContext.class, () -> destination);
                };
                if (!separatorAdded) {
                    sendToActions.add(ActionGroup.SEPARATOR);
                    separatorAdded = true;
                }
                // The key is built from the destination's hash code, so two destinations with
                // equal hash codes would share one key.
                sendToActions.put("DeliverTo." + destination.hashCode(),
                        services.withBindings(dsBind, transferContextBinding).create(DeliverToAction.class));
            }
        }
        if (featureChecker.isEnabled(FeatureFlag.TELESTREAM_VANTAGE)) {
            VantageManager vantageManager = services.get(VantageManager.class);
            if (vantageManager.isConfigured()) {
                if (!separatorAdded) {
                    sendToActions.add(ActionGroup.SEPARATOR);
                    separatorAdded = true;
                }
                sendToActions.put("Vantage", services.withBindings(dsBind).create(TelestreamVantageAction.class));
            }
        }
        if (featureChecker.isEnabled(FeatureFlag.ARCHIWARE_P5)) {
            ArchiwareManager manager = services.get(ArchiwareManager.class);
            if (manager.isAvailable()) {
                ServiceBinding binds = n -> n.bind(SwingApplication.class, () -> actionRegistry);
                if (!separatorAdded) {
                    sendToActions.add(ActionGroup.SEPARATOR);
                    separatorAdded = true;
                }
                sendToActions.put("SendToArchiwareP5", services.withBindings(dsBind, binds).create(SendToArchiwareBrowserAction.class));
            }
        }
        // The whole Send To menu is disabled on an empty selection; nested groups become enabled
        // only when one of their children is.
        enableForSelection(sendToActions, sourceRaw.selection());

        return sendToActions;
    }

    public static @Nonnull KeyedActionGroup buildDeliverToMenu(SwingApplication registry,
                                        ActionDataSource<MediaItem> source) {
        final ActionDataSource<MediaItem> sourceRaw = ActionDataSources.wrap(source);
        NamedKeyedActionGroup menu = new NamedKeyedActionGroup(Resources.getString("Browser.Actions.DeliverTo"));

        ServiceContainer services = registry.services();

        ServiceBinding binds = n -> {
            // The wrapped source is bound here, while enabling at the end reads the caller's
            // unwrapped selection.
            n.bind(ActionDataSource.class, () -> sourceRaw);
        };

        PanelService panelService = services.get(PanelService.class);
        // One DeliverToAction is created per panel target, each with the target's name as label
        // and the target as its transfer context; no targets gives an empty menu.
        panelService.getTargets().forEach(target -> {
            ServiceBinding transferContextBinding = n -> {
                n.bind(String.class, target::getName);
                n.bind(TransferContext.class, () -> target);
            };
            menu.put("DeliverTo." + target.hashCode(),
                    services.withBindings(binds, transferContextBinding).create(DeliverToAction.class));
        });
        enableForSelection(menu, source.selection());
        return menu;
    }

    @Nonnull
    private static List<ExportApplication> collectSendToHandlers(@Nonnull AppLookup appLookup) {
        // File-handler results are added before the bundle-ID results, and only entries that
        // AppRegistry reports as supported are kept.
        List<ExportApplication> apps = Lists.newArrayList();

        // gather handlers registered for the xml file extensions
        if (Platform.usesFileHandlers()) {
            AppRegistry.getExtensions().forEach(ext ->
                    handlersForExtension(appLookup, ext).stream()
                            .filter(AppRegistry::isSupported)
                            .forEach(apps::add));
        }

        // gather applications known by bundle id
        if (Platform.isMac()) {
            AppRegistry.getBundleIds().forEach(id ->
                    findApplication(id)
                            .ifPresent(app -> {
                                if (AppRegistry.isSupported(app)) {
                                    apps.add(app);
                                }
                            }));
        }
        return apps;
    }

    @Nonnull
    private static List<ExportApplication> handlersForExtension(@Nonnull AppLookup appLookup, String extension) {
        Asset tmpItem = null;
        try {
            // The asset exists only to ask the lookup which applications handle this extension;
            // for "xml" the path is "/tmp.xml".
            tmpItem = IndexStore.create(new File("/tmp." + extension));
        } catch (IOException e) {
            // A failure only logs a warning and yields an empty list, so that extension adds no
            // entries to the menu.
            logger.warn("unable to create temp file to create fcp7 send to handlers.", e);
        }
        if (tmpItem != null) {
            return appLookup.findHandlers(tmpItem);
        }
        return Collections.emptyList();
    }

    @Nonnull
    private static Optional<ApplicationInfo> findApplication(String bundleID) {
        ApplicationDesc appDesc = ApplicationServices.findByBundleId(bundleID);
        if (appDesc != null) {
            // An application is accepted only when the bundle ID it reports matches the requested
            // one exactly; a mismatch logs a warning and returns empty.
            if (Objects.equals(appDesc.getBundleIdentifier(), bundleID)) {
                ApplicationInfo app = new ApplicationInfo(appDesc);
                // A null app ID is only logged; the application is still returned, and
                // buildSendToMenu later filters such entries out.
                if (app.getAppId() == null) {
                    logger.warn("App ID for {} was null. App = {}", bundleID, app);
                }
                return Optional.of(new ApplicationInfo(appDesc));
            } else {
                logger.warn("Bundle identifier of ApplicationDesc does not match the given bundleID. bundleID = {}, ApplicationDesc = {}", bundleID, appDesc);
            }
        }
        return Optional.empty();
    }

    @Nonnull
    private static Action createNoneAction() {
        // The label is the localized "none" text in angle brackets, and the action is disabled so
        // the menu only informs.
        Action action = new NoneAction("<" + Resources.getString("Actions.OpenWith.None") + ">");
        action.setEnabled(false);
        return action;
    }

    public static KeyedActionGroup buildOpenWithMenuForFile(@Nonnull AppLookup appLookup, @Nullable Asset item) {
        // A null item becomes an empty ActionList, so the lookup runs against an empty selection
        // instead of a null one.
        return buildOpenWithMenu(appLookup, item == null ? new ActionList<>() : MediaSelections.of(item));
    }

    @Nonnull
    public static KeyedActionGroup buildOpenWithMenu(@Nonnull AppLookup appLookup, @Nonnull MediaSelection<Asset> selection) {
        // Every handler is bound to this selection before any entry is made, so each action opens
        // exactly these assets.
        List<AppSelection> openWithApps = appLookup.findOpenWithHandlers(selection).stream().map(handler -> handler.forSelection(selection)).collect(Collectors.toList());
        KeyedActionGroup openWithActions = new NamedKeyedActionGroup(Resources.getString("Browser.Actions.OpenWith"));
        if (openWithApps.isEmpty()) {
            openWithActions.add(createNoneAction());
        } else {
            // Only the first handler marked default gets the "(Default)" entry; any further
            // default handlers are listed as ordinary entries.
            AppSelection defaultApp = openWithApps.stream().filter(AppSelection::isDefault).findFirst().orElse(null);
            if (defaultApp != null) {
                Action action = createOpenWithAction(openWithLabel(defaultApp.getApplication().getName(), defaultApp.getApplication().getVersion(), openWithApps) + " (" + Resources.getString("Default") + ")", defaultApp);
                openWithActions.put("FileOpenWith.default", action);
                // The separator is added only when other handlers follow, so a lone default entry
                // has no trailing separator.
                if (openWithApps.size() > 1) {
                    openWithActions.add(ActionGroup.SEPARATOR);
                }
            }

            for (AppSelection app : openWithApps) {
                if (!app.equals(defaultApp)) {
                    Action action = createOpenWithAction(openWithLabel(app.getApplication().getName(), app.getApplication().getVersion(), openWithApps), app);
                    // Handlers without an ID are added without a key, so they can be shown but not
                    // looked up by key.
                    if (app.getApplication().getId() != null) {
                        openWithActions.put("FileOpenWith." + app.getApplication().getId(), action);
                    } else {
                        openWithActions.add(action);
                    }
                }
            }
        }
        return openWithActions;
    }

    @Nonnull
    private static String openWithLabel(@Nonnull String name, @Nullable String version, @Nonnull List<AppSelection> openWithApps) {
        // The version is appended only when the list holds more than one entry with the same name.
        // For example, "Editor" versions "2" and "3" become "Editor 2" and "Editor 3".
        boolean appendVersion = openWithApps.stream().filter(app -> name.equals(app.getApplication().getName())).count() > 1;
        if (appendVersion && version != null) {
            return name + " " + version;
        }
        return name;
    }

    @Nonnull
    private static Action createOpenWithAction(String value, @Nonnull AppSelection app) {
        return new OpenWithAction(value, app);
    }





    public static void enableForSelection(@Nonnull KeyedActionGroup map, @Nonnull MediaSelection<MediaItem> selection) {
        // Leaf actions are enabled exactly when the selection is not empty; group states follow
        // from their children.
        applyEnabledState(map, action -> !selection.isEmptySelection());
    }


    /**
     * Apart from the empty check, the only special case is the Excel export, whose selection is
     * reset from the current selection each time this runs.
     */
    public static void enableForAudioVideoSelection(@Nonnull KeyedActionGroup map, @Nonnull MediaSelection<MediaItem> selection) {
        applyEnabledState(map, action -> {
            if (selection.isEmptySelection()) {
                return false;
            }
            if (action instanceof ExportMarkerExcelAction) {
                ((ExportMarkerExcelAction) action).setSelection(ActionDataSources.wrapSelection(selection));
                return true;
            }
            return true;
        });
    }



    /**
     * Empty selections disable everything; otherwise only filterable actions are checked against
     * the media kinds in the summary.
     */
    public static void enableByMediaKind(@Nonnull KeyedActionGroup map, @Nonnull MediaSelection<MediaItem> selection,
                                         @Nonnull SelectionSummary summary) {
        applyEnabledState(map, action -> {
            if (selection.isEmptySelection()) {
                return false;
            }
            if (action instanceof FilterableAction) {
                return matchesMediaKind(summary, (FilterableAction) action);
            }
            return true;
        });
    }

    public static void enableByMediaKindNonEmpty(@Nonnull KeyedActionGroup map, @Nonnull MediaSelection<MediaItem> selection,
                                         @Nonnull SelectionSummary summary) {
        applyEnabledState(map, action -> {
            if (selection.isEmptySelection()) {
                return false;
            }
            if (!summary.containsVideo() && !summary.containsAudio()) {
                return false;
            }
            if (action instanceof FilterableAction) {
                return matchesMediaKind(summary, (FilterableAction) action);
            }
            return true;
        });
    }

    private static boolean matchesMediaKind(@Nonnull SelectionSummary summary, @Nonnull FilterableAction action) {
        QualityFilter filter = action.getFilter();
        // The filter must cover every kind the selection contains. For a selection with video and
        // audio and a filter of only VIDEO, the result is false. A selection with neither kind
        // always passes, while a null filter fails whenever either kind is present.
        return (!summary.containsVideo() || filter != null && filter.getMediaKinds().contains(MediaKind.VIDEO))
                && (!summary.containsAudio() || filter != null && filter.getMediaKinds().contains(MediaKind.AUDIO));
    }



    // groups are enabled when at least one of their children is enabled
    private static boolean applyEnabledState(@Nonnull Action action, @Nonnull Predicate<Action> predicate) {
        if (action instanceof ActionGroup) {
            ActionGroup sub = (ActionGroup) action;
            boolean enabled = false;
            for (Action child : sub) {
                // Each child is evaluated before the OR, so every child gets its state set even
                // after an earlier child was enabled. An empty group ends up disabled.
                boolean state = applyEnabledState(child, predicate);
                enabled = enabled || state;
            }
            action.setEnabled(enabled);
            return enabled;
        } else if (action instanceof KeyedActionGroup) {
            KeyedActionGroup sub = (KeyedActionGroup) action;
            boolean enabled = false;
            for (Action child : sub.values()) {
                boolean state = applyEnabledState(child, predicate);
                enabled = enabled || state;
            }
            action.setEnabled(enabled);
            return enabled;
        }

        else {
            // Leaf actions, separators included, take their state directly from the predicate.
            boolean enabled = predicate.test(action);
            action.setEnabled(enabled);
            return enabled;
        }
    }



    /**
     * Separators are recognised by identity with ActionGroup.SEPARATOR, and nested groups recurse
     * through createMenu or createMenuFromMap to any depth.
     */
    public static void populateMenu(@Nonnull ActionGroup actions, @Nonnull JMenu menu) {
        for (Action action : actions) {
            if (action == ActionGroup.SEPARATOR) {
                menu.addSeparator();
            } else if (action instanceof ActionGroup) {
                menu.add(createMenu((ActionGroup) action));
            } else if (action instanceof KeyedActionGroup) {
                menu.add(createMenuFromMap((KeyedActionGroup) action));
            } else {
                menu.add(new ActionMenuItem(action));
            }
        }
    }


    public static void populateMenuFromMap(@Nonnull KeyedActionGroup actions, @Nonnull JMenu menu) {
        for (Map.Entry<String, Action> e : actions.entrySet()) {
            if (e.getValue() == ActionGroup.SEPARATOR) {
                menu.addSeparator();
            } else if (e.getValue() instanceof ActionGroup) {
                menu.add(createMenu((ActionGroup) e.getValue()));
            } else if (e.getValue() instanceof KeyedActionGroup) {
                menu.add(createMenuFromMap((KeyedActionGroup) e.getValue()));
            } else {
                // Unlike populateMenu, the entry's key is passed to the menu item along with the
                // action.
                menu.add(new ActionMenuItem(e.getKey(), e.getValue()));
            }
        }
    }


    /**
     * Same traversal as populateMenu, but it targets a popup menu; nested groups still become
     * JMenu submenus.
     */
    public static void populatePopupMenu(@Nonnull ActionGroup actions, @Nonnull JPopupMenu menu) {
        for (Action action : actions) {
            if (action == ActionGroup.SEPARATOR) {
                menu.addSeparator();
            } else if (action instanceof ActionGroup) {
                menu.add(createMenu((ActionGroup) action));
            } else if (action instanceof KeyedActionGroup) {
                menu.add(createMenuFromMap((KeyedActionGroup) action));
            } else {
                menu.add(new ActionMenuItem(action));
            }
        }
    }


    public static void populatePopupMenuFromMap(@Nonnull KeyedActionGroup actions, @Nonnull JPopupMenu menu) {
        for (Map.Entry<String, Action> e : actions.entrySet()) {
            if (e.getValue() == ActionGroup.SEPARATOR) {
                menu.addSeparator();
            } else if (e.getValue() instanceof ActionGroup) {
                menu.add(createMenu((ActionGroup) e.getValue()));
            } else if (e.getValue() instanceof KeyedActionGroup) {
                menu.add(createMenuFromMap((KeyedActionGroup) e.getValue()));
            } else {
                menu.add(new ActionMenuItem(e.getKey(), e.getValue()));
            }
        }
    }


    @Nonnull
    public static JMenu createMenu(@Nonnull ActionGroup actions) {
        // MenuBuilder supplies the submenu itself; populateMenu then fills it, so the two calls
        // must stay in this order.
        JMenu menu = MenuBuilder.menuFor(actions);
        populateMenu(actions, menu);
        return menu;
    }


    @Nonnull
    public static JMenu createMenuFromMap(@Nonnull KeyedActionGroup actions) {
        // The keyed counterpart of createMenu, whose items carry their map keys through
        // populateMenuFromMap.
        JMenu menu = MenuBuilder.menuForMap(actions);
        populateMenuFromMap(actions, menu);
        return menu;
    }

}
