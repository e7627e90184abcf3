/*
 * Builds the browser's Swing action menus (set, tag, rating, export, send-to, deliver-to and
 * open-with) and turns them into JMenu or JPopupMenu trees. Most builders wrap the view selection
 * as a RegularFile selection model. They bind it in a child injection container together with
 * per-action values such as the label, and ask that container for the action instance. Enabling is
 * applied after building: applyEnabled walks nested ActionCollection and ActionMap2 trees, sets
 * each leaf from a predicate and enables a container when any child is enabled. The add and build
 * methods render ActionCollection.NO_OP as a separator and nested groups or maps as submenus.
 */
package de.lanteno.mediatool.actions;

import com.beust.jcommander.internal.Lists;
import com.google.common.base.Strings;

import de.lanteno.apple.frameworks.applicationservices.ApplicationDescriptor;
import de.lanteno.apple.frameworks.applicationservices.LaunchServices;
import de.lanteno.content.MediaType;
import de.lanteno.content.PathNames;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.inject.Container2;
import de.lanteno.inject.Module2;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.ActionCollection;
import de.lanteno.swing2.ActionList;
import de.lanteno.swing2.ActionMap2;
import de.lanteno.swing2.DefaultSelection;
import de.lanteno.swing2.NamedActionMap;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Selections;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.archiware.Archiver;
import de.lanteno.media.components.endpoint.Endpoint;
import de.lanteno.media.components.endpoint.EndpointRegistry;
import de.lanteno.media.components.endpoint.ProtocolType;
import de.lanteno.media.components.frameio.endpoint.FrameIoEndpoint;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.telestream.VantageService;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.SelectionAnalyzer;
import de.lanteno.mediatool.editor.apps.EditorAppRegistry;
import de.lanteno.mediatool.export.metadata.MetadataExportAction;
import de.lanteno.mediatool.export3.ExportMarkerExcelAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.filter.ViewUtils;
import de.lanteno.mediatool.browser.actions.ExportFcpXmlAction;
import de.lanteno.mediatool.browser.actions.RateAction;
import de.lanteno.mediatool.browser.actions.SubclipExportAction;
import de.lanteno.mediatool.browser.actions.TagItemsAction;
import de.lanteno.mediatool.browser.actions.TranscodeAction;
import de.lanteno.mediatool.browser.actions.OutputMode;
import de.lanteno.mediatool.frameio.FrameIoEndpointProvider;
import de.lanteno.mediatool.services.AddonFeature;
import de.lanteno.mediatool.services.EditingAppProvider;
import de.lanteno.mediatool.services.EditingAppType;
import de.lanteno.mediatool.services.EditingApplication;
import de.lanteno.mediatool.services.EditingProject;
import de.lanteno.mediatool.services.OpenWithApp;
import de.lanteno.mediatool.stills.ExportMarkersAsStills;
import de.lanteno.mediatool.transcoding.PresetSettings;
import de.lanteno.mediatool.transcoding.TranscodingMenuBuilder;
import de.lanteno.process.Platform;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.MenuFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

@SuppressWarnings("WeakerAccess")
public class ActionMenus {

  private static final Logger log = LoggerFactory.getLogger(ActionMenus.class);

  /**
   * Returns the Inpoint, Outpoint and Marker entries from the given map as a group called Set, in
   * that order. Entries missing from the map, or a null map, become disabled placeholders, so the
   * group always has three items.
   */
  public static ActionCollection setActions(ActionMap actions) {
    ActionCollection copy = new ActionList("Set");
    copy.add(getNamedAction(actions, "Inpoint"));
    copy.add(getNamedAction(actions, "Outpoint"));
    copy.add(getNamedAction(actions, "Marker"));
    return copy;
  }

  /**
   * When the action is found, its NAME is overwritten with the lookup key on the shared action
   * object itself. Otherwise a DisabledAction carrying the name is returned.
   */
  private static Action getNamedAction(ActionMap actions, String actionName) {
    Action action = null;
    if (actions != null)
      action = actions.get(actionName);
    if (action != null) {
      action.putValue(Action.NAME, actionName);
    } else {
      action = new DisabledAction(actionName);
    }
    return action;
  }

