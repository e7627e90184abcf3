package de.lanteno.mediatool.filter;

/**
 * Position of a {@link SelectionNavigator}: the index in its iteration (-1 for none), the item
 * count, and whether a previous and a next item exist. Two states are equal when all four agree,
 * so the navigator tells its listeners only of real changes.
 */
final class NavigationState {

    private final int index;
    private final int count;
    private final boolean hasPrevious;
    private final boolean hasNext;

    NavigationState(int index, int count, boolean hasPrevious, boolean hasNext) {
        this.index = index;
        this.count = count;
        this.hasPrevious = hasPrevious;
        this.hasNext = hasNext;
    }

    int getPosition() {
        return index;
    }

    int getCount() {
        return count;
    }

    boolean hasPrevious() {
        return hasPrevious;
    }

    boolean hasNext() {
        return hasNext;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NavigationState)) {
            return false;
        }
        NavigationState other = (NavigationState) o;
        return index == other.index && count == other.count && hasPrevious == other.hasPrevious
                && hasNext == other.hasNext;
    }

    @Override
    public int hashCode() {
        return ((index * 31 + count) * 31 + (hasPrevious ? 1 : 0)) * 31 + (hasNext ? 1 : 0);
    }
}
