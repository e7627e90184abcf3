/*
 * Builds LUT selection controls for Swing: a popup button, a menu, and a flat row of items ending
 * in an all-LUTs submenu. Each is filled from a per-category recent list, the resolver's LUT tree
 * and caller-supplied action factories. Recent options live in observable lists that the
 * constructor loads from settings and writes back on every change, and that recordRecent updates.
 * Each builder returns a callback that reuses the same components, so a refresh clears and refills
 * them instead of creating new ones. The recent slots are filled by updateMenuItems, which the
 * menu builders also reuse with a selection that is always empty.
 */
package de.lanteno.mediatool.lutmenu;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import de.lanteno.base.Holder;
import de.lanteno.base.Pair;
import de.lanteno.fx.ObservableLists;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.lut.Lut;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutGroup;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.lut.StartupLauncher;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.FolderOpener;
import de.lanteno.swing.MenuButton;
import de.lanteno.swing.NamedMenuItem;
import de.lanteno.swing.SelectedMenuItem;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.common.MenuHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class LutMenuFactory {
    /**
     * Upper bound on stored recent options per category; recordRecent trims anything beyond it.
     */
    private static final int MAX_RECENT_LUTS = 10;
    /**
     * Five LUT slots plus the trailing all-LUTs submenu in createMenuItems.
     */
    private static final int MAX_MENU_ITEMS = 6;
    /**
     * Settings keys for the persisted recent IDs; the constructor looks up every LutCategory here,
     * so each category needs an entry.
     */
    private static final Map<LutCategory, String> RECENT_PREF_KEYS = ImmutableMap.of(
            LutCategory.CAMERA_LUTS, "luts.recent.camera",
            LutCategory.CREATIVE_LUTS, "luts.recent.creative",
            LutCategory.MONITOR_LUTS, "luts.recent.monitor"
    );

    private final SwingApplication parent;
    private final FolderOpener folderOpener;
    private final StartupLauncher lutResolver;
    /**
     * The map itself is fixed, but each list is changed by recordRecent and watched by a listener
     * that persists it.
     */
    private final Map<LutCategory, ObservableList<LutOption>> recentLuts = ImmutableMap.of(
            LutCategory.CAMERA_LUTS, ObservableLists.create(),
            LutCategory.CREATIVE_LUTS, ObservableLists.create(),
            LutCategory.MONITOR_LUTS, ObservableLists.create()
    );


    @Inject
    public LutMenuFactory(final SwingApplication parent,
                          final FolderOpener folderOpener,
                          final CustomConfigLoader builder,
                          final StartupLauncher lutResolver) {
        this.lutResolver = lutResolver;
        this.parent = parent;
        this.folderOpener = folderOpener;

        // Relies on every LutCategory value having entries in both RECENT_PREF_KEYS and
        // recentLuts.
        for (LutCategory category : LutCategory.values()) {
            final String key = RECENT_PREF_KEYS.get(category);
            String[] ids = builder.getSettings().getStringArray(key);
            // With no stored array the list stays empty. The load runs before the listener is
            // attached, so reading the settings does not immediately write them back.
            if (ids != null) {
                recentLuts.get(category).addAll(Arrays.stream(ids).map(LutOption::fromId).collect(Collectors.toList()));
            }
            // Every change writes the whole list as IDs in list order, so the stored order is
            // most-recent-first.
            recentLuts.get(category).addListener((ListChangeListener<LutOption>) c -> {
                String[] newIds = c.getList().stream().map(LutOption::getId).toArray(String[]::new);
                builder.getSettings().putStringArray(key, newIds);
            });
        }
    }

    /**
     * Moves the option to the front, removing any earlier copy so it appears once, then keeps at
     * most MAX_RECENT_LUTS. Example: with ten entries and a new option, eleven remain after
     * insertion and the oldest is cut. The single setAll fires one change, hence one settings
     * write.
     */
    public void recordRecent(final LutCategory category, final LutOption option) {
        final ObservableList<LutOption> recent = recentLuts.get(category);
        final List<LutOption> newList = Lists.newArrayList(recent);
        newList.remove(option);
        newList.add(0, option);
        if (newList.size() > MAX_RECENT_LUTS) {
            recent.setAll(newList.subList(0, MAX_RECENT_LUTS));
        } else {
            recent.setAll(newList);
        }
    }

    /**
     * Builds menu item names. Example: camera category, group "a/b", index 2 gives
     * "PlayerCameraLut.a/b.2"; a null group gives "PlayerCameraLut.2".
     */
    private static String menuKey( final LutCategory category, final String group, int index) {
       if (group != null) {
           return categoryPrefix(category) + "." + group + "." + index;
       }
       return categoryPrefix(category) + "." + index;
    }

    /**
     * Only camera and creative categories have a prefix; any other, such as MONITOR_LUTS, throws
     * IllegalArgumentException, so every menu builder below rejects it.
     */
    private static String categoryPrefix(final LutCategory category) {
        switch (category) {
            case CAMERA_LUTS:
                return "PlayerCameraLut";
            case CREATIVE_LUTS:
                return "PlayerCreativeLut";
            default:
                throw new IllegalArgumentException("LUT category not supported as action menu");
        }
    }

    public JButton createButton(@Nonnull final LutCategory category,
                                @Nullable final LutOption value,
                                @Nullable final Consumer<LutOption> onSelect) {
        // The holder is handed to every LutSelectAction while it is still empty and is filled
        // right after the button is taken from the MenuButton.
        Holder<AbstractButton> buttonHolder = new Holder<>();
        // Resolves with the outer category rather than the lambda's c; both are equal here because
        // the popup is built for that same category.
        BiFunction<LutCategory, LutOption, LutAction> factory = (c, v) -> new LutSelectAction(this, c, resolveLut(category, v).orElse(null), v, onSelect, buttonHolder);
        // Only the button is kept; the refresh callback in the pair is discarded, so this popup
        // cannot be repopulated through it.
        MenuButton menuButton = createPopupMenu(category, this::resolveLut, factory).first;
        final JButton button = (JButton) menuButton.getButton();
        buttonHolder.set(button);
        updateButtonText(button, category, value);

        return button;
    }

    /**
     * Null and the special options have no LUT of their own and yield empty; only other options
     * are looked up by ID. Used as the resolver, this makes updateMenuItems find nothing for the
     * sidecar option.
     */
    private Optional<Lut> resolveLut(final LutCategory category, final LutOption value) {
        if (value == null || value.isNone() || value.isAutomatic() || value.isSpecific() || value.isSidecar() || value.isMetadata()) {
            return Optional.empty();
        }
        return lutResolver.findLut(category, value.getId());
    }

    private void updateButtonText(final JButton button, final LutCategory category, final LutOption value) {
        // A null value shows the same text as the none option.
        final LutOption normalized = (value == null) ? LutOption.none() : value;
        if (normalized.isNone()) {
            button.setText(Resources.getText("Luts.Options.None"));
        } else if (normalized.isAutomatic()) {
            button.setText(Resources.getText("Luts.Options.Automatic"));
        } else if (normalized.isSidecar()) {
            button.setText(Resources.getText("Luts.Options.Sidecar"));
        } else if (normalized.isMetadata()) {
            button.setText(Resources.getText("Luts.Options.Metadata"));
        } else {
            // If the LUT cannot be found, the button text is left unchanged.
            resolveLut(category, normalized).ifPresent(lut -> button.setText(lut.getName()));
        }
    }

    public Pair<MenuButton, MenuUpdate> createPopupMenu(final LutCategory category,
                                                        final BiFunction<LutCategory, LutOption, Optional<Lut>> resolver,
                                                        final BiFunction<LutCategory, LutOption, LutAction> actionFactory) {
        final JPopupMenu menu = new JPopupMenu();
        // Filled once now; the returned callback repeats the same fill on the same popup.
        populatePopupMenu(category, menu, resolver, actionFactory);

        return Pair.of(
                new MenuButton(Resources.getText("Luts.Select"), menu),
                () -> populatePopupMenu(category, menu, resolver, actionFactory)
        );
    }

    private void populatePopupMenu(final LutCategory category,
                              final JPopupMenu menu,
                              final BiFunction<LutCategory, LutOption, Optional<Lut>> resolver,
                              final BiFunction<LutCategory, LutOption, LutAction> actionFactory) {
        // Clears previous entries so a refresh does not stack duplicates.
        menu.removeAll();
        final int maxRecent = 5;
        // Five hidden recent slots; updateMenuItems makes visible only those it fills.
        final JMenuItem[] recentItems = new JMenuItem[maxRecent];
        for (int i = 0; i < maxRecent; i++) {
            final LutAction action = actionFactory.apply(category, null);
            JMenuItem item = new NamedMenuItem(categoryPrefix(category) + ".Recent." + i, action);
            item.setVisible(false);
            recentItems[i] = item;
        }
        // The copy appends a null last element because updateMenuItems treats the last element as
        // the submenu and leaves it untouched when rebuildSubMenu is false. The selection function
        // always returns empty, so the slots receive only embedded, sidecar and recent LUTs.
        updateMenuItems(category, Arrays.copyOf(recentItems, maxRecent + 1), (recent) -> Optional.empty(), resolver, actionFactory, false);
        boolean first = true;
        // Visible slots are added in order under one header; first records whether any was added,
        // so the separator appears only then.
        for (JMenuItem recentItem: recentItems) {
            if (recentItem.isVisible()) {
                if (first) {
                    menu.add(new MenuHeader("Recently Used"));
                }
                first = false;
                menu.add(recentItem);
            }
        }
        if (!first) {
            menu.addSeparator();
        }
        LutGroup group = lutResolver.getRoot(category);
        // Unlike populateMenu, the popup also offers metadata and sidecar entries.
        menu.add(new NamedMenuItem(categoryPrefix(category) + ".Metadata", actionFactory.apply(category, LutOption.metadata())));
        // Automatic is offered only for camera LUTs.
        if (category == LutCategory.CAMERA_LUTS) {
            menu.add(new NamedMenuItem(categoryPrefix(category) + ".Auto", actionFactory.apply(category, LutOption.automatic())));
        }
        menu.add(new NamedMenuItem(categoryPrefix(category) + ".Sidecar", actionFactory.apply(category, LutOption.sidecar())));
        menu.add(new NamedMenuItem(categoryPrefix(category) + ".None", actionFactory.apply(category, LutOption.none())));
        // Within each level, subgroup menus come before that level's LUTs.
        JMenuItem[] subMenuItems = buildLutItems(group, category, actionFactory);
        if (subMenuItems.length > 0) {
            menu.addSeparator();
            for (JMenuItem item : subMenuItems) {
                menu.add(item);
            }
        }
        menu.addSeparator();
        menu.add(new OpenLutFolderAction(this, parent, folderOpener, lutResolver, category));
    }

    public Pair<JMenu, MenuUpdate> createMenu(final LutCategory category,
                                                        final BiFunction<LutCategory, LutOption, Optional<Lut>> resolver,
                                                        final BiFunction<LutCategory, LutOption, LutAction> actionFactory) {
        final JMenu menu = new JMenu(Resources.getText("GLComponent.Actions.Luts." + category.name() + ".Selected"));
        populateMenu(category, menu, resolver, actionFactory);

        return Pair.of(
                menu,
                () -> populateMenu(category, menu, resolver, actionFactory)
        );
    }

    private void populateMenu(final LutCategory category,
                              final JMenu menu,
                              final BiFunction<LutCategory, LutOption, Optional<Lut>> resolver,
                              final BiFunction<LutCategory, LutOption, LutAction> actionFactory) {
        // Same layout as populatePopupMenu, without the metadata and sidecar entries.
        menu.removeAll();
        final int maxRecent = 5;
        final JMenuItem[] recentItems = new JMenuItem[maxRecent];
        for (int i = 0; i < maxRecent; i++) {
            final LutAction action = actionFactory.apply(category, null);
            JMenuItem item = new NamedMenuItem(categoryPrefix(category) + ".Recent." + i, action);
            item.setVisible(false);
            recentItems[i] = item;
        }
        updateMenuItems(category, Arrays.copyOf(recentItems, maxRecent + 1), (recent) -> Optional.empty(), resolver, actionFactory, false);
        boolean first = true;
        for (JMenuItem recentItem: recentItems) {
            if (recentItem.isVisible()) {
                if (first) {
                    menu.add(new MenuHeader("Recently Used"));
                }
                first = false;
                menu.add(recentItem);
            }
        }
        if (!first) {
            menu.addSeparator();
        }
        LutGroup group = lutResolver.getRoot(category);
        if (category == LutCategory.CAMERA_LUTS) {
            menu.add(new NamedMenuItem(categoryPrefix(category) + ".Auto", actionFactory.apply(category, LutOption.automatic())));
        }
        menu.add(new NamedMenuItem(categoryPrefix(category) + ".None", actionFactory.apply(category, LutOption.none())));
        JMenuItem[] subMenuItems = buildLutItems(group, category, actionFactory);
        if (subMenuItems.length > 0) {
            menu.addSeparator();
            for (JMenuItem item : subMenuItems) {
                menu.add(item);
            }
        }
        menu.addSeparator();
        menu.add(new OpenLutFolderAction(this, parent, folderOpener, lutResolver, category));
    }

    public Pair<JMenuItem[], FlaggedMenuUpdate> createMenuItems(final LutCategory category,
                                                                final Function<LutCategory, Optional<LutOption>> selectedOption,
                                                                final BiFunction<LutCategory, LutOption, Optional<Lut>> resolver,
                                                                final BiFunction<LutCategory, LutOption, LutAction> actionFactory) {
        // Slot 0 is named as the selected item and slots 1 to 4 as recent ones; all start hidden
        // and disabled until updateMenuItems fills them.
        final JMenuItem[] items = new JMenuItem[MAX_MENU_ITEMS];
        // The first slot is meant for the selected LUT, the following ones for further LUTs;
        // the last item is the menu with all LUTs.

        for (int i = 0; i < MAX_MENU_ITEMS - 1; i++) {
            final LutAction action = actionFactory.apply(category, null);
            JMenuItem item = (i == 0)
                ? new SelectedMenuItem(categoryPrefix(category) + ".Selected", action)
                : new NamedMenuItem(categoryPrefix(category) + ".Recent." + i, action);
            item.setVisible(false);
            item.setEnabled(false);
            items[i] = item;
        }
        final JMenu menu = new JMenu(Resources.getText("GLComponent.Actions.Luts." + category.name() + ".All"));
        menu.setName("allLutsMenu");
        items[MAX_MENU_ITEMS - 1] = menu;
        // The first fill always builds the submenu; the returned callback lets the caller skip
        // that step on later refreshes.
        updateMenuItems(category, items, selectedOption, resolver, actionFactory, true);

        return Pair.of(items, (newAll) -> updateMenuItems(category, items, selectedOption, resolver, actionFactory, newAll));
    }

    /**
     * Fills the LUT slots in priority order: the selected option's LUT, then the embedded LUT,
     * then the sidecar LUT, then recent ones, skipping any LUT already shown. Example: selected X,
     * no embedded, sidecar Y, recents [X, Z] gives slots X, Y, Z. X from the recents is skipped,
     * idx ends at 3, so slots 0 to 2 are shown and enabled and the rest are hidden.
     */
    private void updateMenuItems(final LutCategory category,
                                 final JMenuItem[] items,
                                 final Function<LutCategory, Optional<LutOption>> selectedOption,
                                 final BiFunction<LutCategory, LutOption, Optional<Lut>> resolver,
                                 final BiFunction<LutCategory, LutOption, LutAction> actionFactory,
                                 final boolean rebuildSubMenu) {
        // All items except the last one carry a LutAction
        final LutAction[] luts = new LutAction[items.length - 1];
        for (int i = 0; i < items.length - 1; i++) {
            final Action action = items[i].getAction();
            // Throws IllegalArgumentException if any element before the last lacks a LutAction.
            Preconditions.checkArgument(action instanceof LutAction);
            luts[i] = (LutAction)action;
        }

        // A snapshot, so the loop below works on a fixed copy of the recent list.
        final List<LutOption> recents = copyRecentLuts(category);

        final Optional<LutOption> selected = selectedOption.apply(category);
        final Optional<Lut> embeddedLut = resolver.apply(category, LutOption.embedded());
        final Optional<Lut> sidecarLut = resolver.apply(category, LutOption.sidecar());
        // Before we start reset everything
        for (LutAction lut : luts) {
            // Clearing before filling matters: containsLut checks every slot, so LUTs left from
            // the last fill would otherwise block themselves from being placed again. For
            // AbstractLutAction the label is not reset here, because setSelection skips relabeling
            // for two nulls.
            lut.setSelection(null, null);
            lut.createAction(false);
            lut.setEnabled(false);
        }
        int idx = 0;
        if (selected.isPresent()) {
            Optional<Lut> selectedLut = resolver.apply(category, selected.get());
            if (selectedLut.isPresent() && !containsLut(luts, selectedLut.get())) {
                LutAction item = luts[idx];
                item.setSelection(selectedLut.get(), selected.get());
                // Only the selected slot gets createAction(true); all others keep the false passed
                // during the reset.
                item.createAction(true);
                idx++;
            }
        }
        if (embeddedLut.isPresent() && !containsLut(luts, embeddedLut.get())) {
            LutAction item = luts[idx];
            item.setSelection(embeddedLut.get(), LutOption.embedded());
            idx++;
        }
        if (sidecarLut.isPresent() && !containsLut(luts, sidecarLut.get())) {
            LutAction item = luts[idx];
            item.setSelection(sidecarLut.get(), LutOption.sidecar());
            idx++;
        }
        for (LutOption recent : recents) {
            Optional<Lut> recentLut = resolver.apply(category, recent);
            // Only this loop checks the slot bound; the earlier steps fill at most three slots,
            // which the five slots built by every caller here always hold.
            if (recentLut.isPresent() && !containsLut(luts, recentLut.get()) && idx < (items.length - 1)) {
                luts[idx].setSelection(recentLut.get(), recent);
                idx++;
            }
        }
        // Remaining slots have enable == false
        for (int i = 0; i < items.length - 1; i++) {
            // Slots from idx onward are disabled and hidden, so leftovers from the reset never
            // show.
            luts[i].setEnabled(i < idx);
            items[i].setVisible(i < idx);
        }

        // Skipped when false, leaving the all-LUTs submenu as it was; the popup and menu builders
        // pass false together with a null last element.
        if (rebuildSubMenu) {
            JMenu newAll = (JMenu) items[items.length - 1];
            newAll.removeAll();
            LutGroup group = lutResolver.getRoot(category);
            if (category == LutCategory.CAMERA_LUTS) {
                newAll.add(new NamedMenuItem(categoryPrefix(category) + ".Auto", actionFactory.apply(category, LutOption.automatic())));
            }
            newAll.add(new NamedMenuItem(categoryPrefix(category) + ".None", actionFactory.apply(category, LutOption.none())));
            JMenuItem[] subMenuItems = buildLutItems(group, category, actionFactory);
            if (subMenuItems.length > 0) {
                newAll.addSeparator();
                for (JMenuItem item : subMenuItems) {
                    newAll.add(item);
                }
            }
            newAll.addSeparator();
            newAll.add(new OpenLutFolderAction(this, parent, folderOpener, lutResolver, category));
        }
    }

    /**
     * Compares by Lut equality against each slot's LUT; cleared slots hold null and never match a
     * non-null test.
     */
    private static boolean containsLut(final LutAction[] luts, final Lut test) {
        for (LutAction lut : luts) {
            if (Objects.equals(test, lut.getLut())) {
                return true;
            }
        }
        return false;
    }

    private List<LutOption> copyRecentLuts(final LutCategory category) {
        return ImmutableList.copyOf(recentLuts.get(category));
    }

    private JMenuItem[] buildLutItems( final LutGroup group, final LutCategory category, final BiFunction<LutCategory, LutOption, LutAction> actionFactory) {
        List<JMenuItem> items = new ArrayList<>();
        // Recurses depth first; each subgroup becomes a JMenu even when it has no entries.
        for (LutGroup sub : group.getSubGroups()) {
            JMenuItem[] subMenuItems = buildLutItems(sub, category, actionFactory);
            JMenu menu = new JMenu(sub.getName());
            for (JMenuItem item : subMenuItems) {
                menu.add(item);
            }
            items.add(menu);
        }
        for (int idx = 0; idx < group.getLuts().size(); idx++) {
            Lut lut = group.getLuts().get(idx);
            // A group's file path, if it has one, becomes part of the item name, so equal indexes
            // in different groups get distinct names; groups without a file use the bare index.
            String file = group.getFile() != null ? group.getFile().getPath().toString() : null;
            items.add(new NamedMenuItem(menuKey(category, file, idx), actionFactory.apply(category, LutOption.fromId(lut.getId()))));
        }
        return items.toArray(new JMenuItem[items.size()]);
    }
}