  /**
   * Offers one TagItemsAction per tag known to the store, skipping any tag the selection summary
   * already reports, so a tag present on the selection is not offered again.
   */
  public static ActionCollection tagAsActions(DescriptiveMetadataStore index2, SelectionModel<ViewItem> model, SwingApplication injector, SelectionAnalyzer summary) {
    ActionCollection actions = new ActionList(Resources.getText("Browser.Actions.TagAs"));
    List<MediaItemId> currentTags = summary.getAllTags();
    for (MediaItemId tagId : index2.getTags()) {
      if (!currentTags.contains(tagId)) {
        actions.add(injector.getActionInstance(TagItemsAction.class, model, tagId));
      }
    }
    return actions;
  }

  public static ActionMap2 ratingActions(SelectionModel<ViewItem> model, SwingApplication injector) {
    ActionMap2 actions = new NamedActionMap(Resources.getText("Browser.Actions.Rating"));
    // Counts down from 5 to -1, so entries are added as 5, 4, 3, 2, 1, unrated, reject. The value
    // 0 reaches the default branch and maps to the unrated key, giving seven entries.
    for (int i = 5; i >= -1; i--) {
      String key;
      switch (i) {
        case -1:
          key = "MetadataRatingReject";
          break;
        case 1:
          key = "MetadataRating1";
          break;
        case 2:
          key = "MetadataRating2";
          break;
        case 3:
          key = "MetadataRating3";
          break;
        case 4:
          key = "MetadataRating4";
          break;
        case 5:
          key = "MetadataRating5";
          break;
        default:
          key = "MetadataRatingUnrated";
      }
      // Each key gets a RateAction bound to the model and the Rating for the current number.
      actions.put(key, injector.getActionInstance(RateAction.class, model, Rating.fromValue(i)));
    }
    return actions;
  }

