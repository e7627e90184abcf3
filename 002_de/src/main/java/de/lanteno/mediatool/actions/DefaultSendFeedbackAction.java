/*
 * Takes a text dump of every live thread's stack, then shows a resizable FeedbackDialog. The
 * dialog is parented to the event's window, or to the shared root frame when there is none. The
 * dump is stored in threadDump, which is rebuilt on each invocation, and the dialog is given this
 * action.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.base.Lines;
import de.lanteno.base.StackTraceFormat;
import javax.annotation.Nullable;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.support.DeprecatedMarker;
import javax.inject.Inject;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.storage.AppStorage;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSendFeedbackAction extends AbstractAction implements SendFeedbackAction {
    private static final String FEEDBACK_URL = "https://feedback.example/api/feedback";

    @Nullable @DeprecatedMarker Throwable throwable;
    @DeprecatedMarker SwingApplication context;
    @Inject AppStorage prefs;
    @Inject PresetManager mediaComponent;

    Logger logger = LoggerFactory.getLogger(SendFeedbackAction.class);
    StringBuilder threadDump;

    public DefaultSendFeedbackAction(@Nullable @DeprecatedMarker String name) {
        // A null name falls back to a fixed English label.
        super(name == null ? "Send Feedback" : name);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The stack traces are captured once here; threads started afterwards do not appear in the
        // dump.
        Map<Thread,StackTraceElement[]> threads = Thread.getAllStackTraces();
        threadDump = new StringBuilder();
        // The dump has a header with the current time, then the thread count, then for each thread
        // its toString and a colon, its frames one per line, and a blank line.
        threadDump.append("Thread dump " +new Date());
        threadDump.append(Lines.newLines(2));

        threadDump.append(threads.size());
        threadDump.append(" threads");
        threadDump.append(Lines.newLines(2));

        for(Map.Entry<Thread,StackTraceElement[]> ee: threads.entrySet()) {
            Thread t = ee.getKey();

            threadDump.append(t.toString());
            threadDump.append(":");
            threadDump.append(Lines.newLine());
            threadDump.append(Joiner.on(Lines.newLine()).join(Iterables.transform(Arrays.asList(ee.getValue()), StackTraceFormat.formatter())));
            threadDump.append(Lines.newLines(2));
        }


        Window win = SwingEvents.findWindow(e);
        FeedbackDialog dialog = new FeedbackDialog(this, win !=null ? win : JOptionPane.getRootFrame(),
                Resources.getString("ShowFeedbackReporter.Title"), DialogOption.SHORT_MESSAGE, DialogOption.CANCEL_BUTTON,
                DialogOption.OK_BUTTON, DialogOption.RESIZABLE);

        dialog.pack();
        // pack sizes the dialog to its laid-out content before it is shown; the value returned by
        // showAndGetResult is ignored.
        dialog.showAndGetResult();
    }

}
