/*
 * Builds the History menu: back, forward and clear actions, then up to MAX_RECENT recently visited
 * places, each shown with a title and a type icon. Back and forward follow the NavigationHistory's
 * state through listeners, and mouse buttons 4 and 5 trigger them anywhere in the application.
 * buildMenu must run before refreshRecentItems, because it creates the fixed pool of items that
 * refresh fills, adds or removes by slot index. Three parallel arrays share that index. Titles
 * come from restoring each stored key to a Place and looking up the media item, folder, category
 * or activity behind it.
 */
package de.lanteno.mediatool.menu;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import de.lanteno.base.Pair;
import de.lanteno.files.MediaContent;
import de.lanteno.files.ResourcePath;
import de.lanteno.media.components.mm.FolderKey;
import de.lanteno.media.components.mm.VolumeLocation;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.MediaItem;
import de.lanteno.mediatool.navigator.NavigatorActivity;
import de.lanteno.mediatool.navigator.PlaceRoot;
import de.lanteno.mediatool.places.DetailPlace;
import de.lanteno.mediatool.places.NavigatorFolderPlace;
import de.lanteno.mediatool.services.ItemLookupService;
import de.lanteno.swing.ActionMenuItem;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.Glyph;
import de.lanteno.swing.GlyphStyle;
import de.lanteno.swing.MenuFactory;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.icons.IconBadge;
import de.lanteno.swing.icons.IconBuilder;
import de.lanteno.swing.icons.IconType;
import de.lanteno.ui.history.NavigationHistory;
import de.lanteno.ui.state.PanelFactory;
import de.lanteno.ui.state.Place;