  public static ActionMap2 exportActions(EditingAppProvider provider, AppStore store, PresetManager presets, SwingApplication injector, SelectionModel<ViewItem> model) {

    // Adapts the view-item selection into a RegularFile selection model that every export action
    // built here shares.
    SelectionModel<RegularFile> selectionSupplier = ViewUtils.selectionSupplier(model);

    ActionMap2 exportActions = new NamedActionMap(Resources.getText("Browser.Actions.Export"));
    Container2 injector2 = injector.getContainer();
    // Each action comes from its own child container that binds this selection model plus the
    // action's own String label and other values. The parent container gets none of these
    // bindings.
    Module2 selectionModule = binder -> binder.bind(SelectionModel.class, () -> selectionSupplier);
    exportActions.put("ExportDescriptiveMetadata",
      injector2.createChild(selectionModule,
        binder -> binder.bind(String.class, () -> Resources.formatText("Actions.Ellipsify", Resources.getText("Browser.Actions.Export.Metadata")))
      ).getInstance(MetadataExportAction.class));

    // The FCP XML export gets no fixed editing application, the full send-to target list and false
    // for its boolean binding.
    Module2 sendToModule = binder -> {
      binder.bind(EditingApplication.class, () -> null);
      binder.bind(List.class, () -> sendToTargets(provider));
      binder.bind(String.class, () -> Resources.getText("Browser.Actions.Export.FCPXml"));
      binder.bind(boolean.class, () -> false);
    };
    exportActions.put("ExportFcpXml", injector2.createChild(selectionModule, sendToModule).getInstance(ExportFcpXmlAction.class));

    Module2 fcpxmlModule = binder -> {
      binder.bind(String.class, () -> Resources.getText("Browser.Actions.Export.FCPXXml"));
      binder.bind(SwingApplication.class, () -> injector);
      binder.bind(boolean.class, () -> false);
    };
    exportActions.put("ExportFcpxXml", injector2.createChild(selectionModule, fcpxmlModule).getInstance(de.lanteno.mediatool.export.ExportFcpXmlAction.class));
    exportActions.put("ExportMarkersAsStills", injector.getActionInstance(ExportMarkersAsStills.class, selectionSupplier, Resources.getText("Browser.Actions.Export.MarkersAsStills")));
    // The Excel export takes its item source from the selection as it stands now.
    // applySelectionFilters below replaces it with the current view selection whenever the filters
    // run.
    ExportMarkerExcelAction excelExport = injector.getContainer().getInstance(ExportMarkerExcelAction.class).setItemSource(selectionSupplier.selection());
    excelExport.putValue(Action.NAME, Resources.getText("Browser.Actions.Export.Excel"));
    exportActions.put("ExportExcel", excelExport);
    // Subclip transcodes start out selected, with a file name template built from the base name, a
    // two-digit index and the extension.
    PresetSettings subclipSettings = new PresetSettings();
    subclipSettings.selected = true;
    subclipSettings.value = "${basename}-subclip-${index.twoDigit}.${extension}";
    ActionMap2 subclipTranscodeActions = TranscodingMenuBuilder.buildMenuWithMode(
      injector,
      presets,
      null,
      () -> {
        try {
          // Subclip markers become source items; items without them fall back to their in/out range.
          List<SourceItem> sourceItems = new ArrayList<>();
          Sequence<RegularFile> selectedItems = selectionSupplier.selection();
          for (RegularFile mediaItem : selectedItems) {
            DescriptiveMetaData descriptiveMetaData = mediaItem.adaptTo(DescriptiveMetaData.class);
            List<Marker> factoredMarker = descriptiveMetaData.findMarkers(MarkerPredicates.byType("subclip"));
            // A file with subclip markers yields one item per marker, starting at the marker
            // timestamp and lasting the marker duration. For example, two subclip markers give two
            // items, and that file's in/out range is then not used.
            if (factoredMarker.size() > 0) {
              factoredMarker.forEach(m ->
                sourceItems.add(
                  SourceItem.builder(mediaItem, m.getTimestamp())
                    .setClipDuration(m.getDuration())
                    .putAttribute("title", m.getTitle())
                    .putAttribute("markerID", m.getMarkerId())
                    .build()
                )
              );
            } else {
              RationalTime in = descriptiveMetaData.getInPoint();
              RationalTime out = descriptiveMetaData.getOutPoint();
              // Converts to TimeValue, keeping ticks and timebase; a missing point stays null.
              TimeValue inPoint = in == null ? null : TimeValue.of(in.ticks, in.timebase);
              TimeValue outPoint = out == null ? null : TimeValue.of(out.ticks, out.timebase);
              // Only a file with both an in and an out point yields an item here. A file with
              // neither subclip markers nor a complete range contributes nothing.
              if (inPoint != null && outPoint != null) {
                // The title falls back to the file's base name when the metadata title is null or
                // empty, and then gets the localized in-to-out suffix appended.
                String title = !Strings.isNullOrEmpty(descriptiveMetaData.getTitle()) ? descriptiveMetaData.getTitle()
                    : PathNames.getBaseName(mediaItem.getName());
                title += "-" + Resources.getText("Media.In2Out");
                sourceItems.add(
                  SourceItem.builder(mediaItem, inPoint).setClipEnd(outPoint).putAttribute("title", title).build()
                );
              }
            }
          }
          return new DefaultSelection<>(sourceItems);
        } catch (Exception ex) {
          // Any failure, checked or not, is rethrown as a RuntimeException, so the lambda needs no
          // throws clause.
          throw new RuntimeException(ex);
        }
      },
      null,
      preset -> preset.limitMode().setValue(LimitMode.GIVEN_LIMITS), "ExportSubclipsItem",
      subclipSettings, OutputMode.CONVERT);
    subclipTranscodeActions.putValue(Action.NAME, Resources.getText("Browser.Actions.Export.Subclips"));
    exportActions.addAction(subclipTranscodeActions);

    // Whether each export is enabled is decided per action type from the view selection.
    applySelectionFilters(exportActions, model.selection());

    return exportActions;
  }

