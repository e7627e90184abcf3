/*
 * Draws a JComboBox as one styled button showing the selected item's label and offers the choices
 * as a popup menu of check-box items. installUI creates the button and popup and installs
 * listeners. It then calls rebuild(), which fills the menu from the model through the combo's
 * renderer, checks the selected item and sets the button text. paint() syncs the text again and
 * paints the button into the combo's graphics. Model, renderer, placeholder and style-class
 * changes lead back to rebuild() or refresh(). The renderer must produce JLabel components,
 * possibly wrapped in a SeparatedComponent, because item texts are read from them.
 */
package de.lanteno.swing.plaf.dark;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.swing.EdtChecks;
import de.lanteno.swing.SeparatedComponent;
import de.lanteno.swing.SeparatorPosition;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassSupport;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.button.ButtonMetrics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Set;

import javax.accessibility.Accessible;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.plaf.synth.SynthLookAndFeel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DarkComboBoxUI extends ComboBoxUI
{
	private static final Logger logger = LoggerFactory.getLogger(DarkComboBoxUI.class);

	/**
	 * Subtracted from the popup's x position in setPopupVisible, shifting the menu left by this
	 * many pixels.
	 */
	private static final int BUTTON_WIDTH = 14;
	/**
	 * Added to the popup's preferred width after it has been widened to at least the button width.
	 */
	private static final int POPUP_PADDING = 14;

    /**
     * Holds the display button, which is kept at the combo's size and painted by paint(); its
     * selected state mirrors whether the popup was opened.
     */
    JButton arrowButton;
    JPopupMenu popupMenu;

    JComboBox comboBox;
    /**
     * Model index of the selected item, or -1 if it is not in the model. Also used to index
     * popupMenu.getSubElements(), which matches because separators are not menu elements.
     */
    private int selectedIndex = -1;

    private ComboBoxModel model;

    /**
     * A placeholder list handed to the renderer, which expects a JList argument even though no
     * list is shown.
     */
    private JList rendererList = new JList();

    private UpdateHandler updateHandler = new UpdateHandler();

	/**
	 * Text shown in placeholder styling when no label is available for the selection.
	 */
	private String placeholder = "";

	/**
	 * Recreated on every menu rebuild, so at most one menu item is checked at a time.
	 */
	private ButtonGroup buttonGroup;

	/**
	 * The listener instances are stored so uninstallUI can remove exactly the ones added here.
	 */
	private FocusAdapter focusListener;
	private KeyAdapter keyListener;
	private MouseAdapter mouseListener;
	private ItemListener itemListener;
	private ComponentAdapter componentListener;
	private PropertyChangeListener enabledListener;
	private PropertyChangeListener modelListener;
	private PropertyChangeListener rendererListener;
	private PropertyChangeListener styleClassListener;

	/**
	 * Combos of type SynthComboBox get the Synth UI; every other combo gets a new instance of this
	 * UI.
	 */
	public static ComponentUI createUI(final JComponent c)
	{
		if (c instanceof SynthComboBox)
			return SynthLookAndFeel.createUI(c);

		return new DarkComboBoxUI();
	}

	@Override
	public Accessible getAccessibleChild(final JComponent c, final int i)
	{
		// The popup menu is exposed as the sole accessible child, at index 0.
		if (i == 0)
			return popupMenu;
		else
			return null;
	}

	@Override
	public void installUI(final JComponent c)
	{
		comboBox = (JComboBox) c;
		// Lightweight popups are disabled, so the combo's popups are heavyweight. The button and
		// popup must exist before rebuild() runs at the end.
		comboBox.setLightWeightPopupEnabled(false);
		arrowButton = createArrowButton();
		popupMenu = createPopupMenu();

		model = comboBox.getModel();
		model.addListDataListener(updateHandler);
		comboBox.addPropertyChangeListener("de.lanteno.ui.placeholder", updateHandler);

		// A renderer set by the application is kept; only a missing or UIResource renderer is
		// replaced.
		if (comboBox.getRenderer() == null || comboBox.getRenderer() instanceof UIResource)
			comboBox.setRenderer(createRenderer());

		Object placeholderClientProperty = comboBox.getClientProperty("de.lanteno.ui.placeholder");
		// Without the client property, the text from the resource key is used.
		placeholder = placeholderClientProperty == null ? SwingResources.getText("ComboBox.placeholder") : placeholderClientProperty.toString();

		configureArrowButton();
		installPopupListener();
		installListeners();
		rebuild();
	}

	protected void installListeners()
	{
		comboBox.addFocusListener(focusListener = new FocusAdapter()
		{
			@Override
			public void focusGained(final FocusEvent e)
			{
				comboBox.repaint();
			}

			@Override
			public void focusLost(final FocusEvent e)
			{
				comboBox.repaint();
			}
		});

		comboBox.addKeyListener(keyListener = new KeyAdapter()
		{
			@Override
			public void keyPressed(final KeyEvent e)
			{
				// Space, Down and Up open the popup when the combo is enabled. The event is
				// consumed so it counts as handled.
				if (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP)
				{
					if (!comboBox.isEnabled())
						return;

					e.consume();
					boolean popupVisible = !arrowButton.isSelected();
					arrowButton.setSelected(popupVisible);
	                setPopupVisible(comboBox, popupVisible);
				    comboBox.repaint();
				}
			}
		});

		comboBox.addMouseListener(mouseListener = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if(!comboBox.isEnabled()) return;
	            if (e.getButton() != MouseEvent.BUTTON1) return;

			    // Focus is requested first, so the focus painting of the button (via its hasFocus
			    // override) is correct while the menu is open.
			    comboBox.requestFocusInWindow();
			    arrowButton.setSelected(true);
	            setPopupVisible(comboBox, true);
	    		comboBox.repaint();
			}
		});

		comboBox.addItemListener(itemListener = e ->
		{
			// Also reacts to events that leave the model with no selection, not only to SELECTED
			// events, so the checked menu item is updated.
			if (e.getStateChange() == ItemEvent.SELECTED || model.getSelectedItem() == null)
			{
				updateSelection();
				comboBox.repaint();
			}
		});

		comboBox.addPropertyChangeListener("enabled", enabledListener = e -> arrowButton.setEnabled(comboBox.isEnabled()));

		comboBox.addPropertyChangeListener("model", modelListener = e ->
		{
			// The handler is detached from the old model first; otherwise changes in the old model
			// would still trigger rebuilds.
			model.removeListDataListener(updateHandler);
			model = comboBox.getModel();
			model.addListDataListener(updateHandler);
			rebuild();
			comboBox.repaint();
		});

		comboBox.addPropertyChangeListener("renderer", rendererListener = e -> rebuild());

		comboBox.addPropertyChangeListener("de.lanteno.ui.styleClass", styleClassListener = e ->
		{
			// The combo is non-opaque inside a BUTTON_BAR. The button receives a copy of the
			// combo's classes plus POPUP.
			comboBox.setOpaque(!StyleClassSupport.getStyleClasses(comboBox).contains(StyleClass.BUTTON_BAR));
			Set<StyleClass> styles = Sets.newHashSet(StyleClassSupport.getStyleClasses(comboBox));
			styles.add(StyleClass.POPUP);
			StyleClassSupport.setStyleClasses(arrowButton, styles.toArray(new StyleClass[styles.size()]));
			refresh();
		});

		comboBox.addComponentListener(componentListener = new ComponentAdapter()
		{
			@Override
			public void componentResized(final ComponentEvent e)
			{
				// Keeps the button the size of the combo. The popup is invalidated because its
				// preferred width depends on the button width.
				arrowButton.setSize(comboBox.getSize());
			    comboBox.repaint();
			    popupMenu.invalidate();
			}
		});
	}

    protected JButton createArrowButton()
    {
    	JButton button = new JButton()
    	{
			@Override
			public boolean hasFocus()
			{
				// Reports the combo's focus, because focus goes to the combo and the button only
				// paints it.
				return comboBox.hasFocus();
			}
		};
    	StyleClassSupport.setStyleClasses(button, StyleClass.POPUP);
		return button;
    }

    protected void configureArrowButton()
    {
        if (arrowButton != null)
        {
            // Text is aligned to the leading edge, and clicking the button opens the popup.
            arrowButton.setHorizontalAlignment(SwingConstants.LEADING);
            arrowButton.setHorizontalTextPosition(SwingConstants.LEADING);
            arrowButton.addActionListener(createButtonAction());
        }
    }

    protected JPopupMenu createPopupMenu()
    {
		return new JPopupMenu()
		{
			@Override
			public Dimension getPreferredSize()
			{
				// Widens the menu to at least the button width, then adds POPUP_PADDING. A menu 80
				// wide under a 120-wide button becomes 134; a 150-wide menu becomes 164.
				Dimension dim = super.getPreferredSize();
	    	    if (dim.width <= arrowButton.getWidth())
	    	    	dim.width = arrowButton.getWidth();
	    	    dim.width += POPUP_PADDING;
				return dim;
			}

			@Override
			public Dimension getMinimumSize()
			{
				// The minimum size is the unpadded preferred size.
				return super.getPreferredSize();
			}
		};
    }

    protected void installPopupListener()
    {
    	if (popupMenu != null)
	    	popupMenu.addPopupMenuListener(new PopupMenuListener()
			{
				@Override
				public void popupMenuWillBecomeVisible(final PopupMenuEvent e)
				{
				}

				@Override
				public void popupMenuWillBecomeInvisible(final PopupMenuEvent e)
				{
					// When the menu closes, the button drops its selected state.
					if (arrowButton != null)
						arrowButton.setSelected(false);
				}

				@Override
				public void popupMenuCanceled(final PopupMenuEvent e)
				{
				}
			});
    }

    protected ListCellRenderer createRenderer()
    {
        // The default renderer is a JLabel, which getComponentText requires.
        return new BasicComboBoxRenderer.UIResource();
    }

    private void setButtonText(String text)
    {
		String newText;

		// A null text means no label, so the placeholder is shown in placeholder font and color.
		if (text == null)
		{
			newText = placeholder;
			arrowButton.setFont(Theme.PLACEHOLDER_FONT);
			arrowButton.setForeground(Theme.PLACEHOLDER_FOREGROUND);
		}
		else
		{
			newText = text;
			arrowButton.setFont(Theme.TEXT_FONT);
			arrowButton.setForeground(Theme.TEXT_FOREGROUND);
		}

		// The text is only set when it differs. paint() calls this on every repaint, so an
		// unconditional revalidate would be triggered constantly.
		if (!arrowButton.getText().equals(newText))
		{
        	arrowButton.setText(newText);
        	comboBox.revalidate();
		}
    }

    @Override
	public void uninstallUI(final JComponent c)
	{
    	// Each removal uses the same listener instance stored at install time.
    	super.uninstallUI(c);
	    model.removeListDataListener(updateHandler);
	    comboBox.removePropertyChangeListener("de.lanteno.ui.placeholder", updateHandler);
	    comboBox.removeFocusListener(focusListener);
	    comboBox.removeKeyListener(keyListener);
	    comboBox.removeMouseListener(mouseListener);
	    comboBox.removeItemListener(itemListener);
	    comboBox.removePropertyChangeListener("enabled", enabledListener);
	    comboBox.removePropertyChangeListener("model", modelListener);
	    comboBox.removePropertyChangeListener("renderer", rendererListener);
	    comboBox.removePropertyChangeListener("de.lanteno.ui.styleClass", styleClassListener);
	    comboBox.removeComponentListener(componentListener);
	}

	protected void handlePropertyChange(final PropertyChangeEvent e)
    {
		// Only the placeholder property is handled. A rebuild is needed because the placeholder
		// also enters the potential-text list and the button text.
		if ("de.lanteno.ui.placeholder".equals(e.getPropertyName()))
		{
			Object placeholderClientProperty = comboBox.getClientProperty("de.lanteno.ui.placeholder");
			placeholder = placeholderClientProperty == null ? SwingResources.getText("ComboBox.placeholder") : placeholderClientProperty.toString();
			rebuild();
		}
    }

    final void rebuild()
    {
    	// The menu is built first because updateSelection indexes into its items. pack() comes
    	// last so the popup is sized for the final item texts.
    	rebuildMenu();
    	updateSelection();
    	syncDisplayText();
		popupMenu.pack();
    }

    private void refresh()
    {
		// Re-marks the selection and relayouts without rebuilding the menu.
		updateSelection();
		comboBox.revalidate();
		comboBox.repaint();
    }

    private void rebuildMenu()
    {
    	// Starts from an empty menu and group, so items never accumulate across rebuilds.
    	buttonGroup = new ButtonGroup();
	    popupMenu.removeAll();

	    ArrayList<String> menuItemTexts = new ArrayList<String>();
	    boolean nullValuePresent = false;

		for (int i = 0; i < model.getSize(); i++)
		{
			Object value = model.getElementAt(i);

			Component comp = getRendererComponent(value, false, i);
		    String itemText = getComponentText(comp);

		    // An empty label for a null element marks that the placeholder can appear. Texts are
		    // gathered so the button can see all labels it may show. For example, the model [null,
		    // "A", "B"] gives ["A", "B", placeholder].
		    if (Strings.isNullOrEmpty(itemText))
		    {
		    	if (value == null)
		    		nullValuePresent = true;
		    }
		    else
		    {
		    	menuItemTexts.add(itemText);
		    }

			boolean insertSeparator = false;
			// BEFORE puts a separator above the item; any other position puts it below.
			if (comp instanceof SeparatedComponent)
			{
	        	if (((SeparatedComponent)comp).getPosition() == SeparatorPosition.BEFORE)
					popupMenu.add(new JPopupMenu.Separator());
	        	else
	        		insertSeparator = true;
			}

			// One item is added per model element, even with empty text, so menu indices match
			// model indices.
			JMenuItem item = new JCheckBoxMenuItem(itemText);
			// Choosing an item sets the combo's selection, which comes back through the item
			// listener.
			item.addActionListener(e -> comboBox.setSelectedItem(value));
			buttonGroup.add(item);

	        popupMenu.add(item);

			if (insertSeparator)
				popupMenu.add(new JPopupMenu.Separator());
		}

	    if (nullValuePresent && !Strings.isNullOrEmpty(placeholder))
	    	menuItemTexts.add(placeholder);
	    // The collected texts are stored on the button under a client property.
	    arrowButton.putClientProperty("de.lanteno.ui.potentialText", menuItemTexts.toArray(new String[menuItemTexts.size()]));
    }

    private void updateSelection()
    {
	    selectedIndex = indexOfItem(model.getSelectedItem());
	    if (selectedIndex != -1)
	    {
	    	// Checking an item in the ButtonGroup unchecks the previously checked one. Nothing is
	    	// unchecked here when the index is -1.
	    	Component c = popupMenu.getSubElements()[selectedIndex].getComponent();
	    	if (c instanceof JMenuItem)
	    		((JMenuItem) c).setSelected(true);
	    }
    }

	private void syncDisplayText()
	{
		Object selectedItem = model.getSelectedItem();

	    selectedIndex = indexOfItem(selectedItem);

		if (selectedIndex != -1)
		{
		    // an item is selected => show item label
        	setButtonText(getItemText(selectedItem, false, -1));
		}
		else
    	{
			// no item selected
			if (comboBox.isEditable() && selectedItem != null)
			{
				// => if editable show item label
	        	setButtonText(getItemText(selectedItem, false, -1));
			}
			else
			{
				// => otherwise null
	        	setButtonText((String) null);
			}
    	}
	}

    /**
     * Refreshes menu labels from the renderer before each opening, so text changes reach the menu
     * without a rebuild. The length check guards against a menu with fewer items than the model.
     */
    private void updateMenuItemTexts()
	{
		MenuElement[] subElements = popupMenu.getSubElements();
		for (int i = 0; i < model.getSize(); i++)
		{
			Object value = model.getElementAt(i);
			Component v = getRendererComponent(value, false, i);
			if (v instanceof SeparatedComponent)
			{
				// A separated renderer component's text is read from the wrapped content.
				v = ((SeparatedComponent)v).getContent();
			}
			if (subElements.length > i)
			{
				Component menuComp = subElements[i].getComponent();
				if (menuComp != null && menuComp instanceof JMenuItem)
					((JMenuItem)menuComp).setText(getComponentText(v));
			}
		}
	}

    @Override
	public Dimension getPreferredSize(final JComponent c)
	{
		// The combo's preferred size is the button's preferred size.
		return arrowButton.getPreferredSize();
	}

    @Override
	public void paint(final Graphics g, final JComponent c)
	{
		// Text is synced on every paint. The button is resized only when its size differs from the
		// combo's, avoiding needless layout.
		EdtChecks.assertEdt();

		syncDisplayText();

		Dimension compSize = c.getSize();
		if (compSize.width != arrowButton.getWidth() || compSize.height != arrowButton.getHeight())
			arrowButton.setSize(compSize);
		arrowButton.paint(g);
	}

    @Override
	public void setPopupVisible(final JComboBox c, final boolean v)
	{
		// This method only opens the popup. A false value, a disabled combo or an empty model
		// return without changes.
		if (!v || !c.isEnabled())
			return;

		if (model.getSize() == 0)
			return;

		updateMenuItemTexts();

		arrowButton.setSelected(false);

		c.repaint();

		// The popup is sized and laid out before it is shown, so item locations can be read for
		// positioning.
		Dimension size = popupMenu.getPreferredSize();
	    popupMenu.setSize(size);
	    popupMenu.doLayout();

	    // location of the currently selected item in popup menu coordinates
	    // (we will move the menu to hide the collapsed arrow button)
	    int selectedItemLocationX = 0;
	    int selectedItemLocationY = 0;

	    MenuElement[] subElements = popupMenu.getSubElements();
		// Without a selection, the first item is used for alignment.
		int compToFind = selectedIndex >= 0 ? selectedIndex : 0;

	    if (compToFind >= 0 && subElements.length > compToFind)
	    {
	    	// calc the location of the selected item in popup menu coordinates
		    Insets insets = Theme.DEFAULT_INSETS;
		    Component comp = subElements[compToFind].getComponent();
	    	if (comp instanceof JComponent)
	    		insets = ((JComponent)comp).getInsets();
		    Point compLocationInPopup = comp.getLocation();
		    selectedItemLocationX = compLocationInPopup.x + insets.left;
		    selectedItemLocationY = compLocationInPopup.y + insets.top;
	    }

	    // calc popup location on screen
	    ButtonMetrics metrics = DarkButtonUI.getMetrics(arrowButton);
	    // Shifts the popup so the chosen item lies over the button. For example, a button at
	    // (0,0), an item at y=40 with top inset 3 and offset 0 give popupY = -43, so the menu
	    // opens upward over the combo.
	    final int popupX = arrowButton.getX() - selectedItemLocationX - BUTTON_WIDTH + metrics.offset.x;
	    int popupY = arrowButton.getY() - selectedItemLocationY + metrics.offset.y;

	    // The bottom edge of the popup is converted to screen coordinates and compared with the
	    // default screen height.
	    int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
	    Point popupLocOnScreen = new Point(0,  popupY + size.height);
	    SwingUtilities.convertPointToScreen(popupLocOnScreen, c);

	    if (popupLocOnScreen.y > screenHeight)
	    {
	    	// popup would extend below the screen border => place popup menu over
		    // the combo box (instead of opening it at it's bottom)
		    popupY = c.getHeight() - size.height;
	    }

	    // update choicemenu selections
	    if (buttonGroup != null)
	    {
	    	if (selectedIndex != -1)
	    	{
	    		Component comp = popupMenu.getSubElements()[selectedIndex].getComponent();
	    		if (comp instanceof AbstractButton)
    				buttonGroup.setSelected(((AbstractButton)comp).getModel(), true);
	    	}
	    	else
	    	{
    			buttonGroup.clearSelection();
	    	}
	    }

	    // show menu
	    popupMenu.show(c, popupX, popupY);

	    // highlight the selected item in the shown menu
        if (selectedIndex != -1)
        {
            // Sets the menu selection path so the selected item is highlighted and keyboard
            // navigation starts there.
            final MenuSelectionManager menuSelectionManager = MenuSelectionManager.defaultManager();
            final MenuElement[] elements = {
                popupMenu,
                popupMenu.getSubElements()[selectedIndex]
            };
            menuSelectionManager.setSelectedPath(elements);
        }
	}

    @Override
	public boolean isPopupVisible(final JComboBox c)
    {
	    return popupMenu.isVisible();
	}

    @Override
	public boolean isFocusTraversable(final JComboBox c)
    {
	    // The combo always takes part in focus traversal.
	    return true;
	}

    private ActionListener createButtonAction()
    {
        return e -> setPopupVisible(comboBox, true);
    }

    private int indexOfItem(Object selectedItem)
    {
        // Returns the first matching index, so duplicates resolve to their first occurrence: in
        // ["a", "b", "a"], "a" gives 0. A null element matches only a null selection; others use
        // equals.
        for (int i = 0; i < model.getSize(); i++)
        {
        	Object item = model.getElementAt(i);
        	if ((selectedItem == null || item == null) && selectedItem == item)
        		return i;
        	if (item != null && item.equals(selectedItem))
            	return i;
        }

        return -1;
    }

    private String getItemText(Object value, boolean isSelected, int itemIndex)
    {
    	Component comp = getRendererComponent(value, isSelected, itemIndex);
	    String itemText = getComponentText(comp);
	    // Returning null lets setButtonText show the placeholder instead of empty text.
	    if (Strings.isNullOrEmpty(itemText) && value == null)
	    	return null; // return null to make the placeholder get displayed and not just an empty text
	    else
	    	return itemText;
    }

	private String getComponentText(Component comp)
	{
		if (comp instanceof SeparatedComponent)
			comp = ((SeparatedComponent)comp).getContent();

		// Renderer components must be JLabels, directly or inside a SeparatedComponent; anything
		// else throws IllegalStateException.
		if (!(comp instanceof JLabel))
			throw new IllegalStateException("this UI only supports JLabel-based custom renderers for comboboxes");

	    return ((JLabel)comp).getText();
	}

	private  Component getRendererComponent(final Object value, final boolean isSelected, final int itemIndex)
    {
    	// Cell focus is always passed as false.
    	return comboBox.getRenderer().getListCellRendererComponent(rendererList, value, itemIndex, isSelected, false);
    }

	/**
	 * Routes model changes and placeholder property changes to this UI.
	 */
	private class UpdateHandler implements PropertyChangeListener, ListDataListener
    {
        @Override
        public void intervalAdded(final ListDataEvent e)
        {
            rebuild();
        }

        @Override
        public void intervalRemoved(final ListDataEvent e)
        {
            rebuild();
        }

        @Override
        public void contentsChanged(final ListDataEvent e)
        {
            // DefaultComboBoxModel reports selection changes as contentsChanged with index -1.
            // These are skipped here because the item listener handles selection.
            if (e.getIndex0() >= 0)
            {
            	rebuild();
            }
        }

        @Override
        public void propertyChange(final PropertyChangeEvent e)
        {
            handlePropertyChange(e);
        }
    }
}
