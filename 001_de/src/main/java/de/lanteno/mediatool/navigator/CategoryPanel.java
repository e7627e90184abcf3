/*
 * Shows one navigator category as a collapsible TogglePanel whose body is a card layout with two
 * cards, an empty-state message and a content panel. setEmpty chooses between the cards, and the
 * add and remove methods fill the content panel. ACTIVITY components are stacked directly in a
 * one-column MigLayout, while every other category wraps its single component in a scroll pane.
 * The workspace category also gets a popup menu for adding media and clearing the workspace. The
 * package-visible highlighted flag is read by CategoryBorder when the body repaints.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.TogglePanel;
import de.lanteno.mediatool.navigator.actions.ClearWorkspaceAction;
import de.lanteno.mediatool.actions.MediaAction;
import de.lanteno.process.Platform;
import de.lanteno.swing.LabelTextArea;
import de.lanteno.swing.ScaledCardLayout;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing2.SwingApplication;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Collapsible panel for a single navigator category.
 *
 */
public class CategoryPanel extends TogglePanel implements FlaggedPanel
{
    private static final String MESSAGE_CARD = "msg";
    private static final String CONTENT_CARD = "content";

    private final LabelTextArea emptyLabel;
    private final JPanel contentPanel;
    /**
     * Read by CategoryBorder on every paint; change it through setHighlighted so that a repaint
     * follows.
     */
    boolean highlighted;
    /**
     * Stays null until the first setEmpty call, so that call always switches cards and can be told
     * apart from later calls.
     */
    private Boolean messageShown;
    /**
     * Non-null while a non-ACTIVITY component is held; addComponent also uses it to refuse a
     * second component.
     */
    private JScrollPane scrollPane;
    private CardLayout cardLayout;
    /**
     * Remembers the card on display, since CardLayout does not report it; refreshLayout reads it.
     */
    private String currentCard;

    private final PanelType category;
    private boolean active;

    public CategoryPanel(SwingApplication actionFactory, PanelType category)
    {
        this.category = category;

        // The resource key is built from the enum name, for example
        // "Navigator.Categories.WORKSPACE".
        setTitle(Resources.getText("Navigator.Categories." + category.name()));

        if(category == PanelType.WORKSPACE)
        {
            final JPopupMenu popupMenu = new JPopupMenu();
            popupMenu.add(actionFactory.getActionInstance(MediaAction.class, Resources.getText("Navigator.Workspace.Actions.Add")));
            popupMenu.add(actionFactory.getActionInstance(ClearWorkspaceAction.class));
            setComponentPopupMenu(popupMenu);
            // Letting the header parts inherit the popup makes a right-click anywhere on the
            // header open the same menu.
            header.setInheritsPopupMenu(true);
            title.setInheritsPopupMenu(true);
            toggleButton.setInheritsPopupMenu(true);
        }

        body.setBorder(new CategoryBorder(this));

        emptyLabel = new LabelTextArea();
        emptyLabel.setFont(ThemeConstants.FONT_LIGHT_ITALIC);
        emptyLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        emptyLabel.setText(Resources.getText("Navigator.Categories.EmptyMessage." + category.name()));
        emptyLabel.setBorder(BorderFactory.createEmptyBorder(DpiScaler.scale(5), DpiScaler.scale(8), DpiScaler.scale(15), DpiScaler.scale(8)));
        body.add(emptyLabel, MESSAGE_CARD);

        contentPanel = new JPanel();
        contentPanel.setOpaque(false);
        contentPanel.setLayout(new MigLayout("insets 0, wrap 1", "[grow]"));
        body.add(contentPanel, CONTENT_CARD);

        // The content card is shown first; messageShown stays null until setEmpty decides
        // otherwise.
        currentCard = CONTENT_CARD;
        // cardLayout is already set here because the super constructor called createBodyLayout.
        cardLayout.show(body, currentCard);
    }

    @Override
    protected LayoutManager createBodyLayout()
    {
        // created lazily: the super constructor asks for the layout before the fields are set
        if(cardLayout == null) cardLayout = new ScaledCardLayout();

        // Repeated calls return the same instance, so the field and the body's layout stay one
        // object.
        return cardLayout;
    }

