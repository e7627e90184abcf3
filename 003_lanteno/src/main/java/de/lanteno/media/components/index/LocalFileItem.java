package de.lanteno.media.components.index;

import de.lanteno.content.Volume;
import de.lanteno.file.FileVolume;
import de.lanteno.media.components.config.ConfigLoader;
import de.lanteno.media.components.mm.osx.MacVolume;
import de.lanteno.platform.HardwareSupport;

import jakarta.annotation.Nullable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import lombok.SneakyThrows;

public class LocalFileItem extends MountPoint {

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
    super(
        name,
        systemName,
        volumeUUID,
        path,
        mountPointName,
        providerType,
        internal,
        network,
        ejectable,
        removable,
        readonly,
        volatileMountPoint,
        configLoader);
  }


  @Override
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
        ? MacVolume.forFileNamed(directory, name)
        : FileVolume.open(directory, name, false, temporarilyConnected);
  }


  @Override
  public boolean isAvailable() {
    // Checks only that the mount path exists, and touches the file system on every call.
    return Files.exists(Paths.get(path));
  }
}
