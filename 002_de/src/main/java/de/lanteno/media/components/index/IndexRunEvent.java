/*
 * Reports a stage of one provider's index run, such as start, finish or an exceeded folder or item
 * limit, with an untyped payload.
 */
package de.lanteno.media.components.index;

public class IndexRunEvent  extends ProviderHolder {
  private final IndexRunType type;
  private final Object payload;

  IndexRunEvent(FileSystemProvider pSrcProvider, Object pPayload, IndexRunType pType) {
    super(pSrcProvider);
    payload = pPayload;
    type = pType;
  }

  public Object getPayload() {
    return payload;
  }

  public IndexRunType getType() {
    return type;
  }

  @Override
  public String toString() {
    return "VolumeProviderIndexRunEvent [provider=" + getProvider() + ", type=" + type + "]";
  }
}
