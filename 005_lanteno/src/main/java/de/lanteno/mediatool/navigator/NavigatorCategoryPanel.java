/*
 * Shows one navigator section as a titled panel. Its body uses a card layout to switch between an
 * empty-state message and a content panel that wraps at most one component in a scroll pane.
 * buildUi must run before the other methods, because it creates the message label and content
 * panel and adds them as cards. For the workspace section it also attaches a popup menu with add
 * and clear actions, reachable by right-click and by a settings button. setLocked chooses the
 * visible card, the content methods manage the single scrolled component, and state changes end in
 * a relayout of the body.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.app.desktop.Application;
import de.lanteno.mediatool.actions.AddToWorkspaceAction;
import de.lanteno.mediatool.browse.SectionPanel;
import de.lanteno.mediatool.navigator.actions.ClearWorkspaceAction;
import de.lanteno.process.Platform;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.CurrentCardLayout;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.MenuButton;
import de.lanteno.swing.MessageLabel;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
import de.lanteno.swing.async.DpiScaler;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

public class NavigatorCategoryPanel extends SectionPanel implements NavigatorPanel {

	private static final Icon settingsIcon = SwingResources.getIcon("cog", IconSize.REGULAR, Theme.SURFACE_COLOR);

	/**
	 * Card names shared by buildUi, setLocked and refreshLayout; the body switches between the
	 * label and the content panel under these keys.
	 */
	private static final String MESSAGE_CARD = "msg";
	private static final String CONTENT_CARD = "content";

	private final Application application;
	private final NavigatorSection category;
	private MessageLabel emptyMessageLabel;
	private JPanel contentPanel;
	/**
	 * Package-visible drill-down state, changed only through setDrillDown.
	 */
	boolean highlighted;

	/**
	 * Null until the first setLocked call, so that call always applies, whatever its value.
	 */
	private Boolean showingMessage;
	private JScrollPane scrollPane;
	private CardLayout cardLayout;
	private String currentCard;


	public NavigatorCategoryPanel(Application application, NavigatorSection category) {
		this.application = application;
		this.category = category;
	}

	@Override
	public void buildUi() {
		super.buildUi();

		// heading
		setTitle(de.lanteno.mediatool.Resources.getText("Navigator.Categories." + category.name()));
		if (category == NavigatorSection.WORKSPACE) {
			// One menu instance serves both as the right-click popup and as the menu of the
			// settings button.
			final JPopupMenu menu = new JPopupMenu();
			menu.add(application.createAction(AddToWorkspaceAction.class,
					de.lanteno.mediatool.Resources.getText("Navigator.Workspace.Actions.Add")));
			menu.add(application.createAction(ClearWorkspaceAction.class));
			setComponentPopupMenu(menu);

			// Header and title inherit the popup, so right-clicking anywhere in the heading opens
			// the same menu.
			headerPanel.setInheritsPopupMenu(true);
			titleComponent.setInheritsPopupMenu(true);
			final MenuButton settingsButton = new MenuButton(settingsIcon, true,
					menu);
			settingsButton.getButton().setFocusable(false);
			addTitleComponent(settingsButton.getButton());
		}

		// background
		NavigatorBorder outerContentBorder = new NavigatorBorder(this);
		body.setBorder(outerContentBorder);

		// message label

		this.emptyMessageLabel = new MessageLabel();
		emptyMessageLabel.setFont(ButtonFonts.SMALL);
		emptyMessageLabel.setForeground(Theme.OVERLAY_175);
		emptyMessageLabel.setText(de.lanteno.mediatool.Resources.getText("Navigator.Categories.EmptyMessage." + category.name()));
		emptyMessageLabel.setBorder(BorderFactory.createEmptyBorder(DpiScaler.scale(5), DpiScaler.scale(8),
				DpiScaler.scale(15), DpiScaler.scale(8)));

		body.add(emptyMessageLabel, MESSAGE_CARD);

		contentPanel = new JPanel();
		contentPanel.setOpaque(false);
		contentPanel.setLayout(new MigLayout("insets 0, wrap 1",
				"[grow]"));
		body.add(contentPanel, CONTENT_CARD);
		// Content is shown first; the first setLocked call may switch to the message card.
		currentCard = CONTENT_CARD;
		// cardLayout must already be set by createCardLayout at this point, otherwise this call
		// throws NullPointerException.
		cardLayout.show(body, currentCard);
	}

	@Override
	protected LayoutManager createHeaderLayout() {
		// Three header columns with a push gap after the first and no gap between the last two;
		// the row height is fixed at 50 scaled pixels.
		return new MigLayout("fillx, " + DpiScaler.insets(0, 8, 0, 12),
				"[]push[]0[]", "[" + DpiScaler.scale(50) + "!]");
	}

	@Override
	protected LayoutManager createCardLayout() {
		// Created once and cached, so the layout installed on the body is the same instance that
		// buildUi and setLocked later switch with show().
		if (cardLayout == null) {
			cardLayout = new CurrentCardLayout();
		}
		return cardLayout;
	}

	@Override
	protected void updateBackground() {
		super.updateBackground();
		// Keeps the content panel and the scrolled view in the body's background colour.
		contentPanel.setBackground(body.getBackground());
		if (scrollPane != null) {
			scrollPane.getViewport().getView().setBackground(body.getBackground());
		}
	}

	@Override
	public void setContent(final Object comp) {
		// Only one component may be wrapped; removeContent of that component or clearContent
		// resets scrollPane and allows a new call.
		if (scrollPane != null) {
			throw new UnsupportedOperationException("Only a single content component is allowed");
		}
		scrollPane = new JScrollPane((Component) comp);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setWheelScrollingEnabled(true);
		// ensure the height of the viewport corresponds to the height of the component itself
		// while the width is fixed and determined by the parent layout manager
		scrollPane.getViewport().setLayout(new ParentSizedViewportLayout(SizeAxis.WIDTH));
		scrollPane.setViewportBorder(BorderFactory.createEmptyBorder(0, DpiScaler.scale(4),
				0, DpiScaler.scale(4)));
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, DpiScaler.scale(5), 0));
		if (!Platform.isWindows()) {
			// scroll increments are only customized on non-Windows platforms
			scrollPane.getVerticalScrollBar().setUnitIncrement(DpiScaler.scale(3));
		}
		scrollPane.getVerticalScrollBar().putClientProperty("JScrollBar.fastWheelScrolling", true);
		// wmax 100% keeps the scroll pane no wider than the content panel, so its width follows
		// the parent.
		contentPanel.add(scrollPane, "growx, wmax 100%");
	}

	@Override
	public void setContentAt(final Object comp, final int index) {
		// The index is ignored; the same single-content rule as setContent applies.
		setContent(comp);
	}

	@Override
	public void removeContent(final Object comp) {
		// The component sits inside the scroll pane, so the scroll pane is removed and the field
		// cleared to allow a new setContent.
		if (scrollPane != null && scrollPane.getViewport().getView() == comp) {
			contentPanel.remove(scrollPane);
			scrollPane = null;
		} else {
			contentPanel.remove((Component) comp);
		}
	}

	@Override
	public void removeContentAt(final int index) {
		// The index counts the content panel's direct children, not the component wrapped in the
		// scroll pane.
		contentPanel.remove(index);
	}

	@Override
	public void clearContent() {
		contentPanel.removeAll();
		scrollPane = null;
	}

	@Override
	public void setBusy(boolean bln) {
		// Acts only on a real change, so repeated calls with the same value cause no relayout.
		if (isBusy() != bln) {
			super.setBusy(bln);
			refreshLayout();
		}
	}

	@Override
	public void setLocked(boolean value) {
		// Example for the removable-devices section: the first setLocked(false) shows content
		// without busy; a later setLocked(true) followed by setLocked(false) also turns busy on.
		if (showingMessage == null || showingMessage != value) {
			boolean first = showingMessage == null;
			showingMessage = value;
			if (showingMessage) {
				currentCard = MESSAGE_CARD;
			} else {
				// Busy is set only when a removable-devices panel returns from the message card,
				// never on the first call.
				if (category == NavigatorSection.REMOVABLE_DEVICES && !first) {
					setBusy(true);
				}
				currentCard = CONTENT_CARD;
			}
			cardLayout.show(body, currentCard);
			refreshLayout();
		}
	}

	private void refreshLayout() {
		// The message label is invalidated only while its card is showing; body and panel are
		// always revalidated.
		if (MESSAGE_CARD.equals(currentCard)) {
			emptyMessageLabel.invalidate();
		}
		body.invalidate();
		validate();
	}

	@Override
	public void setDrillDown(boolean value) {
		// Repaints only when the flag really changes.
		if (highlighted != value) {
			highlighted = value;
			body.repaint();
		}
	}

	public void addHeaderComponent(JComponent comp) {
		// No layout constraint is passed, so the header's MigLayout places the component in its
		// next free cell.
		headerPanel.add(comp);
	}
}
