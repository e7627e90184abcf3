/*
 * Builds the controls attached to one ViewItem: a button running ToolbarAction on its media
 * source, a popup button listing transcoding presets, and a settings popup with play, open-with,
 * rename, copy, delete, export and send-to entries plus toggled extras. Both popup buttons get a
 * MenuInitializer that clears the menu and rebuilds it from the current item, playback result and
 * feature toggles. Actions come from the SwingApplication by class, each bound to a Selectable or
 * Selection over the item or its media source.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Stopwatch;

import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.options.Preset;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.media.components.options.ScaleMode;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.SelectionAnalysis;
import de.lanteno.mediatool.actions.DeleteItemsAction;
import de.lanteno.mediatool.actions.MenuBuilder;
import de.lanteno.mediatool.actions.PlayVideoAction;
import de.lanteno.mediatool.actions.RenameAction;
import de.lanteno.mediatool.browser.action.PerItemDirAction;
import de.lanteno.mediatool.browser.action.RevealCacheDirAction;
import de.lanteno.mediatool.browser.action.SpeedCheckActionApi;
import de.lanteno.mediatool.browser.action.ToolbarAction;
import de.lanteno.mediatool.browser.action.WriteSidecarAction;
import de.lanteno.mediatool.dialogs.MetaDataAction;
import de.lanteno.mediatool.playback.PlaybackResult;
import de.lanteno.mediatool.sampledb.SampleInfoAction;
import de.lanteno.mediatool.sampledb.TagAction;
import de.lanteno.mediatool.transcoding.TranscodingMenuBuilder;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.PopupMenuButton;
import de.lanteno.swing.MenuInitializer;
import de.lanteno.swing2.ActionList;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.ListSelection;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.swing2.Selections;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class ItemActions {

    static final Logger logger = LoggerFactory.getLogger(ItemActions.class);
    /**
     * Shared by all instances and loaded once when the class initializes.
     */
    private static final Icon magnifierIcon = SwingResources.getIcon("magnifier-circle-exact",
        Size.NATURAL, ThemeConstants.LIGHT_GRAY);
    final ViewItem item;
    private final PlaybackResult mediaTypes;
    private final Window window;
    /**
     * Becomes the source of the copy event in CopyAction2, so the copy goes through this
     * component's TransferHandler.
     */
    final JComponent component;
    private final SwingApplication actions;
    private final PresetManager mediaLibrary;
    private final FeatureToggles settings;

    public ItemActions(ViewItem item, PlaybackResult mediaTypes, MetaDataPanel component,
        SwingApplication context, PresetManager mediaLibrary, FeatureToggles settings) {
        this.item = item;
        this.mediaTypes = mediaTypes;
        // Resolved once here; SwingUtilities.getWindowAncestor returns null if the panel is not
        // yet in a window, and that null is what later dialogs and actions receive.
        this.window = SwingUtilities.getWindowAncestor(component);
        this.component = component;
        this.actions = context;
        this.mediaLibrary = mediaLibrary;
        this.settings = settings;
    }

    public JButton createShowInFinderButton() {
        // The lambda calls getMediaSource each time the action asks for its selection, rather than
        // capturing the source now.
        Selectable selectable = () -> Selections.of(item.getMediaSource());
        JButton showInFinderButton = new JButton(magnifierIcon);
        StyleClasses.addStyleClasses(showInFinderButton, StyleClass.NAKED,
            StyleClass.BUTTON_NO_INSETS, StyleClass.BUTTON_ICON_MASKED);
        showInFinderButton.setToolTipText(Resources.getString("Actions.Files.ShowInFinder"));
        showInFinderButton
            .addActionListener(actions.getActionInstance(ToolbarAction.class, selectable));
        return showInFinderButton;
    }

    public AbstractButton createConvertButton(final PopupMenuListener listener) {
        // The listener is optional; the menu is emptied before populating so a repeated
        // initialization does not duplicate entries.
        MenuInitializer initializer = mnuConvert -> {
            if (listener != null) {
                mnuConvert.addPopupMenuListener(listener);
            }
            mnuConvert.removeAll();
            MenuBuilder.populateMenu(createConvertItems(), mnuConvert);
        };
        return (AbstractButton) new PopupMenuButton(Resources.getString("Player.Actions.Convert"),
            SwingResources.getIcon("export", Size.REGULAR, ThemeConstants.LIGHT_GRAY), initializer)
                .createButton();
    }

    /**
     * Supplies TranscodingMenuBuilder with a selection over the item's media source, a filter
     * deciding which presets are offered, and a mapping that turns scaling off in each preset's
     * source settings.
     */
    private ActionList createConvertItems() {
        return TranscodingMenuBuilder.buildMenu(
            actions,
            mediaLibrary,
            window,
            () -> new ListSelection<>(new SourceItem(item.getMediaSource())),
            preset -> {
                // The cast throws ClassCastException for any other preset type.
                Preset mgPreset = (Preset) preset;
                boolean videoPlayable = mediaTypes.isVideoPlayable();
                boolean audioPlayable = mediaTypes.isAudioPlayable();
                // A preset qualifies when it has a video stream if video is playable, and an audio
                // stream if audio is playable without video; so playable video needs VIDEO only,
                // audio-only needs AUDIO, and with neither playable every preset passes.
                return (!videoPlayable
                    || mgPreset.getStreamTypes().contains(MediaType.VIDEO))
                    && (!audioPlayable
                        || videoPlayable
                        || mgPreset.getStreamTypes().contains(MediaType.AUDIO));
            },
            mgPreset -> mgPreset.sourceInfo().withScaleMode(ScaleMode.NONE), null);
    }

    public AbstractButton createSettingsButton(final PopupMenuListener listener) {
        MenuInitializer initializer = mnu -> {
            if (listener != null) {
                mnu.addPopupMenuListener(listener);
            }
            mnu.removeAll();
            populateMenu(mnu);
        };
        return (AbstractButton) new PopupMenuButton(SwingResources.getIcon("cog", Size.REGULAR,
            ThemeConstants.LIGHT_GRAY), initializer).createButton();
    }

    /**
     * Fills the given menu top to bottom inside one try, so a failure part way shows an error
     * dialog and leaves the entries added so far in the menu; the build time is logged under the
     * performance marker either way.
     */
    private JPopupMenu populateMenu(JPopupMenu mnu) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            // Two selections: one over the media source for file-level actions, one over the view
            // item itself for rename and the selection analysis.
            Selection selection = Selections.of(item.getMediaSource());
            Selection itemSelection = Selections.of(item);
            Selectable selectable = () -> selection;
            Selectable selectableItem = () -> itemSelection;
            SelectionAnalysis si = new SelectionAnalysis(itemSelection);
            if (mediaTypes.isVideoPlayable()) {
                mnu.add(actions.getActionInstance(PlayVideoAction.class, selection.first()));
            }
            // The first element of the selection is cast to RegularFile; any other type throws and
            // lands in the catch below.
            mnu.add(
                MenuBuilder.createMenu(MenuBuilder.createOpenWithMenu((RegularFile) selection.first())));
            mnu.addSeparator();
            mnu.add((actions.getActionInstance(RenameAction.class, selectableItem)));
            mnu.add(new CopyAction2(this, Resources.getString("Actions.Copy")));
            mnu.add(actions.getActionInstance(DeleteItemsAction.class, selectable));
            ActionList exportActions = MenuBuilder.createExportMenu(settings,
                mediaLibrary, actions, si);
            ActionList sendToActinos = MenuBuilder.createSendToMenu(settings, actions, si);
            // One separator precedes the export and send-to group, and only when at least one of
            // them has entries.
            if (exportActions.size() > 0 || sendToActinos.size() > 0) {
                mnu.addSeparator();
            }
            if (exportActions.size() > 0) {
                mnu.add(MenuBuilder.createMenu(exportActions));
            }
            if (sendToActinos.size() > 0) {
                mnu.add(MenuBuilder.createMenu(sendToActinos));
            }
            // Shared by the three optional groups below so a single separator appears before
            // whichever of them is shown first, and none when all are off.
            boolean separatorShown = false;
            if (settings.isEnabled(2L)) {
                if (!separatorShown) {
                    mnu.addSeparator();
                    separatorShown = true;
                }
                JMenu itemMenu2 = new JMenu(Resources.getString("Browser.Actions.SampleDbContextMenu"));
                itemMenu2.add(actions.getActionInstance(SampleInfoAction.class, selectable, window));
                itemMenu2.add(actions.getActionInstance(TagAction.class, selectable, window));
                mnu.add(itemMenu2);
            }
            if (settings.isEnabled(2005L)) {
                if (!separatorShown) {
                    mnu.addSeparator();
                    separatorShown = true;
                }
                mnu.add(actions.getActionInstance(MetaDataAction.class, selectable));
            }
            // Developer-only entries, shown in development mode together with an item that logs
            // the item's debug details.
            if (MediaTool.isDevelopmentMode()) {
                if (!separatorShown) {
                    mnu.addSeparator();
                    separatorShown = true;
                }
                mnu.add(actions.getActionInstance(RevealCacheDirAction.class, selectable));
                mnu.add(actions.getActionInstance(PerItemDirAction.class, selectable));
                mnu.add(actions.getActionInstance(WriteSidecarAction.class, selectable));
                mnu.add(actions.getActionInstance(SpeedCheckActionApi.class, selectable));
                mnu.add(
                    new DebugInfoAction(this, "Show debug info"));
            }
            // The show-in-finder action ends the menu after its own separator when the build
            // succeeds.
            mnu.addSeparator();
            mnu.add(actions.getActionInstance(ToolbarAction.class, selectable));
        } catch (Exception e) {
            ErrorDialogs.showError(actions, window, e);
        }
        logger.debug(MarkerFactory.getMarker("performance"), "Built context menu in {}", stopwatch);
        return mnu;
    }
}
