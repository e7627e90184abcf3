/*
 * Builds the Metadata menu for the current selection. It contains a rating submenu, tag and
 * multi-edit actions, camera and creative LUT submenus, preset items behind a feature flag, and
 * report and pre-analysis actions. Most actions share the same selection source. Each LUT submenu
 * is produced by LutMenuFactory from a lookup function and an action factory. It is then kept in
 * step with the LUT store through a per-kind change listener that updates the submenu.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.base.Pair;
import de.lanteno.base.ValueChangeListener;
import de.lanteno.base.WeakValueChangeListener;
import de.lanteno.framework.context.ActionDataSource;
import de.lanteno.framework.context.ActionRegistry;
import de.lanteno.framework.features.FeatureChecker;
import de.lanteno.media.components.cache.MediaSession;
import de.lanteno.media.components.luts.LutFile;
import de.lanteno.media.components.luts.LutKind;
import de.lanteno.media.components.luts.LutRef;
import de.lanteno.media.components.luts.LutSet;
import de.lanteno.media.components.luts.StartupLauncher;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.BrowserActions;
import de.lanteno.mediatool.filter.MediaItem;
import de.lanteno.mediatool.item.actions.AssignMetadataPresetAction;
import de.lanteno.mediatool.item.actions.EditTagsAction;
import de.lanteno.mediatool.item.actions.ManageMetadataPresetsAction;
import de.lanteno.mediatool.item.actions.MultiEditAction;
import de.lanteno.mediatool.item.actions.SetLutAction;
import de.lanteno.mediatool.lutmenu.LutMenuFactory;
import de.lanteno.mediatool.lutmenu.MenuUpdate;
import de.lanteno.mediatool.preanalysis.CreateReportAction;
import de.lanteno.mediatool.preanalysis.dialog.PreanalyzeAction;
import de.lanteno.mediatool.services.FeatureFlag;
import de.lanteno.swing.ActionMenuItem;
import de.lanteno.swing.MenuFactory;

import java.util.Optional;

import javax.swing.JMenu;

public class MetadataMenu extends AbstractMenu {

    /**
     * Passed to every selection-dependent action built in this menu.
     */
    private final ActionDataSource<MediaItem> selectionSource;
    private final ActionRegistry injector;
    private final MediaSession lutRegistry;
    private final FeatureChecker features;
    private final VolumeService mediaLibrary;
    private final LutMenuFactory lutMenus;
    private final StartupLauncher lutStore;

    public MetadataMenu(ActionDataSource<MediaItem> selectionSource, ActionRegistry injector, MediaSession lutRegistry, FeatureChecker features, VolumeService mediaLibrary, LutMenuFactory lutMenus, StartupLauncher lutStore) {
        this.selectionSource = selectionSource;
        this.injector = injector;
        this.lutRegistry = lutRegistry;
        this.features = features;
        this.mediaLibrary = mediaLibrary;
        this.lutMenus = lutMenus;
        this.lutStore = lutStore;
    }

    @Override
    public JMenu buildMenu() {
        JMenu menu = MenuFactory.createMenu(Resources.getString("Menus.Metadata"));

        // The rating submenu is built first and then wrapped by buildSetMenu before being added.
        menu.add(BrowserActions.buildSetMenu(BrowserActions
                .buildRatingMenu(selectionSource, injector)));

        menu.add(new ActionMenuItem("MetadataTags",
                injector.createAction(EditTagsAction.class, selectionSource)));

        menu.add(new ActionMenuItem("MetadataMultiEdit",
                injector.createAction(MultiEditAction.class, selectionSource)));

        menu.addSeparator();

        // Camera LUTs come before creative LUTs. Each call adds one submenu and registers one
        // store listener for its kind.
        addLutMenu(menu, LutKind.CAMERA_LUTS);
        addLutMenu(menu, LutKind.CREATIVE_LUTS);

        // The feature flag is read once while building. If it is disabled, neither the separator
        // nor the two preset items are added.
        if (features.isEnabled(FeatureFlag.METADATA_SETS)) {
            menu.addSeparator();
            menu.add(new ActionMenuItem("AssignMetadataPreset", injector.createAction(AssignMetadataPresetAction.class, selectionSource)));
            menu.add(new ActionMenuItem("ManageMetadataPresets", injector.createAction(ManageMetadataPresetsAction.class)));
        }

        menu.addSeparator();

        menu.add(new ActionMenuItem("CreateReport", injector.createAction(CreateReportAction.class, selectionSource)));
        menu.add(new ActionMenuItem("PreAnalyzeAction", injector.createAction(PreanalyzeAction.class, selectionSource)));

        return menu;
    }

    private void addLutMenu(JMenu menu, LutKind kind) {
        // Returns the submenu plus an updater used to refresh its contents. Each choice becomes a
        // SetLutAction that carries the resolved LutFile, or null when findLut finds none.
        Pair<JMenu, MenuUpdate> lutsData = lutMenus.createMenu(kind,
                this::findLut,
                (kind1, lut) -> new SetLutAction(selectionSource, injector, mediaLibrary, lutRegistry,
                        kind1, lut, findLut(kind, lut).orElse(null))
        );

        menu.add(lutsData.first);

        // Any change to this kind's LutSet triggers the updater. The old and new values are
        // ignored.
        ValueChangeListener lutListener = (ValueChangeListener<LutSet>) (ov, nv) -> lutsData.second.update();

        // the store holds the listener weakly, so the menu keeps a strong reference to it
        lutStore.addListener(kind, new WeakValueChangeListener<LutSet>(
                lutListener, lutStore::removeListener));
        lutsData.first.putClientProperty("de.lanteno.weakRef.lutsChangeListener", lutListener);
    }

    /**
     * For a null ref, or one whose isNone is true, this returns empty without consulting the
     * store. Otherwise it asks the store for that kind's LUT by id, which can also come back
     * empty. Example: a "none" choice yields empty, so its SetLutAction receives null.
     */
    private Optional<LutFile> findLut(LutKind kind, LutRef lut) {
        if ((lut != null) && !lut.isNone()) {
            return lutStore.findLut(kind, lut.getId());
        }

        return Optional.empty();
    }
}
