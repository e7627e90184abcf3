/*
 * A collapsible section: a header with a bold title, optional extra controls and a show/hide
 * button, above a shaded body that holds the added components. Clicking the title or the button
 * flips expanded, which shows or hides the body, swaps the button text and border, and notifies
 * the ToggleListener. The button and extras stay hidden until the header's hover listener reveals
 * them. The body background is derived from the parent's whenever showing changes.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.LayoutManager;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.ui.EdgeShadowBorder;
import de.lanteno.ui.RoundedBorder;

public class TogglePanel extends JPanel implements ItemListController {

	private static String showLabel = Resources.getText("TogglePanel.show");
	private static String hideLabel = Resources.getText("TogglePanel.hide");
	/**
	 * Starts expanded, matching the initial hide label and the visible body.
	 */
	boolean expanded = true;
	protected JPanel header;
	protected JLabel title;
	protected JButton toggleButton;
	protected JPanel extraPanel;
	protected JPanel body;
	List<JComponent> extras;
	
	private Border expandedBorder;
	private RoundedBorder collapsedBorder;
	private HoverAdapter headerListener;
	private ToggleListener listener;
	
	public TogglePanel() {
		super(new MigLayout("insets 0, gap 0, fillx, wrap 1"));
		setOpaque(false);
		
		header = new JPanel(createHeaderLayout());
		header.setOpaque(false);
		// height pref! fixes the header at its preferred height.
		add(header, "growx, height pref!");
		headerListener = new TogglePanelHeaderListener(this, header);
		header.addMouseListener(headerListener);

		title = new JLabel();
		title.setFont(ThemeConstants.FONT_BOLD);
		title.setForeground(ThemeConstants.LIGHT_GRAY);
		title.setCursor(new Cursor(Cursor.HAND_CURSOR));
		title.addMouseListener(headerListener);
		// The title carries both the shared hover listener and a click listener that toggles the
		// section.
		title.addMouseListener(new TogglePanelClickListener(this));
		header.add(title);
		
		extraPanel = new JPanel();
		extraPanel.setOpaque(false);
		extraPanel.setLayout(createExtraLayout());
		header.add(extraPanel);
		
		toggleButton = new JButton();
		StyleClasses.addStyleClasses(toggleButton, StyleClass.NAKED);
		toggleButton.setText(hideLabel);
		// Stays hidden until the header listener shows it. Because it is not focusable, clicking
		// it does not take keyboard focus.
		toggleButton.setVisible(false);
		toggleButton.setFocusable(false);
		toggleButton.addMouseListener(headerListener);
		toggleButton.addActionListener(e -> setExpanded(!expanded));
		header.add(toggleButton);
		
		expandedBorder = BorderFactory.createEmptyBorder();
		collapsedBorder = new RoundedBorder(1, true);
		
		body = new JPanel();
		body.setBorder(new EdgeShadowBorder(5, 1, true, true));
		body.setOpaque(true);
		body.setLayout(createBodyLayout());
		// hidemode 3 lets a hidden body take no space in the layout.
		add(body, "growx, hidemode 3");
		
		addHierarchyListener(e -> {
			// Reacts only to showing changes, because the parent's background is read at that
			// point.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) > 0) {
				updateBackground();
			}
		});
	}
	
	protected LayoutManager createHeaderLayout() {
		// Puts the title on the left, then a push gap, then the extras and the button flush right
		// with no gap between them.
		return new MigLayout("fillx, insets 6 8 5 12", "[]push[]0[]", "");
	}

	protected LayoutManager createExtraLayout() {
		return new MigLayout("insets 0, gapx 2");
	}

	protected LayoutManager createBodyLayout() {
		return new MigLayout("insets 5 8 8 8, gapy 16, fillx, wrap 1", "[grow,fill]");
	}

	/**
	 * Extras start hidden and share the header's hover listener, which shows them together with
	 * the button. The list stays null until the first extra is added.
	 */
	public void addExtra(JComponent component) {
		if (extras == null) {
			extras = new ArrayList<JComponent>();
		}
		component.setVisible(false);
		component.addMouseListener(headerListener);
		extraPanel.add(component);
		extras.add(component);
	}
	
	protected void updateBackground() {
		Container parent = getParent();
		if (parent != null && parent.getBackground() != null && isShowing()) {
			// The body is one theme level shifted from the parent background. Nothing changes
			// without a parent, a parent background, or while not showing.
			Color color = ThemeConstants.shiftLevel(parent.getBackground(), false);
			body.setBackground(color);
		}
	}

	@Override
	public void setListener(ToggleListener listener) {
		this.listener = listener;
	}

	@Override
	public void setTitle(String title) {
		this.title.setText(title);
	}

	@Override
	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public void setExpanded(boolean expanded) {
		// Setting the current state again does nothing, so the listener only hears real changes.
		if (this.expanded != expanded) {
			this.expanded = expanded;
			this.body.setVisible(this.expanded);
			if (this.expanded) {
				this.toggleButton.setText(hideLabel);
				this.setBorder(expandedBorder);
			}
			else {
				this.toggleButton.setText(showLabel);
				this.setBorder(collapsedBorder);
			}
			if (this.listener != null) {
				this.listener.onToggle(this.expanded);
			}
		}
	}

	@Override
	public void addComponent(Object component) {
		// Anything passed here must be an AWT Component, or the cast throws ClassCastException.
		body.add((Component)component, "growx, hidemode 3");
	}

	@Override
	public void addComponent(Object component, int index) {
		body.add((Component)component, "growx, hidemode 3", index);
	}

	@Override
	public void removeComponent(Object component) {
		body.remove((Component)component);
	}

	@Override
	public void removeComponentAt(int index) {
		body.remove(index);
	}

	@Override
	public void clearComponents() {
		body.removeAll();
	}

	@Override
	public Object getHeader() {
		return header;
	}

	@Override
	public Object getBody() {
		return body;
	}
}
