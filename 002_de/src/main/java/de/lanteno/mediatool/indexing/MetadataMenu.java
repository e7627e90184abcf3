/*
 * Builds the Metadata menu: a rating submenu, tag-as and remove-tag submenus filled on demand,
 * then report and preanalyze entries. Each action is given the browser selection wrapped as files
 * by ItemWrappers. The two tag submenus start empty. Their listeners read selectionSource,
 * services and tagEditor from this object when they open, which is why those fields are
 * package-private.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.MenuActions;
import de.lanteno.mediatool.actions2.PlayerActionFactory;
import de.lanteno.mediatool.browse.ItemWrappers;
import de.lanteno.mediatool.browse.ViewItem;
import de.lanteno.mediatool.preanalyze.CreateReportAction;
import de.lanteno.mediatool.preanalyze.PreanalyzeAction;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selectable;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MetadataMenu extends MenuBuilder {
    /**
     * Read by TagAsMenuListener and RemoveTagMenuListener at each opening, so they work on the
     * selection current at that moment.
     */
    final Selectable<ViewItem> selectionSource;
    final SwingApplication services;
    final MetadataStore tagEditor;
    private final FeatureToggles settings;
    private PlayerActionFactory tagStore;

    public MetadataMenu(Selectable<ViewItem> selectionSource, SwingApplication services, MetadataStore tagEditor, FeatureToggles settings) {
        super();
        this.selectionSource = selectionSource;
        this.services = services;
        this.tagEditor = tagEditor;
        this.settings = settings;
        this.tagStore = new PlayerActionFactory(services);
    }

    @Override
    public JMenu buildMenu() {
        
        JMenu metaMenu = createMenu(Resources.getString("Menus.Metadata"));
        // The rating submenu is built once, here, while the two tag submenus are rebuilt at each
        // opening by their listeners.
        metaMenu.add(createBatchMenu());
        metaMenu.add(createTagAsMenu());
        metaMenu.add(createRemoveTagMenu());
        metaMenu.addSeparator();
        // Both entries take the application's action instance for their class, with the wrapped
        // selection source as its argument.
        metaMenu.add(createNamedItem(Resources.getString("Browser.Actions.CreateReport"), services.getActionInstance(CreateReportAction.class, ItemWrappers.wrapSelection(selectionSource))));
        metaMenu.add(createNamedItem(Resources.getString("Browser.Actions.Preanalyze"), services.getActionInstance(PreanalyzeAction.class, ItemWrappers.wrapSelection(selectionSource))));
        
        return metaMenu;
    }
    
    private JMenu createRemoveTagMenu() {
        final JMenu removeTagMenu = createMenu(Resources.getString("Browser.Actions.RemoveTag"));
        removeTagMenu.addMenuListener(new RemoveTagMenuListener(this, removeTagMenu));
        return removeTagMenu;
    }

    private JMenuItem createTagAsMenu() {
        JMenu m = createMenu(Resources.getString("Browser.Actions.TagAs"));
        m.addMenuListener(new TagAsMenuListener(this, m));
        return m;
    }

    private JMenu createBatchMenu() {
        return MenuActions.createMenu(MenuActions.createRatingMenu(ItemWrappers.wrapSelection(selectionSource), services));
    }
}
