/*
 * A titled navigator section whose item components live in an inner panel. It shows either that
 * panel (inside a scroll pane, except in the activity section) or a per-section empty message.
 * setHighlighted switches between the empty message and the items, while setExpanded toggles the
 * highlighted flag that CategoryBorder reads to draw its frame. The workspace section also gets a
 * popup menu of add and remove actions, opened from the header labels or a cog button. Each
 * visibility change ends in refreshLayout, so the surrounding navigator recomputes its size and
 * scroll bars.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.AddToWorkspaceAction;
import de.lanteno.mediatool.browse.TitledPanel;
import de.lanteno.mediatool.navigator.actions.RemoveFromWorkspaceAction;
import de.lanteno.swing2.BaseSwingApplication;
import de.lanteno.swing.Size;
import de.lanteno.swing.MenuButton;
import de.lanteno.swing.StyledLabel;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class CategoryPanel extends TitledPanel implements NavigatorPanel
{

   public static final Icon cogIcon = SwingResources.getIcon("cog", Size.REGULAR, ThemeConstants.LIGHT_GRAY);

   private final NavigatorSection category;
   JPopupMenu popupMenu;

   private final Border border;
   boolean highlighted;
   /**
    * Stays null until the first setHighlighted call, so that first call always applies its state.
    */
   private Boolean emptyState;
   private final StyledLabel emptyLabel;
   /** The container for all items. */
   private final JPanel itemsPanel;
   /** The scroll-pane if present. */
   private JScrollPane scrollPane;

   public CategoryPanel(BaseSwingApplication app, NavigatorSection category)
   {
      this.category = category;
      // Title and empty-message resource keys are built from the section's enum name.
      setTitle(Resources.getString("Navigator.Categories." + category.name()));

      if (category == NavigatorSection.WORKSPACE)
      {
         popupMenu = new JPopupMenu();

         popupMenu.add(app.getAction(AddToWorkspaceAction.class, Resources.getString("Navigator.Workspace.Actions.Add")));
         popupMenu.add(app.getAction(RemoveFromWorkspaceAction.class));

         // One listener is shared by the three header labels, so a popup trigger on any of them
         // opens the menu.
         PopupMouseListener popupListener = new PopupMouseListener(this);
         titleLabel.addMouseListener(popupListener);
         iconLabel.addMouseListener(popupListener);
         countLabel.addMouseListener(popupListener);

         addHeaderComponent(new MenuButton(cogIcon, true, popupMenu, b -> {
         }).build());
      }

      border = new CategoryBorder(this);
      panel.setBorder(border);

      emptyLabel = new StyledLabel();
      emptyLabel.setFont(ThemeConstants.FONT_LIGHT_ITALIC);
      emptyLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
      emptyLabel.setText(Resources.getString("Navigator.Categories.EmptyMessage." + category.name()));

      emptyLabel.setBorder(BorderFactory.createEmptyBorder());
      // With hidemode 3 a hidden component takes no space, which lets the empty label and the
      // items swap places.
      panel.add(emptyLabel, "gap 8 8 2 10, growx, hidemode 3");

      itemsPanel = new JPanel();
      itemsPanel.setOpaque(false);
      itemsPanel.setLayout(new MigLayout("insets 0 4 8 4, gapy 16, wrap 1", "[grow,fill]"));
      // Items stay hidden until setHighlighted(false) reports content.
      itemsPanel.setVisible(false);

      // The scroll-pane (Activity section has none)
      if (category == NavigatorSection.ACTIVITY)
      {
         panel.add(itemsPanel, "growx, wmax 100%, hidemode 3");
      }
      else
      {
         scrollPane = new JScrollPane(itemsPanel);
         scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
         scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
         scrollPane.setWheelScrollingEnabled(true);
         scrollPane.setOpaque(false);
         scrollPane.getViewport().setOpaque(false);
         scrollPane.getViewport().setLayout(new NavigatorViewportLayout(ViewportMode.WIDTH));
         scrollPane.setViewportBorder(null);
         scrollPane.setBorder(null);
         scrollPane.setVisible(false);
         // The mouse wheel scrolls 5 pixels per unit.
         scrollPane.getVerticalScrollBar().setUnitIncrement(5);

         panel.add(scrollPane, "growx, wmax 100%, hidemode 3");
      }
   }

   @Override
   protected LayoutManager createLayout()
   {
      return new MigLayout("insets 5 0 0 0, fillx, wrap 1", "[grow,fill]");
   }

   @Override
   protected void updateBackground()
   {
      // Do not set background on the content and content wrapper panels
      // but explicitly only on the panel
      super.updateBackground();
      itemsPanel.setBackground(panel.getBackground());
   }

   @Override
   public void addComponent(Object component)
   {
      // Any non-Component argument throws ClassCastException.
      itemsPanel.add((Component)component, "growx, hidemode 3");
   }

   @Override
   public void insertComponent(Object component, int index)
   {
      itemsPanel.add((Component)component, "growx, hidemode 3", index);
   }

   @Override
   public void removeComponent(Object component)
   {
      itemsPanel.remove((Component)component);
   }

   @Override
   public void removeComponentAt(int index)
   {
      itemsPanel.remove(index);
   }

   @Override
   public void clearComponents()
   {
      itemsPanel.removeAll();
   }

   @Override
   public void setExpanded2(boolean expanded)
   {
      // Returns early when nothing changes, which avoids a needless relayout.
      if (isExpanded() == expanded)
      {
         return;
      }
      super.setExpanded2(expanded);
      refreshLayout();
   }

   @Override
   public void setHighlighted(boolean value)
   {
      // A value of true shows the empty message and false shows the items; repeated calls with the
      // same value do nothing.
      if (emptyState == null || (emptyState.booleanValue() != value))
      {
         boolean firstTime = emptyState == null;

         emptyState = Boolean.valueOf(value);

         if (emptyState.booleanValue())
         {
            // Empty
            emptyLabel.setVisible(true);

            if (scrollPane != null)
            {
               scrollPane.setVisible(false);
            }

            itemsPanel.setVisible(false);
            refreshLayout();
         }
         else
         {
            // Not empty

            if (category == NavigatorSection.REMOVABLE_DEVICES && !firstTime)
            {
               setExpanded2(true);
            }

            emptyLabel.setVisible(false);

            if (scrollPane != null)
            {
               scrollPane.setVisible(true);
            }

            itemsPanel.setVisible(true);
            refreshLayout();
         }
      }
   }

   private void refreshLayout()
   {
      if (emptyLabel.isVisible())
      {
         emptyLabel.invalidate();
      }

      panel.invalidate();
      // This invalidates all sections and the navigator
      // and leads to the proper vertical scroll bar
      // state within the navigator.
      validate();
   }

   @Override
   public void setExpanded(boolean value)
   {
      // Repaints only when the flag changes, so CategoryBorder picks up the new frame state.
      if (highlighted != value)
      {
         highlighted = value;
         panel.repaint();
      }
   }
}
