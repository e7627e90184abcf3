/*
 * Window-side hooks: confirm a warned change with the user, and install a handler consulted on
 * window close.
 */
package de.lanteno.ui.place;

import java.util.Optional;
import java.util.function.Supplier;

public interface WindowDelegate {
    boolean confirmChange(ChangeWarning warning);

    void registerCloseHandler(Supplier<Optional<ChangeWarning>> handler);
}
