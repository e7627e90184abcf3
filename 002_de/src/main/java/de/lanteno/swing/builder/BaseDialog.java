/*
 * Abstract JDialog that builds its UI lazily, on the first setVisible(true): buildUi asks the
 * subclass's layoutContent for the content, adds an optional message area, and fills a MigLayout
 * button bar from the DialogOption flags and from components added through addButton. The standard
 * buttons call the overridable onOk, onCancel, onApply and onHelp hooks. ok() and cancel() go
 * through close, which stores the DialogResult, hides the window, notifies the ResultCallback,
 * disposes the enablement bindings and disposes the dialog. showAndGetResult and showAndGetValue
 * rely on modal setVisible blocking until that close. Button texts and extra buttons must be set
 * before the first show.
 */
package de.lanteno.swing.builder;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import de.lanteno.apple.frameworks.appkit.NSColor;
import de.lanteno.apple.frameworks.appkit.NSWindow;
import de.lanteno.collect.ArrayUtils;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.Lifecycle;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.WindowUtils;
import de.lanteno.swing.text.TextComponents;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Summary:</b><br>
 * Base class for dialogs. Subclasses provide the content by implementing layoutContent(); the
 * button bar and the optional message area are built from the given options.
 */
public abstract class BaseDialog<T> extends JDialog {

  /**
   * Set to true only as the last step of buildUi; the text setters, addButton and the setters of
   * SuppliedDialog check it and refuse changes afterwards.
   */
  protected boolean built = false;

  /**
   * Insertion-ordered copy of the constructor options, or an empty set when the options array is
   * null; buildUi and addButtons read it.
   */
  private Set<DialogOption> flags;

  /**
   * Null until the dialog closes; package-private so that CloseListener can fill in WINDOW_CLOSED
   * when close() did not set a value.
   */
  DialogResult result;

  /**
   * Shared with CloseAction and CloseListener, which log through it.
   */
  static Logger LOG = LoggerFactory.getLogger(BaseDialog.class.getName());

  /**
   * Stays null unless OK_BUTTON is set, and is only created inside addButtons during buildUi.
   */
  protected JButton okButton;

  private String okText = SwingResources.getText("Actions.OK");

  /**
   * Handle returned by Bindings2 that keeps the OK button's enabled state tied to the enablement;
   * it is disposed and cleared in unbindEnablement.
   */
  private Lifecycle okBinding;

  protected JButton applyButton;

  private String applyText = SwingResources.getText("Actions.Apply");

  private Lifecycle applyBinding;

  private JButton cancelButton;

  private String cancelText = SwingResources.getText("Actions.Cancel");

  private JTextComponent messageArea;

  /**
   * Extra bar components in the order they were added; addButtons splits them by alignment.
   */
  private List<ButtonEntry> buttonEntries = new ArrayList<ButtonEntry>();

  private ResultCallback resultCallback;

  private DialogEnablement enablement;

  /**
   * Builds a fresh array on every call, so each dialog gets its own copy: OK, Cancel, resizable.
   */
  private static DialogOption[] defaultFlags() {
    return new DialogOption[] {DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON, DialogOption.RESIZABLE};
  }

  public BaseDialog() {
    this(null, "", defaultFlags());
  }

  public BaseDialog(Window owner) {
    this(owner, "", defaultFlags());
  }

  public BaseDialog(Window owner, String title) {
    this(owner, title, defaultFlags());
  }

  /**
   * Without an explicit modality the dialog is APPLICATION_MODAL, which the showAndGet methods
   * need.
   */
  public BaseDialog(Window owner, String title, DialogOption... options) {
    this(owner, title, ModalityType.APPLICATION_MODAL, options);
  }

  public BaseDialog(Window owner, String title, ModalityType modalityType) {
    this(owner, title, modalityType, defaultFlags());
  }

