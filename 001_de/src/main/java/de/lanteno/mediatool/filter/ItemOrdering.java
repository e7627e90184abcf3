/*
 * Base comparator for item columns, in one of two forms. A single named order is completed by a
 * subclass overriding compareItems; a compound order is built from sub-comparators. compare always
 * forwards to compareItems. In the compound form, Guava's compound ordering tries each sub-order
 * in turn until one gives a non-zero result. Its metadata types are the union of the sub-orders'
 * types in first-seen order, with duplicates dropped. getPrimary returns the first sub-order,
 * which for a single order is the instance itself.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import de.lanteno.media.components.index.MetadataType;

public class ItemOrdering implements ItemComparator {
    private String name;
    private List<MetadataType> metadataTypes;
    /**
     * A single order keeps a one-element array holding itself, so getPrimary returns this.
     */
    private ItemComparator[] subOrders = new ItemComparator[1];
    private Comparator<ViewItem> comparator;

    public ItemOrdering(String name) {
        this(name, new MetadataType[0]);
    }

    public ItemOrdering(String name, MetadataType... metadataTypes) {
        // Colons are rejected because the compound constructor joins sub-order names with colons.
        Preconditions.checkArgument(!name.contains(":"));
        this.name = name;
        this.metadataTypes = Arrays.asList(metadataTypes);
        this.subOrders[0] = this;
    }

    public ItemOrdering(ItemComparator... subOrders) {
        // Joiner uses each sub-order's toString, so ItemOrdering sub-orders named a and b yield
        // the name **a:**b.
        this(Joiner.on(":").join(subOrders), subOrders);
    }

    public ItemOrdering(String name, ItemComparator... subOrders) {
        this.name = name;
        this.subOrders = subOrders;
        this.comparator = Ordering.compound(Arrays.asList(subOrders));
        Set<MetadataType> types = new LinkedHashSet<>();
        for (ItemComparator s : subOrders) {
            types.addAll(s.getMetadataTypes());
        }
        this.metadataTypes = new ArrayList<>(types);
    }

    /**
     * Single-name subclasses override this; the compound form uses the comparator built in its
     * constructor.
     */
    public int compareItems(ViewItem o1, ViewItem o2) {
        return comparator.compare(o1, o2);
    }

    @Override
    public ItemComparator getPrimary() {
        if (subOrders != null) {
            return subOrders[0];
        } else {
            return this;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<MetadataType> getMetadataTypes() {
        return metadataTypes;
    }

    @Override
    public String toString() {
        return "**" + getName();
    }

    @Override
    public int compare(ViewItem o, ViewItem o1) {
        return compareItems(o, o1);
    }
}
