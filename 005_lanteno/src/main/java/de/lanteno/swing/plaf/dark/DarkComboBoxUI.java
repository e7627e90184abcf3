package de.lanteno.swing.plaf.dark;

import de.lanteno.shortcuts.keys.ActionConstants;
import de.lanteno.shortcuts.keys.KeyStrokeBinding;
import de.lanteno.shortcuts.keys.KeyStrokeRegistry;
import de.lanteno.shortcuts.keys.KeyStrokes;
import de.lanteno.swing.PropertyBindings;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.Theme;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComboBoxEditor;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.ActionMapUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dark look-and-feel UI for JComboBox. In a non-editable box the arrow button is laid out over the
 * whole box. In an editable box a text field editor sits beside a narrow arrow button on the
 * right.
 */
public class DarkComboBoxUI extends BasicComboBoxUI {
	protected static final String TABLE_CELL_EDITOR_PROPERTY = "JComboBox.isTableCellEditor";

	private static final int PADDING = 7;

	final static Logger LOG = LoggerFactory.getLogger(DarkComboBoxUI.class);

	private final boolean alwaysTrue = true;

	private final static Action enterAction = new DarkComboBoxUI$1();

	private static final Action spacePopupAction = new DarkComboBoxUI$2();

	private final Action hidePopupAction = new DarkComboBoxUI$13(this);

	Action selectNextAction = new DarkComboBoxUI$14(this);

	Action selectPreviousAction = new DarkComboBoxUI$15(this);

	Action homeAction = new DarkComboBoxUI$16(this);

	Action endAction = new DarkComboBoxUI$17(this);

	Action pageUpAction = new DarkComboBoxUI$18(this);

	Action pageDownAction = new DarkComboBoxUI$19(this);

	// private "isDisplaySizeDirty" flag of BasicComboBoxUI, set when the layout is invalidated
	static Field displaySizeDirtyField;

	private static List<KeyStroke> disabledKeyStrokes;

