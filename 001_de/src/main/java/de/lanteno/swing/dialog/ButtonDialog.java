/*
 * Base class for dialogs whose content area comes from subclasses, with a bottom row of optional
 * OK, Apply, Cancel and Help buttons and an optional message line or area, all chosen by
 * ButtonType flags. The UI is built lazily on the first show(): buildUi creates the buttons, then
 * calls buildContent, then adds the message area and button panel, binds button enablement and
 * packs. Clicks route through onOk or onCancel to close, which records the DialogResult, hides the
 * window, notifies the ResultListener, stops the enablement bindings and disposes. For modal
 * dialogs, showDialog and showForResult block in setVisible(true) and read that result afterwards.
 */
package de.lanteno.swing.dialog;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;

import de.lanteno.apple.frameworks.appkit.NSColor;
import de.lanteno.apple.frameworks.appkit.NSWindow;
import de.lanteno.collect.ArrayUtils;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.Lifecycle;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.WindowUtils;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.ui.action.ContextMenuBuilder;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ButtonDialog<T> extends JDialog {

	/**
	 * Set once buildUi finishes; addComponent and setApplyText are rejected after that.
	 */
	protected boolean built = false;
	private JPanel buttonPanel;
	private MatteBorder separatorBorder;
	private JPanel contentPanel;
	/**
	 * Insertion-ordered set of the constructor flags; empty when null was passed.
	 */
	private Set<ButtonType> options;
	/**
	 * Null until a close path sets it, and reset to null before each showDialog or showForResult.
	 * It is package-private, so other classes in this package can reach it.
	 */
	DialogResult result;
	static Logger logger = LoggerFactory.getLogger(ButtonDialog.class.getName());
	protected JButton okButton;
	/**
	 * Captions are read at construction but used only when buildButtons creates the buttons.
	 */
	private String okText = SwingResources.getText("Actions.OK");
	/**
	 * Live binding from the enablement to the OK button's enabled state, kept so it can be stopped
	 * on close or when the enablement is replaced.
	 */
	private Lifecycle okBinding;

	protected JButton applyButton;
	private String applyText = SwingResources.getText("Actions.Apply");
	private Lifecycle applyBinding;

	protected JButton cancelButton;
	private String cancelText = SwingResources.getText("Actions.Cancel");

	private JTextComponent messageArea;
	/**
	 * Extra components for the button row, registered through addComponent before the UI is built.
	 */
	private List<ButtonEntry> buttons = new ArrayList<>();
	private ResultListener resultListener;
	private ButtonEnablement enablement;
	/**
	 * When true, buildUi skips pack() and the dialog keeps whatever size the caller gave it.
	 */
	private boolean manualSize = false;

	/**
	 * A new array on each call, so no caller can change another caller's defaults.
	 */
	private static ButtonType[] defaultOptions() {
		return new ButtonType[] { ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.RESIZABLE };
	}

	public ButtonDialog() {
		this(null, "", defaultOptions());
	}

	public ButtonDialog(Window parent) {
		this(parent, "", defaultOptions());
	}

	public ButtonDialog(Window parent, String title) {
		this(parent, title, defaultOptions());
	}

	public ButtonDialog(Window parent, String title, ButtonType... options) {
		this(parent, title, ModalityType.APPLICATION_MODAL, options);
	}

	public ButtonDialog(Window parent, String title, ModalityType modality) {
		this(parent, title, modality, defaultOptions());
	}

	/**
	 * The window disposes on close, and its content pane gets a "CloseDialog" context menu entry
	 * backed by CloseAction.
	 */
	public ButtonDialog(Window parent, String title, ModalityType modality, ButtonType... options) {
		super(parent, title, modality);
		this.options = options != null ? new LinkedHashSet<>(Arrays.asList(options))
				: Collections.emptySet();

		// Resizable only when RESIZABLE is among the flags, so explicit flags without it give a
		// fixed-size window.
		setResizable(ArrayUtils.anyMatch(options, Predicates.equalTo(ButtonType.RESIZABLE)));
		setBackground((Color) UIManager.get("control"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		logger.debug("new SimpleDialog flags={}", this.options);

		ContextMenuBuilder.forComponent((JComponent) getContentPane(), 1)
				.add("CloseDialog", new CloseAction(this)).install();
		WindowUtils.hidePopupsOnMove(this);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		NSWindow w = WindowUtils.getNSWindow(this);
		if (w != null) {
			// getRGBColorComponents drops alpha and returns red, green and blue, each from 0 to 1.
			float[] rgba = UIManager.getColor("control").getRGBColorComponents(null);
			w.setBackgroundColor(NSColor.colorWithDeviceRed_green_blue_alpha(rgba[0], rgba[1], rgba[2], 1));
		}
	}

	public ButtonDialog<T> setResultListener(ResultListener resultListener) {
		this.resultListener = resultListener;
		return this;
	}

	/**
	 * Stops the bindings of the previous enablement before switching. New bindings are made here
	 * only for buttons that already exist; otherwise buildUi makes them.
	 */
	public ButtonDialog<T> setButtonStates(ButtonEnablement buttonStates) {
		unbindEnablement();
		this.enablement = buttonStates;
		bindEnablement();
		return this;
	}

	private void unbindEnablement() {
		if (okBinding != null) {
			okBinding.stop();
			okBinding = null;
		}
		if (applyBinding != null) {
			applyBinding.stop();
			applyBinding = null;
		}
	}
	private void bindEnablement() {
		// The null check on okBinding keeps a second call from stacking a second binding on the
		// same button.
		if (okButton != null && okBinding == null) {
			okBinding = Bindings2.componentEnabledBinding(okButton, enablement.okEnabledProperty());
		}
		if (applyButton != null && applyBinding == null) {
			applyBinding = Bindings2.componentEnabledBinding(applyButton,
					enablement.applyEnabledProperty());
		}
	}

	public ButtonDialog<T> setManualSize(boolean manualSize) {
		this.manualSize = manualSize;
		return this;
	}

	/**
	 * Extra components must be registered before the first show. buildButtons places them after
	 * the built-in buttons, tags them by position, and then lets cstConsumer adjust the constraint
	 * if one was given.
	 */
	public void addComponent(JComponent component, ButtonPosition position,
			Consumer<CC> cstConsumer) {
		Preconditions.checkState(!built, "buttons can only be added before the UI has been built");
		Preconditions.checkNotNull(component);
		Preconditions.checkNotNull(position);
		buttons.add(new ButtonEntry(component, position, cstConsumer));
	}

	public void addComponent(JComponent component, ButtonPosition position) {
		addComponent(component, position, null);
	}

	// builds the UI lazily when the dialog is first shown
	protected void buildUi() {
		// A second call fails here; show() reaches this only through ensureBuilt, which checks
		// built first.
		Preconditions.checkState(!built, "UI already built");

		Container content = getContentPane();
		content.setLayout(new MigLayout("ins 0, fill, gap 0 0, hidemode 3"));
		// The message component must exist before buildButtons, because with SHORT_MESSAGE it is
		// placed in the button row there. MESSAGE_AREA wins when both flags are set.
		if (options.contains(ButtonType.MESSAGE_AREA)) {
			messageArea = TextComponents.newEmptySizedTextArea(0, 3);
			messageArea.setForeground(ThemeConstants.ORANGE);
		} else if (options.contains(ButtonType.SHORT_MESSAGE)) {
			messageArea = TextComponents.newReadOnlyField();
			messageArea.setForeground(ThemeConstants.ORANGE);
		}

		// build the ui
		buttonPanel = new JPanel();
		// Buttons are created before buildContent, so subclasses can reach okButton and the others
		// while they build their content.
		buildButtons(buttonPanel);
		addWindowListener(new DialogWindowListener(this));

		contentPanel = new JPanel();
		buildContent(contentPanel);

		// Content takes all spare space and ends its row; the message area and the button panel
		// each take a row below it.
		content.add(contentPanel, new CC().grow().push().wrap());

		if (options.contains(ButtonType.OK_BUTTON)) {
			// Makes Enter trigger OK anywhere in the dialog.
			SwingUtilities.getRootPane(content).setDefaultButton(okButton);
		}

		if (options.contains(ButtonType.MESSAGE_AREA)) {
			JScrollPane sp = new JScrollPane(messageArea);
			sp.setBorder(null);
			sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

			content.add(sp, "growx, gaptop 5, gapbottom 5," + "gapleft 10, wrap");
		}

		// The button panel, and the separator line above it, are added only when the row has
		// something to show; a dialog flagged only RESIZABLE has neither.
		if (options.contains(ButtonType.OK_BUTTON) || options.contains(ButtonType.APPLY_BUTTON)
				|| options.contains(ButtonType.CANCEL_BUTTON)
				|| options.contains(ButtonType.HELP_BUTTON)
				|| options.contains(ButtonType.SHORT_MESSAGE) || !buttons.isEmpty()) {
			separatorBorder = BorderFactory.createMatteBorder(0, 0, 1, 0,
					DarkLookAndFeel.darkBackground);
			contentPanel.setBorder(separatorBorder);
			content.add(buttonPanel, "grow x");
		}

		// An enablement set before the build could not bind to buttons that did not exist yet, so
		// it is bound now.
		if (enablement != null) {
			bindEnablement();
		}

		if (!manualSize) {
			pack();
		}

		// default positioning
		Window owner = getOwner();
		// Without an owner the dialog keeps its default location.
		if (owner != null) {
			setLocationRelativeTo(owner);
		}

		built = true;
	}

	/**
	 * Has no effect before the build. Hiding the panel also removes the separator line above it,
	 * and showing it restores the line if one was created.
	 */
	public final void setButtonPanelVisible(boolean visible) {
		if (buttonPanel != null) {
			buttonPanel.setVisible(visible);

			if (visible) {
				if (separatorBorder != null) {
					contentPanel.setBorder(separatorBorder);
				}
			} else {
				contentPanel.setBorder(BorderFactory.createEmptyBorder());
			}
		}
	}

	/**
	 * Also updates a button that already exists, so it works both before and after the build.
	 */
	public final void setCancelText(String cancelText) {
		this.cancelText = cancelText;
		if (cancelButton != null) {
			cancelButton.setText(cancelText);
		}
	}

	/**
	 * Before the build there is no button yet, so the call does nothing.
	 */
	public final void setCancelVisible(boolean visible) {
		if (cancelButton != null) {
			cancelButton.setVisible(visible);
		}
	}

	private void checkNotBuilt() {
		if (built) {
			throw new IllegalStateException("UI already built");
		}
	}
	public final void setOkText(String okText) {
		this.okText = okText;
		if (okButton != null) {
			okButton.setText(okText);
		}
	}

	public final void setOkVisible(boolean visible) {
		if (okButton != null) {
			okButton.setVisible(visible);
		}
	}

	/**
	 * Unlike the OK and Cancel text, the Apply text can only be set before the build and throws
	 * IllegalStateException afterwards.
	 */
	public final void setApplyText(String applyText) {
		checkNotBuilt();
		this.applyText = applyText;
	}

	protected abstract void buildContent(Container content);

	/**
	 * Subclasses override this to supply the value that showForResult returns after OK; the
	 * default is null.
	 */
	protected T resultValue() {
		return null;
	}

	/**
	 * The order of adding sets the default sequence, and tags such as "ok" and "cancel" let
	 * MigLayout arrange the buttons in its platform button order.
	 */
	protected void buildButtons(Container buttonPanel) {
		buttonPanel.setLayout(new MigLayout("nogrid, insets 5 10 5 10, fillx, hidemode 3"));

		if (options.contains(ButtonType.HELP_BUTTON)) {
			JButton btnHelp = new JButton(SwingResources.getIcon(IconName.QUESTION_CIRCLE.onHoverStart(),
					Size.LARGE, ThemeConstants.LIGHT_GRAY));
			StyleClasses.addStyleClasses(btnHelp, StyleClass.BUTTON_NO_INSETS, StyleClass.NAKED);
			btnHelp.setName("help");
			btnHelp.addActionListener(event -> onHelp());
			buttonPanel.add(btnHelp, new CC().tag("help"));
		}

		if (options.contains(ButtonType.CANCEL_BUTTON)) {
			cancelButton = new JButton(cancelText);
			cancelButton.setName("cancel");
			cancelButton.addActionListener(event -> onCancel());
			buttonPanel.add(cancelButton, new CC().tag("cancel"));
		}

		if (options.contains(ButtonType.APPLY_BUTTON)) {
			applyButton = new JButton(applyText);
			applyButton.setName("apply");
			applyButton.addActionListener(event -> onApply());
			buttonPanel.add(applyButton, new CC().tag("apply"));
		}

		if (options.contains(ButtonType.OK_BUTTON)) {
			okButton = new JButton(okText);
			okButton.setName("ok");
			okButton.addActionListener(event -> {
				// Taking focus first makes any focused field lose focus before onOk runs, so its
				// focus-lost handling is done by then.
				okButton.requestFocusInWindow();
				onOk();
			});
			buttonPanel.add(okButton, new CC().tag("ok"));
		}

		if (options.contains(ButtonType.SHORT_MESSAGE)) {
			messageArea.setName("ok");
			// At least 315 wide, left-aligned, and growing to fill the rest of the row.
			buttonPanel.add(messageArea, new CC().tag("other").minWidth("315").alignX("left").growX());
		}

		for (ButtonEntry button : buttons) {
			CC cc = new CC();
			if (button.position == ButtonPosition.RIGHT) {
				cc.tag("right");
			} else if (button.position == ButtonPosition.LEFT) {
				cc.tag("left");
			}
			if (button.layout != null) {
				button.layout.accept(cc);
			}
			buttonPanel.add(button.component, cc);
		}
	}

	/**
	 * Only logs by default; subclasses override it to act.
	 */
	protected void onHelp() {
		logger.debug("Help button pressed");
	}

	protected void onCancel() {
		logger.debug("Cancel button pressed");
		cancel();
	}

	public final void cancel() {
		close(DialogResult.CANCELLED);
	}

	protected void onOk() {
		logger.debug("OK button pressed");
		confirm();
	}

	protected void onApply() {
		logger.debug("Apply button pressed");
	}

	public final void confirm() {
		close(DialogResult.OK);
	}

	/**
	 * The result is stored before hiding, so it is in place when a blocked setVisible(true)
	 * returns. The listener runs while the dialog is hidden but not yet disposed, and the bindings
	 * stop before dispose.
	 */
	private void close(DialogResult value) {
		setResult(value);
		setVisible(false);
		if (resultListener != null) {
			resultListener.onResult(value);
		}
		unbindEnablement();
		dispose();
	}

	private void setResult(DialogResult result) {
		this.result = result;
	}

	public DialogResult getResult() {
		return result;
	}

	/**
	 * Throws when the dialog has no OK button or the UI is not built yet.
	 */
	public final void setOkEnabled(boolean enabled) {
		if (okButton != null) {
			okButton.setEnabled(enabled);
		} else {
			throw new IllegalStateException("no ok button configured");
		}
	}

	public final void setApplyEnabled(boolean enabled) {
		if (applyButton != null) {
			applyButton.setEnabled(enabled);
		} else {
			throw new IllegalStateException("no apply button configured");
		}
	}

	public final void setCancelEnabled(boolean enabled) {
		if (cancelButton != null) {
			cancelButton.setEnabled(enabled);
		} else {
			throw new IllegalStateException("no cancel button configured");
		}
	}

	public final void clearMessage() {
		setMessage("");
	}

	/**
	 * Requires MESSAGE_AREA or SHORT_MESSAGE. The caret moves to 0 so a long message shows from
	 * its start.
	 */
	public void setMessage(String message) {
		if (options.contains(ButtonType.MESSAGE_AREA) || options.contains(ButtonType.SHORT_MESSAGE)) {
			messageArea.setText(message);
			messageArea.setCaretPosition(0);
		} else {
			throw new IllegalStateException("Dialog not configured with message area");
		}
	}

	/**
	 * Blocks until the modal dialog is hidden and returns how it closed, or null when no close
	 * path recorded a result. Modeless dialogs are rejected because their setVisible(true) returns
	 * at once.
	 */
	public DialogResult showDialog() {
		setResult(null);
		Preconditions.checkState(!this.getModalityType().equals(ModalityType.MODELESS),
				"only allowed for modal dialogs");
		setVisible(true);
		return result;
	}

	public T showForResult() {
		setResult(null);
		Preconditions.checkState(!(this.getModalityType().equals(ModalityType.MODELESS)),
				"only allowed for modal dialogs");
		setVisible(true);
		// Any result other than OK, null included, gives null; otherwise the subclass value is
		// returned.
		if (DialogResult.OK != result) {
			return null;
		} else {
			return resultValue();
		}
	}

	/**
	 * Subclasses return false to skip showing; show() then neither builds nor displays, and the
	 * modal show methods return at once with a null result.
	 */
	protected boolean shouldShow() {
		return true;
	}

	protected void onWindowOpened(WindowEvent e) {

	}

	protected void onWindowClosing(WindowEvent e) {

	}

	// setVisible(true) shows the window through show(), so callers of either form get these steps.
	@Override
	public void show() {
		if (getModalityType() != ModalityType.MODELESS) {
			// resets the shared tooltip manager before a modal dialog is shown
			ToolTipManager ttm = ToolTipManager.sharedInstance();
			ttm.setEnabled(false);
			ttm.setEnabled(true);
		}

		if (shouldShow()) {
			// The build happens right before the first display, so setters called between
			// construction and showing still take effect.
			ensureBuilt();
			super.show();
		}
	}

	private void ensureBuilt() {
		if (!built) {
			buildUi();
		}
	}

}
