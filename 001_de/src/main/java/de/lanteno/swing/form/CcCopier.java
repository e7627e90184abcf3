/*
 * Builds a new MigLayout CC and sets on it only those properties of a source CC that differ from
 * the value the code treats as unset. The source itself is never modified. Each property is read
 * through its getter and written through its setter, with one check per property.
 */
package de.lanteno.swing.form;

import com.google.common.base.Preconditions;

import net.miginfocom.layout.CC;

public final class CcCopier {

    /**
     * Creates a new CC holding every property of the given one that differs from the default.
     *
     * @param cc CC to copy properties from
     * @return CC with copied properties
     */
    public static CC copyConstraints(CC cc) {
        // A null source throws NullPointerException here, before any new CC is created.
        Preconditions.checkNotNull(cc);
        CC newCC = new CC();

        if (cc.getPos() != null) {
            newCC.setPos(cc.getPos());
        }
        if (cc.getPadding() != null) {
            newCC.setPadding(cc.getPadding());
        }
        if (cc.getFlowX() != null) {
            newCC.setFlowX(cc.getFlowX());
        }
        if (cc.getTag() != null) {
            newCC.setTag(cc.getTag());
        }
        if (cc.getId() != null) {
            newCC.setId(cc.getId());
        }
        if (cc.getHorizontal() != null) {
            newCC.setHorizontal(cc.getHorizontal());
        }
        if (cc.getVertical() != null) {
            newCC.setVertical(cc.getVertical());
        }
        if (cc.getPushX() != null) {
            newCC.setPushX(cc.getPushX());
        }
        if (cc.getPushY() != null) {
            newCC.setPushY(cc.getPushY());
        }
        // Numeric properties are compared with fixed unset markers: -1 for dock side, 0 for skip,
        // and 1 for split and both spans. Cell positions and hide mode are copied only when they
        // are 0 or more. For example, cellX 3 with cellY -1 sets only cellX.
        if (cc.getDockSide() != -1) {
            newCC.setDockSide(cc.getDockSide());
        }
        if (cc.getSkip() != 0) {
            newCC.setSkip(cc.getSkip());
        }
        if (cc.getSplit() != 1) {
            newCC.setSplit(cc.getSplit());
        }
        if (cc.getSpanX() != 1) {
            newCC.setSpanX(cc.getSpanX());
        }
        if (cc.getSpanY() != 1) {
            newCC.setSpanY(cc.getSpanY());
        }
        if (cc.getCellX() > -1) {
            newCC.setCellX(cc.getCellX());
        }
        if (cc.getCellY() > -1) {
            newCC.setCellY(cc.getCellY());
        }
        if (cc.getHideMode() > -1) {
            newCC.setHideMode(cc.getHideMode());
        }
        // Boolean flags are only ever switched on, so a false source value leaves the new CC's own
        // value in place.
        if (cc.isNewline()) {
            newCC.setNewline(true);
        }
        if (cc.isWrap()) {
            newCC.setWrap(true);
        }
        if (cc.isExternal()) {
            newCC.setExternal(true);
        }

        return newCC;
    }

}
