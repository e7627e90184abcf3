/*
 * Turns Disk Arbitration disk descriptions into mount point registrations and unregistrations for
 * the inherited MountPointRegistry. onDiskAppeared reads the description's volume, media and
 * device keys and classifies the volume. It then picks an id through an ordered chain of sources
 * and submits a MountPointRegister task. onDiskDisappeared finds the registered point by BSD name
 * or artificial id and unregisters it. Tasks run one at a time on a private single-thread
 * executor. start builds the MountPointService on the Swing event thread, and dispose stops it.
 */
package de.lanteno.media.components.mm.osx;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.apple.frameworks.corefoundation.CFBoolean;
import de.lanteno.apple.frameworks.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.corefoundation.CFString;
import de.lanteno.apple.frameworks.corefoundation.CFURL;
import de.lanteno.apple.frameworks.corefoundation.CFUUID;
import de.lanteno.apple.frameworks.diskarbitration.DADisk;
import de.lanteno.apple.frameworks.diskarbitration.DiskArbitration;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL.CFURLRef;
import de.lanteno.apple.frameworks.jni.sys.mount;
import de.lanteno.application.events.EventBus;
import de.lanteno.base.Disposable;
import de.lanteno.base.LifecycleService;
import de.lanteno.base.LineSeparators;
import de.lanteno.media.components.context.ApplicationContext;
import de.lanteno.media.components.lucidlink.LucidLinkService;
import de.lanteno.media.components.lucidlink.LucidLinkStatusResponse;
import de.lanteno.media.components.mediamanager.CloudService;
import de.lanteno.media.components.mediamanager.MountPoint;
import de.lanteno.media.components.mediamanager.MountPointRegistry;
import de.lanteno.media.components.mediamanager.MountPointTask;
import de.lanteno.settings.SettingsStore;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.swing.SwingUtilities;

public class DiskArbitrationDeviceService extends MountPointRegistry implements LifecycleService, Disposable {

	/**
	 * Set inside start on the Swing event thread and read by dispose; it stays null until start
	 * has run, which dispose checks for.
	 */
	private MountPointService mountPointService;

	@Inject
	public DiskArbitrationDeviceService(ApplicationContext applicationContext, EventBus eventBus, SettingsStore settings) {
		super(applicationContext, eventBus, settings);
		// onDiskAppeared queries this status only for FUSE volumes, to see whether the volume path
		// equals the mount point the status reports.
		this.lucidLinkService = new LucidLinkService();
	}


	private final LucidLinkService lucidLinkService;

