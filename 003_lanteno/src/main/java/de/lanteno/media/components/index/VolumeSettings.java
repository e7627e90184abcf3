package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;
import de.lanteno.media.components.index.MediaProvider.ReindexMode;
import de.lanteno.media.components.index.MediaProvider.StoreType;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

/**
 * Holds three settings for a volume. Each one resolves to the user value first, then the value
 * taken from a folder, then the default.
 */
public class VolumeSettings {

  /** Name of the local settings file. */
  static final String DEFAULT_SETTINGS_FILE = "volume-settings.xml";

  /** Name of the root element in the settings file. */
  static final String SETTINGS_ROOT_NAME = "volume-settings";

  /** The key for the technical metadata storage policy setting. */
  static final String TECHNICAL_POLICY_KEY = "technical-metadata-storage-policy";

  /** The key for the index policy setting. */
  static final String INDEX_POLICY_KEY = "index-policy";
  
  /** The key for the filesystem events setting. */
  static final String HAS_FILESYSTEM_EVENTS_KEY = "has-filesystem-events";

  /** The technical metadata storage policy setting. */
  private final SettingValue<StoreType> technicalPolicySetting;

  /** The index policy setting. */
  private final SettingValue<ReindexMode> indexPolicySetting;
  
  /** The filesystem events setting. */
  private final SettingValue<Boolean> hasFileSystemEventsSetting;

  /**
   * One setting with three layers. A pending value always arrives together with the folder it came
   * from, and both are cleared together.
   */
  static class SettingValue<T> {

    /** The value that applies when neither a user value nor a pending value is set. */
    private final T defaultValue;

    /**
     * Any value that has been explicitly set by the user. Can be unset (null) in
     * which case the effective value falls back to the {@link #pendingValue} or if
     * that is unset itself to the {@link #defaultValue}.
     */
    private T userValue;

    /**
     * The value as taken from the settings of a folder. Can be unset (null) in
     * which case the effective value falls back to the {@link #defaultValue}.
     */
    private T pendingValue;

    /**
     * The folder that supplied the pending value. It is null exactly when there is no pending
     * value.
     */
    private Folder pendingSource;

    private SettingValue(@Nonnull final T defaultValue) {
      this.defaultValue = defaultValue;
    }

    @Nonnull
    T getDefaultValue() {
      return defaultValue;
    }

    @Nullable
    T getPendingValue() {
      return pendingValue;
    }

    @Nullable
    T getUserValue() {
      return userValue;
    }

    /**
     * Returns the actual value that applies. The user value has the highest
     * precedence, and if there is no such value the pending value, and if that
     * is also missing the default.
     */
    @Nonnull
    T getEffectiveValue() {
      if (userValue == null) {
        return pendingValue != null ? pendingValue : defaultValue;
      }
      return userValue;
    }

    @Nullable
    public Folder getSource() {
      return pendingSource;
    }

    /**
     * Passing null always clears the user value, so the pending or default value applies again.
     * The checks compare by reference, which is exact for enum values.
     */
    private void setUserValue(@Nullable final T value) {
    	//If the user set to the same value as the pending one, remove the user-value. 
    	//So effective value will be the pending value.
      if (this.pendingValue != null && value == this.pendingValue) {
        this.userValue = null;
      } else if (this.pendingValue == null && value == this.defaultValue) {
        // If there is no pending value and the user
        // sets the corresponding default value, no user value is set either.
        this.userValue = null;
      } else {
        this.userValue = value;
      }
    }

    /**
     * The pending value is replaced, but any user value stays and still takes precedence.
     */
    private void setPendingValue(@Nonnull final T value,
        @Nonnull final Folder source) {
      this.pendingValue = value;
      this.pendingSource = source;
    }

    private void clearPendingValue() {
      this.pendingValue = null;
      this.pendingSource = null;
    }

    /**
     * True when neither the user nor a folder has supplied a value, so the default applies.
     */
    boolean isUnset() {
      return userValue == null && pendingSource == null;
    }

    boolean hasUserValue() {
      return userValue != null;
    }

    boolean hasPendingSource() {
      // A pending source counts only while no user value overrides it.
      return userValue == null && pendingSource != null;
    }
  }

  /**
   * Defaults must be non-null because getEffectiveValue falls back to them. The boolean is boxed
   * when it is stored.
   */
  public VolumeSettings(@Nonnull final StoreType technicalPolicy,
      @Nonnull final ReindexMode indexPolicy, boolean hasFileSystemEvents) {
    Preconditions.checkNotNull(technicalPolicy,
        "Default for TechnicalMetadataStoragePolicy cannot be null.");
    Preconditions.checkNotNull(indexPolicy, "Default for IndexPolicy cannot be null.");

    this.technicalPolicySetting = new SettingValue<>(technicalPolicy);
    this.indexPolicySetting = new SettingValue<>(indexPolicy);
    this.hasFileSystemEventsSetting = new SettingValue<>(hasFileSystemEvents);
  }

  @Nonnull
  SettingValue<StoreType> getTechnicalPolicySetting() {
    return technicalPolicySetting;
  }

  /**
   * Passing null, or the value that already applies through the pending value or the default,
   * leaves the setting without a user value.
   */
  public void setTechnicalPolicy(@Nullable final StoreType technicalPolicy) {
    technicalPolicySetting.setUserValue(technicalPolicy);
  }

  public void setPendingTechnicalPolicy(
      @Nonnull final StoreType technicalPolicy,
      @Nonnull final Folder source) {
    technicalPolicySetting.setPendingValue(technicalPolicy, source);
  }

  @Nonnull
  SettingValue<ReindexMode> getIndexPolicySetting() {
    return indexPolicySetting;
  }

  public void setIndexPolicy(@Nullable final ReindexMode indexPolicy) {
    indexPolicySetting.setUserValue(indexPolicy);
  }

  public void setPendingIndexPolicy(@Nonnull final ReindexMode indexPolicy,
      @Nonnull final Folder source) {
    indexPolicySetting.setPendingValue(indexPolicy, source);
  }
  
  
  @Nonnull
  SettingValue<Boolean> getHasFileSystemEventsSetting() {
    return hasFileSystemEventsSetting;
  }

  public void setHasFileSystemEvents(@Nullable final Boolean hasFileSystemEvents) {
    hasFileSystemEventsSetting.setUserValue(hasFileSystemEvents);
  }

  public void setPendingHasFileSystemEvents(@Nonnull final Boolean hasFileSystemEvents,
      @Nonnull final Folder source) {
    hasFileSystemEventsSetting.setPendingValue(hasFileSystemEvents, source);
  }  
  
  /**
   * True when at least one setting holds a value set by the user.
   */
  public boolean hasPendingChanges() {
    return getTechnicalPolicySetting().hasUserValue()
        || getIndexPolicySetting().hasUserValue()
        || getHasFileSystemEventsSetting().hasUserValue();
  }

  public boolean hasPendingSources() {
    return (getTechnicalPolicySetting().getSource() != null
        || getIndexPolicySetting().getSource() != null)
        || getHasFileSystemEventsSetting().getSource() != null;
  }

  /**
   * Removes only the values taken from folders. User values stay in place, so hasPendingChanges is
   * not affected.
   */
  void clearPending() {
    getTechnicalPolicySetting().clearPendingValue();
    getIndexPolicySetting().clearPendingValue();
    getHasFileSystemEventsSetting().clearPendingValue();
  }
}
