/*
 * Shows a modeless download dialog with a headline, a status label and a progress bar, offering a
 * cancel option. Callers push progress as a fraction through setProgress. The value is kept in a
 * field, so it shows whether it arrives before or after addContent builds the bar. The headline
 * text comes from a resource key built from the prefix passed to the constructor.
 */
package de.lanteno.mediatool.update;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.dialog.DialogOption;
import de.lanteno.swing.scaling.ScaleUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadProgressDialog extends UpdateBaseDialog<UpdateAction> {

    private static final Logger log = LoggerFactory.getLogger(DownloadProgressDialog.class);

    private final String resourcePrefix;
    /**
     * Fraction of the download done, expected in 0..1. A value of 0.42 becomes bar value 42
     * because of the cast after multiplying by 100, and 0.999 truncates to 99.
     */
    private float progress = 0;
    private JProgressBar progressBar;
    private JLabel statusLabel;

    DownloadProgressDialog(Window parent, String resourcePrefix) {

        super(parent, Resources.getMessage("UpdateDialog.Update.Title"), Dialog.ModalityType.MODELESS, DialogOption.CANCEL_BUTTON);

        this.resourcePrefix = resourcePrefix;

        int w = getDefaultWidth();
        setMinimumSize(new Dimension(w, ScaleUtils.scale(150)));
        setSize(w, ScaleUtils.scale(150));
    }

    @Override
    protected void addContent(JPanel content) {

        // With prefix "P", the key read is "P.Content.Headline".
        JLabel headline = new JLabel(Resources.getMessage(this.resourcePrefix + ".Content.Headline"));
        headline.setFont(ButtonFonts.headlineFont);
        content.add(headline, "span, growx, split, gapbottom " + ScaleUtils.scale(5));

        statusLabel = new JLabel();
        content.add(statusLabel, "gapleft " + ScaleUtils.scale(10));

        progressBar = new JProgressBar(0, 100);
        // Applies any progress that was set before the content was built.
        progressBar.setValue((int) (progress * 100));
        progressBar.setStringPainted(false);
        content.add(progressBar, "newline, span, growx, pushy, ay top");
    }

    /**
     * Passing null as the status clears the status label.
     */
    void setProgress(float progress) {
        setProgress(progress, null);
    }

    void setProgress(float progress, @Nullable String status) {

        this.progress = progress;

        // The bar and label stay null until addContent has run; the stored progress is applied at
        // that point instead.
        if (progressBar != null) {
            progressBar.setValue((int) (this.progress * 100));
        }

        if (statusLabel != null) {
            // A null status empties the label rather than keeping the previous text.
            statusLabel.setText(status != null ? status : "");
        }
    }
}
