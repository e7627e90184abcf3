/*
 * Maps the four arrow directions to and from sort orders and the painter's directions, and flips a
 * direction to its opposite. Only UP and DOWN have a sort order: ascending maps to UP and
 * descending to DOWN, and every other combination throws IllegalArgumentException.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.plaf.dark.painter.ArrowIconPainter;

import javax.swing.SortOrder;

/**
 * Abstraction for GUI presentation of sort directions.
 *
 */
public enum ArrowDirection {
    LEFT, RIGHT, UP, DOWN;

    public ArrowDirection opposite() {
        switch(this) {
            case LEFT: return RIGHT;
            case RIGHT: return LEFT;
            case UP: return DOWN;
            case DOWN: return UP;
            // Unreachable for the four constants; a switch that returns in every case still needs
            // a way out for the compiler.
            default: throw new AssertionError();
        }
    }

    public static ArrowDirection fromSortOrder(SortOrder order) {
        if (order == SortOrder.ASCENDING) {
            return UP;
        }
        else if (order == SortOrder.DESCENDING) {
            return DOWN;
        }
        // Any order other than ASCENDING or DESCENDING ends here, including UNSORTED and a null
        // order, which appears as "null" in the message.
        throw new IllegalArgumentException("No direction for sort order " + order);
    }

    public SortOrder toSortOrder() {
        if (this == UP) return SortOrder.ASCENDING;
        else if (this == DOWN) return SortOrder.DESCENDING;
        // LEFT and RIGHT have no sort order and throw here.
        throw new IllegalArgumentException("No sort order for direction " + this);
    }

    public ArrowIconPainter.Direction toPainterDirection() {
        switch (this) {
            case LEFT: return ArrowIconPainter.Direction.LEFT;
            case RIGHT: return ArrowIconPainter.Direction.RIGHT;
            case UP: return ArrowIconPainter.Direction.UP;
            case DOWN: return ArrowIconPainter.Direction.DOWN;
        }
        // Needed because the switch has no default branch, so the compiler sees a path past it.
        throw new IllegalArgumentException("No arrow direction for direction " + this);
    }
    
    public static ArrowDirection fromPainterDirection(ArrowIconPainter.Direction d) {
        // Switching on a null direction throws NullPointerException before any case is tried.
        switch(d) {
            case LEFT: return LEFT;
            case RIGHT: return RIGHT;
            case UP: return UP;
            case DOWN: return DOWN;
            
            
        }
        throw new IllegalArgumentException("No direction for arrow direction " + d);
    }
}
