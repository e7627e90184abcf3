/*
 * Staged dialog builder in which owner, title and content must be given in that order. One object
 * implements all the step interfaces and returns itself from each, after which the remaining
 * settings can be given in any order. Each setter only stores its value. build copies the buttons,
 * picks one of four CustomDialog constructors by whether buttons and a modality were given, and
 * then passes on each stored setting. build does not reset the builder, so calling it again yields
 * another dialog with the same settings.
 */
package de.lanteno.swing.dialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class DialogBuilderImpl<R> implements DialogBuilder<R>, ContentStep<R>, OwnerStep<R>, TitleStep<R> {
    private Window owner;
    private String title;
    /**
     * Kept in call order, and duplicates are kept too.
     */
    private final List<ButtonType> buttons = new ArrayList<>();
    private String message;
    private String details;
    private Supplier<Component> content;
    private Image icon;
    private Supplier<R> resultSupplier;
    private Consumer<ButtonDialog<R>> initializer;
    private ResultListener closeHandler;
    private Dimension minimumSize;
    private Dialog.ModalityType modality;
    /**
     * Off unless set, so no Cancel button is added.
     */
    private boolean cancellable = false;

    /**
     * Package-private, so code outside the package gets instances through
     * DialogBuilderFactory.create.
     */
    DialogBuilderImpl() {
    }

    @Override
    public CustomDialog<R> build() {
        CustomDialog<R> dlg;
        // Work on a copy, so appending Cancel below leaves the builder's own list unchanged across
        // builds.
        List<ButtonType> buttons = new ArrayList<>(this.buttons);
        // A cancellable dialog with its own buttons gets a Cancel button too; the default buttons have one.
        if (cancellable && !buttons.isEmpty() && !buttons.contains(ButtonType.CANCEL_BUTTON)) {
            // Cancel goes last: given [OK_BUTTON] and cancellable, the dialog gets [OK_BUTTON,
            // CANCEL_BUTTON].
            buttons.add(ButtonType.CANCEL_BUTTON);
        }
        // No buttons given, so the constructors without a button argument are used.
        if (buttons.isEmpty()) {
            // A null modality means none was set, so the constructor without one is used.
            if (modality != null) {
                dlg = new CustomDialog<>(owner, title, modality);
            } else {
                dlg = new CustomDialog<>(owner, title);
            }
        } else {
            if (modality != null) {
                dlg = new CustomDialog<>(owner, title, modality, buttons.toArray(new ButtonType[buttons.size()]));
            } else {
                dlg = new CustomDialog<>(owner, title, buttons.toArray(new ButtonType[buttons.size()]));
            }
        }
        // Only settings that were given are passed on, so unset ones keep the dialog's own values.
        // The details follow the message in the dialog's message area.
        if (message != null || details != null) {
            // With message "Saved" and details "3 files" the text is "Saved\n\n3 files"; with only
            // one of them set, that one is used alone.
            dlg.setMessage(details == null ? message : message == null ? details : message + "\n\n" + details);
        }
        if (content != null) {
            dlg.setContent(content);
        }
        if (icon != null) {
            dlg.setIconImage(icon);
        }
        if (resultSupplier != null) {
            dlg.setResultSupplier(resultSupplier);
        }
        if (initializer != null) {
            dlg.setInitializer(initializer);
        }
        if (closeHandler != null) {
            // The close handler becomes the dialog's result listener.
            dlg.setResultListener(closeHandler);
        }
        if (minimumSize != null) {
            dlg.setMinimumSize(minimumSize);
        }
        return dlg;
    }

    @Override
    public TitleStep<R> owner(Window owner) {
        this.owner = owner;
        return this;
    }

    @Override
    public ContentStep<R> title(String title) {
        this.title = title;
        return this;
    }

    @Override
    public DialogBuilder<R> content(Supplier<Component> content) {
        this.content = content;
        return this;
    }

    @Override
    public DialogBuilder<R> addButton(ButtonType button) {
        buttons.add(button);
        return this;
    }

    @Override
    public DialogBuilder<R> setModality(Dialog.ModalityType modalityType) {
        // Null goes back to the constructors without a modality.
        this.modality = modalityType;
        return this;
    }

    @Override
    public DialogBuilder<R> setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public DialogBuilder<R> setDetails(String details) {
        this.details = details;
        return this;
    }

    @Override
    public DialogBuilder<R> setIcon(Image icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public DialogBuilder<R> setResultSupplier(Supplier<R> resultSupplier) {
        this.resultSupplier = resultSupplier;
        return this;
    }

    @Override
    public DialogBuilder<R> setInitializer(Consumer<ButtonDialog<R>> initializer) {
        this.initializer = initializer;
        return this;
    }

    @Override
    public DialogBuilder<R> setCloseHandler(ResultListener closeHandler) {
        this.closeHandler = closeHandler;
        return this;
    }

    @Override
    public DialogBuilder<R> setMinimumSize(Dimension size) {
        minimumSize = size;
        return this;
    }

    @Override
    public DialogBuilder<R> setCancellable(boolean cancellable) {
        // Only affects an explicit button list; see build.
        this.cancellable = cancellable;
        return this;
    }
}
