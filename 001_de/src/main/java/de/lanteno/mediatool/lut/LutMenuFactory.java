/*
 * Builds Swing popup buttons, menus and menu-item slots for choosing camera or creative LUTs, and
 * keeps a most-recently-used list per category that is persisted in the settings. Each builder
 * creates a row of hidden LutSelectable slots, which updateItems fills in order with the current
 * LUT, the embedded LUT and then recent LUTs. Each builder also appends the catalog tree from the
 * LUT manager through buildItems. Callers pass one function that resolves an option to a catalog
 * LUT and one that creates the selectable action for an option, so what a choice does stays with
 * the caller. The returned callbacks rebuild the same components in place.
 */
package de.lanteno.mediatool.lut;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import de.lanteno.swing2.DisabledAction;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.Holder;
import de.lanteno.base.Pair;
import de.lanteno.d.ObservableLists;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutFolder;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.EditingAppProvider;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.NamedCheckBoxMenuItem;
import de.lanteno.swing.PopupButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.awt.event.ActionEvent;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class LutMenuFactory {

    /**
     * Five selectable slots plus a final slot for the all-LUTs submenu in createItems.
     */
    private static final int ITEM_SLOTS = 6;
    private static final int MAX_RECENT_LUTS = 10;
    /**
     * Settings key for each category's recent list; the constructor looks up a key here for every
     * LutCategory value.
     */
    private static final Map<LutCategory, String> RECENT_PREF_KEYS = ImmutableMap.of(
        LutCategory.CAMERA_LUTS,
        "luts.recent.camera", LutCategory.CREATIVE_LUTS, "luts.recent.creative", LutCategory.MONITOR_LUTS,
        "luts.recent.monitor");

    /**
     * Live recent lists, newest first; a listener added in the constructor writes each change back
     * to the settings.
     */
    private final Map<LutCategory, ObservableList<LutOption>> recentLuts = ImmutableMap.of(
        LutCategory.CAMERA_LUTS, ObservableLists.observableList(), LutCategory.CREATIVE_LUTS,
        ObservableLists.observableList(), LutCategory.MONITOR_LUTS, ObservableLists.observableList());
    private final LutManager lutRegistry;
    private final SwingApplication actionFactory;
    private final EditingAppProvider preferences;

    @Inject
    public LutMenuFactory(SwingApplication actionFactory,
        EditingAppProvider preferences, CustomConfigLoader configLoader,
        LutManager lutRegistry) {

        this.lutRegistry = lutRegistry;
        this.actionFactory = actionFactory;
        this.preferences = preferences;

        // Each list is restored before its listener is added, so loading the stored ids does not
        // write them straight back. After that, any change, such as the single setAll from
        // addRecent, stores the whole list as an id array.
        for (LutCategory category : LutCategory.values()) {
            String key = RECENT_PREF_KEYS.get(category);

            // restore recently used LUTs from local preferences
            String[] storedRecent = configLoader.getSettings().getStringArray(key);
            // A missing key leaves the list empty.
            if (storedRecent != null) {
                recentLuts.get(category).addAll(
                    Arrays.stream(storedRecent).map(LutOption::of).collect(Collectors.toList()));
            }
            // register change listener to update local preferences
            recentLuts.get(category).addListener((ListChangeListener<LutOption>) change -> configLoader
                .getSettings().putStringArray(key,
                    change.getList().stream().map(LutOption::getId).toArray(String[]::new)));
        }
    }

    /**
     * Resource key for a catalog entry, built from the category prefix, an optional folder path
     * and an index. For example CREATIVE_LUTS with "/luts/Looks" and 2 gives
     * "PlayerCreativeLut./luts/Looks.2", and a null path gives "PlayerCreativeLut.2".
     */
    private static String recentKey(LutCategory category, String prefix, int index) {
        if (prefix != null) {
            return menuPrefix(category) + "." + prefix + "." + index;
        } else {
            return menuPrefix(category) + "." + index;
        }
    }

    /**
     * Only camera and creative LUTs have menu keys. Every public builder reaches this method, so
     * building a menu for any other category, such as monitor LUTs, throws
     * IllegalArgumentException.
     */
    private static String menuPrefix(LutCategory category) {
        switch (category) {
            case CAMERA_LUTS:
                return "PlayerCameraLut";
            case CREATIVE_LUTS:
                return "PlayerCreativeLut";
        }
        throw new IllegalArgumentException("LUT category not supported as action menu");
    }

    /**
     * Linear scan comparing each slot's preset with equals; used to keep a LUT from showing twice
     * in the slot row.
     */
    private static boolean containsLut(LutSelectable[] selectables, LutItem lut) {
        for (LutSelectable selectable : selectables) {
            if (Objects.equals(lut, selectable.getPreset())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the option to the front and trims the list to MAX_RECENT_LUTS, relying on LutOption
     * equality to find its earlier entry. For example [A, B, C] plus B gives [B, A, C], and an
     * eleventh new entry drops the oldest. A single setAll means the settings listener writes only
     * once.
     */
    public void addRecent(LutCategory lutCategory, LutOption lut) {
        ObservableList<LutOption> recents = recentLuts.get(lutCategory);

        List<LutOption> newRecents = Lists.newArrayList(recents);
        // remove and insert at first position
        newRecents.remove(lut);
        newRecents.add(0, lut);
        if (newRecents.size() > MAX_RECENT_LUTS) {
            recents.setAll(newRecents.subList(0, MAX_RECENT_LUTS));
        } else {
            recents.setAll(newRecents);
        }
    }

    /**
     * A popup button for the category: choosing an entry hands its option to onSelect and shows it
     * on the button. A null value shows as "None".
     */
    public JButton createButton(LutCategory category, LutOption value, Consumer<LutOption> onSelect) {
        // The entries are created before the button exists and reach it through the holder.
        Holder<JButton> button = new Holder<>();
        // Null, none, automatic, embedded and metadata options resolve to no LUT; any other option
        // is looked up by id in the catalog.
        BiFunction<LutCategory, LutOption, Optional<LutItem>> resolve = (c, option) -> option == null || option.isNone()
                || option.isAutomatic() || option.isEmbedded() || option.isMetadata()
                ? Optional.empty() : lutRegistry.findLutByName(c, option.getId());
        // Each entry is an anonymous LutOptionAction that reports its option and then updates the
        // button label; button.get() runs only on a click, after the holder has been filled.
        BiFunction<LutCategory, LutOption, LutSelectable> selector = (c, option) ->
                new LutOptionAction(c, resolve.apply(c, option).orElse(null), option) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onSelect.accept(getOption());
                        showOption(button.get(), getPreset(), getOption());
                    }
                };
        // The holder must be filled here, before any entry can be chosen, because the entries read
        // the button from it.
        button.setValue((JButton) createSelectMenu(category, resolve, selector).first.getComponent());
        // A null value is replaced by LutOption.none() before showOption runs, because its option
        // checks would fail on null.
        showOption(button.get(), resolve.apply(category, value).orElse(null), value == null ? LutOption.none() : value);
        return button.get();
    }

    /** A LUT shows its title, an option its label; a LUT id the catalog lacks keeps the old text. */
    private static void showOption(JButton button, LutItem lut, LutOption option) {
        if (lut != null) {
            button.setText(lut.getTitle());
        } else if (option.isNone() || option.isAutomatic() || option.isMetadata()) {
            button.setText(Resources.getText(option.isNone() ? "Luts.Options.None"
                    : option.isAutomatic() ? "Luts.Options.Automatic" : "Luts.Options.Metadata"));
        }
    }

    /**
     * Puts the menu behind a PopupButton with the select label, and returns a callback that
     * repopulates that same menu object, so the button stays in place while its entries are
     * rebuilt.
     */
    public Pair<PopupButton, UpdateCallback> createSelectMenu(LutCategory category,
            BiFunction<LutCategory, LutOption, Optional<LutItem>> getLutPreset,
            BiFunction<LutCategory, LutOption, LutSelectable> selector) {
        JPopupMenu menu = new JPopupMenu();
        populateMenu(category, menu, getLutPreset, selector);

        return Pair.of(new PopupButton(Resources.getText("Luts.Select"), menu),
                (UpdateCallback) () -> populateMenu(category, menu, getLutPreset, selector));
    }

    private void populateMenu( LutCategory category, JPopupMenu menu, BiFunction<LutCategory, LutOption, Optional<LutItem>> getLutPreset,
            BiFunction<LutCategory, LutOption, LutSelectable> selector) {
        // Clears earlier entries so that the update callback rebuilds without duplicates.
        menu.removeAll();

        // Hidden until updateItems fills them. updateItems reserves the last array entry, so it gets
        // a copy with one extra slot and all five can become visible.
        JMenuItem[] recentItems = new JMenuItem[5];
        for (int i = 0; i < recentItems.length; i++) {
        	// Each slot starts with a placeholder action for a null option; updateItems later sets
        	// its LUT and option.
        	LutSelectable selectable = selector.apply(category, null);
            JMenuItem item = new LocalizedMenuItem(menuPrefix(category) + ".Recent." + i, selectable);
            item.setVisible(false);
            recentItems[i] = item;
        }

        // No current LUT is passed, so the slots hold only the embedded LUT, if getLutPreset
        // resolves one, and recent LUTs. forceUpdate is false, so the extra null slot is never
        // read as a submenu.
        updateItems(category, Arrays.copyOf(recentItems, recentItems.length + 1), (cat) -> Optional.empty(), getLutPreset, selector, false);
        // The disabled "Recently Used" header is added only before the first visible slot, and the
        // separator only if a header was added.
        boolean first = true;
        for (JMenuItem menuItem : recentItems) {
            if (menuItem.isVisible()) {
                if (first) {
                    menu.add(new DisabledAction("Recently Used"));
                    first = false;
                }
                menu.add(menuItem);
            }
        }
        if (!first) {
            menu.addSeparator();
        }

        // add LUT directory presets
        LutFolder lutDirectory = lutRegistry.getCategoryTree(category);
        // The fixed choices follow: metadata, automatic (camera LUTs only) and none, then the
        // catalog tree.
        menu.add(new LocalizedMenuItem(menuPrefix(category) + ".Metadata", selector.apply(category, LutOption.metadata())));
        if (category == LutCategory.CAMERA_LUTS) {
        	menu.add(new LocalizedMenuItem(menuPrefix(category) + ".Auto", selector.apply(category, LutOption.automatic())));
        }
        menu.add(new LocalizedMenuItem(menuPrefix(category) + ".None", selector.apply(category, LutOption.none())));
        JMenuItem[] presetItems = buildItems(lutDirectory, category, selector);
        if (presetItems.length > 0) {
            menu.addSeparator();
            for (JMenuItem item : presetItems) {
                menu.add(item);
            }
        }

        menu.addSeparator();
        // The open-folder action always closes the menu.
        menu.add(new OpenLutFolderAction(this, actionFactory, preferences, lutRegistry, category));
    }

    /**
     * Same as createSelectMenu but returns a plain JMenu with a title per category, so it can sit
     * inside another menu.
     */
    public Pair<JMenu, UpdateCallback> createSelectJMenu(LutCategory category,
            BiFunction<LutCategory, LutOption, Optional<LutItem>> getLutPreset,
            BiFunction<LutCategory, LutOption, LutSelectable> selector) {
    	JMenu menu = new JMenu(Resources.getText("GLComponent.Actions.Luts." + category.name() + ".Selected"));
        populateJMenu(category, menu, getLutPreset, selector);

        return Pair.of(menu,
                (UpdateCallback) () -> populateJMenu(category, menu, getLutPreset, selector));
    }

    /**
     * Mirrors populateMenu, except that no metadata entry is offered.
     */
    private void populateJMenu(LutCategory category, JMenu menu,
        BiFunction<LutCategory, LutOption, Optional<LutItem>> getLutPreset,
        BiFunction<LutCategory, LutOption, LutSelectable> selector) {
    	menu.removeAll();

        JMenuItem[] recentItems = new JMenuItem[5];
        for (int i = 0; i < recentItems.length; i++) {
        	LutSelectable selectable = selector.apply(category, null);
            JMenuItem item = new LocalizedMenuItem(menuPrefix(category) + ".Recent." + i, selectable);
            item.setVisible(false);
            recentItems[i] = item;
        }

        // Uses updateItems as populateMenu does: no current LUT and no submenu slot.
        updateItems(category, Arrays.copyOf(recentItems, recentItems.length + 1), (cat) -> Optional.empty(), getLutPreset, selector, false);
        boolean first = true;
        for (JMenuItem menuItem : recentItems) {
            if (menuItem.isVisible()) {
                if (first) {
                    menu.add(new DisabledAction("Recently Used"));
                    first = false;
                }
                menu.add(menuItem);
            }
        }
        if (!first) {
            menu.addSeparator();
        }

        // add LUT directory presets
        LutFolder lutDirectory = lutRegistry.getCategoryTree(category);
        if (category == LutCategory.CAMERA_LUTS) {
        	menu.add(new LocalizedMenuItem(menuPrefix(category) + ".Auto", selector.apply(category, LutOption.automatic())));
        }
        menu.add(new LocalizedMenuItem(menuPrefix(category) + ".None", selector.apply(category, LutOption.none())));
        JMenuItem[] presetItems = buildItems(lutDirectory, category, selector);
        if (presetItems.length > 0) {
            menu.addSeparator();
            for (JMenuItem item : presetItems) {
                menu.add(item);
            }
        }

        menu.addSeparator();
        menu.add(new OpenLutFolderAction(this, actionFactory, preferences, lutRegistry, category));
    }
    
    // :: swing components
    
    public Pair<JMenuItem[], FlagUpdateCallback> createItems(LutCategory category,
            Function<LutCategory, Optional<LutOption>> getCurrentLut, BiFunction<LutCategory, LutOption, Optional<LutItem>> getLutPreset,
            BiFunction<LutCategory, LutOption, LutSelectable> selector) {
        // Slots 0 to 4 are selectable items: slot 0 is a check box for the current LUT, and slots
        // 1 to 4 are recent entries keyed Recent.1 to Recent.4. All start hidden and disabled.
        JMenuItem[] statusItems = new JMenuItem[ITEM_SLOTS];
        for ( int i = 0; i < statusItems.length - 1; i++ ) {
        	LutSelectable selectable = selector.apply(category, null);
            JMenuItem item = i == 0 ? new NamedCheckBoxMenuItem(menuPrefix(category) + ".Selected", selectable) :
                new LocalizedMenuItem(menuPrefix(category) + ".Recent." + i, selectable);
            item.setVisible(false);
            item.setEnabled(false);
            statusItems[i] = item;
        }
        
        // add sub-menu to show all LUTS
        JMenu lutMenu = new JMenu(Resources.getText("GLComponent.Actions.Luts." + category.name() + ".All"));
        // The last slot is the all-LUTs submenu; updateItems casts it to JMenu when forceUpdate is
        // set.
        lutMenu.setName("allLutsMenu");
        statusItems[statusItems.length - 1] = lutMenu;

        // The first fill always rebuilds the submenu; the returned callback lets callers skip that
        // rebuild by passing false.
        updateItems(category, statusItems, getCurrentLut, getLutPreset, selector, true);

        return Pair.of(statusItems,
            (FlagUpdateCallback) forceUpdate -> updateItems(category, statusItems, getCurrentLut, getLutPreset,
                selector, forceUpdate));
    }

    /**
     * Refills every slot but the last, in order: the current LUT, then the embedded LUT, then
     * recent LUTs until the slots run out, skipping any LUT already shown. For example, with five
     * slots, current X, embedded E and recents [X, A, B, C, D], the slots become X, E, A, B, C.
     * Only filled slots stay visible and enabled. With forceUpdate set, the last item is rebuilt
     * as the full catalog submenu.
     */
    private void updateItems(LutCategory category, JMenuItem[] items,
        Function<LutCategory, Optional<LutOption>> getCurrentLut, BiFunction<LutCategory, LutOption, Optional<LutItem>> getLutPreset,
        BiFunction<LutCategory, LutOption, LutSelectable> selector, boolean forceUpdate) {
        LutSelectable[] currentItems = new LutSelectable[items.length - 1];
        for (int i = 0; i < items.length - 1; i++) {
            Action action = items[i].getAction();
            // Every slot but the last must carry a LutSelectable action, otherwise this throws
            // IllegalArgumentException.
            Preconditions.checkArgument(action instanceof LutSelectable);
            currentItems[i] = (LutSelectable) action;
        }

        // A copy, so changes to the live list during this pass do not affect the loop.
        List<LutOption> recentLuts = snapshotRecent(category);
        Optional<LutOption> optLut = getCurrentLut.apply(category);
        Optional<LutItem> optEmbeddedLut = getLutPreset.apply(category, LutOption.embedded());

        // clean up current items first
        for (LutSelectable selectable : currentItems) {
            // Resets each slot so entries from an earlier pass do not linger; only the current LUT
            // then gets createAction(true).
            selectable.setSelection(null, null);
            selectable.createAction(false);
            selectable.setEnabled(false);
        }

        int nextItem = 0;
        // The current LUT is shown only if it resolves to a catalog LUT.
        if (optLut.isPresent()) {
            Optional<LutItem> optPreset = getLutPreset.apply(category, optLut.get());
            if (optPreset.isPresent()) {
            	if (!containsLut(currentItems, optPreset.get())) {
                    // current item
            		currentItems[nextItem].setSelection(optPreset.get(), optLut.get());
                    currentItems[nextItem].createAction(true);
                    nextItem++;
            	}
            }
        }
        
        // add embedded settings
        if (optEmbeddedLut.isPresent()) {
        	if (!containsLut(currentItems, optEmbeddedLut.get())) {
        		// The current and embedded entries are placed without a bounds check, so at least
        		// two slots are needed.
        		currentItems[nextItem].setSelection(optEmbeddedLut.get(), LutOption.embedded());
        		nextItem++;
        	}
        }
        
        // fill with recents
        RecentLut:
        for (LutOption lut : recentLuts) {
            Optional<LutItem> optPreset = getLutPreset.apply(category, lut);
            if (optPreset.isPresent()) {
            	if (containsLut(currentItems, optPreset.get())) {
            		continue RecentLut;
            	}
            	// Once the slots are full, further recents are skipped, but the loop still runs to
            	// the end.
            	if (nextItem < items.length - 1) {
            		currentItems[nextItem].setSelection(optPreset.get(), lut);
                	nextItem++;
            	}
            }
        }

        // make items in menu visible
        for (int i = 0; i < items.length - 1; i++) {
            // Slots from nextItem on are hidden and disabled, so a pass that fills nothing hides
            // all of them.
            currentItems[i].setEnabled(i < nextItem);
            items[i].setVisible(i < nextItem);
        }
        
        if (forceUpdate) {
            // Needs a JMenu in the last slot; populateMenu and populateJMenu pass false, so their
            // null extra slot is never cast.
            JMenu lutMenu = (JMenu) items[items.length - 1];
            lutMenu.removeAll();
            
            // fill folder list
            LutFolder lutDirectory = lutRegistry.getCategoryTree(category);
            // Same fixed choices as populateJMenu, with no metadata entry.
            if (category == LutCategory.CAMERA_LUTS) {
            	lutMenu.add(new LocalizedMenuItem(menuPrefix(category) + ".Auto", selector.apply(category, LutOption.automatic())));
            }
            lutMenu.add(new LocalizedMenuItem(menuPrefix(category) + ".None", selector.apply(category, LutOption.none())));
            JMenuItem[] submenuItems = buildItems(lutDirectory, category, selector);
            if (submenuItems.length > 0) {
            	lutMenu.addSeparator();
                for (JMenuItem item : submenuItems) {
                    lutMenu.add(item);
                }
            }
            
            lutMenu.addSeparator();
            lutMenu.add(new OpenLutFolderAction(this, actionFactory, preferences, lutRegistry, category));
        }
    }

    private List<LutOption> snapshotRecent(LutCategory category) {
        return ImmutableList.copyOf(recentLuts.get(category));
    }

    /**
     * Works depth first: each subfolder becomes a submenu, built recursively, placed ahead of the
     * folder's own LUTs, so subfolders come before files at every level. Empty subfolders still
     * appear as empty submenus.
     */
    private JMenuItem[] buildItems(LutFolder lutDirectory, LutCategory category,
            BiFunction<LutCategory, LutOption, LutSelectable> selector) {
        List<JMenuItem> items = new ArrayList<>();
        for (LutFolder subdir : lutDirectory.getSubfolders()) {
            JMenuItem[] children = buildItems(subdir, category, selector);
            JMenu submenu = new JMenu(subdir.getTitle());
            for (JMenuItem child : children) {
                submenu.add(child);
            }
            items.add(submenu);
        }
        for (int i = 0; i < lutDirectory.getItems().size(); i++) {
            LutItem preset = lutDirectory.getItems().get(i);
            // Items are keyed by the folder path and their position in that folder; a folder
            // without a directory gives keys without a path.
            String location = lutDirectory.getDirectory() != null ? lutDirectory.getDirectory().getPath()
                .toString() : null;
            items.add(
                new LocalizedMenuItem(recentKey(category, location, i), selector.apply(category, LutOption.of(preset.getId()))));
        }
        return items.toArray(new JMenuItem[items.size()]);
    }
}