  public static ActionMap2 sendToActions(EditingAppProvider provider, AppStore store,
                                         SwingApplication startContext,
                                         SelectionModel<ViewItem> selection) {
    final SelectionModel<RegularFile> selectionSupplier = ViewUtils.selectionSupplier(selection);
    ActionMap2 sendToActions = new NamedActionMap(Resources.getText("Browser.Actions.SendTo"));
    Container2 injector = startContext.getContainer();
    Module2 selectionModule = binder -> binder.bind(SelectionModel.class, () -> selectionSupplier);

    // The targets depend on the platform; see sendToTargets.
    List<EditingApplication> targets = sendToTargets(provider);
    targets.forEach(
      item -> {
        Module2 sendToModule = binder -> {
          binder.bind(EditingApplication.class, () -> item);
          binder.bind(List.class, () -> targets);
          binder.bind(String.class, () -> Resources.formatText("Actions.Ellipsify", item.getName()));
          binder.bind(boolean.class, () -> true);
        };
        // Targets without a type get no entry.
        if (item != null && item.getType() != null) {
          String key = "SendToPrefix." + item.getType().name();
          // Among targets of the same type, the largest by name on Windows, or by id elsewhere,
          // keeps the short key SendToPrefix.<TYPE>. Every other target gets its name and, when
          // present, its id appended. For example, with two apps of type T and ids a and b, b
          // keeps SendToPrefix.T and a becomes SendToPrefix.T.<name>.a, so the keys stay distinct.
          EditingApplication max = targets.stream().filter(v -> item.getType().equals(v.getType()))
            .max(Comparator.comparing(Platform.isWindows() ? EditingApplication::getName : EditingApplication::getId))
            .orElse(null);
          if (!item.equals(max)) {
            key += "." + item.getName();
            if (item.getId() != null)
              key += "." + item.getId();
          }
          // Uses the browser-package ExportFcpXmlAction with this target, the full target list and
          // true for its boolean binding.
          sendToActions.put(key, injector.createChild(selectionModule, sendToModule).getInstance(ExportFcpXmlAction.class));
        }
      });

    if (Platform.isMacOs()) {
      // Picks the first of the two Final Cut bundle ids that LaunchServices can resolve. If
      // neither resolves, no entry is added.
      String fcpId = Stream.of(new String[]{"com.apple.FinalCut", "com.apple.FinalCutTrial"})
        .filter(id -> LaunchServices.findApplicationByIdentifier(id) != null).findFirst().orElse(null);
      if (fcpId != null) {
        Module2 sendToModule = binder -> {
          binder.bind(String.class, () -> Resources.formatText("Actions.Ellipsify", Resources.getText("Browser.Actions.SendTo.FCPX")));
          binder.bind(SwingApplication.class, () -> startContext);
          binder.bind(boolean.class, () -> true);
        };
        // This entry uses the export-package ExportFcpXmlAction, the same class as the FCPX XML
        // export, keyed by the bundle id that was found.
        sendToActions.put("SendToPrefix." + fcpId, injector.createChild(selectionModule, sendToModule).getInstance(de.lanteno.mediatool.export.ExportFcpXmlAction.class));
      }
    }

    // Only one separator is inserted before the delivery targets below.
    int separators = 0;

    // FRAME.io
    if (store.isFeatureEnabled(ProtocolType.FRAME_IO)) {
      FrameIoEndpointProvider endpointProvider = injector.getInstance(FrameIoEndpointProvider.class);
      // The Frame.io entry is added only when the endpoint's needsAuthentication() returns true.
      if (endpointProvider.getEndpoint().needsAuthentication()) {

        FrameIoEndpoint endpoint = endpointProvider.getEndpoint();
        final Module2 deliverToModule = b -> {
          b.bind(String.class, () -> endpoint.getDisplayName());
          b.bind(Endpoint.class, () -> endpoint);
        };
        if (separators == 0) {
          sendToActions.addAction(ActionCollection.NO_OP);
          separators = 1;
        }
        // Keyed by the endpoint's hash code, the same key scheme deliverToActions uses.
        sendToActions.put("DeliverTo." + endpoint.hashCode(), injector.createChild(selectionModule, deliverToModule).getInstance(SubclipExportAction.class));
      }
    }

    // Telestream Vantage
    if (store.isFeatureEnabled(AddonFeature.TELESTREAM_VANTAGE)) {
      // The Vantage and Archiware entries each need both the store feature and a configured
      // service.
      if (injector.getInstance(VantageService.class).isConfigured()) {
        if (separators == 0) {
          sendToActions.addAction(ActionCollection.NO_OP);
          separators = 1;
        }
        final String vantageServiceId = "Vantage";
        // The child container binds only the selection model; VantageSendToAction gets its other
        // dependencies by constructor injection.
        sendToActions.put(vantageServiceId, injector.createChild(selectionModule).getInstance(VantageSendToAction.class));
      }
    }

    // Archiware P5
    if (store.isFeatureEnabled(AddonFeature.ARCHIWARE_P5)) {
      if (injector.getInstance(Archiver.class).isConfigured()) {
        Module2 startContextModule = binder -> binder.bind(SwingApplication.class, () -> startContext);
        if (separators == 0) {
          sendToActions.addAction(ActionCollection.NO_OP);
          separators = 1;
        }
        sendToActions.put("SendToArchiwareP5", injector.createChild(selectionModule, startContextModule).getInstance(SendToArchiwareBrowserAction.class));
      }
    }

    // Every leaf entry is enabled exactly when the selection is non-empty.
    setEnabledForSelection(sendToActions, selection.selection());
    return sendToActions;
  }

