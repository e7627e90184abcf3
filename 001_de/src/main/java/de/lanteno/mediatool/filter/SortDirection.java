/*
 * Four screen directions for sort indicators, with conversions to and from Swing's SortOrder and
 * the arrow painter's directions. Only UP and DOWN correspond to a sort order: ascending maps to
 * UP and descending to DOWN, while LEFT and RIGHT throw in toSortOrder. The arrow conversions pair
 * constants of the same name in both directions.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing.plaf.dark.painter.ArrowIconPainter;

import javax.swing.SortOrder;

public enum SortDirection {

    LEFT,
    RIGHT,
    UP,
    DOWN;

    /**
     * Each direction is paired with its reverse, so applying opposite() twice returns the starting
     * direction.
     */
    public SortDirection opposite() {
        switch(this) {
        case LEFT:
            return RIGHT;
        case RIGHT:
            return LEFT;
        case UP:
            return DOWN;
        case DOWN:
            return UP;
        default:
            throw new AssertionError();
        }
    }

    public static SortDirection fromSortOrder(SortOrder o) {
        if (o == SortOrder.ASCENDING) {
            return UP;
        } else if (o == SortOrder.DESCENDING) {
            return DOWN;
        }
        // UNSORTED and null have no direction and end up here.
        throw new IllegalArgumentException("No direction for sort order " + o);
    }

    public SortOrder toSortOrder() {
        if (this == UP) {
            return SortOrder.ASCENDING;
        } else if (this == DOWN) {
            return SortOrder.DESCENDING;
        }
        throw new IllegalArgumentException("No sort order for direction " + this);
    }

    public ArrowIconPainter.Direction toArrowDirection() {
        switch(this) {
        case LEFT:
            return ArrowIconPainter.Direction.LEFT;
        case RIGHT:
            return ArrowIconPainter.Direction.RIGHT;
        case UP:
            return ArrowIconPainter.Direction.UP;
        case DOWN:
            return ArrowIconPainter.Direction.DOWN;
        default:
            throw new IllegalArgumentException("No arrow direction for direction " + this);
        }
    }

    public static SortDirection fromArrowDirection(ArrowIconPainter.Direction d) {
        // A null argument fails with a NullPointerException at the switch, and any arrow direction
        // without a case here is rejected.
        switch(d) {
        case LEFT:
            return LEFT;
        case RIGHT:
            return RIGHT;
        case UP:
            return UP;
        case DOWN:
            return DOWN;
        default:
            throw new IllegalArgumentException("No direction for arrow direction " + d);
        }
    }
};
