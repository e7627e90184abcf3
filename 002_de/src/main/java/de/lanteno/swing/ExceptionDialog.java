/*
 * Shows a Throwable in a dialog with a single OK button: the message in large type at the top, and
 * the full stack trace, scrollable, filling the rest.
 */
package de.lanteno.swing;

import com.google.common.base.Throwables;

import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.text.TextComponents;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public class ExceptionDialog extends BaseDialog<Void>
{
    private final Throwable failure;

    public ExceptionDialog(Window owner, String title, Throwable failure)
    {
        super(owner, title, DialogOption.OK_BUTTON);
        // Set only after the BaseDialog constructor returns; layoutContent dereferences it, so
        // layout has to happen after construction.
        this.failure = failure;
    }

    @Override
    protected void layoutContent(Container contentPane)
    {
        JPanel contentPanel = new JPanel(new BorderLayout());
        // Preferred and maximum size are both fixed at 700 by 400, so a long stack trace scrolls
        // inside its pane instead of growing the dialog.
        contentPanel.setPreferredSize(new Dimension(700, 400));
        contentPanel.setMaximumSize(new Dimension(700, 400));

        JTextComponent title = TextComponents.createTextArea(failure.getMessage());
        title.setBorder(BorderFactory.createEmptyBorder(8, 2, 10, 2));
        title.setFont(ThemeConstants.FONT_LARGE);
        contentPanel.add(title, BorderLayout.NORTH);

        contentPanel.add(new JScrollPane(
                TextComponents.createTextArea(Throwables.getStackTraceAsString(failure),
                        0, 0, false, false)), BorderLayout.CENTER);

        contentPane.add(contentPanel, BorderLayout.CENTER);
    }
}
