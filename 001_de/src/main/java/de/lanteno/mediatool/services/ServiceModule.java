/*
 * Registers the application's service bindings with the injection framework in a single assemble
 * call. The operating system picks the mount-point registry, editing-app lookup and password
 * cipher. The constructor's premium flag picks between two exclusive groups: player, naming,
 * selection, browser and notification-visitor bindings when false, and the activity manager when
 * true. It also fixes the archiver executable path from the user's home directory or the
 * lanteno.app.mainDir property, binds licensing to LicenseFileStore and binds feature checks to
 * FeatureAccessChecker.
 */
package de.lanteno.mediatool.services;

import de.lanteno.apple.notification.NotificationSender;
import de.lanteno.inject.Bindings2;
import de.lanteno.inject.Module2;
import de.lanteno.inject.Visitor;
import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.StorageOptions;
import de.lanteno.support.events.DefaultEventBus;
import de.lanteno.support.events.EventBus;
import de.lanteno.core.feature.AppStore;
import de.lanteno.license.LicenseManager;
import de.lanteno.e.LockFactory;
import de.lanteno.media.components.activity.ActivityManager;
import de.lanteno.media.components.archiware.ArchiveConfig;
import de.lanteno.media.components.archiware.Archiver;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.endpoint.EndpointRegistry;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.hashlist.OffloadingManager;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.index.BooleanFlag;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.index.RootsIndexer;
import de.lanteno.media.components.index.VolumeProviderService;
import de.lanteno.media.components.mm.devices.WindowsVolumeService;
import de.lanteno.media.components.mm.osx.DiskArbitrationMountService;
import de.lanteno.media.components.notification.NotificationConfig;
import de.lanteno.media.components.notification.Notifier;
import de.lanteno.media.components.notification.SlackNotifier;
import de.lanteno.media.components.telestream.VantageService;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.media.components.transcode.Transcoder;
import de.lanteno.mediatool.PlayerDialogManager;
import de.lanteno.mediatool.PlayerLauncher;
import de.lanteno.mediatool.filter.BrowserPanelManager;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.PlaybackSettingsStore;
import de.lanteno.mediatool.filter.selection.SelectionModel;
import de.lanteno.mediatool.frameio.FrameIoEndpointProvider;
import de.lanteno.mediatool.history.HistoryCleaner;
import de.lanteno.mediatool.lut.LutMenuFactory;
import de.lanteno.mediatool.lut.LutSyncService;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.process.Platform;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.ui.place.PlaceService;
import de.lanteno.ui.place.TokenHolder;
import de.lanteno.ui.history.SelectionHolder;
import de.lanteno.solr.EmbeddedSolrContainer;
import de.lanteno.solr.SolrManager;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceModule implements Module2 {
    
	private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Set once at construction and read only by assemble, to choose the edition-specific bindings.
     */
    private boolean premium;

    public ServiceModule(boolean premium) {
        this.premium = premium;
    }
		
    @Override
    public void assemble(Bindings2 bindings) {
    	
    	bindings.bind(StorageOptions.class, () -> new StorageOptions(true)).index();
        bindings.bind(AppStorage.class).singleton();
    	bindings.bind(CustomConfigLoader.class).singleton();

        // LicenseFileStore needs the AppStorage bound above for its injected field, and
        // FeatureAccessChecker below receives this LicenseManager through its constructor.
        bindings.bind(LicenseManager.class, LicenseFileStore.class).index();

        bindings.bind(EventBus.class, DefaultEventBus.class).singleton();
        bindings.bind(AppStore.class, FeatureAccessChecker.class).index();
        
        bindings.bind(SchedulerService.class).index();
        
        bindings.bind(PlaybackChecker.class).index();
        bindings.bind(PlaybackSettingsStore.class).index();
        bindings.bind(OpenWithTaskFactory.class).index();
        
        bindings.bind(LutManager.class).index();
        bindings.bind(LutMenuFactory.class).index();
        bindings.bind(LutSyncService.class).index();
        
        // NotificationConfig comes from a supplier using its no-argument constructor, and the
        // Notifier interface gets a concrete messaging implementation.
        bindings.bind(NotificationConfig.class, NotificationConfig::new).index();
        bindings.bind(Notifier.class, SlackNotifier.class).index();       
        
        bindings.bind(OffloadingManager.class).index();

        // Default location is under the user's home, in a versioned folder: 2.0.0 on macOS and
        // 1.2.0 elsewhere. Only Windows adds the .exe suffix, so Linux gets the 1.2.0 folder's
        // bin/nsdchat.
        String executableName = Platform.isWindows() ? "nsdchat.exe" : "nsdchat";
        File exec = new File(System.getProperty("user.home"), 
        	"lanteno/native/com.archiware-" + (Platform.isMacOs() ? "2.0.0" : "1.2.0") + "/bin/" + executableName);
        
        // When set, mainDir replaces the default. On Windows the executable sits directly in that
        // directory; elsewhere it is under its Contents/native bin subfolder.
        String mainDir = System.getProperty("lanteno.app.mainDir");
        if (mainDir != null) {
        	if (Platform.isWindows()) {
                exec = new File(mainDir, executableName);
        	} else {
                exec = new File(mainDir, "Contents/native/com.archiware/bin/" + executableName);
        	}
        }
        
        // Copied to a new local because exec is reassigned above, and a lambda may capture only
        // effectively final variables.
        String archiwareExec = exec.getAbsolutePath();
        // Every ArchiveConfig this supplier builds gets the path fixed above, so later property
        // changes have no effect on it.
        bindings.bind(ArchiveConfig.class, () -> new ArchiveConfig(archiwareExec)).index();
        bindings.bind(Archiver.class).index();
        
        bindings.bind(FrameIoEndpointProvider.class).index();
        bindings.bind(VantageService.class).index();

        // one holder instance serves both bindings
        SelectionHolder selectionHolder = new SelectionHolder();
        bindings.bind(SelectionHolder.class, () -> selectionHolder);
        bindings.bind(PathResolver.class).index();
        bindings.bind(PathBuilder.class).index();
        
        // Returns the same object as the SelectionHolder binding, so state set through either type
        // is visible through the other.
        bindings.bind(TokenHolder.class, () -> selectionHolder);
        bindings.bind(PlaceService.class).index();
        
        bindings.bind(HistoryCleaner.class).index();

        bindings.bind(DescriptiveMetadataStore.class, DescriptiveMetadataStore.class).index();
        bindings.bind(MediaMetadataCache.class, MediaMetadataCache.class).index();
        
        bindings.bind(SolrManager.class, EmbeddedSolrContainer.class).index();
        
        bindings.bind(LockFactory.class).index();
        // Bound as a singleton: the disk-arbitration service on macOS, the Windows volume service
        // on Windows, and the roots indexer on every other system.
        bindings.bind(MountPointRegistry.class, Platform.isMacOs() ? DiskArbitrationMountService.class : Platform.isWindows() ? WindowsVolumeService.class : RootsIndexer.class).singleton();        

        // macOS gets MacAppLookupService, and every other system, Linux included, gets
        // Win32OSService.
        bindings.bind(EditingAppProvider.class, Platform.isMacOs() ? MacAppLookupService.class : Win32OSService.class).index();

        bindings.bind(BooleanFlag.class, () -> new BooleanFlag(false)).index();
        bindings.bind(IndexControl.class, VolumeProviderService.class).index();

        bindings.bind(Transcoder.class).index();
        bindings.bind(PresetManager.class).index();
        
        bindings.bind(EndpointRegistry.class).index();
        // PlainTextCodec on macOS, and WincryptEncryptionService on every other system.
        bindings.bind(PasswordCipher.class, Platform.isMacOs() ? PlainTextCodec.class : WincryptEncryptionService.class).index();

        // Exactly one of this block and the next one runs, depending on premium.
        if (!premium) {
            bindings.bind(PlayerLauncher.class, PlayerDialogManager.class).index();
            bindings.bind(PresetManager.class, PresetManager.class).index();
            
            bindings.bind(VariableRegistry.class).index();
            bindings.bind(FileNamingPresetService.class).index();

            bindings.bind(SelectionModel.class).index();
            bindings.bind(BrowserView.class, BrowserPanelManager.class).index();
            
            bindings.bind(Visitor.class, NotificationSender.class).index();
        }
        
        // Premium assemblies add only the activity manager beyond the common bindings.
        if (premium) {
            bindings.bind(ActivityManager.class).index();
        }
    }
}
