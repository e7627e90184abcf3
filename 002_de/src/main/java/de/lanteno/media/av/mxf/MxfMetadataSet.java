/*
 * Base for metadata sets identified by a universal label, which subclass parsers fill in through
 * setUid.
 */
package de.lanteno.media.av.mxf;

abstract class MxfMetadataSet extends MxfStructure implements HasUid {
    protected UniversalLabel uid;

    MxfMetadataSet() {
    }

    protected void setUid(UniversalLabel uid) {
        this.uid = uid;
    }

    @Override
    public UniversalLabel getUid() {
        return uid;
    }
}
