/*
 * Tracks a task's progress and shows a dialog only if the task has not finished 300 ms after show
 * is called, so short tasks never show one. It starts in indeterminate mode with a spinner. The
 * first setMaximum swaps the spinner for a determinate bar, after which setProgress and increment
 * may be used. Reaching the maximum calls finish when auto-close is on.
 */
package de.lanteno.swing;

import com.google.common.base.Preconditions;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.layout.CC;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressDialog
{
    private static final int DELAY_MS = 300;
    private static final int CLOSE_DELAY_MS = 2000;
    String text = "";
    Container container;
    JLabel label;
    /**
     * Stays -1 until setMaximum; setProgress compares against it.
     */
    private int maximum = -1;
    private boolean done;
    boolean indeterminate = true;
    private boolean stringPainted = false;
    private boolean autoClose = true;
    JProgressBar spinner = ComponentUtils.createProgressBar(ProgressBarStyle.BARS);
    JProgressBar progressBar;
    boolean cancelled;
    private ProgressDialog2 dialog;
    CancelListener cancelListener;
    Logger logger = LoggerFactory.getLogger(ProgressDialog.class.getName());

    public ProgressDialog(Window owner, String title)
    {
        this.dialog = new ProgressDialog2(this, owner, title);
    }

    public void setText(String message)
    {
        // Off the event dispatch thread, the label update is queued with invokeLater so the label
        // is touched only on that thread.
        this.text = message;
        if (this.label != null)
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                this.label.setText(message);
            }
            else
            {
                var c = message;
                SwingUtilities.invokeLater(() -> label.setText(c));
            }
        }
    }

    public void setMaximum(int i)
    {
        // The maximum must be positive. For example, setMaximum(10) replaces the spinner with a
        // 0..10 bar, swapping it in the container if one is set, and a later setMaximum(20) only
        // raises that bar's maximum.
        Preconditions.checkArgument(i > 0, "invalid maximum " + i);
        maximum = i;
        if (indeterminate)
        {
            indeterminate = false;
            progressBar = new JProgressBar(0, i);
            progressBar.setStringPainted(stringPainted);
            if (container != null)
            {
                container.remove(spinner);
                container.add(progressBar, new CC().growX());
                container.validate();
            }
        }
        else
        {
            progressBar.setMaximum(i);
        }
    }

    public void setAutoClose(boolean autoClose)
    {
        this.autoClose = autoClose;
    }

    public void show()
    {
        logger.debug("Start");
        // A one-shot Swing timer, so the check runs once on the event dispatch thread; if finish
        // has set done by then, the dialog is never shown.
        Timer timer = new Timer(DELAY_MS, event -> {
            logger.debug("Checking if progress dialog needs to be shown");
            if (!done)
            {
                logger.debug("Showing progress dialog");
                dialog.showDialog();
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    public void finish()
    {
        logger.debug("Done");
        done = true;
        if(dialog.isVisible())
        {
            dialog.setVisible(false);
        }
    }

    public void setStringPainted(boolean b)
    {
        this.stringPainted = b;
        if (progressBar != null)
        {
            progressBar.setStringPainted(b);
        }
    }

    /**
     * Requires an earlier setMaximum, because the bar only exists from then on.
     */
    public void increment(int i)
    {
        setProgress(progressBar.getValue() + i);
    }

    public void setProgress(int i)
    {
        if (indeterminate)
        {
            throw new IllegalStateException("cannot set progress in indeterminate mode");
        }
        progressBar.setValue(i);
        // With auto-close on and a maximum of 10, setProgress(10) or higher calls finish; after
        // setAutoClose(false) the dialog stays open.
        if (i >= maximum && autoClose)
        {
            finish();
        }
    }

    public void setCancelListener(CancelListener cancelListener)
    {
        this.cancelListener = cancelListener;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }
}