    @Override
    protected void updateBackground()
    {
        super.updateBackground();
        // Keeps the content panel, and the view inside any scroll pane, on the same background as
        // the body after each update.
        contentPanel.setBackground(body.getBackground());
        if(scrollPane != null) scrollPane.getViewport().getView().setBackground(body.getBackground());
    }

    @Override
    public void addComponent(Object component)
    {
        // A non-ACTIVITY category holds one component until removeComponent or clearComponents
        // resets scrollPane; ACTIVITY components never set it and can be added freely.
        if(scrollPane != null) throw new UnsupportedOperationException("Only a single content component is allowed");

        // MigLayout gap order is left, right, top, bottom, so each activity entry gets 4 px at
        // both sides, none above and 5 px below, scaled for DPI.
        if(category == PanelType.ACTIVITY)
            contentPanel.add((Component)component, "growx, gap " + DpiScaler.scale(4) + " " + DpiScaler.scale(4) + " " + DpiScaler.scale(0) + " " + DpiScaler.scale(5));
        else
        {
            scrollPane = new JScrollPane((Component)component);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setWheelScrollingEnabled(true);
            scrollPane.getViewport().setLayout(new ViewportSizeLayout(ViewportMode.WIDTH));
            scrollPane.setViewportBorder(BorderFactory.createEmptyBorder(0, DpiScaler.scale(4), 0, DpiScaler.scale(4)));
            scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, DpiScaler.scale(5), 0));
            // The scroll unit is changed only off Windows, where the default step is left as is.
            if(!Platform.isWindows()) scrollPane.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(3));
            // "wmax 100%" caps the scroll pane at the content panel's width.
            contentPanel.add(scrollPane, "growx, wmax 100%");
        }
    }

    @Override
    public void addComponent(Object component, int index)
    {
        // The index is ignored; components are always appended.
        addComponent(component);
    }

    @Override
    public void removeComponent(Object component)
    {
        // A wrapped component is not a direct child of contentPanel, so it is matched against the
        // viewport view and its scroll pane is removed instead.
        if(scrollPane != null && scrollPane.getViewport().getView() == component)
        {
            contentPanel.remove(scrollPane);
            scrollPane = null;
        }
        else
            contentPanel.remove((Component)component);
    }

    @Override
    public void removeComponentAt(int index)
    {
        // The index counts contentPanel's children, where a wrapped component is represented by
        // its scroll pane.
        contentPanel.remove(index);
    }

    @Override
    public void clearComponents()
    {
        contentPanel.removeAll();
        // Clearing scrollPane lets addComponent accept a new component afterwards.
        scrollPane = null;
    }

    @Override
    public void setExpanded(boolean expanded)
    {
        // Acts only on a real change, so redundant calls cause no relayout.
        if(isExpanded() != expanded)
        {
            super.setExpanded(expanded);
            refreshLayout();
        }
    }

    @Override
    public void setEmpty(boolean messageShown)
    {
        // Example: the first call with false finds null, sets firstTime and shows the content card
        // without expanding; a later switch from true to false on REMOVABLE_DEVICES also expands
        // the panel.
        if(this.messageShown == null || this.messageShown != messageShown)
        {
            boolean firstTime = this.messageShown == null;
            this.messageShown = messageShown;

            if(this.messageShown)
                currentCard = MESSAGE_CARD;
            else
            {
                if(category == PanelType.REMOVABLE_DEVICES && !firstTime)
                    setExpanded(true);

                currentCard = CONTENT_CARD;
            }

            cardLayout.show(body, currentCard);

            refreshLayout();
        }
    }

    private void refreshLayout()
    {
        // The message label is invalidated only when shown, so its wrapped text is measured again.
        if(MESSAGE_CARD.equals(currentCard))
            emptyLabel.invalidate();

        body.invalidate();
        // validate lays the panel out again at once, picking up the new card or expanded state.
        validate();
    }

    @Override
    public void setActive(boolean flag)
    {
        // Only stores the flag.
        this.active = flag;
    }

    @Override
    public void setHighlighted(boolean highlighted)
    {
        // Repaints only on a change; the body repaint makes CategoryBorder draw or drop the frame.
        if(this.highlighted != highlighted)
        {
            this.highlighted = highlighted;
            body.repaint();
        }
    }
}
