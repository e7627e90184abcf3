package de.lanteno.mediatool.filter;

/**
 * Orders items by the natural order of their Rating values, using compareTo.
 */
class RatingOrder extends ItemOrdering {

    RatingOrder(String name) {
        super(name);
    }

    @Override
    public int compareItems(ViewItem o1, ViewItem o2) {
        return o1.getRating().compareTo(o2.getRating());
    }
}
