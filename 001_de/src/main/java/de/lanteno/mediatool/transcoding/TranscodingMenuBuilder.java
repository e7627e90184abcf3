/*
 * Builds nested ActionMap2 menus whose leaves are TranscodeAction instances, one per preset that
 * passes a filter. buildMenuWithLimit builds a flat list when the total number of presets is at
 * most a configured limit. Otherwise it builds a grouped layout: recent presets inlined under a
 * disabled title with the rest under a More submenu, then every category sorted by localized
 * title, then the custom category. buildCategoryMenu recurses through category children and
 * returns null for categories with nothing to show, so empty submenus are dropped.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;

import de.lanteno.swing2.ActionMap2;
import de.lanteno.swing2.DisabledAction;
import de.lanteno.swing2.NamedActionMap;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.Comparators;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.components.transcode.SettingGroup;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browser.actions.OutputMode;
import de.lanteno.mediatool.browser.actions.TranscodeAction;

import java.awt.Window;
import java.text.Collator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class TranscodingMenuBuilder {

    /**
     * Orders category titles by the default locale's collation rules rather than by raw character
     * codes.
     */
    private static final Collator collator = Collator.getInstance(Locale.getDefault());

    /**
     * Default count of recent presets shown inline when buildMenuWithMode is used.
     */
    private static final int flatMenuLimit = 3;

    private static Logger log = LoggerFactory.getLogger(TranscodingMenuBuilder.class);

    public static ActionMap2 buildMenu(SwingApplication app, PresetManager presetStore,
                                       Window navigator, SelectionModel<SourceItem> sources,
                                       Predicate<Preset> filter, Consumer<Preset> onFinished, String namePrefix,
                                       PresetSettings settings) {
        // Covers only the recent category, with OutputMode.CONVERT and without the flat or inline
        // limits; it returns null when nothing in the recent category passes the filter.
        return buildCategoryMenu(app, navigator, sources, presetStore.getRecentCategory(), filter == null ? p -> true : filter,
                onFinished, namePrefix, settings, OutputMode.CONVERT);
    }

    public static ActionMap2 buildMenuWithMode(SwingApplication app, PresetManager presetStore,
                                               Window navigator, SelectionModel<SourceItem> sources,
                                               Predicate<Preset> filter, Consumer<Preset> onFinished, String namePrefix,
                                               PresetSettings settings, OutputMode outputMode) {
        return buildMenuWithLimit(app, presetStore, navigator, sources, filter, onFinished, namePrefix,
                settings, flatMenuLimit, outputMode);
    }

    public static ActionMap2 buildMenuWithLimit(SwingApplication app, PresetManager presetStore,
                                                Window navigator, SelectionModel<SourceItem> sources,
                                                Predicate<Preset> filter, Consumer<Preset> onFinished, String namePrefix,
                                                PresetSettings settings, int flatMenuLimit, OutputMode outputMode) {
        Stopwatch sw = Stopwatch.createStarted();
        final NamedActionMap actionMap = new NamedActionMap();
        if (filter == null) {
            filter = p -> true;
        }
        List<Preset> allPresets = presetStore.findPresets(Predicates.alwaysTrue());
        CustomConfigLoader ccl = app.getInjector().getInstance(CustomConfigLoader.class);
        int flatMenuLimitConf = ccl.getSettings().namespace("transcoding").namespace("presets").getInt("maxNumTranscodingPresetsForFlatMenu");
        // The flat-versus-grouped choice counts every preset before filtering and compares against
        // the configured maxNumTranscodingPresetsForFlatMenu value, not the flatMenuLimit
        // parameter.
        if (allPresets.size() <= flatMenuLimitConf) {
            addFlatItems(app, navigator, sources, allPresets, filter, onFinished, namePrefix, settings, outputMode, actionMap);
            sw.stop();
            log.debug(MarkerFactory.getMarker("performance"), "built transcoding menu in {}", sw);
            return actionMap;
        }
        SettingGroup recent = presetStore.getRecentCategory();
        ActionMap2 recentMap = buildCategoryMenu(app, navigator, sources, recent, filter, onFinished, namePrefix, settings, outputMode);
        if (recentMap != null) {
            // With a limit of 3, five entries do not exceed 5, so all five are inlined and no More
            // submenu appears; six entries exceed 5, so three are inlined and three go under More.
            Set entries = recentMap.entrySet();
            // Take the first limit entries, or all of them if only a couple more than the limit exist
            int maxSize = entries.size() > flatMenuLimit + 2 ? flatMenuLimit : entries.size();
            int added = 0;
            // A disabled item carrying the category title heads the inlined entries and is added
            // only if there is at least one.
            if (maxSize > 0) {
                actionMap.addAction(new DisabledAction(categoryTitle(recent)));
            }
            // Inlined entries are taken in the map's iteration order and removed from recentMap,
            // so what remains afterwards is exactly the overflow.
            for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
                if (added >= maxSize) {
                    break;
                }
                Map.Entry e = (Map.Entry) iter.next();
                // Inlined items get keys of the form prefix.category.index, numbered from 0 in the
                // order taken.
                actionMap.put(indexedPresetKey(namePrefix, recent, added++), (Action) e.getValue());
                iter.remove();
            }
            // Leftover entries stay in recentMap, which is renamed More and added as a single
            // submenu.
            if (!recentMap.isEmpty()) {
                recentMap.putValue(Action.NAME, Resources.getString("Menus.Convert.More"));
                actionMap.put(presetKey(namePrefix, recent), recentMap);
            }
            actionMap.defaultName();
        }
        List<SettingGroup> categories = presetStore.getCategories();
        // Sorts the returned category list in place by localized title.
        categories.sort((s1, s2) -> collator.compare(categoryTitle(s1), categoryTitle(s2)));
        for (SettingGroup cat : categories) {
            ActionMap2 subMenu = buildCategoryMenu(app, navigator, sources, cat, filter, onFinished, namePrefix, settings, outputMode);
            // Categories with no matching preset anywhere below them yield null and are left out.
            if (subMenu != null) {
                actionMap.put(presetKey(namePrefix, cat), subMenu);
            }
        }
        SettingGroup custom = presetStore.getCustomCategory();
        ActionMap2 customMap = buildCategoryMenu(app, navigator, sources, custom, filter, onFinished, namePrefix, settings, outputMode);
        if (customMap != null) {
            actionMap.defaultName();
            actionMap.put(presetKey(namePrefix, custom), customMap);
        }
        sw.stop();
        log.debug(MarkerFactory.getMarker("performance"), "built transcoding menu in {}", sw);
        return actionMap;
    }

    private static void addFlatItems(SwingApplication app, Window navigator, SelectionModel<SourceItem> sources,
                                     List<Preset> allPresets, Predicate<Preset> filter, Consumer<Preset> onFinished, String namePrefix,
                                     PresetSettings settings, OutputMode outputMode, ActionMap2 actionMap) {
        // Filtering happens here, after the size check, so the flat menu may hold fewer items than
        // the limit; keys are prefix.0, prefix.1 and so on in list order.
        List<Preset> selected = allPresets.stream().filter(filter).collect(Collectors.toList());
        for (int i = 0; i < selected.size(); i++) {
            Preset preset = selected.get(i);
            actionMap.put(presetKey(namePrefix, i), app.getActionInstance(TranscodeAction.class,
                    sources, preset, onFinished, navigator, settings, outputMode));
        }
    }

    private static ActionMap2 buildCategoryMenu(SwingApplication app, Window navigator, SelectionModel<SourceItem> sources,
                                                SettingGroup category, Predicate<Preset> filter, Consumer<Preset> onFinished, String namePrefix,
                                                PresetSettings settings, OutputMode outputMode) {
        ActionMap2 categoryMap = new NamedActionMap(categoryTitle(category));
        boolean anyValue = false;
        // Child categories are added before the category's own presets, each as a submenu keyed by
        // prefix.child.
        for (SettingGroup child : category.getChildren()) {
            ActionMap2 subMap = buildCategoryMenu(app, navigator, sources, child, filter, onFinished, namePrefix, settings, outputMode);
            if (subMap != null) {
                categoryMap.put(presetKey(namePrefix, child), subMap);
                anyValue = true;
            }
        }
        List<Preset> presets = category.getProperties().stream().filter(filter).collect(Collectors.toList());
        // Only the category named custom is sorted, with Comparators.descendingOrder as in the
        // PresetsPanel list; other categories keep their stored order.
        if (category.getName().equals("custom")) {
            presets.sort(Comparators.<Preset>descendingOrder());
        }
        for (int i = 0; i < presets.size(); i++) {
            Preset preset = presets.get(i);
            anyValue = true;
            categoryMap.put(indexedPresetKey(namePrefix, category, i), app.getActionInstance(TranscodeAction.class,
                    sources, preset, onFinished, navigator, settings, outputMode));
        }
        // anyValue is true when at least one child submenu or filtered preset was added; otherwise
        // null tells callers to drop this category.
        return anyValue ? categoryMap : null;
    }

    private static String indexedPresetKey(String namePrefix, SettingGroup category, int index) {
        // For prefix convert, a category whose string form is web and index 2, the key is
        // convert.web.2.
        return presetKey(namePrefix, category) + "." + index;
    }

    private static String presetKey(String namePrefix, SettingGroup category) {
        // Uses the category's string form, not its name, in the key.
        return namePrefix + "." + category;
    }

    private static String presetKey(String namePrefix, int index) {
        return namePrefix + "." + index;
    }

    private static String categoryTitle(SettingGroup targetCategory) {
        // Looks up the localized title under "TranscodingPresetCategory." followed by the category
        // name.
        return Resources.getString("TranscodingPresetCategory." + targetCategory.getName());
    }

}
