/*
 * Builds the buttons and popup menus offered for one ViewItem: a show-in-file-manager button, a
 * convert popup listing transcoding targets, and a settings popup. Every action comes from the
 * SwingApplication and is bound to a selection model holding only this item or its file. Both
 * popups are cleared and rebuilt each time their PopupCustomizer runs, so entries follow the
 * current PlaybackResult. Exceptions while building the settings menu are shown in an error dialog
 * rather than thrown.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Stopwatch;

import de.lanteno.swing2.ActionMap2;
import de.lanteno.swing2.DefaultSelection;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Selections;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.feature.AppStore;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.ActionMenus;
import de.lanteno.mediatool.actions.DeleteAction;
import de.lanteno.mediatool.actions.RenameAction;
import de.lanteno.mediatool.actions.VideoActionBinding;
import de.lanteno.mediatool.actions.pastemetadata.PasteMetadataAction;
import de.lanteno.mediatool.browser.actions.OutputMode;
import de.lanteno.mediatool.browser.actions.ShowInFinderAction;
import de.lanteno.mediatool.services.EditingAppProvider;
import de.lanteno.mediatool.services.PlaybackResult;
import de.lanteno.mediatool.transcoding.TranscodingMenuBuilder;
import de.lanteno.process.Platform;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.PopupButton;
import de.lanteno.swing.PopupCustomizer;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class ItemContextMenu {
    private static final Icon MAGNIFIER_ICON = SwingResources.getIcon("magnifier-circle-exact", Size.NATURAL, ThemeConstants.LIGHT_GRAY);
    public static final Logger LOG = LoggerFactory.getLogger(ItemContextMenu.class);

    /**
     * The single item that every button and menu entry acts on.
     */
    public final ViewItem item;
    /**
     * May be null, which is treated as neither video nor audio being playable.
     */
    private final PlaybackResult settings;
    /**
     * Owner for transcoding and error dialogs. It is resolved once here, so it is null if the
     * panel had no window ancestor at construction.
     */
    private final Window window;
    /**
     * Package-visible so CopyAction2 can make it the source of its copy events.
     */
    final JComponent component;
    private final SwingApplication application;
    private final PresetManager presetManager;
    private final AppStore appStore;
    private final EditingAppProvider appProvider;

    public ItemContextMenu(ViewItem item,
                           PlaybackResult settings,
                           MetadataPanel component,
                           SwingApplication application,
                           PresetManager presetManager,
                           AppStore appStore,
                           EditingAppProvider appProvider) {
        this.item = item;
        this.settings = settings;
        this.window = SwingUtilities.getWindowAncestor(component);
        this.component = component;
        this.application = application;
        this.presetManager = presetManager;
        this.appStore = appStore;
        this.appProvider = appProvider;
    }

    public JButton createShowInFinderButton() {
        // The selection is a one-element sequence of the item's file, built anew each time the
        // model is queried.
        SelectionModel<RegularFile> selectionModel = () -> Selections.single(item.getDetails());

        JButton button = new JButton(MAGNIFIER_ICON);
        StyleClasses.addStyleClasses(button, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS);
        button.setToolTipText(Resources.getText("Actions.Files.ShowInFinder"));
        button.addActionListener(application.getActionInstance(ShowInFinderAction.class, selectionModel));
        return button;
    }

    public AbstractButton createConvertButton(PopupMenuListener listener) {
        PopupCustomizer customizer = menu -> {
            // Removing before adding keeps the listener registered exactly once, however often the
            // menu is rebuilt. A null listener is skipped.
            if(listener != null) {
                menu.removePopupMenuListener(listener);
                menu.addPopupMenuListener(listener);
            }

            //remove the old entries before adding the new ones
            menu.removeAll();
            // A fresh ActionMap2 is built on every rebuild, so the filter below sees the current
            // settings.
            ActionMenus.addEntriesToPopup(createConvertAction(), menu);
        };

        PopupButton popupButton = new PopupButton(Resources.getText("Player.Actions.Convert"), SwingResources.getIcon("export", Size.REGULAR, ThemeConstants.LIGHT_GRAY), customizer);
        return (AbstractButton)popupButton.getComponent();
    }

    /**
     * Builds the conversion menu for this one file. The filter offers the targets that fit the
     * item's playable streams and whose limits match LimitMode.NONE.
     */
    private ActionMap2 createConvertAction() {
        return TranscodingMenuBuilder.buildMenuWithMode(application,
                presetManager,
                window,
                () -> new DefaultSelection<>(SourceItem.of(item.getDetails())),
                target -> {
                    // Filter trace: if video is playable, the target must include VIDEO. If audio
                    // is playable and video is not, it must include AUDIO. In every case its limit
                    // mode must be NONE. With null settings, any target whose limit mode is NONE
                    // passes.
                    boolean videoPlayable = settings != null && settings.isVideoPlayable();
                    boolean audioPlayable = settings != null && settings.isAudioPlayable();
                    return (!videoPlayable || target.getMediaTypes().contains(MediaType.VIDEO)) && (!audioPlayable || videoPlayable || target.getMediaTypes().contains(MediaType.AUDIO))
                            && target.limitMode().getValue() == LimitMode.NONE;
                    },
                null,
                "ConvertItem", null, OutputMode.CONVERT);
    }

    public AbstractButton createSettingsButton(PopupMenuListener listener) {
        PopupCustomizer customizer = menu -> {
            // Same once-only listener registration as the convert button.
            if(listener != null) {
                menu.removePopupMenuListener(listener);
                menu.addPopupMenuListener(listener);
            }

            //remove the old entries before adding the new ones
            menu.removeAll();
            buildContextMenu(menu);
        };

        PopupButton popupButton = new PopupButton(SwingResources.getIcon("cog", Size.REGULAR, ThemeConstants.LIGHT_GRAY), customizer);
        return (AbstractButton)popupButton.getComponent();
    }

    private JPopupMenu buildContextMenu(JPopupMenu menu) {
        // Times the build for a debug log under the performance marker. The log is written even
        // when an error dialog was shown.
        Stopwatch stopWatch = Stopwatch.createStarted();
        try {
            // Both sequences are made once, so every action in this menu shares the same selection
            // objects.
            Sequence<RegularFile> single = Selections.single(item.getDetails());
            Sequence<ViewItem> centerItem = Selections.single(item);
            SelectionModel<RegularFile> selectionModel = () -> single;
            SelectionModel<ViewItem> listSelectionModel = () -> centerItem;

            // The play entry appears only when settings exist and report playable video.
            if(settings != null && settings.isVideoPlayable()) {
                menu.add(application.getActionInstance(VideoActionBinding.class, single.first()));
            }

            // The open-with submenu is bound to the item's file.
            ActionMap2 openWithActions = ActionMenus.openWithMenu(appProvider, single.first());
            menu.add(ActionMenus.buildMenuFromMap(openWithActions));

            menu.addSeparator();

            menu.add(new LocalizedMenuItem("ItemRename", application.getActionInstance(RenameAction.class, listSelectionModel)));
            menu.add(new LocalizedMenuItem("PasteMetadata", application.getActionInstance(PasteMetadataAction.class, this, Resources.formatText("Actions.Ellipsify", new Object[]{Resources.getText("Actions.PasteMetadata")}), listSelectionModel)));
            menu.add(new LocalizedMenuItem("Copy", new CopyAction2(this, SwingResources.getText("Actions.Copy.Mnemonic"))));
            // On Mac the delete entry uses the DeleteAction from the delete package; on other
            // platforms it uses the one from the actions package.
            if(Platform.isMac()) {
                menu.add(new LocalizedMenuItem("Delete", application.getActionInstance(de.lanteno.mediatool.delete.DeleteAction.class, listSelectionModel)));
            }
            else {
                menu.add(new LocalizedMenuItem("Delete", application.getActionInstance(DeleteAction.class, listSelectionModel)));
            }

            //export actions
            ActionMap2 exportMap = ActionMenus.exportActions(appProvider, appStore, presetManager, application, listSelectionModel);

            //send to actions
            ActionMap2 sendToMap = ActionMenus.sendToActions(appProvider, appStore, application, listSelectionModel);

            // A single separator goes before the export and send-to group, and only when at least
            // one of them has entries. An empty map adds no submenu.
            if(exportMap.size() > 0 || sendToMap.size() > 0) {
                menu.addSeparator();
            }

            if(exportMap.size() > 0) {
                menu.add(ActionMenus.buildMenuFromMap(exportMap));
            }
            if(sendToMap.size() > 0) {
                menu.add(ActionMenus.buildMenuFromMap(sendToMap));
            }
            menu.addSeparator();
            menu.add(new LocalizedMenuItem("ItemShowInFileManager", application.getActionInstance(ShowInFinderAction.class, selectionModel)));
        }
        catch(Exception ex) {
            // Entries added before the failure stay in the menu, and that partial menu is still
            // returned.
            ErrorDialogs.showError(application, this.window, ex);
        }

        LOG.debug(MarkerFactory.getMarker("performance"), "Built context menu in {}", stopWatch);

        return menu;
    }
}
