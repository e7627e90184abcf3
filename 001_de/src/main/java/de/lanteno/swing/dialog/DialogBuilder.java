/*
 * Final step of the staged builder, reached after owner, title and content. Its optional settings
 * can be given in any order, each returning the builder, and build turns them into a CustomDialog.
 */
package de.lanteno.swing.dialog;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface DialogBuilder<R> {
    DialogBuilder<R> addButton(ButtonType button);
    DialogBuilder<R> setModality(Dialog.ModalityType modalityType);
    DialogBuilder<R> setMessage(String message);
    DialogBuilder<R> setDetails(String details);
    DialogBuilder<R> setIcon(Image icon);
    DialogBuilder<R> setResultSupplier(Supplier<R> resultSupplier);
    DialogBuilder<R> setInitializer(Consumer<ButtonDialog<R>> initializer);
    DialogBuilder<R> setCloseHandler(ResultListener closeHandler);
    DialogBuilder<R> setMinimumSize(Dimension size);
    DialogBuilder<R> setCancellable(boolean cancellable);
    CustomDialog<R> build();
}