	/**
	 * Secondary common keystroke names come first, then primary ones. Duplicates are kept; the
	 * caller collapses them into a set.
	 */
	private static String[] collectKeyStrokeNames() {
		final ArrayList<String> names = new ArrayList<String>(Arrays.asList(CommonKeyStrokes.getSecondaryKeyStrokes()));
		names.addAll(Arrays.asList(CommonKeyStrokes.getPrimaryKeyStrokes()));
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Registered shortcut keystrokes without modifiers, except the common keystrokes, ESCAPE and ENTER.
	 */
	private static List<KeyStroke> getDisabledKeyStrokes() {
		// Built on first use and then shared by all combo boxes. Bindings added to the keymap
		// later are not picked up.
		if (disabledKeyStrokes == null) {
			final Set<KeyStroke> safeKeyStrokes = Arrays.stream(collectKeyStrokeNames())
					.map(KeyStrokes::parse)
					.collect(Collectors.toSet());

			safeKeyStrokes.add(KeyStrokes.parse("ESCAPE"));
			safeKeyStrokes.add(KeyStrokes.parse("ENTER"));

			disabledKeyStrokes = KeyStrokeRegistry.getInstance().getKeymap().getBindings().stream()
					.filter(o -> o instanceof KeyStrokeBinding)
					.map(o -> ((KeyStrokeBinding) o).getKeyStroke())
					.filter(ks -> ks.getModifiers() == 0)
					.filter(ks -> !safeKeyStrokes.contains(ks))
					.peek(ks -> LOG.debug("Disabling keystroke {} on combo boxes", ks))
					.collect(Collectors.toList());
		}
		return disabledKeyStrokes;
	}

	/**
	 * Binds every disabled keystroke to a no-op in the component's own focused input map. That map
	 * is searched before the UI input map, so these keys stop at the combo box.
	 */
	static void disableKeyStrokes(JComponent comp) {
		final ActionMap actionMap = comp.getActionMap();
		final InputMap inputMap = comp.getInputMap();

		actionMap.put("noop", ActionConstants.NOOP);
		getDisabledKeyStrokes().forEach(ks -> inputMap.put(ks, "noop"));
	}

	public DarkComboBoxUI() {
		super();
	}

	/**
	 * The private field is looked up only while it is still null, so a failed lookup is retried on
	 * the next call. While it stays null, invalidateLayout does not reset the base flag.
	 */
	public static ComponentUI createUI(JComponent c) {
		if (displaySizeDirtyField == null) {
			try {
				displaySizeDirtyField = BasicComboBoxUI.class.getDeclaredField("isDisplaySizeDirty");
				displaySizeDirtyField.setAccessible(true);
			} catch (NoSuchFieldException e) {
				LOG.error("Could not access private field", e);
				displaySizeDirtyField = null;
			}
		}
		return new DarkComboBoxUI();
	}

	public static boolean isTableCellEditor(JComponent c) {
		return Boolean.TRUE.equals(c.getClientProperty(TABLE_CELL_EDITOR_PROPERTY));
	}

	public static boolean isEditableOrPopDown(JComboBox comboBox) {
		return comboBox.isEditable() ||
			Boolean.TRUE.equals(comboBox.getClientProperty("JComboBox.isPopDown"));
	}

	/**
	 * Enter handling shared by the combo box and its editor. Returns true only when a list item
	 * was committed. Returns false when the box is disabled, when an editable box with no list
	 * selection just closed its popup, or when Enter went on to the root pane.
	 */
	protected static boolean acceptPopupSelection(JComboBox c, ActionEvent e) {
		if (c.isEnabled()) {
			final DarkComboBoxUI ui = (DarkComboBoxUI) c.getUI();
			final int selectedIndex = ui.getPopup().getList().getSelectedIndex();

			// Editable box with nothing chosen in the list: the typed text is kept and only the
			// popup closes.
			if (c.isEditable() && selectedIndex < 0) {
				c.setPopupVisible(false);
			} else if (isTableCellEditor(c)) {
				c.setSelectedIndex(selectedIndex);
				return true;
			} else if (c.isPopupVisible()) {
				c.setSelectedIndex(selectedIndex);
				c.setPopupVisible(false);
				return true;
			} else {
				// The popup is closed, so Enter is handed on to the root pane.
				dispatchEnterKey(c, e);
			}
		}

		return false;
	}

	/**
	 * Runs the action bound to plain ENTER in the root pane's WHEN_IN_FOCUSED_WINDOW map, with the
	 * root pane as the event source. Does nothing if there is no root pane, no binding or no
	 * action.
	 */
	static void dispatchEnterKey(JComboBox c, ActionEvent e) {
		final JRootPane root = SwingUtilities.getRootPane(c);

		if (root == null) {
			return;
		}

		final InputMap inputMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		final ActionMap actionMap = root.getActionMap();

		if (inputMap == null || actionMap == null) {
			return;
		}

		final Object command = inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		if (command == null) {
			return;
		}

		final Action action = actionMap.get(command);
		if (action != null) {
			action.actionPerformed(new ActionEvent(root, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
		}
	}

	// PROPERTY FUNCTIONS

	static PropertyBindings<JComboBox, DarkComboBoxUI> getPropertyBindings() {
		return propertyBindings;
	}

	/**
	 * Each binding reacts to one property of the combo box. All are installed in installComponents
	 * and removed in uninstallComponents.
	 */
	private static final PropertyBindings<JComboBox, DarkComboBoxUI> propertyBindings = new DarkComboBoxUI$12(
			new DarkComboBoxUI$3("Frame.active"),
			new DarkComboBoxUI$4("editable"),
			new DarkComboBoxUI$5("editor"),
			new DarkComboBoxUI$6("background"),
			new DarkComboBoxUI$7("foreground"),
			new DarkComboBoxUI$8("de.lanteno.ui.styleClass"),
			new DarkComboBoxUI$9("de.lanteno.ui.placeholder"),
			new DarkComboBoxUI$10("de.lanteno.ui.comboBoxLabelFunction"),
			new DarkComboBoxUI$11("de.lanteno.ui.comboBoxSeparatorPredicate"));

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// wasOpaque is read after installProperty, so it holds either the client's own setting or
		// false. uninstallUI restores it.
		LookAndFeel.installProperty(c, "opaque", Boolean.FALSE);
		wasOpaque = c.isOpaque();
		c.setOpaque(false);
	}

	@Override
	public void uninstallUI(JComponent c) {
		c.setOpaque(wasOpaque);
		super.uninstallUI(c);
	}

	@Override
	protected void installDefaults() {
		super.installDefaults();
		disableKeyStrokes(comboBox);
	}

	@Override
	protected void installListeners() {
		super.installListeners();
		// Created once per UI instance and reused if the UI is installed again.
		if (editorDelegate == null) {
			editorDelegate = new DarkComboBoxUI$EditorDelegate(this);
		}
		comboBox.addActionListener(editorDelegate);
	}

	@Override
	protected void uninstallListeners() {
		comboBox.removeActionListener(editorDelegate);
		super.uninstallListeners();
	}

	@Override
	protected void installComponents() {
		super.installComponents();
		getPropertyBindings().install(comboBox);
	}

	@Override
	protected void uninstallComponents() {
		getPropertyBindings().uninstall(comboBox);
		super.uninstallComponents();
	}

	@Override
	protected ItemListener createItemListener() {
		return new DarkComboBoxUI$20(this);
	}

	/**
	 * Paints nothing itself; the child components do all the drawing.
	 */
	@Override
	public void paint(Graphics g, JComponent c) {

	}

	@Override
	protected ListCellRenderer createRenderer() {
		return new DarkComboBoxRenderer(this.comboBox, true);
	}

	@Override
	protected ComboPopup createPopup() {
		return new DarkComboBoxPopup(this.comboBox, true);
	}

	@Override
	protected JButton createArrowButton() {
		return new DarkComboBoxButton(this, comboBox, currentValuePane, listBox);
	}

	@Override
	protected ComboBoxEditor createEditor() {
		return new DarkComboBoxUI$DarkComboBoxEditor(this);
	}

	@Override
	protected FocusListener createFocusListener() {
		return new DarkComboBoxUI$21(this);
	}

	@Override
	protected KeyListener createKeyListener() {
		return new DarkComboBoxUI$ListAdvancingKeySelectionManager(this, super.createKeyListener());
	}

	@Override
	protected void installKeyboardActions() {
		// replaceUIActionMap swaps out the base action map as a whole, so only the actions put
		// here stay available.
		super.installKeyboardActions();

		final ActionMapUIResource actionMap = new ActionMapUIResource();

		actionMap.put("selectNext", selectNextAction);
		actionMap.put("selectPrevious", selectPreviousAction);
		actionMap.put("enterPressed", enterAction);
		actionMap.put("spacePopup", spacePopupAction);
		actionMap.put("hidePopup", hidePopupAction);
		actionMap.put("homePassThrough", homeAction);
		actionMap.put("endPassThrough", endAction);
		actionMap.put("pageUpPassThrough", pageUpAction);
		actionMap.put("pageDownPassThrough", pageDownAction);

		SwingUtilities.replaceUIActionMap(comboBox, actionMap);
	}

	private DarkComboBoxUI$EditorDelegate editorDelegate;

	private boolean wasOpaque;

	public ComboPopup getPopup() {
		return popup;
	}

	@Override
	protected LayoutManager createLayoutManager() {
		return new DarkComboBoxUI$DarkComboBoxLayoutManager(this, this.comboBox);
	}

	Dimension cachedDisplaySize;

	boolean hasPlaceholder;

	/**
	 * The minimum and preferred caches are recomputed together, and only after invalidateLayout
	 * has set isMinimumSizeDirty.
	 */
	private void updateSizes(JComponent jc) {
		final boolean editable = comboBox.isEditable();

		if (isMinimumSizeDirty) {
			cachedMinimumSize.setSize(computeSizeWithBorder(jc, editable, true));
			preferredSize.setSize(computeSizeWithBorder(jc, editable, false));

			isMinimumSizeDirty = false;
		}
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		updateSizes(c);

		// Returns a copy so callers cannot change the cache.
		return new Dimension(cachedMinimumSize);
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		updateSizes(c);

		return new Dimension(preferredSize);
	}

	@Override
	protected Dimension getDisplaySize() {
		final Dimension s = super.getDisplaySize();

		// With a placeholder, the width is at least that of the renderer component for an empty
		// cell (value null, index -1). cachedDisplaySize is cleared whenever the placeholder
		// changes. Only the width is widened.
		if (hasPlaceholder) {
			if (cachedDisplaySize == null) {
				cachedDisplaySize = getSizeForComponent(comboBox.getRenderer()
						.getListCellRendererComponent(listBox, null, -1, false, false));
			}

			if (s.width < cachedDisplaySize.width) {
				s.width = cachedDisplaySize.width;
			}
		}

		return s;
	}

	protected Dimension preferredSize = new Dimension(0, 0);

	/**
	 * Total size including the component border. Non-editable: display size plus insets taken from
	 * the arrow button layout constants and scaled padding, with the height at least one theme
	 * row. Editable with an editor: the inset-based size plus the arrow button's vertical margin.
	 * The minimum flag only affects the last two cases.
	 */
	protected Dimension computeSizeWithBorder(JComponent jc, boolean editable, boolean minimum) {
		Dimension size;

		if (!editable && arrowButton != null) {
			int h = DpiScaler.scale(Theme.ROW_SIZE.height);
			Set styleClasses = StyleClassUtils.getStyleClasses(comboBox);

			boolean barButton = styleClasses.contains(StyleClass.BUTTON_BAR);
			boolean last = styleClasses.contains(StyleClass.LAST);

			Insets insets;

			// In a button bar, the right border inset comes from the last layout when the box has
			// the LAST style. All other insets come from the first layout.
			if (barButton) {
				insets = new Insets(
						DarkComboBoxButton.BAR_FIRST_LAYOUT.borderInsets.top + DarkComboBoxButton.BAR_FIRST_LAYOUT.contentInsets.top,
						DarkComboBoxButton.BAR_FIRST_LAYOUT.borderInsets.left + DarkComboBoxButton.BAR_FIRST_LAYOUT.contentInsets.left,
						DarkComboBoxButton.BAR_FIRST_LAYOUT.borderInsets.bottom + DarkComboBoxButton.BAR_FIRST_LAYOUT.contentInsets.bottom,
						(last ? DarkComboBoxButton.BAR_LAST_LAYOUT.borderInsets : DarkComboBoxButton.BAR_FIRST_LAYOUT.borderInsets).right +
								DarkComboBoxButton.BAR_FIRST_LAYOUT.contentInsets.right +
								DarkComboBoxButton.BAR_FIRST_LAYOUT.arrowWidth +
								DpiScaler.scale(DarkComboBoxUI.PADDING));
			} else {
				insets = new Insets(
						DarkComboBoxButton.PLAIN_LAYOUT.outerInsets.top + DarkComboBoxButton.PLAIN_LAYOUT.borderInsets.top + DarkComboBoxButton.PLAIN_LAYOUT.contentInsets.top,
						DarkComboBoxButton.PLAIN_LAYOUT.outerInsets.left + DarkComboBoxButton.PLAIN_LAYOUT.borderInsets.left + DarkComboBoxButton.PLAIN_LAYOUT.contentInsets.left,
						DarkComboBoxButton.PLAIN_LAYOUT.outerInsets.bottom + DarkComboBoxButton.PLAIN_LAYOUT.borderInsets.bottom + DarkComboBoxButton.PLAIN_LAYOUT.contentInsets.bottom,
						DarkComboBoxButton.PLAIN_LAYOUT.outerInsets.right + DarkComboBoxButton.PLAIN_LAYOUT.borderInsets.right + DarkComboBoxButton.PLAIN_LAYOUT.contentInsets.right
								+ DarkComboBoxButton.PLAIN_LAYOUT.arrowWidth + DpiScaler.scale(DarkComboBoxUI.PADDING));
			}

			size = getDisplaySize();
			size.width += insets.left + insets.right;
			// The row-height floor applies before the vertical insets. Example: row 24, display
			// height 18, insets 3 and 3 give 30.
			size.height = Math.max(h, size.height);
			size.height += insets.top + insets.bottom;
		} else if (editable && arrowButton != null && editor != null) {
			size = computeSizeWithInsets(minimum);
			Insets margin = arrowButton.getMargin();
			if (margin != null) {
				size.height += margin.top + margin.bottom;
			}
		} else {
			size = computeSizeWithInsets(minimum);
		}

		Border b = jc.getBorder();
		if (b != null) {
			Insets insets = b.getBorderInsets(jc);
			size.height += insets.top + insets.bottom;
			size.width += insets.left + insets.right;
		}
		return size;
	}

	/**
	 * Display size (width 0 for the minimum) plus getInsets() plus the button width. A square
	 * button is as wide as the display is high. Example: display 100x20, all insets 2, square
	 * button: 124x24.
	 */
	private Dimension computeSizeWithInsets(boolean mini) {
		Dimension size = getDisplaySize();
		if (mini) {
			size.width = 0;
		}

		Insets insets = getInsets();
		int buttonWidth = this.squareButton ? size.height :
				this.arrowButton.getPreferredSize().width;

		size.height += insets.top + insets.bottom;
		size.width += insets.left + insets.right + buttonWidth;
		return size;
	}

}
