/*
 * Builds the Convert menu from the transcoding presets, applied to the current browser selection.
 * A selection listener re-applies the track filters to the built entries whenever the selected
 * sequence changes. A preset listener empties the menu and rebuilds it whenever the presets
 * change. Both listeners are registered weakly and held strongly only as client properties of the
 * menu, so they stay alive exactly as long as the menu does.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.base.WeakChangeListener2;
import de.lanteno.swing2.ActionMap2;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.TransformingModel;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.ActionMenus;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.browser.actions.OutputMode;
import de.lanteno.mediatool.filter.selection.SelectionModel;
import de.lanteno.mediatool.transcoding.TranscodingMenuBuilder;
import de.lanteno.swing.MenuFactory;

import javax.swing.JMenu;

public class ConvertMenu extends MenuContributor {
    
    private final PresetManager presets;
    private final SelectionModel selection;
    private final SwingApplication context;
    private final JMenu menu;
    
    /**
     * Replaced on every createMenu call and null until the first one, so the selection listener
     * always works on the most recently built entries.
     */
    private ActionMap2 convertItem;

    public ConvertMenu(SelectionModel sm, SwingApplication container, 
            PresetManager presets) {
        this.selection = sm;
        this.context = container;
        this.presets = presets;
        this.menu = MenuFactory.createMenu(Resources.getText("Menus.Convert"));
        ChangeListener2 l = (ChangeListener2<Sequence>) (o, n) ->
                ActionMenus.applyTrackFilters(convertItem, n);
        sm.addChangeListener(new WeakChangeListener2<>(l, sm::removeChangeListener));
        // the menu holds the only strong reference to the weakly registered listener
        menu.putClientProperty("de.lanteno.weakRef.selectionChangeListener", l);
        
        // createMenu only appends entries, so the menu is emptied first to keep old preset entries
        // from piling up.
        ChangeListener2 l2 = (ChangeListener2<Void>) (o, n) -> {
            menu.removeAll();
            createMenu();
        };
        
        presets.addChangeListener(
                new WeakChangeListener2<>(l2, presets::removeChangeListener));
        menu.putClientProperty("de.lanteno.weakRef.transcodingPresetsChangeListener", l2);
    }

    @Override
    public JMenu createMenu() {
        // Each selected ViewItem is mapped to a SourceItem built from its details, which is the
        // input the transcoding builder works on.
        TransformingModel m = 
                new TransformingModel<>(selection, (ViewItem item) -> SourceItem.of(item.getDetails()));
        // The filter i -> true accepts every preset, the menu is limited to 10 entries, and
        // CONVERT is passed as the output mode.
        this.convertItem = TranscodingMenuBuilder.buildMenuWithLimit(context, presets, null, 
                m, i -> true, null, "ConvertItem", null, 10, OutputMode.CONVERT);
        ActionMenus.addEntriesToMenu(convertItem, menu);
        // Every call returns the same JMenu instance that was created in the constructor.
        return menu;
    }

}