import java.awt.AWTEvent;
import java.awt.MouseInfo;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryMenu extends AbstractMenu {

    /**
     * Size of the recent-item pool. History entries past this count are never shown.
     */
    private static final int MAX_RECENT = 30;
    private static final Logger logger = LoggerFactory.getLogger(HistoryMenu.class);
    /**
     * Each icon is built on first request and then cached in a static field shared by all
     * instances.
     */
    private static Icon folderIcon = null;
    private static Icon videoIcon = null;
    private static Icon audioIcon = null;
    private static Icon imageIcon = null;
    private static Icon taskIcon = null;
    final NavigationHistory history;
    private final PanelFactory stateStore;
    private final ItemLookupService services;
    final Action backAction = new BackAction(this, Resources.getString("History.Actions.Back"));
    final Action forwardAction = new ForwardAction(this, Resources.getString("History.Actions.Forward"));
    /**
     * These three arrays are indexed by slot: the menu item, its action, and whether that item is
     * currently added to the menu. The flag lets refresh add an item only once.
     */
    private final JMenuItem[] recentItems = new JMenuItem[MAX_RECENT];
    private final Action[] recentActions = new Action[MAX_RECENT];
    private final boolean[] recentEnabled = new boolean[MAX_RECENT];
    /**
     * Stays null until buildMenu runs. refreshRecentItems and hideRecentItem both dereference it.
     */
    private JMenu menu;
    private final Action clearAction = new ClearHistoryAction(this, Resources.getString("History.Actions.Clear"));


    public HistoryMenu(@Nonnull NavigationHistory history, @Nonnull PanelFactory stateStore, @Nonnull ItemLookupService services) {
        Preconditions.checkNotNull(history);
        Preconditions.checkNotNull(stateStore);
        Preconditions.checkNotNull(services);

        this.stateStore = stateStore;
        this.services = services;
        this.history = history;

        // The listener mirrors later changes, and the setEnabled call seeds the current state. The
        // same pattern is used for forward below.
        history.addBackListener((h, v) -> backAction.setEnabled(v));
        backAction.setEnabled(history.canGoBack());
        backAction.putValue(Action.SHORT_DESCRIPTION, Resources.getString("History.Actions.Back.Description"));

        history.addForwardListener((h, v) -> forwardAction.setEnabled(v));
        forwardAction.setEnabled(history.canGoForward());
        forwardAction.putValue(Action.SHORT_DESCRIPTION, Resources.getString("History.Actions.Forward.Description"));

        // mouse buttons 4 and 5 navigate back and forward
        if (Toolkit.getDefaultToolkit().areExtraMouseButtonsEnabled() && MouseInfo.getNumberOfButtons() > 3) {
            logger.debug("Extra buttons are enabled, total number of buttons: {}", MouseInfo.getNumberOfButtons());
            // The listener is registered on the toolkit for all mouse events. That is why a button
            // release anywhere in the application can navigate.
            Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
                if (event instanceof MouseEvent) {
                    MouseEvent mouseEvent = (MouseEvent) event;
                    // Only releases are handled, so one click navigates once. Buttons above 5 are
                    // logged but otherwise ignored.
                    if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED && mouseEvent.getButton() > 3) {
                        logger.debug("Button no {} released", mouseEvent.getButton());
                        if (mouseEvent.getButton() == 4) {
                            // Checking isEnabled first means a side-button click does nothing when
                            // there is no history in that direction.
                            if (backAction.isEnabled()) {
                                // The synthetic event reuses the mouse event's source and carries
                                // a null command string.
                                backAction.actionPerformed(new ActionEvent(event.getSource(), ActionEvent.ACTION_FIRST, null));
                            }
                        } else if (mouseEvent.getButton() == 5) {
                            if (forwardAction.isEnabled()) {
                                forwardAction.actionPerformed(new ActionEvent(event.getSource(), ActionEvent.ACTION_FIRST, null));
                            }
                        }
                    }
                }
            }, AWTEvent.MOUSE_EVENT_MASK);
        }
    }

    private static Icon getFolderIcon() {
        if (folderIcon == null) {
            folderIcon = IconBuilder.forType(IconType.FOLDER)
                    .withBadges(IconBadge.READABLE, IconBadge.WRITEABLE)
                    .withColor(ThemeConstants.MENU_ICON_COLOR)
                    .build();
        }

        return folderIcon;
    }

    private static Icon getVideoIcon() {
        if (videoIcon == null) {
            videoIcon = SwingResources.getIcon(Glyph.VIDEO.getName(), GlyphStyle.REGULAR,
                    ThemeConstants.MENU_ICON_COLOR);
        }

        return videoIcon;
    }

    private static Icon getAudioIcon() {
        if (audioIcon == null) {
            audioIcon = SwingResources.getIcon(Glyph.AUDIO.getName(), GlyphStyle.REGULAR,
                    ThemeConstants.MENU_ICON_COLOR);
        }

        return audioIcon;
    }

    private static Icon getImageIcon() {
        if (imageIcon == null) {
            imageIcon = SwingResources.getIcon(Glyph.IMAGE.getName(), GlyphStyle.REGULAR,
                    ThemeConstants.MENU_ICON_COLOR);
        }

        return imageIcon;
    }

    private static Icon getTaskIcon() {
        if (taskIcon == null) {
            taskIcon = SwingResources.getIcon(Glyph.TASKS.getName(), GlyphStyle.REGULAR,
                    ThemeConstants.MENU_ICON_COLOR);
        }

        return taskIcon;
    }

    @Override
    public JMenu buildMenu() {
        menu = MenuFactory.createMenu(Resources.getString("Menus.History"));

        menu.add(new ActionMenuItem("HistoryBack", backAction));
        menu.add(new ActionMenuItem("HistoryForward", forwardAction));
        menu.addSeparator();
        menu.add(new ActionMenuItem("HistoryClear", clearAction));
        menu.addSeparator();

        JMenuItem recentlyVisitedLabel = new JMenuItem(
                Resources.getString("Menus.History.RecentlyVisited"));
        recentlyVisitedLabel.setEnabled(false);
        menu.add(recentlyVisitedLabel);

        // The pool is only created here; none of these items are added to the menu. Every slot
        // starts hidden until refreshRecentItems shows it.
        for (int i = 0; i < recentItems.length; i++) {
            RecentItemAction action = new RecentItemAction(this, i);
            recentItems[i] = new ActionMenuItem("HistoryRecentItem" + i, action);
            recentActions[i] = action;
            recentEnabled[i] = false;
        }

        // The listener receives this menu as its owner.
        menu.addMenuListener(new HistoryMenuListener(this));

        return menu;
    }

    /**
     * Walks every slot. Slot i shows the i-th recent state if describing it yields a non-empty
     * title; otherwise the slot is hidden. Example: with 3 recent states where the second has no
     * title, slots 0 and 2 are shown and slots 1 and 3 to 29 are hidden.
     */
    final void refreshRecentItems() {
        Stopwatch s = Stopwatch.createStarted();
        List<String> recent = history.getRecentStates();

        for (int i = 0; i < recentItems.length; i++) {
            JMenuItem item = recentItems[i];
            Action action = recentActions[i];
            boolean activeInMenu = recentEnabled[i];

            if (i < recent.size()) {
                String key = recent.get(i);
                // restorePlace turns the stored key back into a Place. describeEntry returns its
                // title and an icon that may be null.
                Pair<String, Icon> result = describeEntry(stateStore.restorePlace(key));
                String name = result.first;
                logger.debug("Title '{}' for state '{}'", name, key);
                if (!Strings.isNullOrEmpty(name)) {
                    action.setEnabled(true);
                    action.putValue(Action.NAME, name);
                    item.setText(name);
                    item.setIcon(result.second);
                    // Only items not already present are added. menu.add appends, so a slot that
                    // reappears after being hidden lands after the items already in the menu.
                    if (!activeInMenu) {
                        menu.add(item);
                        recentEnabled[i] = true;
                    }
                } else {
                    // skip state
                    hideRecentItem(item, action, i);
                }
            } else {
                hideRecentItem(item, action, i);
            }
        }

        logger.debug("Updating recent list took {}", s.stop());
    }

    /**
     * Clears the name, text and icon so a hidden slot shows nothing stale. It resets the slot's
     * flag so the next refresh can add the item again.
     */
    private void hideRecentItem(JMenuItem item, Action action, int i) {
        action.setEnabled(false);
        action.putValue(Action.NAME, "");
        item.setText(null);
        item.setIcon(null);
        recentEnabled[i] = false;
        menu.remove(item);
    }

    /**
     * Returns an empty name when nothing can be resolved, for example for Place.NONE, and
     * refreshRecentItems hides such entries. The icon stays null unless a case below sets it.
     */
    private Pair<String, Icon> describeEntry(Place state) {
        String name = "";
        Icon icon = null;

        if (state == Place.NONE) {
            // NOP
        } else if (state instanceof DetailPlace) {
            // For a detail place, the file name parsed from the path is the fallback title. A
            // non-empty item title replaces it, and the content type chooses the icon. If the
            // lookup throws, the path-based name is kept with no icon.
            String volume = ((DetailPlace) state).getVolumeId();
            String path = ((DetailPlace) state).getSelectedItemPath();
            try {
                name = ResourcePath.parse(path).getFileName();
            } catch (Exception e) {
                logger.warn("Error getting file name for '{}'", path);
            }

            try {
                FolderKey folder = services.getVolumeFolder(volume);
                MediaItem item = services.getItem(folder, path);
                MediaContent c = item.getContent();
                String n = item.getTitle();

                if (!Strings.isNullOrEmpty(n)) {
                    name = n;
                }

                // Content that is not video, audio or image keeps a null icon.
                if (c.isVideo()) {
                    icon = getVideoIcon();
                } else if (c.isAudio()) {
                    icon = getAudioIcon();
                } else if (c.isImage()) {
                    icon = getImageIcon();
                }
            } catch (Exception ignored) {
                logger.warn("Getting index entry for '{}' and '{}' failed, using path info only", volume, path);
            }
        } else if (state instanceof NavigatorFolderPlace) {
            // The folder icon is the default here, and activities switch to the task icon. A null
            // id or an unrecognized lookup result leaves the name empty, so the entry is hidden.
            icon = getFolderIcon();
            String uuid = ((NavigatorFolderPlace) state).getFolderId();
            if (uuid != null) {
                Object o = services.lookup(uuid);

                if (o != null) {
                    if (o instanceof PlaceRoot) {
                        // The resource key is built from the enum constant's name. For example, a
                        // constant named X reads the key "Navigator.Categories.X".
                        name = Resources.getString("Navigator.Categories."
                                + ((PlaceRoot) o).name());
                    } else if (o instanceof NavigatorActivity) {
                        name = Resources.getString("Navigator.Activities."
                                + ((NavigatorActivity) o)
                                .name());
                        icon = getTaskIcon();
                    } else if (o instanceof FolderKey) {
                        name = ((FolderKey) o).getName();
                    } else if (o instanceof VolumeLocation) {
                        name = ((VolumeLocation) o).getPath().getFileName();
                    }
                }
            }
        }

        return Pair.of(name, icon);
    }
}
