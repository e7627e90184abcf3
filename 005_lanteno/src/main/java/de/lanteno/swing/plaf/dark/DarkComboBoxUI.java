/*
 * Builds the dark look and feel's JComboBox UI on top of BasicComboBoxUI. The basic factory hooks
 * supply a custom renderer, popup, arrow button, editor and layout manager, and the keyboard
 * actions are replaced so that arrow, home, end and page keys move the popup list's selection and
 * Enter accepts it. A static PropertyBinder ties client properties of the box to this UI between
 * installComponents and uninstallComponents, so style class, placeholder, label function and
 * separator changes reach the renderer and arrow button. Minimum and preferred sizes are cached
 * until isMinimumSizeDirty is set by the layout manager or a relayout binding. For editable boxes,
 * DarkComboBoxEditor and its text field keep the list selection in step with typed text and tell
 * editing listeners when Enter ends an edit.
 */
package de.lanteno.swing.plaf.dark;

import com.google.common.base.Strings;

import de.lanteno.swing.CellEditingListener;
import de.lanteno.swing.EditableEditor;
import de.lanteno.swing.NamedSetter;
import de.lanteno.swing.PropertyBinder;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.Theme;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.ui.keys.KeyStrokeShortcut;
import de.lanteno.ui.keys.KeyStrokes;
import de.lanteno.ui.keys.KeyboardShortcuts;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComboBoxEditor;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.ActionMapUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.autocomplete.AutoCompleteDocument;
import org.jdesktop.swingx.prompt.PromptSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DarkComboBoxUI extends BasicComboBoxUI {
	/**
	 * Client property read by isTableCellEditor; only Boolean.TRUE counts, and then Enter applies
	 * the list's index without closing the popup.
	 */
	protected static final String TABLE_CELL_EDITOR_PROPERTY = "JComboBox.isTableCellEditor";

	/**
	 * Unscaled extra width kept right of the arrow icon in computeSizeWithBorder; DpiScaler scales
	 * it there.
	 */
	private static final int PADDING = 7;

	final static Logger LOG = LoggerFactory.getLogger(DarkComboBoxUI.class);

	private final boolean alwaysTrue = true;

	/**
	 * Bound under the name "noop" by disableKeyStrokes, so a disabled bare shortcut key finds an
	 * action in the focused box and does nothing there.
	 */
	private static final Action NOOP = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
		}
	};

	/**
	 * Static and shared by every box: it finds its box through the event source and the box's UI
	 * inside acceptPopupSelection.
	 */
	private final static Action enterAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			acceptPopupSelection((JComboBox) e.getSource(), e);
		}
	};

	/**
	 * Toggles the popup on each press, but only for an enabled box.
	 */
	private static final Action spacePopupAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			final JComboBox c = (JComboBox) e.getSource();
			if (c.isEnabled()) {
				c.setPopupVisible(!c.isPopupVisible());
			}
		}
	};

	/**
	 * Needs this UI's comboBox field, so unlike the static actions above it is one instance per
	 * UI.
	 */
	private final Action hidePopupAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			comboBox.setPopupVisible(false);
		}
	};

	/**
	 * Down key; clamps at the last row, and with no list selection (index -1) it lands on 0. With
	 * size 5 and current 4, min(5, 4) keeps 4. opensPopup is true, so Down on a closed popup opens
	 * it instead.
	 */
	Action selectNextAction = new ListMoveAction(null, true) {
		@Override
		int targetIndex(int current, int size, int page) {
			return Math.min(current + 1, size - 1);
		}
	};

	/**
	 * Up key; max(current - 1, 0) keeps the first row, and -1 also yields 0.
	 */
	Action selectPreviousAction = new ListMoveAction(null, true) {
		@Override
		int targetIndex(int current, int size, int page) {
			return Math.max(current - 1, 0);
		}
	};

	/**
	 * Home; with the popup closed on an editable box the key goes on to the text field's
	 * beginLineAction.
	 */
	Action homeAction = new ListMoveAction(DefaultEditorKit.beginLineAction, false) {
		@Override
		int targetIndex(int current, int size, int page) {
			return 0;
		}
	};

	Action endAction = new ListMoveAction(DefaultEditorKit.endLineAction, false) {
		@Override
		int targetIndex(int current, int size, int page) {
			return size - 1;
		}
	};

	/**
	 * Page up by one page: page 7 and current 3 give max(-4, 0) = 0.
	 */
	Action pageUpAction = new ListMoveAction(null, false) {
		@Override
		int targetIndex(int current, int size, int page) {
			return Math.max(current - page, 0);
		}
	};

	/**
	 * Page down: page 7, current 3 and size 20 give min(10, 19) = 10.
	 */
	Action pageDownAction = new ListMoveAction(null, false) {
		@Override
		int targetIndex(int current, int size, int page) {
			return Math.min(current + page, size - 1);
		}
	};

	/**
	 * Moves the selection of the open popup's list; Enter then accepts it. With the popup closed,
	 * the up and down keys open it, home and end go on to the text field of an editable box, and
	 * the other keys select their item of a non-editable box directly.
	 */
	abstract class ListMoveAction extends AbstractAction {
		private final String editorActionName;
		private final boolean opensPopup;

		ListMoveAction(String editorActionName, boolean opensPopup) {
			this.editorActionName = editorActionName;
			this.opensPopup = opensPopup;
		}

		abstract int targetIndex(int current, int size, int page);

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!comboBox.isEnabled()) {
				return;
			}
			final int size = comboBox.getModel().getSize();
			// A page is one less than the visible row count but at least 1, so a maximum row count
			// of 8 gives 7 and a count of 1 still gives 1.
			final int page = Math.max(comboBox.getMaximumRowCount() - 1, 1);
			if (comboBox.isPopupVisible()) {
				final JList list = popup.getList();
				// Skipped for an empty model, where end and page down would compute size - 1 = -1.
				if (size > 0) {
					// Only the popup list's selection moves; the box's value changes when Enter
					// accepts it through acceptPopupSelection.
					final int index = targetIndex(list.getSelectedIndex(), size, page);
					list.setSelectedIndex(index);
					list.ensureIndexIsVisible(index);
				}
			} else if (opensPopup) {
				comboBox.setPopupVisible(true);
			} else if (comboBox.isEditable()) {
				// Home and end are replayed on the editor's own text action with the editor as
				// source; actions built with a null name do nothing on a closed editable box.
				if (editorActionName != null && editor instanceof JTextComponent) {
					final Action action = ((JTextComponent) editor).getActionMap().get(editorActionName);
					if (action != null) {
						action.actionPerformed(new ActionEvent(editor, e.getID(), e.getActionCommand()));
					}
				}
			} else if (size > 0) {
				// A closed, non-editable box takes the target index straight into its own
				// selection.
				comboBox.setSelectedIndex(targetIndex(comboBox.getSelectedIndex(), size, page));
			}
		}
	}

	// private "isDisplaySizeDirty" flag of BasicComboBoxUI, set when the layout is invalidated
	static Field displaySizeDirtyField;

	/**
	 * Built on the first getDisabledKeyStrokes call and reused for every combo box after that.
	 */
	private static List<KeyStroke> disabledKeyStrokes;

	/**
	 * The common keystrokes, secondary ones first and then primary; getDisabledKeyStrokes exempts
	 * all of them.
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
		// Lazy, one-time build; later calls return the cached list unchanged.
		if (disabledKeyStrokes == null) {
			final Set<KeyStroke> safeKeyStrokes = Arrays.stream(collectKeyStrokeNames())
					.map(name -> KeyStrokes.parse(name).keyStroke())
					.collect(Collectors.toSet());

			safeKeyStrokes.add(KeyStrokes.parse("ESCAPE").keyStroke());
			safeKeyStrokes.add(KeyStrokes.parse("ENTER").keyStroke());

			// Keeps only KeyStrokeShortcuts whose modifier mask is 0, so shortcuts with modifiers
			// still reach their bindings while a focused box holds the keyboard.
			disabledKeyStrokes = KeyboardShortcuts.getInstance().allShortcuts().stream()
					.filter(o -> o instanceof KeyStrokeShortcut)
					.map(o -> ((KeyStrokeShortcut) o).keyStroke())
					.filter(ks -> ks.getModifiers() == 0)
					.filter(ks -> !safeKeyStrokes.contains(ks))
					.peek(ks -> LOG.debug("Disabling keystroke {} on combo boxes", ks))
					.collect(Collectors.toList());
		}
		return disabledKeyStrokes;
	}

	/**
	 * Entries go into the box's own focused input map, which Swing consults before the UI input
	 * map that installKeyboardActions sets as its parent.
	 */
	static void disableKeyStrokes(JComponent comp) {
		final ActionMap actionMap = comp.getActionMap();
		final InputMap inputMap = comp.getInputMap();

		actionMap.put("noop", NOOP);
		getDisabledKeyStrokes().forEach(ks -> inputMap.put(ks, "noop"));
	}

	public DarkComboBoxUI() {
		super();
	}

	/**
	 * The private field is looked up once for all instances; if it is absent the error is logged
	 * and the field stays null.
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

	/**
	 * Any value other than Boolean.TRUE, including null, reads as false.
	 */
	public static boolean isTableCellEditor(JComponent c) {
		return Boolean.TRUE.equals(c.getClientProperty(TABLE_CELL_EDITOR_PROPERTY));
	}

	/**
	 * True for an editable box, or for one whose "JComboBox.isPopDown" client property is
	 * Boolean.TRUE.
	 */
	public static boolean isEditableOrPopDown(JComboBox comboBox) {
		return comboBox.isEditable() ||
			Boolean.TRUE.equals(comboBox.getClientProperty("JComboBox.isPopDown"));
	}

	/**
	 * Returns true only when the list's index was written into the box. The box's UI must be a
	 * DarkComboBoxUI, or the cast throws. An editable box with no list row picked just closes the
	 * popup and returns false, so callers can commit the typed text instead.
	 */
	protected static boolean acceptPopupSelection(JComboBox c, ActionEvent e) {
		if (c.isEnabled()) {
			final DarkComboBoxUI ui = (DarkComboBoxUI) c.getUI();
			final int selectedIndex = ui.getPopup().getList().getSelectedIndex();

			if (c.isEditable() && selectedIndex < 0) {
				c.setPopupVisible(false);
			} else if (isTableCellEditor(c)) {
				// In a table cell editor the popup stays open; a -1 index from an empty list
				// selection clears the box's selection.
				c.setSelectedIndex(selectedIndex);
				return true;
			} else if (c.isPopupVisible()) {
				c.setSelectedIndex(selectedIndex);
				c.setPopupVisible(false);
				return true;
			} else {
				// Popup closed: Enter is passed on to the window's own Enter binding.
				dispatchEnterKey(c, e);
			}
		}

		return false;
	}

	/**
	 * Runs the action that the root pane binds to a bare Enter in its WHEN_IN_FOCUSED_WINDOW map;
	 * a missing root pane, map, binding or action ends the call quietly.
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
			// The new event has the root pane as source but keeps the original id, command, time
			// and modifiers.
			action.actionPerformed(new ActionEvent(root, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
		}
	}

	// PROPERTY FUNCTIONS

	static PropertyBinder<JComboBox, DarkComboBoxUI> getPropertyBindings() {
		return propertyBindings;
	}

	/**
	 * One setter per property name; each receives the UI that getModel finds for the box whose
	 * property changed.
	 */
	private static final PropertyBinder<JComboBox, DarkComboBoxUI> propertyBindings = new PropertyBinder<JComboBox, DarkComboBoxUI>(
			new RepaintBinding("Frame.active"),
			new RelayoutBinding("editable"),
			new RelayoutBinding("editor"),
			new RepaintBinding("background"),
			new RepaintBinding("foreground"),
			new NamedSetter<DarkComboBoxUI>("de.lanteno.ui.styleClass") {
				@Override
				public void applyValue(DarkComboBoxUI ui, Object value) {
					// Only the dark arrow button carries the bar styling, so other button types
					// are left alone.
					if (ui.arrowButton != null && ui.arrowButton instanceof DarkComboBoxButton) {
						((DarkComboBoxButton) ui.arrowButton).updateButtonBar(StyleClassUtils.getStyleClasses(ui.comboBox));
						if (ui.comboBox != null) {
							ui.comboBox.repaint();
						}
					}
				}
			},
			new NamedSetter<DarkComboBoxUI>("de.lanteno.ui.placeholder") {
				@Override
				public void applyValue(DarkComboBoxUI ui, Object value) {
					ListCellRenderer renderer = ui.comboBox.getRenderer();
					// The value must be non-null here; an empty string clears hasPlaceholder.
					// Clearing cachedDisplaySize makes getDisplaySize measure the new text.
					String s = value.toString();
					ui.hasPlaceholder = !Strings.isNullOrEmpty(s);
					ui.cachedDisplaySize = null;

					if (renderer instanceof DarkComboBoxRenderer) {
						((DarkComboBoxRenderer) renderer).setFallbackText(s);

						// The prompt goes onto the editor's text field only when the dark editor
						// is in use.
						if (ui.comboBox.getEditor() != null && ui.comboBox.getEditor() instanceof DarkComboBoxEditor &&
								ui.comboBox.getEditor().getEditorComponent() != null &&
								ui.comboBox.getEditor().getEditorComponent() instanceof JTextComponent) {

							PromptSupport.setPrompt(s,
									(JTextComponent) ui.comboBox.getEditor().getEditorComponent());
						}

						if (ui.comboBox != null) {
							ui.comboBox.repaint();
						}
					}
				}
			},
			// A BiFunction gets the item and its index, a Function the item alone (see
			// ComboBoxSupport's label functions).
			new NamedSetter<DarkComboBoxUI>("de.lanteno.ui.comboBoxLabelFunction") {
				@Override
				@SuppressWarnings("unchecked")
				public void applyValue(DarkComboBoxUI ui, Object value) {
					ListCellRenderer renderer = ui.comboBox.getRenderer();
					if (renderer instanceof DarkComboBoxRenderer) {
						DarkComboBoxRenderer r = (DarkComboBoxRenderer) renderer;
						// A value that is a BiFunction or a Function sets that kind and clears the
						// other; any other value clears both. Resetting cachedDisplaySize lets a
						// changed label width be measured again.
						r.setIndexedTextFunction(value instanceof BiFunction ? (BiFunction<Object, Integer, String>) value : null);
						r.setTextFunction(value instanceof Function ? (Function<Object, String>) value : null);
						ui.cachedDisplaySize = null;
						ui.comboBox.repaint();
					}
				}
			},
			new NamedSetter<DarkComboBoxUI>("de.lanteno.ui.comboBoxSeparatorPredicate") {
				@Override
				@SuppressWarnings("unchecked")
				public void applyValue(DarkComboBoxUI ui, Object value) {
					ListCellRenderer renderer = ui.comboBox.getRenderer();
					if (renderer instanceof DarkComboBoxRenderer) {
						((DarkComboBoxRenderer) renderer).setCheckPredicate((BiPredicate<Object, Integer>) value);
						ui.comboBox.repaint();
					}
				}
			}) {
		@Override
		public DarkComboBoxUI getModel(JComboBox component) {
			// Gives null when the box's UI is some other ComponentUI.
			return component.getUI() instanceof DarkComboBoxUI ? (DarkComboBoxUI) component.getUI() : null;
		}
	};

	/**
	 * For properties that only change colours or the active look, so a repaint is enough.
	 */
	private static class RepaintBinding extends NamedSetter<DarkComboBoxUI> {
		RepaintBinding(String propertyName) {
			super(propertyName);
		}

		@Override
		public void applyValue(DarkComboBoxUI ui, Object value) {
			ui.comboBox.repaint();
		}
	}

	/**
	 * A change that alters the box's parts marks the sizes dirty and lays the box out again.
	 */
	private static class RelayoutBinding extends NamedSetter<DarkComboBoxUI> {
		RelayoutBinding(String propertyName) {
			super(propertyName);
		}

		@Override
		public void applyValue(DarkComboBoxUI ui, Object value) {
			// updateSizes reads this flag and recomputes both cached sizes on the next size query.
			ui.isMinimumSizeDirty = true;
			ui.comboBox.revalidate();
			ui.comboBox.repaint();
		}
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// installProperty leaves an opaque value set by the client; wasOpaque records the result
		// before the box is forced transparent, and uninstallUI restores it.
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
		// Runs after the basic defaults so the box's focused input map exists.
		disableKeyStrokes(comboBox);
	}

	@Override
	protected void installListeners() {
		super.installListeners();
		// Created once per UI and reused if listeners are installed again.
		if (editorDelegate == null) {
			editorDelegate = new EditorDelegate();
		}
		// Receives the box's own action events, among them "comboBoxEdited".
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
		// Bound after super so the arrow button and editor that the setters touch already exist.
		getPropertyBindings().bind(comboBox);
	}

	@Override
	protected void uninstallComponents() {
		// Unbound before super removes the components the setters refer to.
		getPropertyBindings().unbind(comboBox);
		super.uninstallComponents();
	}

	@Override
	protected ItemListener createItemListener() {
		// Replaces the basic item listener with the selection blink listener.
		return new PopupBlinkListener();
	}

	/**
	 * Draws nothing itself; for a non-editable box the layout manager stretches the arrow button
	 * over the whole inner area.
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
		// The button gets this UI, the box, and the basic UI's renderer pane and list.
		return new DarkComboBoxButton(this, comboBox, currentValuePane, listBox);
	}

	@Override
	protected ComboBoxEditor createEditor() {
		return new DarkComboBoxEditor();
	}

	@Override
	protected FocusListener createFocusListener() {
		// Delegates to the basic listener, then repaints the arrow button so its look follows the
		// focus.
		final FocusListener basicListener = super.createFocusListener();
		return new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				basicListener.focusGained(e);
				if (arrowButton != null) {
					arrowButton.repaint();
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				basicListener.focusLost(e);
				if (arrowButton != null) {
					arrowButton.repaint();
				}
			}
		};
	}

	@Override
	protected KeyListener createKeyListener() {
		// Wraps the basic key handler so type-to-select also moves the open popup's list.
		return new ListAdvancingKeySelectionManager(super.createKeyListener());
	}

	@Override
	protected void installKeyboardActions() {
		super.installKeyboardActions();

		// The new UIResource map replaces the basic UI's action map, so only the names put here
		// find an action afterwards.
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

	/**
	 * Created in installListeners and removed from the box in uninstallListeners.
	 */
	private EditorDelegate editorDelegate;

	/**
	 * The opaque value from before installUI forced the box transparent; uninstallUI puts it back.
	 */
	private boolean wasOpaque;

	/**
	 * Exposes the basic UI's protected popup to the static acceptPopupSelection.
	 */
	public ComboPopup getPopup() {
		return popup;
	}

	@Override
	protected LayoutManager createLayoutManager() {
		return new DarkComboBoxLayoutManager(this.comboBox);
	}

	/**
	 * Size of the renderer for a null value at index -1; cleared when the placeholder or label
	 * function changes.
	 */
	Dimension cachedDisplaySize;

	/**
	 * True while the placeholder client property holds a non-empty string.
	 */
	boolean hasPlaceholder;

	/**
	 * Recomputes only when dirty, then clears the flag so later calls reuse the cache until
	 * invalidateLayout or a relayout binding sets it again.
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

		// A new Dimension is returned so callers cannot change the cached size.
		return new Dimension(cachedMinimumSize);
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		updateSizes(c);

		return new Dimension(preferredSize);
	}

	@Override
	protected Dimension getDisplaySize() {
		// With a placeholder, the width is at least the placeholder's: items 80 wide and a
		// placeholder 120 wide give 120. The height is left as it is.
		final Dimension s = super.getDisplaySize();

		if (hasPlaceholder) {
			if (cachedDisplaySize == null) {
				// Measured once for a null value at index -1, then reused until a setter clears
				// it.
				cachedDisplaySize = getSizeForComponent(comboBox.getRenderer()
						.getListCellRendererComponent(listBox, null, -1, false, false));
			}

			if (s.width < cachedDisplaySize.width) {
				s.width = cachedDisplaySize.width;
			}
		}

		return s;
	}

	/**
	 * Cached preferred size, kept alongside the basic UI's cachedMinimumSize by updateSizes.
	 */
	protected Dimension preferredSize = new Dimension(0, 0);

	/**
	 * Three cases share one ending. A non-editable box with a button adds the button layout's
	 * insets to the display size and uses at least the scaled row height. An editable box adds the
	 * button margin's height. Other boxes use the display size with insets alone. The border
	 * insets are added in every case. With a display of 60x16 and a row height of 24, the height
	 * becomes max(24, 16) = 24 plus the insets.
	 */
	protected Dimension computeSizeWithBorder(JComponent jc, boolean editable, boolean minimum) {
		Dimension size;

		// Here minimum is not consulted, so a non-editable box's minimum size equals its preferred
		// size.
		if (!editable && arrowButton != null) {
			int h = DpiScaler.scale(Theme.ROW_SIZE.height);
			Set styleClasses = StyleClassUtils.getStyleClasses(comboBox);

			boolean barButton = styleClasses.contains(StyleClass.BUTTON_BAR);
			boolean last = styleClasses.contains(StyleClass.LAST);

			Insets insets;

			if (barButton) {
				insets = new Insets(
						DarkComboBoxButton.barLayout.borderInsets.top + DarkComboBoxButton.barLayout.contentInsets.top,
						DarkComboBoxButton.barLayout.borderInsets.left + DarkComboBoxButton.barLayout.contentInsets.left,
						DarkComboBoxButton.barLayout.borderInsets.bottom + DarkComboBoxButton.barLayout.contentInsets.bottom,
						(last ? DarkComboBoxButton.barLastLayout.borderInsets : DarkComboBoxButton.barLayout.borderInsets).right +
								DarkComboBoxButton.barLayout.contentInsets.right +
								DarkComboBoxButton.barLayout.iconSize.width +
								DpiScaler.scale(DarkComboBoxUI.PADDING));
			} else {
				insets = new Insets(
						DarkComboBoxButton.defaultLayout.marginInsets.top + DarkComboBoxButton.defaultLayout.borderInsets.top + DarkComboBoxButton.defaultLayout.contentInsets.top,
						DarkComboBoxButton.defaultLayout.marginInsets.left + DarkComboBoxButton.defaultLayout.borderInsets.left + DarkComboBoxButton.defaultLayout.contentInsets.left,
						DarkComboBoxButton.defaultLayout.marginInsets.bottom + DarkComboBoxButton.defaultLayout.borderInsets.bottom + DarkComboBoxButton.defaultLayout.contentInsets.bottom,
						DarkComboBoxButton.defaultLayout.marginInsets.right + DarkComboBoxButton.defaultLayout.borderInsets.right + DarkComboBoxButton.defaultLayout.contentInsets.right
								+ DarkComboBoxButton.defaultLayout.iconSize.width + DpiScaler.scale(DarkComboBoxUI.PADDING));
			}

			size = getDisplaySize();
			size.width += insets.left + insets.right;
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
	 * For the minimum the display width is dropped, so only the insets and the button width
	 * remain.
	 */
	private Dimension computeSizeWithInsets(boolean mini) {
		Dimension size = getDisplaySize();
		if (mini) {
			size.width = 0;
		}

		Insets insets = getInsets();
		// A square button is as wide as the display is high.
		int buttonWidth = this.squareButton ? size.height :
				this.arrowButton.getPreferredSize().width;

		size.height += insets.top + insets.bottom;
		size.width += insets.left + insets.right + buttonWidth;
		return size;
	}

	/**
	 * Tells the editing listeners of an editable box's editor when Enter accepted the editor's text,
	 * typed or picked from the list, while the list was closed (the box's "comboBoxEdited" action);
	 * with the list open, typed text reaches them through the editor's commitEdit. Selection changes
	 * alone tell nothing: autocompletion changes the selection with each typed character. The editor
	 * is reached through its text field, since autocompletion wraps the box's editor.
	 */
	class EditorDelegate implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Reaches listeners only for an editable box whose editor is the dark text field.
			if ("comboBoxEdited".equals(e.getActionCommand()) && comboBox.isEditable()
					&& editor instanceof DarkCustomComboTextField) {
				((DarkCustomComboTextField) editor).editor.fireEditingStopped();
			}
		}
	}

	/**
	 * Blinks the popup's newly selected row; a selection made while the popup is hidden is
	 * ignored.
	 */
	class PopupBlinkListener implements ItemListener {
		long lastPopupTime = 0;

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() != ItemEvent.SELECTED || !popup.isVisible()) {
				return;
			}
			final long now = System.currentTimeMillis();

			// At most one blink per second: last 5000 and now 5800 ms returns; now 6001 ms blinks.
			if ((now - 1000) < lastPopupTime) {
				return;
			}

			lastPopupTime = now;

			final JList list = popup.getList();
			final Object ui = list.getUI();

			if (ui instanceof DarkXListUI) {
				final DarkXListUI listUI = (DarkXListUI) ui;
				final int selectedIndex = comboBox.getSelectedIndex();
				final ListModel dataModel = list.getModel();

				if (dataModel != null && selectedIndex >= 0) {
					final Object selectedValue = dataModel.getElementAt(selectedIndex);

					// Repaints the cell through the dark list UI's renderer painter for each state
					// that DarkUtils.blink passes in.
					DarkUtils.blink((b) -> listUI.paintRendererCell(selectedValue, selectedIndex, b));
				}
			}
		}
	}

	/**
	 * Hands the keys to the basic key handler, which selects the next item starting with a typed
	 * character, and moves the open popup's list selection along with it.
	 */
	class ListAdvancingKeySelectionManager implements KeyListener {
		private final KeyListener delegate;

		ListAdvancingKeySelectionManager(KeyListener delegate) {
			this.delegate = delegate;
		}

		@Override
		public void keyTyped(KeyEvent e) {
			delegate.keyTyped(e);
			// Read after the delegate has applied the typed character to the box's selection.
			final int index = comboBox.getSelectedIndex();
			if (comboBox.isPopupVisible() && index >= 0) {
				popup.getList().setSelectedIndex(index);
				popup.getList().ensureIndexIsVisible(index);
			}
		}

		@Override
		public void keyPressed(KeyEvent e) {
			delegate.keyPressed(e);
		}

		@Override
		public void keyReleased(KeyEvent e) {
			delegate.keyReleased(e);
		}
	}

	/**
	 * Editor for editable boxes. It keeps the popup list and the combo box selection in step with the
	 * typed text and notifies its editing listeners when editing ends.
	 */
	final class DarkComboBoxEditor extends BasicComboBoxEditor implements EditableEditor,
			DocumentListener, javax.swing.plaf.UIResource {

		/**
		 * Gives the nested layout and editor code one name for the enclosing UI.
		 */
		final DarkComboBoxUI owner = DarkComboBoxUI.this;

		/**
		 * Holds the CellEditingListeners; changeEvent is created on first use and then shared by
		 * every notification.
		 */
		protected transient EventListenerList listenerList = new EventListenerList();
		protected transient ChangeEvent changeEvent = null;
		/**
		 * Set around setSelectedItem in syncSelectionWithText; setText and commitEdit check it, so
		 * the box's echo of that selection is ignored.
		 */
		transient boolean updatingSelection;

		@Override
		protected JTextField createEditorComponent() {
			// Called by the super constructor, before the fields above are set.
			final DarkCustomComboTextField textField = new DarkCustomComboTextField(DarkComboBoxUI.this, this);

			// The editor itself is the focus and document listener, so focus changes repaint the
			// arrow button and each text change syncs the selection.
			textField.addFocusListener(this);
			textField.getDocument().addDocumentListener(this);
			textField.setColumns(20);

			return textField;
		}

		@Override
		public void focusGained(FocusEvent e) {
			if (owner.arrowButton != null) {
				owner.arrowButton.repaint();
			}
		}

		@Override
		public void focusLost(FocusEvent e) {
			if (owner.arrowButton != null) {
				owner.arrowButton.repaint();
			}
		}

		@Override
		public void changedUpdate(DocumentEvent documentEvent) {
			syncSelectionWithText();
		}

		@Override
		public void insertUpdate(DocumentEvent documentEvent) {
			syncSelectionWithText();
		}

		@Override
		public void removeUpdate(DocumentEvent documentEvent) {
			syncSelectionWithText();
		}

		/**
		 * An open popup selects the first item whose toString equals the text exactly, or clears
		 * the list selection if none matches. Text "Blue" with items [Red, Blue] selects index 1.
		 */
		private void syncSelectionWithText() {
			final String text = editor.getText();

			if (owner.popup.isVisible()) {
				ListModel model = owner.listBox.getModel();
				int cnt = model.getSize();

				for (int i = 0; i < cnt; i++) {
					final Object elementAt = model.getElementAt(i);
					if (elementAt != null) {
						final String objStr = elementAt.toString();
						if (objStr != null && objStr.equals(text)) {
							owner.popup.getList().setSelectedIndex(i);
							return;
						}
					}
				}

				owner.popup.getList().clearSelection();
			}

			// The typed text becomes the box's selected item, except under an
			// AutoCompleteDocument, while setText runs, or while a selection update is already
			// running.
			if (!(((DarkCustomComboTextField) editor).getDocument() instanceof AutoCompleteDocument) &&
					!((DarkCustomComboTextField) editor).settingText && !updatingSelection) {

				updatingSelection = true;
				owner.comboBox.setSelectedItem(text);
				updatingSelection = false;
			}
		}

		@Override
		public void addEditingListener(CellEditingListener listener) {
			// Stored in EventListenerList's class and listener pairs, which fireEditingStopped
			// walks.
			listenerList.add(CellEditingListener.class, listener);
		}

		@Override
		public void removeEditingListener(CellEditingListener listener) {
			listenerList.remove(CellEditingListener.class, listener);
		}

		@Override
		public CellEditingListener[] getEditingListeners() {
			return listenerList.getListeners(CellEditingListener.class);
		}

		/**
		 * Invoked when editing is finished. Unless the text is being set programmatically, an editable combo box
		 * receives a "comboBoxEdited" action, then the editing listeners are notified.
		 */
		public void commitEdit() {
			if (!updatingSelection && !((DarkCustomComboTextField) editor).settingText) {
				if (owner.comboBox.isEditable()) {
					// JComboBox.actionPerformed takes the editor's item as the box's selection.
					owner.comboBox.actionPerformed(new ActionEvent(owner.comboBox, 0,
							"comboBoxEdited"));
				}
				fireEditingStopped();
			}
		}

		protected void fireEditingStopped() {
			// Guaranteed to return a non-null array
			Object[] listeners = listenerList.getListenerList();
			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == CellEditingListener.class) {
					// Lazily create the event:
					if (changeEvent == null)
						changeEvent = new ChangeEvent(this);
					((CellEditingListener) listeners[i + 1]).editingStopped(changeEvent);
				}
			}
		}
	}

	/**
	 * Text field of DarkComboBoxEditor; it links back to the UI and the editor for key handling
	 * and selection sync.
	 */
	static class DarkCustomComboTextField extends JTextField {

		final DarkComboBoxUI owner;
		private final DarkComboBoxEditor editor;

		public DarkCustomComboTextField(DarkComboBoxUI ui, DarkComboBoxEditor editor) {
			super();

			this.owner = ui;
			this.editor = editor;

			// The prompt is read from the renderer's fallback text once, at construction; the
			// placeholder setter updates it later through PromptSupport.setPrompt.
			String placeholder = null;
			final ListCellRenderer renderer = ui.comboBox.getRenderer();
			if (renderer instanceof DarkComboBoxRenderer) {
				placeholder = ((DarkComboBoxRenderer) renderer).getFallbackText();
			}

			PromptSupport.init(placeholder, null, null, this);

			final InputMap inputMap = this.getInputMap();

			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), ui.selectNextAction);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), ui.selectNextAction);

			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), ui.selectPreviousAction);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), ui.selectPreviousAction);

			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), ui.homeAction);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), ui.endAction);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), ui.pageUpAction);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), ui.pageDownAction);

			// JTextField's accept action, fetched before the Enter entry below is replaced, so the
			// closed-popup branch can still run it.
			final Action defaultEnterAction = this.getActionMap().get("notify-field-accept");

			inputMap.put(KeyStroke.getKeyStroke("ENTER"), new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Popup open: accept the list row and select all the text so the next typing
					// replaces it; when no row was taken, the typed text is committed instead.
					if (owner.popup.isVisible()) {
						final boolean selected = DarkComboBoxUI.acceptPopupSelection(owner.comboBox, e);
						if (owner.editor instanceof DarkCustomComboTextField) {
							((DarkCustomComboTextField) owner.editor).selectAll();
						}

						if (!selected) {
							DarkCustomComboTextField.this.editor.commitEdit();
						}
					} else {
						// Popup closed: run the field's accept action, and if the text stayed the
						// same, pass Enter to the window's binding.
						final String beforeText = ((DarkCustomComboTextField) owner.editor).getText();

						defaultEnterAction.actionPerformed(e);

						final String afterText = ((DarkCustomComboTextField) owner.editor).getText();

						if (Objects.equals(beforeText, afterText)) {
							DarkComboBoxUI.dispatchEnterKey(owner.comboBox, e);
						}
					}
				}
			});
		}

		/**
		 * True only while super.setText runs, so document events from code skip
		 * syncSelectionWithText's selection push and commitEdit.
		 */
		boolean settingText;

		@Override
		public void setText(String s) {
			// Equal text or a running selection update returns at once, which spares a document
			// event and stops the selection echo from looping.
			if (getText().equals(s) || editor.updatingSelection) {
				return;
			}

			settingText = true;
			super.setText(s);
			settingText = false;
		}
	}

	/**
	 * Tied to one box; checkContainer throws an AWTError for any other container.
	 */
	class DarkComboBoxLayoutManager extends ComboBoxLayoutManager implements LayoutManager2 {
		final DarkComboBoxUI owner = DarkComboBoxUI.this;

		private final Container container;

		DarkComboBoxLayoutManager(Container parent) {
			this.container = parent;
		}

		@Override
		public void layoutContainer(Container parent) {
			checkContainer(parent);
			// A non-editable box fills its inner area with the arrow button: a 200x30 box with
			// insets of 2 gives a button at (2, 2), 196x26.
			if (owner.arrowButton != null && !owner.comboBox.isEditable()) {
				Insets insets = owner.comboBox.getInsets();
				int width = owner.comboBox.getWidth();
				int height = owner.comboBox.getHeight();
				owner.arrowButton.setBounds(insets.left, insets.top, width - (insets.left + insets.right),
						height - (insets.top + insets.bottom));
				return;
			}

			JComboBox cb = (JComboBox) parent;
			int width = cb.getWidth();
			int height = cb.getHeight();
			Insets insets = owner.getInsets();
			int buttonHeight = height;

			// The editable button is 7 scaled pixels plus arrowInsets on both sides; the
			// INSETS_TOP_1 parts are not scaled.
			int buttonWidth = DpiScaler.scale(7);
			Insets arrowInsets = new Insets(
					DpiScaler.scale(Theme.INSETS_2.top) + Theme.INSETS_TOP_1.top + DpiScaler.scale(Theme.INSETS_2_8.top),
					DpiScaler.scale(Theme.INSETS_2.left) + Theme.INSETS_TOP_1.left + DpiScaler.scale(Theme.INSETS_2_8.left),
					DpiScaler.scale(Theme.INSETS_2.bottom) + Theme.INSETS_TOP_1.bottom + DpiScaler.scale(Theme.INSETS_2_8.bottom),
					DpiScaler.scale(Theme.INSETS_2.right) + Theme.INSETS_TOP_1.right + DpiScaler.scale(Theme.INSETS_2_8.right));

			buttonWidth = arrowInsets.left + buttonWidth + arrowInsets.right;
			if (owner.arrowButton != null) {
				// Right-aligned inside the basic insets; buttonHeight equals the height, so the y
				// offset is insets.top.
				owner.arrowButton.setBounds(width - (insets.right + buttonWidth),
						insets.top + (height - buttonHeight) / 2, buttonWidth, buttonHeight);
			}
			if (owner.editor != null) {
				// The editor fills the basic current-value rectangle, widened by 4 scaled pixels.
				Rectangle r = owner.rectangleForCurrentValue();
				r.width += DpiScaler.scale(4);
				owner.editor.setBounds(r);
			}
		}

		void checkContainer(Container target) {
			if (this.container != target) {
				throw new AWTError("DarkComboBoxLayout can't be shared");
			}
		}

		@Override
		public synchronized void invalidateLayout(Container containerx) {
			checkContainer(containerx);
			owner.isMinimumSizeDirty = true;

			if (DarkComboBoxUI.displaySizeDirtyField != null) {
				try {
					DarkComboBoxUI.displaySizeDirtyField.set(owner, true);
				} catch (IllegalAccessException e) {
					DarkComboBoxUI.LOG.warn("Could not access private field", e);
				}
			}
		}

		@Override
		public void addLayoutComponent(String name, Component comp) {
			// A component added or removed must sit in this box, since its parent is checked.
			invalidateLayout(comp.getParent());
		}

		@Override
		public void removeLayoutComponent(Component comp) {
			invalidateLayout(comp.getParent());
		}

		@Override
		public void addLayoutComponent(Component comp, Object constraints) {
			invalidateLayout(comp.getParent());
		}

		@Override
		public Dimension maximumLayoutSize(Container target) {
			checkContainer(target);
			return owner.comboBox.getMaximumSize();
		}

		@Override
		public float getLayoutAlignmentX(Container target) {
			// Centred on both axes for LayoutManager2 callers.
			return 0.5f;
		}

		@Override
		public float getLayoutAlignmentY(Container target) {
			return 0.5f;
		}
	}
}
