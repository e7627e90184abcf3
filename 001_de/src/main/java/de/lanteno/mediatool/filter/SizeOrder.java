package de.lanteno.mediatool.filter;

class SizeOrder extends ItemOrdering {

    SizeOrder(String columnName) {
        super(columnName);
    }

    @Override
    public int compareItems(ViewItem a, ViewItem b) {
        long l1 = a.getSize();
        long l2 = b.getSize();
        // Uses a three-way test, not subtraction, because a long difference can overflow or be
        // truncated to int.
        return l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
    }

    @Override
    public int compare(ViewItem o1, ViewItem o2) {
        return compareItems((ViewItem)o1, (ViewItem)o2);
    }
}