	/**
	 * A single worker thread, so tasks handed to submitTask never run concurrently and are
	 * processed in submission order.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();
	private Map<MountPoint, ArriProperty> mountPointsByVolume = new HashMap<>();



	@Override
	protected void submitTask(MountPointTask task) {
		// Returns at once; the task is processed later on the executor thread, so a registration
		// is not yet visible when submitTask returns.
		executor.execute(() -> taskProcessor.process(task));
	}

	private static final String EXFAT_FS_TYPE = "exfat";
	private static final String MSDOS_FS_TYPE = "msdos";



	@Override
	protected boolean isMountableFileSystem(String fileSystemName) {
		if (EXFAT_FS_TYPE.equalsIgnoreCase(fileSystemName)) {
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	protected File resolveMountTarget(File target) {
		return MountTargetResolver.resolve(target);
	}

	@SneakyThrows
	private void onDiskAppeared(CFDictionary cfDiskDescription, String internalDiskName) {
		if (log.isDebugEnabled()) {
			log.debug("Device appeared device {}: {}", internalDiskName, cfDiskDescription.get());
		}

		CFBoolean cfVolumeMountable = (CFBoolean)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumeMountableKey.key());
		String volumeName = CFString.string((CFString)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumeNameKey.key()));
		CFUUID cfVolumeUUID = (CFUUID)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumeUUIDKey.key());
		CFUUID cfMediaUUID = (CFUUID)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionMediaUUIDKey.key());
		String volumeUUID = cfVolumeUUID != null ? cfVolumeUUID.asString() : null;
		String mediaUUID = cfMediaUUID != null ? cfMediaUUID.asString() : null;

		CFURL cfVolumePath = (CFURL)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumePathKey.key());
		String volumePath = cfVolumePath != null ? CFString.string(cfVolumePath.getFileSystemPath()) : null;

		CFBoolean cfDeviceInternal = (CFBoolean)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionDeviceInternalKey.key());

		String mediaName = CFString.string((CFString)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionMediaNameKey.key()));

		CFBoolean cfMediaEjectable = (CFBoolean)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionMediaEjectableKey.key());
		CFBoolean cfMediaRemovable = (CFBoolean)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionMediaRemovableKey.key());
		String deviceProtocol = CFString.string((CFString)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionDeviceProtocolKey.key()));

		String fileSystemName = CFString.string((CFString)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.key()));
		boolean isNetworkVolume = isNetworkVolume(cfDiskDescription);
		boolean isGoogleDriveVolume = isGoogleDriveVolume(cfDiskDescription);
		boolean isFuseVolume = isFuseVolume(cfDiskDescription);


		// A missing flag counts as false, so a disk without the internal key is treated as
		// external and therefore as media below.
		boolean isInternalPhysicalDiskElseSd = (cfDeviceInternal == null ? false : cfDeviceInternal.get());
		boolean isRemovableDisk = (cfMediaRemovable == null ? false : cfMediaRemovable.get());
		// True if the disk is ejectable, removable or not internal, or if its protocol is USB or
		// FireWire, ignoring case. An internal, non-removable, non-ejectable disk on any other
		// protocol gives false.
		boolean isMedia = (cfMediaEjectable != null && cfMediaEjectable.get() == true) || isRemovableDisk || !isInternalPhysicalDiskElseSd
				|| "USB".equalsIgnoreCase(deviceProtocol) || "FireWire".equalsIgnoreCase(deviceProtocol);


		// True only for removable media whose kind is exactly "exfat" or "msdos", compared
		// case-sensitively here. Such volumes skip both the intrinsic volume UUID and the
		// path-hash fallback.
		boolean isNtfsFileSystem =
				(isRemovableDisk && (EXFAT_FS_TYPE.equals(fileSystemName) || MSDOS_FS_TYPE.equals(fileSystemName)));

		String idSource = null;
		CloudService cloudVolumeType = null;

		// Without a BSD name, computeArtificialId supplies one, but only for network, Google Drive
		// and FUSE volumes. It throws from checkNotNull if the description has no volume path.
		if (internalDiskName == null) {
			internalDiskName = computeArtificialId(cfDiskDescription);
			if (internalDiskName == null) {
				log.warn("Unable to register disk without internalName for path {}", volumePath);
				return;
			}
		}

		String mountURL = null;
		// A description whose mountable flag is absent or false falls through to the end of the
		// method with nothing registered.
		if (cfVolumeMountable != null && cfVolumeMountable.get()) {

			if (volumePath == null) {
				log.debug("{} not yet mounted, ignoring", internalDiskName);
				return;
			}

			long flags = mount.getFlags(volumePath);
			// 0x100000 is MNT_DONTBROWSE: the volume is not meant to be browsed for user data
			if ((flags & 0x100000L) == 1048576L) {
				log.debug("'{}' is not an appropriate path for user data, ignoring", volumePath);
				return;
			}

			String uuid = null;

			// In development mode the id from the getJellyfishDirectory bundle is tried first for
			// every volume, ahead of the intrinsic UUID. Otherwise that bundle is read only in the
			// network branch below.
			if (Boolean.getBoolean("de.lanteno.developmentMode")) {
				File jellyfishBundleDir = getJellyfishDirectory(volumePath);
				if (jellyfishBundleDir.exists()) {
					uuid = readUuid(jellyfishBundleDir);
					if (uuid != null) {
						idSource = "readJellyfishLpUUID";
						cloudVolumeType = CloudService.JELLYFISH;
					}
				}
			}

			// Only the first matching branch runs. The order is: the intrinsic UUID for volumes
			// that are neither internal nor isNtfsFileSystem, a path hash for internal disks, a
			// fixed id for the Google Drive case, a kind-name id for FUSE, then a bundle or
			// mount-URL id for network volumes.
			if (uuid == null) {
				if (volumeUUID != null && !isNtfsFileSystem && !isInternalPhysicalDiskElseSd) {
					uuid = volumeUUID;
					idSource = "volumeUUID";
					log.debug("Volume {} at {} has intrinsic UUID {}", internalDiskName, volumePath, uuid);
				}
				else if (isInternalPhysicalDiskElseSd) {
					// The path is hashed twice, so an internal disk keeps the same id only while
					// it mounts at the same path.
					uuid = LineSeparators.hash(LineSeparators.hash(volumePath));
					idSource = "internalDriveHashedPathId";
				}
				else if (isGoogleDriveVolume) {
					uuid = "Google Drive";
					idSource = "specialCaseGD";
					cloudVolumeType = CloudService.GOOGLE_DRIVE;
				}
				else if (isFuseVolume) {
					// For example, kind "macfuse" and name "Media" give "macfuse-Media", so two
					// FUSE volumes with the same kind and name share one id.
					uuid = fileSystemName + '-' + volumeName;
					idSource = "specialCaseOSXFuse";
					// The status is fetched on every FUSE appearance. If it is absent, or its
					// mount point does not exist, the type is left unset unless the volume name
					// prefix matches.
					Optional<File> lucidLinkMountPoint = this.lucidLinkService.getStatus()
						.map(LucidLinkStatusResponse::getMountPoint)
						.map(File::new)
						.filter(File::exists);

					File mountPoint = new File(volumePath);
					// File.equals compares path strings, so a mount path spelled differently from
					// the reported one does not match.
					if (lucidLinkMountPoint.isPresent() && lucidLinkMountPoint.get().equals(mountPoint)) {
						cloudVolumeType = CloudService.LUCIDLINK;
					} else if (volumeName.startsWith("Drive -")) { // check for Postlab Drive
						cloudVolumeType = CloudService.POSTLAB_DRIVE;
					}
				}
				else if (isNetworkVolume) {
					File jellyfishBundleDir = getJellyfishDirectory(volumePath);
					if (jellyfishBundleDir.exists()) {
						uuid = readUuid(jellyfishBundleDir);
						if (uuid != null) {
							idSource = "readJellyfishLpUUID";
							cloudVolumeType = CloudService.JELLYFISH;
						}
					}

					// Last network fallback: read the volume's MOUNT_URL_KEY resource property and
					// hash that URL twice. The id then follows the remote location rather than the
					// local mount path.
					if (uuid == null) {
						CFURLRef cfVolumePathUrl = de.lanteno.apple.frameworks.jni.corefoundation.CFURL.createWithFileSystemPath(volumePath, true);
						if (cfVolumePathUrl == null) {
							// Escapes onDiskAppeared unchecked through @SneakyThrows, so this
							// volume is not registered.
							throw new IOException("Failed to create CFURL for network path " + volumePath);
						}

						CFURLRef cfMountUrl = null;
						try {
							// get mount URL
							cfMountUrl = de.lanteno.apple.frameworks.jni.corefoundation.CFURL.copyResourcePropertyForKey(
									cfVolumePathUrl,
									de.lanteno.apple.frameworks.jni.corefoundation.CFURL.MOUNT_URL_KEY,
									CFURLRef.class);
							mountURL = de.lanteno.apple.frameworks.jni.corefoundation.CFURL.getString(cfMountUrl);
							log.debug("Got mount URL {}", mountURL);
							if (mountURL != null) {
								uuid = LineSeparators.hash(LineSeparators.hash(mountURL));
								idSource = "fromNetworkURL";
							}
						}
						catch (Exception e) {
							log.warn("Error trying to generate id from mount remote URL", e);
						}
						finally {
							// Clears the cached property so a later lookup for this path reads it
							// afresh. The refs are released even when reading failed, and
							// cfMountUrl may still be null at that point.
							de.lanteno.apple.frameworks.jni.corefoundation.CFURL.CFURLClearResourcePropertyCacheForKey(cfVolumePathUrl, de.lanteno.apple.frameworks.jni.corefoundation.CFURL.MOUNT_URL_KEY);

							CFBase.release(cfVolumePathUrl);
							CFBase.release(cfMountUrl);
						}
					}
				}
			}


			// Reached by any volume still without an id: try a UUID stored earlier in the id
			// directory on the volume itself.
			if (uuid == null) {
				uuid = readUuid(getIdDirectory(volumePath));
				if (uuid != null) {
					idSource = "readLpUUID";
				}
			}

			if (uuid == null && !Strings.isNullOrEmpty(volumePath) && !isNtfsFileSystem) {
				// Hashes the name and path together twice. For example, name "Data" at
				// "/Volumes/Data" hashes "Data:/Volumes/Data", and a null name hashes the path
				// alone.
				uuid = LineSeparators.hash(LineSeparators.hash((volumeName != null ? volumeName + ":" : "") + volumePath));
				idSource = "fromPath";
			}

			// A volume with no derivable id gets a random UUID marked volatile, so its id changes
			// on the next appearance unless the write below succeeds.
			boolean isVolatile = uuid == null;
			if (isVolatile) {
				uuid = UUID.randomUUID().toString();
				idSource = "volatileGenerated";
			}


			// hide any iso/dmg unless activated in settings
			if ("Virtual Interface".equalsIgnoreCase(deviceProtocol) && !settings.getPreferences().getBoolean("pluggableDevices.showDMGs")) {
				return;
			}

			// Only a writable volume gets the generated id written to it. On success the id counts
			// as stable; on a write failure it stays volatile and the volume is still registered.
			boolean canWrite = Files.isWritable(new File(volumePath).toPath());
			log.debug("About to register mount point at {}, volatile: {}, canWrite: {}", volumePath, isVolatile, canWrite);
			if (isVolatile && canWrite) {
				try {
					this.writeUuid(volumePath, uuid);
					isVolatile = false;
					idSource = "generatedAndWritten";
				}
				catch (IOException e) {
					log.warn("Error writing generated UUID to " + volumePath, e);
				}
			}


			// exFAT volumes are registered with canBeManuallyAdded set to false.
			boolean canBeManuallyAdded = isMountableFileSystem(fileSystemName);
			MountPointRegister mpr = new MountPointRegister(
					taskProcessor,
					settings,
					internalDiskName,
					volumeName,
					volumePath,
					uuid,
					mediaName,
					cloudVolumeType,
					isMedia,
					isInternalPhysicalDiskElseSd,
					isNetworkVolume,
					isVolatile,
					canBeManuallyAdded);
			// Processing happens on the executor, so the log line below can run before the
			// registration takes effect.
			submitTask(mpr);

			log.info("Detected volume: Name={}, ID={}, MediaID={}, VolumeID={}, idSource={}, mountURL={}, volumeTypeHint={}",
					volumeName, uuid, mediaUUID, volumeUUID, idSource, mountURL, cloudVolumeType);
		}

	}


	/**
	 * A description without a volume path is never a network volume. The automounter check
	 * compares the whole URL string exactly against the four roots, so only those roots are
	 * excluded, not the paths beneath them. Otherwise the volume counts as network if its network
	 * flag is true or its kind is "nfs".
	 */
	private static boolean isNetworkVolume(CFDictionary cfDiskDescription) {
		CFBoolean cfVolumeNetworkBoolean = (CFBoolean)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumeNetworkKey.key());
		String volumeType = CFString.string((CFString)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.key()));

		CFURL cfVolumePathUrl = (CFURL)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumePathKey.key());

		if (cfVolumePathUrl == null) {
			return false;
		}

		// skip NFS home directories, mounted via automounter in /net/*, /home/*
		String volumePath = cfVolumePathUrl.get().toString();
		if (
						Sets.newHashSet(
								"file:/net/",
								"file://localhost/net/",
								"file:/home/",
								"file://localhost/home/"
						).contains(volumePath)) {
			return false;
		}

		// a volume of kind "nfs" counts as network volume as well
		return (cfVolumeNetworkBoolean != null && cfVolumeNetworkBoolean.get() != null && cfVolumeNetworkBoolean.get()) ||
				"nfs".equals(volumeType);
	}

	/**
	 * Kind and name must both match exactly, so a renamed volume of this kind is not treated as
	 * this case.
	 */
	private static boolean isGoogleDriveVolume(CFDictionary cfDiskDescription) {
		String volumeType = CFString.string((CFString)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.key()));
		String volumeName = CFString.string((CFString)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumeNameKey.key()));
		return "dfsfuse_DFS".equals(volumeType) && "Google Drive".equals(volumeName);
	}

	/**
	 * Matches the two FUSE kind names exactly and case-sensitively.
	 */
	private static boolean isFuseVolume(CFDictionary cfDiskDescription) {
		String volumeType = CFString.string((CFString)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.key()));
		return "osxfuse".equals(volumeType) || "macfuse".equals(volumeType);
	}


	/**
	 * Unregisters the point found by the disk's BSD name, or by the artificial id when there is no
	 * BSD name. unregister is called directly here and does not go through submitTask.
	 */
	private void onDiskDisappeared(DADisk disk, CFDictionary cfDiskDescription) {
		if (disk == null) {
			log.warn("disk is null");
			return;
		}
		String internalName = disk.getBSDName();

		log.debug("...Disk disappeared {}", internalName);

		// without a bsd name, fall back to the artificial id built from the disk description
		if (internalName == null) {
			// A description copied here belongs to this method and is released after use; a
			// description passed in by the caller is left as it is.
			boolean internallyAllocatedCFDesc = false;
			if (cfDiskDescription == null) {
				cfDiskDescription = disk.copyDiskDescription();
				internallyAllocatedCFDesc = true;
			}

			internalName = computeArtificialId(cfDiskDescription);

			if (internallyAllocatedCFDesc) {
				cfDiskDescription.release();
			}
		}

		if (internalName != null) {
			unregister(findByInternalName(internalName));
		}
		else {
			if (log.isWarnEnabled()) {
				log.warn("Unable to deregister disk without bsd name");
			}
		}

	}

	private String computeArtificialId(CFDictionary cfDiskDescription) {
		String volumeName = CFString.string((CFString)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumeNameKey.key()));
		String volumeType = CFString.string((CFString)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumeKindKey.key()));
		CFURL cfVolumePathUrl = (CFURL)cfDiskDescription.getValue(DiskArbitration.DADiskDescriptionVolumePathKey.key());
		Preconditions.checkNotNull(cfVolumePathUrl, "volume path cannot be null when computing artificial id");

		if (isNetworkVolume(cfDiskDescription) || isGoogleDriveVolume(cfDiskDescription) || isFuseVolume(cfDiskDescription)) {
			// use the volume name, or else the volume path, to create an ID
			String volumePath = volumeName != null ? volumeName : cfVolumePathUrl.get().toString();
			return volumePath == null ? null : volumeType + "://" + volumePath;
		}
		else {
			return null;
		}
	}

	@Override
	@PreDestroy
	public void dispose() {
		log.debug("disposing device service...");

		if (this.mountPointService != null) {
			this.mountPointService.stop();
		}
	}

	@Override
	@PostConstruct
	public void start() throws InterruptedException, InvocationTargetException {
		SwingUtilities.invokeAndWait(() -> {
			log.debug("Starting MountPoint service...");
			this.mountPointService = new MountPointService(this).start();
		});

	}
}