  public static ActionMap2 deliverToActions(SwingApplication startContext, SelectionModel<ViewItem> selection) {
    final SelectionModel<RegularFile> selectionSupplier = ViewUtils.selectionSupplier(selection);

    NamedActionMap deliverToActions = new NamedActionMap(Resources.getText("Browser.Actions.DeliverTo"));
    Container2 injector = startContext.getContainer();
    Module2 selectionModule = binder -> binder.bind(SelectionModel.class, () -> selectionSupplier);
    // Creates one SubclipExportAction per endpoint in the registry, labelled with the endpoint's
    // display name. An empty registry gives an empty map, which applyEnabled leaves disabled.
    EndpointRegistry endpointRegistry = injector.getInstance(EndpointRegistry.class);
    endpointRegistry.getEndpoints().forEach(
      endpoint -> {
        final Module2 deliverToModule = b -> {
          b.bind(String.class, () -> endpoint.getDisplayName());
          b.bind(Endpoint.class, () -> endpoint);
        };
        deliverToActions.put("DeliverTo." + endpoint.hashCode(), injector.createChild(selectionModule, deliverToModule).getInstance(SubclipExportAction.class));
      });
    setEnabledForSelection(deliverToActions, selection.selection());
    return deliverToActions;
  }

  /**
   * On Windows the list holds the Premiere Pro applications the provider offers for a .prproj
   * item. On macOS it holds every registry bundle id that is installed. Any other platform gets an
   * empty list.
   */
  private static List<EditingApplication> sendToTargets(EditingAppProvider provider) {
    List<EditingApplication> sendToTargets = Lists.newArrayList();
    if (Platform.isWindows()) {
      RegularFile file = null;
      try {
        // If building the item fails, a warning is logged and the Windows targets are left out.
        file = FileUtils.toItem(new File("/tmp.prproj"));
      } catch (Exception e) {
        log.warn("unable to create temp file to create fcp7 send to handlers. {}", e);
      }
      if (file != null) {
        provider.findApplications(file).stream()
          .filter(app -> app.getType() == EditingAppType.ADOBE_PREMIERE_PRO).forEach(app -> sendToTargets.add(app));
      }
    }
    if (Platform.isMacOs()) {
      EditorAppRegistry.getBundleIds().forEach(id -> addInstalledApp(sendToTargets, id));
    }
    return sendToTargets;
  }

  private static void addInstalledApp(List<EditingApplication> apps, String id) {
    // Apps LaunchServices cannot resolve are skipped. An identifier mismatch or a null type is
    // only logged, and the app is still added.
    ApplicationDescriptor applicationDesc = LaunchServices.findApplicationByIdentifier(id);
    if (applicationDesc != null) {
      if (!Objects.equals(applicationDesc.getIdentifier(), id)) {
        log.warn("Bundle identifier of ApplicationDesc does not match the given bundleID. bundleID = {}, ApplicationDesc = {}", id, applicationDesc);
      }
      OpenWithApp app = new OpenWithApp(applicationDesc);
      if (app.getType() == null) {
        log.warn("App ID for {} was null. App = {}", id, app);
      }
      apps.add(new OpenWithApp(applicationDesc));
    }
  }

  /**
   * Disabled placeholder shown when no application is found for the selection.
   */
  private static Action noneAction() {
    Action none = new NoOpAction("<" + Resources.getText("Actions.OpenWith.None") + ">");
    none.setEnabled(false);
    return none;
  }

  public static ActionMap2 openWithMenu(@Nonnull EditingAppProvider appProvider,
                                        @Nullable RegularFile file) {
    // A null file is treated as an empty selection.
    Sequence<RegularFile> selection = (file == null) ? new DefaultSelection<>() : Selections.single(file);
    return openWithActions(appProvider, selection);
  }

