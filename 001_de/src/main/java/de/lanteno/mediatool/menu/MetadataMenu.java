/*
 * Builds the Metadata menu from actions applied to the current item selection: rating, untag and
 * multi-edit, two LUT submenus for camera and creative LUTs, optional metadata-preset entries, and
 * report and pre-analysis actions. Actions come from the application registry, keyed by class and
 * selection model. Each LUT submenu is rebuilt through its update callback whenever the LUT
 * manager reports a change in its category.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.media.player.ChangeListener2;
import de.lanteno.base.Pair;
import de.lanteno.base.WeakChangeListener2;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutFolder;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.ActionMenus;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.browser.actions.AssignPresetAction;
import de.lanteno.mediatool.browser.actions.EditMultipleAction;
import de.lanteno.mediatool.browser.actions.LutAction;
import de.lanteno.mediatool.browser.actions.ManageMetaDataPresetsAction;
import de.lanteno.mediatool.browser.actions.UntagAction;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.lut.UpdateCallback;
import de.lanteno.mediatool.preanalysis.CreateReportAction;
import de.lanteno.mediatool.preanalysis.PreanalyzeAction;
import de.lanteno.mediatool.services.AddonFeature;
import de.lanteno.swing.LocalizedMenuItem;
import de.lanteno.swing.MenuFactory;

import java.util.Optional;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MetadataMenu extends MenuContributor
{

  /**
   * Selection the menu's actions operate on; it is passed to almost every action.
   */
  private final SelectionModel<ViewItem> tagSource;
  private final SwingApplication registry;
  private final DescriptiveMetadataStore lutSource;
  private final AppStore features;
  private final IndexControl metadataService;
  private final LutMenuFactory lutMenus;
  private final LutManager lutRegistry;

  public MetadataMenu(
          SelectionModel<ViewItem> tagSource,
          SwingApplication registry,
          DescriptiveMetadataStore lutSource,
          AppStore features,
          IndexControl metadataService,
          LutMenuFactory lutMenuPart,
          LutManager lutRegistry)
  {
    this.tagSource = tagSource;
    this.registry = registry;
    this.lutSource = lutSource;
    this.features = features;
    this.metadataService = metadataService;
    this.lutMenus = lutMenuPart;
    this.lutRegistry = lutRegistry;
  }

  @Override
  public JMenu createMenu()
  {
    JMenu menu = MenuFactory.createMenu(Resources.getText("Menus.Metadata"));

    // Rating entries are built from a map of actions and added as one nested menu.
    menu.add(ActionMenus.buildMenuFromMap(ActionMenus.ratingActions(tagSource, registry)));
    menu.add(new LocalizedMenuItem("MetadataTags",
            registry.getActionInstance(UntagAction.class, tagSource))
    );
    menu.add(new LocalizedMenuItem("MetadataMultiEdit",
            registry.getActionInstance(EditMultipleAction.class, tagSource))
    );

    menu.addSeparator();

    addLutMenu(menu, LutCategory.CAMERA_LUTS);
    addLutMenu(menu, LutCategory.CREATIVE_LUTS);

    // Preset assignment and management appear only when the metadata-sets add-on feature is
    // enabled, checked once when the menu is built.
    if (features.isEnabled(AddonFeature.METADATA_SETS)) {
      menu.addSeparator();
      menu.add(new LocalizedMenuItem("AssignMetadataPreset",
              registry.getActionInstance(AssignPresetAction.class, tagSource)));
      menu.add(new LocalizedMenuItem("ManageMetadataPresets",
              registry.getActionInstance(ManageMetaDataPresetsAction.class)));
    }

    menu.addSeparator();

    menu.add(new LocalizedMenuItem("CreateReport",
            registry.getActionInstance(CreateReportAction.class, tagSource)));
    menu.add(new LocalizedMenuItem("PreAnalyze",
            registry.getActionInstance(PreanalyzeAction.class, tagSource)));

    return menu;
  }

  /**
   * Adds one LUT selection submenu for a category and keeps it current. The factory receives a
   * lookup from an option to its LUT and a constructor for the action that applies a chosen option
   * to the selection.
   */
  private void addLutMenu(JMenu containerMenu, LutCategory category)
  {
    Pair<JMenu, UpdateCallback> menuPair = lutMenus.createSelectJMenu(
            category,
            this::findLut,
            (cat, opt) -> new LutAction(tagSource, registry, metadataService, lutSource, cat, opt, findLut(category, opt).orElse(null))
    );
    containerMenu.add(menuPair.first);

    // Any change to the category's LUT folder triggers the submenu's update callback; the old and
    // new values are not used.
    ChangeListener2<LutFolder> listener = (old, next) -> menuPair.second.update();
    lutRegistry.addListener(category, new WeakChangeListener2<>(listener, lutRegistry::removeListener));
    // Keeps the weakly registered listener alive as long as the menu exists
    menuPair.first.putClientProperty("de.lanteno.weakRef.lutsChangeListener", listener);
  }

  /**
   * Null and "none" options map to empty without a registry lookup; other options are matched by
   * their id within the given category.
   */
  private Optional<LutItem> findLut(LutCategory category, LutOption opt)
  {
    if (opt != null && !opt.isNone()) {
      return lutRegistry.findLutByName(category, opt.getId());
    } else {
      return Optional.empty();
    }
  }

}
