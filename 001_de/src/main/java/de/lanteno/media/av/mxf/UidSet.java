package de.lanteno.media.av.mxf;

// this is a helper class for all sets we all want to reference by UID, e.g. a Track
abstract class UidSet extends BasePacket implements HasUid {
  protected UniversalLabel uid;

  protected void setUid(UniversalLabel uid) {
    this.uid = uid;
  }

  @Override
  public UniversalLabel getUid() {
    return uid;
  }
}