  public static ActionMap2 openWithActions(@Nonnull EditingAppProvider appProvider,
                                           @Nonnull Sequence<RegularFile> selection) {
    // Each application found for the selection contributes the project it returns for that
    // selection.
    List<EditingProject> projects = appProvider.findApplications(selection)
      .stream()
      .map(i -> i.projectsFor(selection))
      .collect(Collectors.toList());

    NamedActionMap actions = new NamedActionMap(Resources.getText("Browser.Actions.OpenWith"));
    if (projects.isEmpty()) {
      actions.addAction(noneAction());
    } else {
      // The first loaded project becomes the default entry, with the localized Default label
      // appended. A separator follows it when other projects remain.
      EditingProject defaultProject = projects.stream().filter(EditingProject::isLoaded).findFirst().orElse(null);
      if (defaultProject != null) {
        final String key = "FileOpenWith.default";
        final String name = defaultProject.getApplication().getName() + " (" + Resources.getText("Default") + ")";
        actions.put(key, openWithAction(name, defaultProject));
        if (projects.size() > 1) {
          actions.addAction(ActionCollection.NO_OP);
        }
      }
      for (EditingProject one : projects) {
        // Non-default projects are keyed by their application type, and those whose type is null
        // are appended without a key.
        if (!one.equals(defaultProject)) {
          if (one.getApplication().getType() != null) {
            final String key = "FileOpenWith." + one.getApplication().getType();
            String name = one.getApplication().getName();
            actions.put(key, openWithAction(name, one));
          } else {
            actions.addAction(openWithAction(one.getApplication().getName(), one));
          }
        }
      }
    }
    return actions;
  }

  /**
   * Appends the suffix only when more than one project's application has this name and a suffix is
   * given. For example, two projects named X with suffix 2 give "X 2", while a single X stays "X".
   */
  private static String disambiguatedName(String name, String suffix, List<EditingProject> projects) {
    long count = projects.stream().filter(i -> name.equals(i.getApplication().getName())).count();
    if (count > 1 && suffix != null)
      return name + " " + suffix;
    return name;
  }

  private static Action openWithAction(String name, EditingProject application) {
    return new ServiceAction(name, application);
  }

  /**
   * Containers end up enabled only if some leaf is, so an empty selection disables the whole tree.
   */
  public static void setEnabledForSelection(ActionMap2 actions, Sequence<ViewItem> selection) {
    applyEnabled(actions, action -> !selection.isEmpty());
  }

  public static void applySelectionFilters(ActionMap2 actions, Sequence<ViewItem> selection) {
    SelectionAnalyzer summary = new SelectionAnalyzer(selection);
    // Leaf rules: an empty selection disables everything, and marker stills need video items. The
    // Excel export is always enabled and, as a side effect, has its item source reset to the
    // current selection. Transcodes must match the selection's media kinds, and anything else is
    // enabled.
    applyEnabled(actions, action -> {
      if (selection.isEmpty())
        return false;
      if (action instanceof ExportMarkersAsStills)
        return summary.hasVideoItems();
      else if (action instanceof ExportMarkerExcelAction) {
        ((ExportMarkerExcelAction) action).setItemSource(ViewUtils.toSelection(selection));
        return true;
      } else if (action instanceof TranscodeAction) {
        return matchesMediaKind(summary, (TranscodeAction) action);
      } else
        return true;
    });
  }

  public static void applyTrackFilters(ActionMap2 actions, Sequence<ViewItem> selection) {
    SelectionAnalyzer summary = new SelectionAnalyzer(selection);
    applyEnabled(actions, action -> {
      if (selection.isEmpty())
        return false;
      // Unlike applySelectionFilters, a selection with neither video nor audio disables every
      // leaf.
      if (!summary.hasVideoItems() && !summary.hasAudioItems())
        return false;
      if (action instanceof TranscodeAction) {
        return matchesMediaKind(summary, (TranscodeAction) action);
      }
      return true;
    });
  }

  /**
   * True when the preset covers every media kind present: video items need a VIDEO preset and
   * audio items an AUDIO one. For example, a selection with both video and audio and a video-only
   * preset gives false. A selection with neither gives true, even for a null preset.
   */
  private static boolean matchesMediaKind(SelectionAnalyzer summary, TranscodeAction action) {
    Preset preset = action.getPreset();
    return (!summary.hasVideoItems() || (preset != null && preset.getMediaTypes().contains(MediaType.VIDEO)))
      && (!summary.hasAudioItems() || (preset != null && preset.getMediaTypes().contains(MediaType.AUDIO)));
  }