  public BaseDialog(Window owner, String title, ModalityType modalityType, DialogOption... options) {
    super(owner, title, modalityType);

    this.flags = options != null ? new LinkedHashSet<>(Arrays.asList(options)) : Collections.emptySet();
    // Resizability comes only from the RESIZABLE flag, so passing just OK_BUTTON gives a
    // fixed-size dialog with no Cancel button.
    setResizable(ArrayUtils.anyMatch(options, Predicates.equalTo(DialogOption.RESIZABLE)));
    setBackground((Color) UIManager.get("control"));

    // Closing from the title bar disposes the dialog, and CloseListener then records
    // WINDOW_CLOSED.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // After logging, Cmd+W (META) and Escape are bound, while focus is anywhere in the content
    // pane, to CloseAction; it disposes the dialog without setting a result.
    LOG.debug("new SimpleDialog flags={}", flags);

    ((JComponent) getContentPane()).getActionMap().put("close-window", new CloseAction(this));
    ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.META_DOWN_MASK), "close-window");
    ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close-window");

    WindowUtils.hidePopupsOnMove(this);
  }

  @Override
  public void addNotify() {
    // The native window exists only once the peer has been created; its background is then set to
    // the same "control" color, fully opaque.
    super.addNotify();

    // WindowUtils may return null here, and in that case the native background is left alone.
    NSWindow window = WindowUtils.getNSWindow(this);
    if (window != null) {
      float[] rgbColorComponents = UIManager.getColor("control").getRGBColorComponents(null);
      window.setBackgroundColor(NSColor.colorWithDeviceRed_green_blue_alpha(rgbColorComponents[0],
          rgbColorComponents[1], rgbColorComponents[2], 1f));
    }
  }

  /**
   * Holds one callback; a later call replaces it. close() invokes it after hiding the dialog and
   * before disposing it.
   */
  public BaseDialog<T> setResultCallback(ResultCallback callback) {
    this.resultCallback = callback;
    return this;
  }

  /**
   * Old bindings are disposed first, so a button is never driven by two enablements at once.
   * Before the build the buttons are still null and nothing is bound; buildUi binds them later.
   */
  public BaseDialog<T> setEnablement(DialogEnablement enablement) {

    unbindEnablement();
    this.enablement = enablement;
    bindEnablement();

    return this;
  }

  private void unbindEnablement() {

    if (okBinding != null) {
      okBinding.dispose();
      okBinding = null;
    }
    if (applyBinding != null) {
      applyBinding.dispose();
      applyBinding = null;
    }
  }

  /**
   * Binds only buttons that already exist and are still unbound. Because of the null check, the
   * extra call from buildUi after an earlier setEnablement creates no duplicate bindings.
   */
  private void bindEnablement() {

    if (okButton != null && okBinding == null) {
      okBinding = Bindings2.componentEnabledBinding(okButton, enablement.okEnabledProperty());
    }
    if (applyButton != null && applyBinding == null) {
      applyBinding = Bindings2.componentEnabledBinding(applyButton, enablement.applyEnabledProperty());
    }
  }

  /**
   * Must be called before the first show. LEFT entries go before the stretching glue and RIGHT
   * entries after it. Non-null constraints are appended to the MigLayout constraints.
   */
  public void addButton(JComponent component, ButtonAlignment alignment, String constraints) {
    Preconditions.checkState(!built, "buttons can only be added before the UI has been built");
    Preconditions.checkNotNull(component);
    Preconditions.checkNotNull(alignment);
    buttonEntries.add(new ButtonEntry(component, alignment, constraints));
  }

  public void addButton(JComponent component, ButtonAlignment alignment) {
    addButton(component, alignment, null);
  }

  /**
   * Order matters here. The message area is created before addButtons because SHORT_MESSAGE puts
   * it into the button panel, and addButtons runs before setDefaultButton because okButton is
   * created there. MESSAGE_AREA wins when both message flags are set.
   */
  private void buildUi() {
    Preconditions.checkState(!built, "UI already built");

    Container contentPane = getContentPane();
    // Single column: the content, then the optional message scroll pane, then the button bar, each
    // on its own row.
    contentPane.setLayout(new MigLayout("ins 0, fill, gap 0 0"));

    if (flags.contains(DialogOption.MESSAGE_AREA)) {
      messageArea = TextComponents.createTextArea(0, 3);
      messageArea.setForeground(ThemeConstants.ORANGE);
    }
    else if (flags.contains(DialogOption.SHORT_MESSAGE)) {
      messageArea = TextComponents.createLabel();
      messageArea.setForeground(ThemeConstants.ORANGE);
    }

    JPanel buttonPanel = new JPanel();
    addButtons(buttonPanel);

    // Added here because buildUi runs only once, so the listener is registered a single time.
    addWindowListener(new CloseListener(this));

    JPanel contentPanel = new JPanel();
    layoutContent(contentPanel);

    // The content row takes all extra space when the dialog grows.
    contentPane.add(contentPanel, new CC().grow().push().wrap());

    if (flags.contains(DialogOption.OK_BUTTON)) {
      // Pressing Enter in the dialog then triggers the OK button.
      SwingUtilities.getRootPane(contentPane).setDefaultButton(okButton);
    }

    // transient message area
    if (flags.contains(DialogOption.MESSAGE_AREA)) {
      JScrollPane scrollPane = new JScrollPane(messageArea);
      scrollPane.setBorder(null);
      scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

      contentPane.add(scrollPane, "growx, gaptop 5, gapbottom 5,gapleft 10, wrap");
    }

    // The bar and the divider line under the content are added only when at least one button or
    // the short message exists; otherwise the panel built above is not shown.
    if (flags.contains(DialogOption.OK_BUTTON) //
        || flags.contains(DialogOption.APPLY_BUTTON) //
        || flags.contains(DialogOption.CANCEL_BUTTON) //
        || flags.contains(DialogOption.HELP_BUTTON) //
        || flags.contains(DialogOption.SHORT_MESSAGE) //
        || !buttonEntries.isEmpty()) {
      contentPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, DarkLookAndFeel.darkBackground));

      contentPane.add(buttonPanel, "grow x");
    }

    // Binds an enablement that was set before the buttons existed.
    if (enablement != null) {
      bindEnablement();
    }

    // Packs and centers only after every component is in place, so the size and position match the
    // final layout.
    pack();

    // center on owner
    Window owner = getOwner();
    if (owner != null) {
      setLocationRelativeTo(owner);
    }

    built = true;
  }

  /**
   * The text is read when addButtons creates the button, so changing it after the build would have
   * no effect; ensureNotBuilt throws instead.
   */
  public final void setCancelText(String cancelText) {
    ensureNotBuilt();
    this.cancelText = cancelText;
  }

  private void ensureNotBuilt() {
    if (built) {
      throw new IllegalStateException("UI already built");
    }
  }

  public final void setOkText(String okText) {
    ensureNotBuilt();
    this.okText = okText;
  }

  public final void setApplyText(String applyText) {
    ensureNotBuilt();
    this.applyText = applyText;
  }

  /**
   * Called once during buildUi with a fresh JPanel; the subclass sets its layout and adds the
   * components.
   */
  protected abstract void layoutContent(Container contentPane2);

  /**
   * Read by showAndGetValue only after an OK close; the default value is null.
   */
  protected T getResult() {
    return null;
  }

  /**
   * Order in the bar: LEFT entries, the glue, RIGHT entries, then Help, Cancel, Apply, OK and the
   * short message. The tags let MigLayout arrange the standard buttons by platform button order.
   */
  protected void addButtons(Container panel) {

    panel.setLayout(new MigLayout("insets 5 10 5 10, fillx"));

    Iterable<ButtonEntry> leftButtons = Iterables.filter(buttonEntries, input -> ButtonAlignment.LEFT == input.alignment);
    Iterable<ButtonEntry> rightButtons = Iterables.filter(buttonEntries, input -> ButtonAlignment.RIGHT == input.alignment);
    boolean anyLeftButtons = !Iterables.isEmpty(leftButtons);
    boolean anyRightButtons = !Iterables.isEmpty(rightButtons);

    for (ButtonEntry entry : leftButtons) {
      panel.add(entry.component, entry.constraints != null ? entry.constraints : "");
    }

    if (anyLeftButtons || anyRightButtons) {
      // gpx 1000 makes the glue take nearly all spare width, pushing the later items to the right
      // edge.
      panel.add(Box.createHorizontalGlue(), "growx, gpx 1000");
    }

    // the first of the standard buttons starts a new split cell
    boolean splitPending = true;
    // splitPending stays true after the RIGHT entries, so the first standard button still starts
    // its own split cell. With only Cancel and OK, Cancel gets the split and OK does not.
    if (anyRightButtons) {
      boolean first = true;
      for (ButtonEntry entry : rightButtons) {
        String constraints = first ? "align right, split" : "align right";
        if (entry.constraints != null) {
          constraints += ", " + entry.constraints;
        }
        panel.add(entry.component, constraints);
        first = false;
      }
    }

    if (flags.contains(DialogOption.HELP_BUTTON)) {
      JButton help = new JButton("Help");
      help.setName("help");

      help.addActionListener(actionEvent -> onHelp());

      CC cc = new CC().tag("help");
      if (splitPending) {
        cc = cc.split();
        splitPending = false;
      }

      panel.add(help, cc);
    }

    if (flags.contains(DialogOption.CANCEL_BUTTON)) {
      this.cancelButton = new JButton(cancelText);
      cancelButton.setName("cancel");
      cancelButton.addActionListener(ae -> onCancel());

      CC cc = new CC().tag("cancel");
      if (splitPending) {
        cc = cc.split();
        splitPending = false;
      }

      panel.add(cancelButton, cc);
    }

    if (flags.contains(DialogOption.APPLY_BUTTON)) {
      this.applyButton = new JButton(applyText);
      applyButton.setName("apply");
      applyButton.addActionListener(ae -> onApply());

      CC cc = new CC().tag("apply");
      if (splitPending) {
        cc = cc.split();
        splitPending = false;
      }

      panel.add(applyButton, cc);
    }

    if (flags.contains(DialogOption.OK_BUTTON)) {
      okButton = new JButton(okText);
      okButton.setName("ok");
      okButton.addActionListener(actionEvent -> {
        okButton.requestFocusInWindow();
        onOk();
      });

      CC cc = new CC().tag("ok");
      if (splitPending) {
        cc = cc.split();
        splitPending = false;
      }

      panel.add(okButton, cc);
    }

    if (flags.contains(DialogOption.SHORT_MESSAGE)) {
      messageArea.setName("ok");

      // Minimum width 315, left-aligned and growing horizontally; it starts a split only when no
      // standard button did.
      CC cc = new CC().tag("other").minWidth("315").alignX("left").growX();
      if (splitPending) {
        cc = cc.split();
      }
      panel.add(messageArea, cc);
    }
  }

  /**
   * Default only logs; subclasses override this to show help.
   */
  protected void onHelp() {
    LOG.debug("Help button pressed");
  }

  /**
   * Override point; a subclass can run its own steps and then call cancel() itself.
   */
  protected void onCancel() {

    LOG.debug("Cancel button pressed");

    cancel();
  }

  protected final void cancel() {
    close(DialogResult.CANCELLED);
  }

  /**
   * Subclasses can validate here and skip ok() to keep the dialog open.
   */
  public void onOk() {

    LOG.debug("OK button pressed");

    ok();
  }

  /**
   * Apply leaves the dialog open; by default it only logs.
   */
  protected void onApply() {
    LOG.debug("Apply button pressed");
  }

  public final void ok() {
    close(DialogResult.OK);
  }

  /**
   * The result is stored before hiding, because hiding ends the blocking setVisible(true) in
   * showAndGet*, which reads it right away. It is also stored before dispose, so that
   * CloseListener's windowClosed sees it and keeps it.
   */
  private void close(DialogResult result) {

    this.result = result;

    setVisible(false);
    if (resultCallback != null) {
      resultCallback.call(result);
    }

    unbindEnablement();

    dispose();
  }

  /**
   * The button exists only after the build, so calling this before the first show throws, just as
   * it does without OK_BUTTON.
   */
  public final void setOkEnabled(boolean okEnabled) {
    if (okButton != null) {
      okButton.setEnabled(okEnabled);
    } else {
      throw new IllegalStateException("no ok button configured");
    }
  }

  protected final void setApplyEnabled(boolean applyEnabled) {
    if (applyButton != null) {
      applyButton.setEnabled(applyEnabled);
    } else {
      throw new IllegalStateException("no apply button configured");
    }
  }

  protected final void setCancelEnabled(boolean cancelEnabled) {
    if (cancelButton != null) {
      cancelButton.setEnabled(cancelEnabled);
    } else {
      throw new IllegalStateException("no cancel button configured");
    }
  }

  public final void clearMessage() {
    setMessage("");
  }

  /**
   * messageArea is created in buildUi, so this needs the UI built as well as one of the two
   * message flags. Caret position 0 keeps long text scrolled to its start.
   */
  public void setMessage(String message) {

    if (!flags.contains(DialogOption.MESSAGE_AREA) && !flags.contains(DialogOption.SHORT_MESSAGE)) {
      throw new IllegalStateException("Dialog not configured with message area");
    }

    messageArea.setText(message);
    messageArea.setCaretPosition(0);
  }

  /**
   * Clears any earlier result first. It returns OK, CANCELLED or WINDOW_CLOSED, or null when
   * canShow vetoed the show and setVisible returned at once.
   */
  public DialogResult showAndGetResult() {

    result = null;

    Preconditions.checkState(!getModalityType().equals(ModalityType.MODELESS), "only allowed for modal dialogs");
    setVisible(true);
    return result;
  }

  /**
   * Shows the dialog and returns its value.
   *
   * @return The dialog value if it was closed with OK, otherwise null.
   */
  public T showAndGetValue() {

    result = null;

    Preconditions.checkState(!getModalityType().equals(ModalityType.MODELESS), "only allowed for modal dialogs");
    setVisible(true);

    // CANCELLED, WINDOW_CLOSED, or a show vetoed by canShow all return null, without calling
    // getResult.
    if (DialogResult.OK != result) {
      return null;
    }
    return getResult();
  }

  /**
   * Subclasses return false to keep the dialog from opening; the dialog is then never built or
   * shown.
   */
  protected boolean canShow() {
    return true;
  }

  /**
   * The first show builds the UI lazily. Hiding skips canShow and the build.
   */
  @Override
  public void setVisible(boolean visible) {

    if (visible) {
      if (canShow()) {
        ensureBuilt();
        super.setVisible(true);
      }

    } else {
      super.setVisible(false);
      return;
    }
  }

  private void ensureBuilt() {
    if (!built) {
      buildUi();
    }
  }

}
