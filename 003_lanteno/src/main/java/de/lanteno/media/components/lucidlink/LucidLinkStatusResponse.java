/*
 * Maps the status document returned by the local client's /app/status call into typed fields. The
 * top-level class keeps scalar state plus three nested resources: file system details, the file
 * system mode, and server data that in turn nests a version triple. Top-level fields are private
 * with getters only, while the nested resources also expose public fields. Every field is a boxed
 * number, a string or an object, so a key absent from the response reads as null instead of zero.
 * Each toString prints its fields and calls the nested toStrings, giving a single-line dump of the
 * whole tree.
 */
package de.lanteno.media.components.lucidlink;

import de.lanteno.media.components.rest.RestService;

@RestService
public class LucidLinkStatusResponse {

  /**
   * No constructor or setter writes these fields, so they stay null unless the response
   * deserializer fills them.
   */
  private String clientPath;
  private String daemonMode;
  /**
   * The field name getLatency is kept as it stands, which gives the getter the doubled name
   * getGetLatency.
   */
  private String getLatency;
  private String putLatency;
  private String identityProvider;
  private String mountPoint;
  private String mountPointAlias;
  private String objectStoreState;
  private String rootPath;
  private String rootPoint;
  private String serviceState;
  /**
   * Integer rather than int, so an absent sync status stays null instead of defaulting to 0.
   */
  private Integer syncStatus;
  private String user;
  /**
   * Nested objects, each of which stays null when the response carries no such object.
   */
  private LucidLinkFileSystemResource fileSystem;
  private LucidLinkFileSystemModeResource fileSystemMode;
  private LucidLinkServerResource server;

  public String getClientPath() {
    return clientPath;
  }

  public String getDaemonMode() {
    return daemonMode;
  }

  public String getGetLatency() {
    return getLatency;
  }

  public String getPutLatency() {
    return putLatency;
  }

  public String getIdentityProvider() {
    return identityProvider;
  }

  public String getMountPoint() {
    return mountPoint;
  }

  public String getMountPointAlias() {
    return mountPointAlias;
  }

  public String getObjectStoreState() {
    return objectStoreState;
  }

  public String getRootPath() {
    return rootPath;
  }

  public String getRootPoint() {
    return rootPoint;
  }

  public String getServiceState() {
    return serviceState;
  }

  public Integer getSyncStatus() {
    return syncStatus;
  }

  public String getUser() {
    return user;
  }

  /**
   * Returns the nested object itself, so changes made through its public fields are visible here
   * too.
   */
  public LucidLinkFileSystemResource getFileSystem() {
    return fileSystem;
  }

  public LucidLinkFileSystemModeResource getFileSystemMode() {
    return fileSystemMode;
  }

  public LucidLinkServerResource getServer() {
    return server;
  }

  /**
   * Strings are wrapped in single quotes while numbers and nested objects are not. A null field
   * prints as null, for example user='null' or fileSystem=null.
   */
  @Override
  public String toString() {
    return "LucidLinkStatusResponse{"
        + "clientPath='" + clientPath + '\''
        + ", daemonMode='" + daemonMode + '\''
        + ", getLatency='" + getLatency + '\''
        + ", putLatency='" + putLatency + '\''
        + ", identityProvider='" + identityProvider + '\''
        + ", mountPoint='" + mountPoint + '\''
        + ", mountPointAlias='" + mountPointAlias + '\''
        + ", objectStoreState='" + objectStoreState + '\''
        + ", rootPath='" + rootPath + '\''
        + ", rootPoint='" + rootPoint + '\''
        + ", serviceState='" + serviceState + '\''
        + ", syncStatus=" + syncStatus
        + ", user='" + user + '\''
        + ", fileSystem=" + fileSystem
        + ", fileSystemMode=" + fileSystemMode
        + ", server=" + server
        + '}';
  }

  /**
   * File system details of the status response. Its fields are public as well as exposed through
   * getters, so any code can also overwrite them.
   */
  @RestService
  public static class LucidLinkFileSystemResource {

