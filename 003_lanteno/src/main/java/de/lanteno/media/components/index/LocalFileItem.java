package de.lanteno.media.components.index;

import de.lanteno.content.Volume;
import de.lanteno.file.FileVolume;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.mm.osx.MacFile;
import de.lanteno.platform.HardwareSupport;

import jakarta.annotation.Nullable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import lombok.SneakyThrows;

public class LocalFileItem extends MountPoint {

  @Nullable
  private final ProviderType providerType;

  protected LocalFileItem(
      String name,
      String systemName,
      String volumeUUID,
      String path,
      String mountPointName,
      @Nullable ProviderType providerType,
      boolean internal,
      boolean network,
      boolean ejectable,
      boolean removable,
      boolean readonly,
      boolean volatileMountPoint,
      @Nullable ConfigLoader configLoader) {
    // The arguments keep their positions in the library's mount point: internal name, name, path,
    // id, label, provider settings, force-create, ejectable, internal, network, volatile,
    // read-only. The program's mount point has no provider settings or config, so the provider
    // type is kept here; a volatile one is not persistent.
    super(
        name,
        systemName,
        volumeUUID,
        path,
        mountPointName,
        network,
        ejectable,
        volatileMountPoint,
        removable,
        readonly,
        !readonly);
    this.providerType = providerType;
  }

  /**
   * The cloud provider whose volume this is, or null for a plain volume.
   */
  @Nullable
  public ProviderType getProviderType() {
    return providerType;
  }

  /**
   * The program's mount point creates its location in its constructor, where the force-create
   * argument is not at hand; the root is opened as a force-created one, canonicalised, as the
   * program's local mount point does.
   */
  @Override
  protected Volume createLocation() {
    return createRoot(true);
  }


  @SneakyThrows
  protected Volume createRoot(boolean temporarilyConnected)
  {
    // Canonicalized only for a temporarily connected volume. The IOException from getCanonicalFile
    // escapes unchecked through @SneakyThrows.
    File directory = new File(path);
    if (temporarilyConnected)
    {
      directory = directory.getCanonicalFile();
    }
    return
      HardwareSupport.isMac()
        ? MacFile.createNamed(directory, displayName)
        : FileVolume.open(directory, displayName, false);
  }


  @Override
  public boolean isAvailable() {
    // Checks only that the mount path exists, and touches the file system on every call.
    return Files.exists(Paths.get(path));
  }
}
