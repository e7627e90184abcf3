/*
 * Orders items by modification date, ascending; a null item on either side makes the pair compare
 * equal.
 */
package de.lanteno.mediatool.filter;

class ModifiedDateOrder extends ItemOrdering {

    ModifiedDateOrder(String name) {
        super(name);
    }

    @Override
    public int compareItems(ViewItem o1, ViewItem o2) {
        if (o1 == null || o2 == null) {
            return 0;
        }
        return o1.getModifiedDate().compareTo(o2.getModifiedDate());
    }
}
