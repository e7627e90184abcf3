/*
 * Asks the user, in an application-modal and resizable dialog, whether to install an offered
 * update, showing the new and running versions plus release notes rendered as XHTML. The outcome
 * is stored in action: onInstall sets INSTALL, the extra left-hand button sets SKIP_VERSION, and
 * every other way of closing leaves it null; getResult returns it. Building the release notes pane
 * overrides a global UIManager selection colour. The constructor captures the previous value
 * first, and dispose restores it.
 */
package de.lanteno.mediatool.update;

import de.lanteno.app.desktop.Application;
import de.lanteno.keys.bindings.KeyBindings;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.BaseDialog;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.Sizes;
import de.lanteno.swing.dialog.ButtonPosition;
import de.lanteno.swing.dialog.DialogOption;
import de.lanteno.swing.scaling.ScaleUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.simple.extend.XhtmlNamespaceHandler;
import org.xhtmlrenderer.swing.LinkListener;
import org.xhtmlrenderer.swing.SelectionHighlighter;

public class UpdateAvailableDialog extends BaseDialog {

    /**
     * Package-visible so that LinkOpener can log through it.
     */
    static final Logger log = LoggerFactory.getLogger(UpdateAvailableDialog.class);

    private final Application appInfo;
    private final UpdateInfo updateInfo;
    /**
     * Read in the constructor, before addContent can build the notes pane and overwrite the global
     * entry.
     */
    private final Object selectionBackground;

    /**
     * Stays null unless the install or skip path runs, so null means the dialog was closed some
     * other way, such as remind me later.
     */
    private UpdateAction action = null;

    UpdateAvailableDialog(Window parent, Application appInfo, UpdateInfo updateInfo) {

        super(parent, Resources.getMessage("UpdateDialog.Update.Title"), Dialog.ModalityType.APPLICATION_MODAL,
                DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON, DialogOption.RESIZABLE);

        this.appInfo = appInfo;
        this.updateInfo = updateInfo;

        int w = Sizes.dialogWidth(11);
        setMinimumSize(new Dimension(w, ScaleUtils.scale(500)));
        setSize(w, ScaleUtils.scale(700));

        setOkButtonText(Resources.getMessage("UpdateDialog.Update.Actions.Install"));
        setCancelButtonText(Resources.getMessage("UpdateDialog.Update.Actions.RemindMeLater"));

        JButton skipButton = new JButton(Resources.getMessage("UpdateDialog.Update.Actions.Skip"));
        skipButton.setName("ok");
        skipButton.addActionListener(e -> {
            defaultFocusComponent.requestFocusInWindow();
            this.action = UpdateAction.SKIP_VERSION;
            // The action is set before the dialog closes, so it is already in place when the
            // result is read.
            closeDialog();
        });
        addButton(skipButton, ButtonPosition.LEFT);

        this.selectionBackground = UIManager.get("TextArea.selectionBackground");
    }

    @Override
    protected void addContent(JPanel content) {

        JLabel headline = new JLabel(Resources.getMessage("UpdateDialog.Update.Content.Headline"));
        headline.setFont(ButtonFonts.headlineFont);
        // Every row skips the first three cells and spans eight, so all the text lines up in the
        // same column.
        content.add(headline, "skip 3, span 8, growx, gapbottom " + ScaleUtils.scale(10));


        // The first argument is the offered short version and the second is the running version.
        content.add(new JLabel(Resources.getFormatted("UpdateDialog.Update.Content.Text", this.updateInfo.getShortVersion().toShortString(), this.appInfo.getVersion().getVersionString())),
                "newline, skip 3, span 8, growx");

        JLabel releaseNotesText = new JLabel(Resources.getMessage("UpdateDialog.Update.Content.ReleaseNotes"));
        releaseNotesText.setFont(ButtonFonts.defaultFont.deriveFont(Font.BOLD));
        content.add(releaseNotesText,
                "newline, skip 3, span 8, growx");

        content.add(createReleaseNotesPane(),
                "newline, skip 3, span 8, growx, growy, pushy");
    }

    protected JComponent createReleaseNotesPane() {

        XHTMLPanel notes = new XHTMLPanel();

        // Scales the rendered font the same way the rest of the UI is scaled.
        notes.setFontScalingFactor(ScaleUtils.scale(1f));

        // replace the default link handling so links open in the system browser
        for (Object mouseListener : notes.getMouseTrackingListeners()) {
            if (mouseListener instanceof LinkListener) {
                log.debug("Removing default link listener {}", mouseListener);
                notes.removeMouseTrackingListener((LinkListener) mouseListener);
            }
        }
        notes.addMouseTrackingListener(new LinkOpener(this));

        try {
            // Any exception while loading the linked notes falls back to a fixed page with a short
            // message.
            notes.setDocument(this.updateInfo.getReleaseNotesLink());
        }
        catch (Exception e) {

            log.warn("Error loading release notes", e);

            String defaultHtml = "<html>" +
                    "<body style=\"padding: 1em; " +
                    "           margin: 0; " +
                    "           font-family: sans-serif; " +
                    "           font-size: 13px; " +
                    "           line-height: 130%;\">" +
                    "Release notes unavailable" +
                    "</body></html>";
            notes.setDocumentFromString(defaultHtml, "", new XhtmlNamespaceHandler());
        }
        // Called after whichever document was set, so the larger font applies to the page actually
        // shown.
        notes.incrementFontSize();

        // selection color for the highlighter; the previous value is restored in dispose()
        UIManager.put("TextArea.selectionBackground", new Color(0x3390FF));

        // Lets the user select text in the notes; the selection uses the colour put into UIManager
        // just above.
        SelectionHighlighter selectionHighlighter = new SelectionHighlighter();
        selectionHighlighter.install(notes);

        SelectionHighlighter.CopyAction copyAction = new SelectionHighlighter.CopyAction();
        copyAction.install(selectionHighlighter);

        // Binds the copy action to the component's "Copy" key binding, so selected text can be
        // copied from the keyboard.
        KeyBindings.forComponent(notes).bind("Copy", copyAction).install();

        FSScrollPane scrollPane = new FSScrollPane(notes);

        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // With horizontal scrolling off, the notes have to fit the pane's width, and only vertical
        // scrolling is offered.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        return scrollPane;
    }

    @Override
    protected void onInstall() {

        // Recorded before delegating to the base class, so the result is already INSTALL whatever
        // that call does next.
        this.action = UpdateAction.INSTALL;

        super.onInstall();
    }

    protected UpdateAction getAction() {
        return this.action;
    }

    @Override
    public void dispose() {

        // Puts back the selection colour captured in the constructor, undoing the global change
        // made by createReleaseNotesPane.
        UIManager.put("TextArea.selectionBackground", this.selectionBackground);

        super.dispose();
    }

    @Override
    protected Object getResult() {
        return getAction();
    }
}
