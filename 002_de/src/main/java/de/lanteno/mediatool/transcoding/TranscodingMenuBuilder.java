/*
 * Builds the transcoding preset menu as a tree of ActionLists. The recent and most-used categories
 * come first, then all regular categories sorted by localized label, then the custom category.
 * buildCategoryMenu recurses through subcategories and adds one transcoding action per preset that
 * passes the filter. Categories left with nothing return null and are omitted. ActionList.noOp
 * entries are placed between these top-level groups.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.swing2.ActionList;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.NamedActionList;
import de.lanteno.swing2.Selectable;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.options.ConfigNode;
import de.lanteno.media.components.options.Preset;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browser.action.TranscodingActionApi;

import java.awt.Window;
import java.text.Collator;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class TranscodingMenuBuilder {

    private static Logger log = LoggerFactory.getLogger(TranscodingMenuBuilder.class);
    /**
     * Compares labels by the rules of the default locale, so the category order follows the user's
     * language rather than raw character codes.
     */
    private static final Collator collator = Collator.getInstance(Locale.getDefault());

    public static ActionList buildMenu(final SwingApplication application, final PresetManager presetStore,
                                       final Window parent,
                                       final Selectable<SourceItem> selectable, Predicate<Preset> filter,
                                       final Consumer<Preset> callback,
                                       final OptionValue keyModifier) {
        // Times the whole build; the duration is logged at debug level under the "performance"
        // marker.
        Stopwatch stopwatch = Stopwatch.createStarted();

        NamedActionList menu = new NamedActionList();
        // A null filter accepts every preset.
        if (filter == null) filter = Predicates.alwaysTrue();

        ActionList recentMenu = buildCategoryMenu(application, parent, selectable,
                presetStore.getRecentCategory(),
                filter, callback, keyModifier);
        if (recentMenu != null)
            menu.add(recentMenu);

        ActionList mostUsedMenu = buildCategoryMenu(application, parent, selectable,
                presetStore.getMostUsedCategory(),
                filter, callback, keyModifier);
        if (mostUsedMenu != null)
            menu.add(mostUsedMenu);

        // A noOp entry follows the first group only if recent or most-used produced a menu.
        if (recentMenu != null || mostUsedMenu != null) {
            menu.add(ActionList.noOp);
        }

        // add all preset categories, sorted by display name
        List<ConfigNode> sorted = presetStore.getCategories();
        // Sorts the list returned by getCategories in place, by localized label rather than
        // internal name.
        Collections.sort(sorted, (a, b) -> collator.compare(categoryLabel(a), categoryLabel(b)));

        for (ConfigNode category : sorted) {
            ActionList menuCategory = buildCategoryMenu(application, parent, selectable, category, filter, callback, keyModifier);
            if (menuCategory != null)
                menu.add(menuCategory);
        }

        ActionList customMenu = buildCategoryMenu(application, parent, selectable,
                presetStore.getCustomCategory(),
                filter, callback, keyModifier);

        // The custom category and its preceding noOp entry are added only when the custom category
        // has content.
        if (customMenu != null) {
            menu.add(ActionList.noOp);
            menu.add(customMenu);
        }

        log.debug(MarkerFactory.getMarker("performance"), "built transcoding menu in {}", stopwatch);
        return menu;
    }

    private static ActionList buildCategoryMenu(final SwingApplication application,
                                                final Window parent,
                                                final Selectable<SourceItem> selectable,
                                                ConfigNode category,
                                                final Predicate<Preset> filter,
                                                final Consumer<Preset> callback,
                                                final OptionValue keyModifier) {
        boolean valid = false;

        NamedActionList menu = new NamedActionList(categoryLabel(category));

        // Subcategories are added before the category's own presets; each subcategory is built
        // recursively with the same filter.
        for (ConfigNode subcategory : category.getChildren()) {
            ActionList submenu = buildCategoryMenu(application, parent, selectable, subcategory, filter, callback,
                    keyModifier);
            if (submenu != null) {
                valid = true;
                menu.add(submenu);
            }
        }

        // Filtered presets are copied to a list before the loop; each one becomes an action
        // obtained from the application for TranscodingActionApi, bound to the selection, preset,
        // callback, parent window and key modifier.
        for (final Preset preset : Lists.newArrayList(Iterables.filter(category.getProperties(), filter))) {
            valid = true;
            menu.add(application.getAction(TranscodingActionApi.class, selectable, preset, callback, parent,
                    keyModifier));
        }

        // Null when neither a submenu nor a preset survived, so empty branches vanish from the
        // whole tree; a category whose only child has no matching presets also returns null.
        return valid ? menu : null;
    }

    /**
     * Resource key is "TranscodingPresetCategory." followed by the node name.
     */
    private static final String categoryLabel(ConfigNode node) {
        return Resources.getString("TranscodingPresetCategory." + node.getName());
    }
}
