/*
 * Holds a field order that can be set and read, with listeners that can be added and removed for
 * its changes.
 */
package de.lanteno.media.player;

public interface FieldOrderHolder {
    void setFieldOrder(FieldOrder o);
    FieldOrder getFieldOrder();

    void addFieldOrderListener(ChangeListener2<FieldOrder> listener);
    void removeFieldOrderListener(ChangeListener2<FieldOrder> listener);
}
