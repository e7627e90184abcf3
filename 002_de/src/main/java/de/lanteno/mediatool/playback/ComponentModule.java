/*
 * Dependency bindings for the application's core services, registered by assemble on the given
 * binder. Most services become singletons, including a storage service that a provider builds and
 * initializes. The playback checker and the license store are bound as eager singletons. The
 * mediaOnly flag chooses between two configurations. Without it, player, variable, preset,
 * builder, selection and notification services are added; with it, only an activity monitor is
 * added on top of the shared bindings.
 */
package de.lanteno.mediatool.playback;

import de.lanteno.apple.notification.NotificationSender;
import de.lanteno.mediatool2.AnnotatedBuilderFactory;
import de.lanteno.media.components.activity.ActivityMonitor;
import de.lanteno.media.components.metadata.DescriptiveMetadataService;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.media.components.index.DeviceManager;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.index.VolumeProviderService;
import de.lanteno.media.components.mm.osx.MacDeviceManager;
import de.lanteno.media.components.options.PresetManager;
import de.lanteno.media.components.options.Transcoder;
import de.lanteno.mediatool.PlayerDialogService;
import de.lanteno.mediatool.PlayerService;
import de.lanteno.mediatool.selection.SelectionHolder;
import de.lanteno.mediatool.selection.SelectionHolderImpl;
import de.lanteno.mediatool.naming.PresetService;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.scheduling.SchedulerService;
import de.lanteno.inject.Bindings2;
import de.lanteno.inject.Module2;
import de.lanteno.support.Notifier;
import de.lanteno.support.events.DefaultEventBus;
import de.lanteno.support.events.EventBus;
import de.lanteno.support.features.FeatureToggles;
import de.lanteno.support.features.PropertyFeatureToggles;
import de.lanteno.support.license.LicenseService;
import de.lanteno.storage.AppStorage;
import de.lanteno.storage.DefaultAppStorage;
import de.lanteno.tasks.TaskRunner;
import de.lanteno.tasks.TaskRunnerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentModule implements Module2 {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Fixed at construction; assemble reads it to choose the extra bindings.
	 */
	private boolean mediaOnly;

	public ComponentModule(boolean mediaOnly) {
		this.mediaOnly = mediaOnly;
	}

	@Override
	public void assemble(Bindings2 binder) {

		binder.bindImplementation(FeatureToggles.class, PropertyFeatureToggles.class).asSingleton();
		binder.bindImplementation(EventBus.class, DefaultEventBus.class).asSingleton();

		binder.bind(SchedulerService.class).asSingleton();
		binder.bind(PlaybackSupportChecker.class).asEagerSingleton();

		binder.bindProvider(AppStorage.class, () -> {

			// Storage is created under a fixed application name.
			String appName = "Kyno";
			DefaultAppStorage s = new DefaultAppStorage(appName);

			try {
				// Initialization failures are rethrown as IllegalStateException, so requesting
				// AppStorage fails instead of yielding an uninitialized store.
				s.initialize();
			} catch (Exception e) {
				throw new IllegalStateException("Storage service is not initialized", e);
			}
			return s;
		}).asSingleton();

		binder.bindImplementation(LicenseService.class, LicenseStore.class).asEagerSingleton();

		binder.bindImplementation(MetadataStore.class, DescriptiveMetadataService.class).asSingleton();
		binder.bindImplementation(MediaCache.class, MediaCache.class).asSingleton();
		binder.bindImplementation(TaskRunner.class, TaskRunnerImpl.class).asSingleton();
		binder.bind(de.lanteno.locks.LockFactory.class).asSingleton();
		binder.bindImplementation(DeviceManager.class, MacDeviceManager.class).asSingleton();

		// MediaManager requests are served by the volume provider service.
		binder.bindImplementation(MediaManager.class, VolumeProviderService.class).asSingleton();

		binder.bind(Transcoder.class).asSingleton();

		binder.bind(PresetManager.class).asSingleton();

		// Bindings used only when the module is not in media-only mode.
		if (!mediaOnly) {

			binder.bindImplementation(PlayerService.class, PlayerDialogService.class).asSingleton();
			binder.bindImplementation(PresetManager.class, PresetManager.class).asSingleton();

			binder.bind(VariableRegistry.class).asSingleton();
			binder.bind(PresetService.class).asSingleton();
			binder.bind(AnnotatedBuilderFactory.class).asSingleton();

			binder.bindImplementation(SelectionHolder.class, SelectionHolderImpl.class).asSingleton();

			binder.bindImplementation(Notifier.class, NotificationSender.class).asSingleton();
		}

		// The activity monitor is bound only in media-only mode.
		if (mediaOnly) {
			binder.bind(ActivityMonitor.class).asSingleton();
		}
	}
}