    /**
     * blockSize and fileSizeLimit are Long and filespaceVersion is Integer. Flags such as
     * compressionEnabled and virtualAddressing are kept as strings, not booleans.
     */
    public Long blockSize;
    public String bucketName;
    public String compressionEnabled;
    public String compressor;
    public String encryptionMode;
    public Long fileSizeLimit;
    public Integer filespaceVersion;
    public String id;
    public String locationConstraint;
    public String name;
    public String objectStoreEndpoint;
    public String objectStoreProvider;
    public String objectStoreRegion;
    public String objectStoreType;
    public String protocol;
    public String virtualAddressing;

    public Long getBlockSize() {
      return blockSize;
    }

    public String getBucketName() {
      return bucketName;
    }

    public String getCompressionEnabled() {
      return compressionEnabled;
    }

    public String getCompressor() {
      return compressor;
    }

    public String getEncryptionMode() {
      return encryptionMode;
    }

    public Long getFileSizeLimit() {
      return fileSizeLimit;
    }

    public Integer getFilespaceVersion() {
      return filespaceVersion;
    }

    public String getId() {
      return id;
    }

    public String getLocationConstraint() {
      return locationConstraint;
    }

    public String getName() {
      return name;
    }

    public String getObjectStoreEndpoint() {
      return objectStoreEndpoint;
    }

    public String getObjectStoreProvider() {
      return objectStoreProvider;
    }

    public String getObjectStoreRegion() {
      return objectStoreRegion;
    }

    public String getObjectStoreType() {
      return objectStoreType;
    }

    public String getProtocol() {
      return protocol;
    }

    public String getVirtualAddressing() {
      return virtualAddressing;
    }

    /**
     * Numeric fields print unquoted and text fields in single quotes, matching the outer toString
     * format.
     */
    @Override
    public String toString() {
      return "LucidLinkFileSystemResource{"
          + "blockSize=" + blockSize
          + ", bucketName='" + bucketName + '\''
          + ", compressionEnabled='" + compressionEnabled + '\''
          + ", compressor='" + compressor + '\''
          + ", encryptionMode='" + encryptionMode + '\''
          + ", fileSizeLimit=" + fileSizeLimit
          + ", filespaceVersion=" + filespaceVersion
          + ", id='" + id + '\''
          + ", locationConstraint='" + locationConstraint + '\''
          + ", name='" + name + '\''
          + ", objectStoreEndpoint='" + objectStoreEndpoint + '\''
          + ", objectStoreProvider='" + objectStoreProvider + '\''
          + ", objectStoreRegion='" + objectStoreRegion + '\''
          + ", objectStoreType='" + objectStoreType + '\''
          + ", protocol='" + protocol + '\''
          + ", virtualAddressing='" + virtualAddressing + '\''
          + '}';
    }

  }

  /**
   * Wraps the one mode string of the file system mode object.
   */
  @RestService
  public static class LucidLinkFileSystemModeResource {

    public String mode;

    public String getMode() {
      return mode;
    }

    @Override
    public String toString() {
      return "LucidLinkFileSystemModeResource{"
          + "mode='" + mode + '\''
          + '}';
    }

  }

  /**
   * Server section, whose only content is the known version, itself a nested object.
   */
  @RestService
  public static class LucidLinkServerResource {

    public LucidLinkVersionResource knownVersion;

    public LucidLinkVersionResource getKnownVersion() {
      return knownVersion;
    }

    @Override
    public String toString() {
      return "LucidLinkServerResource{"
          + "knownVersion=" + knownVersion
          + '}';
    }

  }

  /**
   * A version kept as three separate integers, where a missing part stays null. Example: build
   * 100, major 2, minor 5 prints LucidLinkVersionResource{build=100, major=2, minor=5}.
   */
  @RestService
  public static class LucidLinkVersionResource {

    public Integer build;
    public Integer major;
    public Integer minor;

    public Integer getBuild() {
      return build;
    }

    public Integer getMajor() {
      return major;
    }

    public Integer getMinor() {
      return minor;
    }

    @Override
    public String toString() {
      return "LucidLinkVersionResource{"
          + "build=" + build
          + ", major=" + major
          + ", minor=" + minor
          + '}';
    }
  }

}
