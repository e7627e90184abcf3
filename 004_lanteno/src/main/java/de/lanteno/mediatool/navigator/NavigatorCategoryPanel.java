/*
 * A collapsible navigator section for one PlaceRoot category, whose card area switches between a
 * hint message and a content panel. The constructor titles the section, adds a popup menu for the
 * workspace category, installs a CategoryBorder that reads the highlighted flag, and registers
 * both cards, starting on the content card. Callers fill the section through addContent and
 * related methods and switch cards with setShowingMessage. Expansion, card and highlight changes
 * revalidate or repaint only when the value actually changes.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.app.inject.ActionRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.ActionHandler;
import de.lanteno.mediatool.filter.SectionPanel;
import de.lanteno.mediatool.navigator.actions.WorkspaceMenuAction;
import de.lanteno.process.Platform;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.MessageLabel;
import de.lanteno.swing.async.DpiScaler;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

public class NavigatorCategoryPanel extends SectionPanel implements VideoStreamHolder {

  private static final String MSG_CARD = "msg";
  private static final String CONTENT_CARD = "content";
  
  private final PlaceRoot category;
  private final MessageLabel emptyLabel;
  private final JPanel contentPanel;
  /**
   * Package-visible so CategoryBorder can read it while painting; change it through setHighlighted
   * so the border gets repainted.
   */
  boolean highlighted;
  /**
   * Null until the first setShowingMessage call, which lets that first call always apply and be
   * told apart from later ones.
   */
  private Boolean showingMessage;
  /**
   * Non-null only while a non-activity category holds its single scrolled content component.
   */
  private JScrollPane scrollPane;
  private CardLayout cardLayout;
  private String currentCard;
  
  public NavigatorCategoryPanel(final ActionRegistry actions, 
                                final PlaceRoot category) {
    
    super();
    this.category = category;
    setTitle(Resources.getString("Navigator.Categories." + category.name()));
    if (category == PlaceRoot.WORKSPACE) {
      JPopupMenu popup = new JPopupMenu();
      popup.add(actions.createNamedAction(ActionHandler.class, Resources.getString("Navigator.Workspace.Actions.Add")));
      popup.add(actions.createAction(WorkspaceMenuAction.class, new Object[0]));
      setComponentPopupMenu(popup);
      // These labels inherit the panel's popup, so right-clicking them also opens the workspace
      // menu.
      headerLabel.setInheritsPopupMenu(true);
      countLabel.setInheritsPopupMenu(true);
      footerLabel.setInheritsPopupMenu(true);
    }
    CategoryBorder border = new CategoryBorder(this);
    cardPanel.setBorder(border);
    
    emptyLabel = new MessageLabel();
    emptyLabel.setFont(ThemeConstants.HINT_FONT);
    emptyLabel.setForeground(ThemeConstants.HINT_COLOR);
    emptyLabel.setText(Resources.getString("Navigator.Categories.EmptyMessage." + category.name()));
    emptyLabel.setBorder(BorderFactory.createEmptyBorder(DpiScaler.scale(5),
                                                         DpiScaler.scale(8),
                                                         DpiScaler.scale(15),
                                                         DpiScaler.scale(8)));
    cardPanel.add(emptyLabel, MSG_CARD);
    
    contentPanel = new JPanel();
    contentPanel.setOpaque(false);
    contentPanel.setLayout(new MigLayout("insets 0, wrap 1", "[grow]"));
    cardPanel.add(contentPanel, CONTENT_CARD);
    
    currentCard = CONTENT_CARD;
    cardLayout.show(cardPanel, currentCard);
  }
  
  @Override
  protected LayoutManager createCardLayout() {
    // cardLayout has no field initializer, so an instance created here before the constructor body
    // runs is kept, and every later call reuses it.
    if (cardLayout == null) {
      cardLayout = new de.lanteno.swing.CardPanelLayout();
    }
    return cardLayout;
  }
  
  @Override
  protected void updateBackgrounds() {
    super.updateBackgrounds();
    contentPanel.setBackground(cardPanel.getBackground());
    if (scrollPane != null) {
      scrollPane.getViewport().getView().setBackground(cardPanel.getBackground());
    }
  }
  
  @Override
  public void addContent(Object object) {
    if (scrollPane != null) {
      throw new UnsupportedOperationException("Only a single content component is allowed");
    }
    // Activity components are stacked directly in the content panel, any number of them; at scale
    // 1 the constraint reads "growx, gap 4 4 0 5".
    if (category == PlaceRoot.ACTIVITY) {
      contentPanel.add((Component) object, "growx, gap " 
          + DpiScaler.scale(4) + " " 
          + DpiScaler.scale(4) + " " 
          + DpiScaler.scale(0) + " " 
          + DpiScaler.scale(5));
    } else {
      // Every other category wraps its single component in a scroll pane; keeping it in the field
      // makes a second addContent throw until the component is removed.
      scrollPane = new JScrollPane((Component) object);
      scrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setWheelScrollingEnabled(true);
      scrollPane.getViewport().setLayout(new WidthViewportLayout(StretchMode.WIDTH));
      scrollPane.setViewportBorder(BorderFactory.createEmptyBorder(0, DpiScaler.scale(4), 0, DpiScaler.scale(4)));
      scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, DpiScaler.scale(5), 0));
      // Outside macOS the scroll wheel step is set to 3 scaled pixels.
      if (!Platform.isMac()) {
        scrollPane.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(3));
      }
      contentPanel.add(scrollPane, "growx, wmax 100%");
    }
  }
  
  @Override
  public void insertContent(Object object, int i) {
    addContent(object);
    // the index is ignored
  }

  @Override
  public void removeContent(Object object) {
    // When the object is the scrolled view, the scroll pane is what sits in the content panel, so
    // the pane is removed and the field cleared to allow new content.
    if (scrollPane != null && scrollPane.getViewport().getView() == object) {
      contentPanel.remove(scrollPane);
      scrollPane = null;
    } else {
      contentPanel.remove((Component) object);
    }
  }

  @Override
  public void removeContentAt(int i) {
    contentPanel.remove(i);
  }

  @Override
  public void removeAllContent() {
    contentPanel.removeAll();
    scrollPane = null;
  }

  @Override
  public void setExpanded(boolean expand) {
    if (isExpanded() != expand) {
      super.setExpanded(expand);
      revalidateCards();
    }
  }

  @Override
  public void setShowingMessage(boolean isMessage) {
    if (showingMessage == null || showingMessage.booleanValue() != isMessage) {
      boolean firstLazyInvocation = showingMessage == null;
      showingMessage = isMessage;
      if (showingMessage) {
        currentCard = MSG_CARD;
      } else {
        // Removable devices expand when content replaces the message, except on the very first
        // call, so the initial state does not force the section open.
        if (category == PlaceRoot.REMOVABLE_DEVICES 
            && ! firstLazyInvocation) {
          setExpanded(true);
        }
        currentCard = CONTENT_CARD;
      }
      cardLayout.show(cardPanel, currentCard);
      revalidateCards();
    }
  }
  
  private void revalidateCards() {
    // The message label is invalidated only while its card is shown, then the card panel and this
    // panel are laid out again.
    if (MSG_CARD.equals(currentCard)) {
      emptyLabel.invalidate();
    }
    cardPanel.invalidate();
    validate();
  }

  @Override
  public void setHighlighted(boolean b) {
    if (highlighted != b) {
      highlighted = b;
      // Only the card panel carries the CategoryBorder, so repainting it is enough to redraw the
      // highlight.
      cardPanel.repaint();
    }
  }
  
}