  /**
   * Applies the predicate to the action and, recursively, to its children and sets their enabled state.
   *
   * @return true if the action ends up enabled, false if not.
   */
  private static boolean applyEnabled(Action action, Predicate<Action> predicate) {
    if (action instanceof ActionCollection) {
      boolean enabled = false;
      // Every child is visited, with no stop at the first enabled one, so each leaf gets its own
      // state set. A container with no children ends up disabled.
      for (Action child : (ActionCollection) action) {
        boolean childEnabled = applyEnabled(child, predicate);
        enabled = enabled || childEnabled;
      }
      action.setEnabled(enabled);
      return enabled;
    }
    if (action instanceof ActionMap2) {
      boolean enabled = false;
      for (Action child : ((ActionMap2) action).values()) {
        boolean childEnabled = applyEnabled(child, predicate);
        enabled = enabled || childEnabled;
      }
      action.setEnabled(enabled);
      return enabled;
    } else {
      boolean enabled = predicate.test(action);
      action.setEnabled(enabled);
      return enabled;
    }
  }

  public static void addActionsToMenu(ActionCollection group, JMenu menu) {
    // NO_OP is matched by identity and drawn as a separator. Nested groups and maps become
    // submenus built recursively, and plain actions become menu items.
    for (Action action : group) {
      if (action == ActionCollection.NO_OP)
        menu.addSeparator();
      else if (action instanceof ActionCollection) {
        menu.add(buildMenuFromGroup((ActionCollection) action));
      } else if (action instanceof ActionMap2) {
        menu.add(buildMenuFromMap((ActionMap2) action));
      } else {
        menu.add(new LocalizedMenuItem(action));
      }
    }
  }

  public static void addEntriesToMenu(ActionMap2 map, JMenu menu) {
    // Works like addActionsToMenu but iterates map entries, passing each key to the menu item
    // along with its action.
    for (Map.Entry<String, Action> entry : map.entrySet()) {
      if (entry.getValue() == ActionCollection.NO_OP)
        menu.addSeparator();
      else if (entry.getValue() instanceof ActionCollection) {
        menu.add(buildMenuFromGroup((ActionCollection) entry.getValue()));
      } else if (entry.getValue() instanceof ActionMap2) {
        menu.add(buildMenuFromMap((ActionMap2) entry.getValue()));
      } else {
        menu.add(new LocalizedMenuItem(entry.getKey(), entry.getValue()));
      }
    }
  }

  /**
   * Mirrors addActionsToMenu for popups. Nested submenus are still JMenus, filled by the menu
   * variants.
   */
  public static void addActionsToPopup(ActionCollection group, JPopupMenu menu) {
    for (Action action : group) {
      if (action == ActionCollection.NO_OP)
        menu.addSeparator();
      else if (action instanceof ActionCollection) {
        menu.add(buildMenuFromGroup((ActionCollection) action));
      } else if (action instanceof ActionMap2) {
        menu.add(buildMenuFromMap((ActionMap2) action));
      } else {
        menu.add(new LocalizedMenuItem(action));
      }
    }
  }

  /**
   * Map-entry counterpart of addActionsToPopup, passing each key to its menu item.
   */
  public static void addEntriesToPopup(ActionMap2 map, JPopupMenu menu) {
    for (Map.Entry<String, Action> entry : map.entrySet()) {
      if (entry.getValue() == ActionCollection.NO_OP)
        menu.addSeparator();
      else if (entry.getValue() instanceof ActionCollection) {
        menu.add(buildMenuFromGroup((ActionCollection) entry.getValue()));
      } else if (entry.getValue() instanceof ActionMap2) {
        menu.add(buildMenuFromMap((ActionMap2) entry.getValue()));
      } else {
        menu.add(new LocalizedMenuItem(entry.getKey(), entry.getValue()));
      }
    }
  }

  public static JMenu buildMenuFromGroup(ActionCollection group) {
    // The menu header is created from the group itself before its children are added.
    JMenu menu = MenuFactory.createMenu(group);
    addActionsToMenu(group, menu);
    return menu;
  }

  public static JMenu buildMenuFromMap(ActionMap2 map) {
    JMenu menu = MenuFactory.createMenu(map);
    addEntriesToMenu(map, menu);
    return menu;
  }
}
