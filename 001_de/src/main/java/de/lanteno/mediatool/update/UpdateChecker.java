/*
 * Menu action that checks the update feed and, when a newer build is offered, leads the user
 * through download, signature check and install. actionPerformed disables the action and starts an
 * async feed fetch. handleFeed compares the feed version with the application version and any
 * remembered skipped build, and promptForUpdate asks the user what to do. downloadUpdate runs an
 * InstallerDownloadWorker whose done callback launches the installer on the event thread. Every
 * step shares the progressDialog field, so each one dismisses the previous dialog first;
 * resetState and showMessage end a flow and re-enable the action.
 */
package de.lanteno.mediatool.update;

import de.lanteno.base.Version;
import de.lanteno.content.Folder;
import de.lanteno.datastore.AppStorage;
import de.lanteno.license.LicenseManager;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.process.InstallerProcess;
import de.lanteno.process.InstallerResult;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateChecker extends BaseAction {

	/**
	 * Action command for an automatic check: it shows no progress dialog and no up-to-date or
	 * error message, and it honours the skipped-build setting.
	 */
	public static final String CHECK_IN_BACKGROUND = "CheckInBackground";
	/**
	 * Settings key holding the version string of the build the user chose to skip; only background
	 * checks read it.
	 */
	private static final String lastSkippedBuildKey = "LAST_SKIPPED_BUILD";
	
	/**
	 * Package-visible so the progress dialogs and the download worker log through it.
	 */
	static final Logger logger = LoggerFactory.getLogger(UpdateChecker.class);

	/*
	 * Dependencies
	 */
	private final SwingApplication application;
	private final AppStorage storage;
	private final LicenseManager licenseService;
	private final CustomConfigLoader settings;

	/*
	 * Private members
	 */
	@Nullable DownloadProgressDialog progressDialog;

	@Inject
	public UpdateChecker(SwingApplication application, AppStorage storage, LicenseManager licenseService,
			CustomConfigLoader settings) {
		super(Resources.getText("Menues.Main.CheckForUpdates"));
		this.application = application;
		this.storage = storage;
		this.licenseService = licenseService;
		this.settings = settings;
	}

	// Load the Base64 encoded public key from the bundled PEM resource
	static byte[] loadPublicKey() throws IOException {
		// Lines between the PEM markers are joined without whitespace so the Base64 decoder sees
		// one continuous string; the decoded bytes are the X.509 key encoding that verifySignature
		// expects.
		StringBuilder sb = new StringBuilder();
		
		InputStream stream = Resources.openDataStream("update/dsa_pub.pem");
		// ISO-8859-1 maps each byte to one char, which is enough for Base64 text;
		// try-with-resources closes the reader and with it the resource stream.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.ISO_8859_1))) {
			String line = br.readLine();
			while (line != null) {
				// ignore PEM formatting start/end markers
				if (!line.startsWith("-----")) {
					sb.append(line.trim());
				}
				line = br.readLine();
			}
		}

		return Base64.getDecoder().decode(sb.toString());
	}

	// Read a file into a byte array
	private static byte[] readFileBytes(File file) throws IOException {
		long l = file.length();
		// Casting to int and comparing detects lengths a byte array cannot hold: for example,
		// 3,000,000,000 casts to a negative int, differs from the long and is rejected.
		if ((int) l != l) {
			throw new IllegalArgumentException("File is too big: " + l);
		}

		byte[] bytes = new byte[(int) l];

		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			// readFully throws EOFException if the file holds fewer bytes than the length measured
			// above.
			raf.readFully(bytes);
		}

		return bytes;
	}

	/**
	 * Builds a DSA public key from the X.509 bytes and checks the SHA1withDSA signature over all
	 * of data. Failures while setting up the key or algorithm are wrapped in RuntimeException.
	 * SignatureException comes only from verify on a malformed signature, and a plain mismatch
	 * returns false.
	 */
	private static boolean verifySignature(byte[] encodedPublicKey, byte[] data, byte[] sigToVerify)
			throws SignatureException {
		Signature sig;
		try {
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance("DSA");
			PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);

			sig = Signature.getInstance("SHA1withDSA");
			sig.initVerify(pubKey);
			sig.update(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return sig.verify(sigToVerify);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Falls back to the shared root frame when the event carries no window, so the dialogs
		// still get an owner.
		Window parent = EventWindows.getWindow(e);
		if (parent == null) {
			parent = JOptionPane.getRootFrame();
		}
		boolean checkInBackground = CHECK_IN_BACKGROUND.equals(e.getActionCommand());

		logger.debug("Checking for updates ({})...", checkInBackground ? "in background" : "user initiated");

		// Disabled so that a second check cannot start while this flow runs; the flow's end paths
		// re-enable it through resetState or showMessage.
		setEnabled(false);
		try {
			// Only synchronous failures reach the catch below; failures of the async fetch arrive
			// in the future's handle stage.
			checkForUpdates(parent, checkInBackground);
		} catch (Exception ex) {
			logger.debug("Error loading rss feed", ex);
			// at least try and remove the progress dialog
			if (checkInBackground) {
				resetState();
			} else {
				showMessage(parent, "UpdateDialog.CheckError");
			}
		}
	}

	private void checkForUpdates(Window parent, boolean isBackgroundCheck) throws SignatureException {
		String rssFeedUrl = ServiceUrls.getInstance().updateFeedUrl();
		logger.debug("Loading update rss feed from {}", rssFeedUrl);

		// Drops any dialog left over from an earlier check, so progressDialog refers only to this
		// check's dialog.
		dismissProgressDialog();

		UpdateFeedTask updateFeedTask = new UpdateFeedTask(rssFeedUrl, licenseService.getLicense());
		// A user-initiated check waits 300 ms and reports full progress before fetching, so its
		// dialog visibly fills; a background check fetches straight away.
		CompletableFuture future = AsyncTasks.runWithProgress(t -> {
			if (!isBackgroundCheck) {
				Thread.sleep(300);
				t.accept(100f);
			}
			return updateFeedTask.fetchUpdate();
		}, (progress) -> {
			if (progressDialog != null) {
				progressDialog.setProgress(progress);
			}
		}).handle((update, t) -> {
			// handle runs on success and failure alike: t is null on success, and update may then
			// still be null, which handleFeed treats as a feed without items.
			if (t == null) {
				try {
					handleFeed(parent, isBackgroundCheck, update);
				} catch (MalformedURLException e) {
					logger.warn("Exception evaluating update feed ", e);
				}
				return null;
			}
			RestClient.logFailure(logger, t);
			// User checks show an error unless they were cancelled; background and cancelled
			// checks only reset the action quietly.
			if (!isBackgroundCheck && !(t instanceof CancellationException)) {
				showMessage(parent, "UpdateDialog.CheckError");
			} else {
				resetState();
			}
			return null;
		});

		// The dialog is created after the task has started, so progress that arrives before the
		// assignment finds progressDialog null and is skipped.
		if (!isBackgroundCheck) {
			progressDialog = new RssFeedProgressDialog(this, parent, "UpdateDialog.Check", future);
			progressDialog.setProgress(0f);
			progressDialog.setVisible(true);
		}
	}

	private void handleFeed(Window parent, boolean isBackgroundCheck, UpdateInfo update)
			throws MalformedURLException {
		boolean updateAvailable = false;

		if (update != null) {
			Version feedVersion = update.getVersion().getVersion();
			// If the application version cannot be parsed, appVersion stays null and the check
			// below then treats no update as available.
			Version appVersion = null;
			Version lastSkippedVersion = null;

			try {
				VersionString applicationVersion = VersionString.parse(application.getAppVersion());
				appVersion = applicationVersion.getVersion();
			} catch (Exception e) {
				// version could not be parsed
				logger.debug("Build could not be parsed as version, considering application build to be higher");
			}

			logger.debug("Checking whether update build {} is greater than application build {}",
					feedVersion.toFullString(), appVersion == null ? null : appVersion.toFullString());

			// The skipped build matters only for background checks; a user check offers a newer
			// build even if it was skipped.
			if (isBackgroundCheck && settings.getSettings().contains(lastSkippedBuildKey)) {
				String lastSkippedBuild = settings.getSettings().getString(lastSkippedBuildKey);
				try {
					VersionString lastSkippedBuildVer = VersionString.parse(lastSkippedBuild);
					lastSkippedVersion = lastSkippedBuildVer.getVersion();
				} catch (Exception e) {
					logger.warn("Last skipped build {} not parseable, ignoring", lastSkippedBuild);
				}
			}

			if (appVersion != null && feedVersion.isNewerThan(appVersion)) {
				// equals with a null lastSkippedVersion is false, so without a usable skip setting
				// any newer build counts. Example: app 2.3 with feed 2.4 newer than it and skipped
				// 2.4 is passed over silently, while feed 2.5 is offered.
				if (feedVersion.equals(lastSkippedVersion)) {
					logger.debug("Skipping build {}", feedVersion.toFullString());
				} else {
					updateAvailable = true;
				}
			}
		} else {
			logger.warn("Update feed couldn't be loaded or no items in the feed");
		}

		if (updateAvailable) {
			promptForUpdate(parent, update);
		} else {
			logger.debug("No new version available");

			// resetState runs before the up-to-date message, so the progress dialog is already
			// gone and the action re-enabled while the message shows.
			resetState();
			if (!isBackgroundCheck) {
				UpdateMessageDialog uptodate = new UpdateMessageDialog(parent, "UpdateDialog.UpToDate",
						application.createWindow().toTruncatedString(3));
				uptodate.setVisible(true);
			}
		}
	}

	private void promptForUpdate(Window parent, UpdateInfo update) {
		logger.debug("Update build {} available at {}", update.getVersion().getVersionString(),
				update.getEnclosure().getUrl());

		dismissProgressDialog();

		// ask user whether to update now, later or never(=skip)
		UpdateAvailableDialog dialog = new UpdateAvailableDialog(parent, application, update);
		// The result is cast to UpdateAction; any result other than INSTALL or SKIP_VERSION is
		// handled as a cancel.
		UpdateAction result = (UpdateAction) dialog.showForResult();
		if (result == UpdateAction.INSTALL) {
			// reset skip setting and download the installer
			settings.getSettings().remove(lastSkippedBuildKey);
			downloadUpdate(parent, update);
		} else if (result == UpdateAction.SKIP_VERSION) {
			skipBuild(update);
		} else {
			// user cancelled
			logger.debug("Cancelling update build {}", update.getVersion().getVersionString());
			// don't skip this version, if the user cancelled manually
			settings.getSettings().remove(lastSkippedBuildKey);

			resetState();
		}
	}

	private void skipBuild(UpdateInfo update) {
		logger.debug("Skipping build {}", update.getVersion().getVersionString());
		// remember the skipped build so that background checks ignore it
		settings.getSettings().putString(lastSkippedBuildKey, update.getVersion().getVersionString());

		resetState();
	}

	/**
	 * SneakyThrows lets the checked MalformedURLException from new URL escape undeclared, so it
	 * reaches the catch around handleFeed in checkForUpdates.
	 */
	@SneakyThrows
	private void downloadUpdate(Window parent, UpdateInfo update) {
		logger.debug("Downloading update build {} from {}", update.getVersion().getVersionString(),
				update.getEnclosure().getUrl());

		dismissProgressDialog();

		// configure a file downloader
		Folder updatesFolder = storage.getCacheStorage().getRoot()
				.resolveFolder("Updates", update.getShortVersion().getVersion().toTruncatedString(3));
		// The cache folder is keyed by the truncated short version, so a partial installer from an
		// earlier attempt at the same version is found again and FileDownloader resumes from its
		// length.
		File updatesDir = new File(updatesFolder.toUri());
		URL updateUrl = new URL(update.getEnclosure().getUrl());
		// The enclosure length becomes FileDownloader's expected size: an existing file of exactly
		// that size counts as complete, and a larger one is deleted.
		FileDownloader downloader = new FileDownloader(updateUrl, updatesDir,
				update.getEnclosure().getLength().intValue());

		// create the installer download worker that executes the downloader
		final SwingWorker worker = new InstallerDownloadWorker(this, updatesFolder, downloader, update, parent);

		// whenever the downloaders progress property changes, update the status
		// in the progress dialog accordingly
		worker.addPropertyChangeListener((PropertyChangeEvent evt) -> {
			// SwingWorker fires property changes on the event thread, so the dialog is updated
			// directly. The 0 to 100 percent is scaled back to 0 to 1, and the text shows MB: for
			// example, 5242880 of 10485760 bytes reads 5.0 of 10.0.
			if ("progress".equals(evt.getPropertyName())) {
				if (progressDialog != null) {
					progressDialog.setProgressAndStatus(((Integer) evt.getNewValue()) / 100.0f,
							Resources.formatText("UpdateDialog.Download.Content.Loaded",bytesToMegabytes(downloader.getBytesDownloaded()),
									bytesToMegabytes(downloader.getTotalSize())));
				}
			}
		});

		// create and display the progress dialog
		progressDialog = new InstallerDownloadDialog(this, parent, "UpdateDialog.Download", update, worker);
		progressDialog.setProgress(0f);
		// The worker is executed only after progressDialog is set, so its progress events find the
		// dialog.
		progressDialog.setVisible(true);

		// execute the worker
		worker.execute();
	}

	private void runInstaller(Window parent, UpdateInfo update, File installer) {
		logger.debug("Executing downloaded installer {} for build {}", installer.getPath(),
				update.getVersion().getVersionString());

		dismissProgressDialog();

		InstallerProcess process = new InstallerProcess(installer.getPath());
		process.addArgument("-passive");
		try {
			InstallerResult result = process.call();
			logger.debug("Installer finished with result {}", result.getExitCode());
			// Exit code 0 is success and 1 is an error shown to the user; any other code is logged
			// as a user cancel without a message.
			if (result.getExitCode() == 0) {
				logger.debug("Installer executed successfully");
			} else if (result.getExitCode() == 1) {
				logger.warn("Installer exited with error");
				showMessage(parent, "UpdateDialog.InstallError");
			} else {
				logger.debug("Installation cancelled by user");
			}

			resetState();
		} catch (Exception e) {
			logger.warn("Error while executing installer", e);
			// showMessage also dismisses the dialog and re-enables the action, so this path needs
			// no resetState.
			showMessage(parent, "UpdateDialog.InstallError");
		}
	}

	private float bytesToMegabytes(int bytes) {
		// 1048576 is 1024 × 1024, so the result is in binary megabytes.
		return bytes / 1048576.0f;
	}

	private void showMessage(Window parent, String key) {
		dismissProgressDialog();
		setEnabled(true);

		UpdateMessageDialog message = new UpdateMessageDialog(parent, key);
		message.setVisible(true);
	}

	/**
	 * Package-visible and final so the worker can end the flow; it hides any progress dialog and
	 * re-enables the action.
	 */
	final void resetState() {
		dismissProgressDialog();
		setEnabled(true);
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.setVisible(false);
			progressDialog = null;
		}
	}

	/**
	 * Downloads the installer off the event thread, checks it against the enclosure's DSA signature
	 * with the bundled public key, and then runs it. Its "progress" property follows the download in
	 * percent; cancelling it cancels the download.
	 */
	static final class InstallerDownloadWorker extends SwingWorker<File, Void> {
		private final UpdateChecker checker;
		private final Folder updatesFolder;
		private final FileDownloader downloader;
		private final UpdateInfo update;
		private final Window parent;

		InstallerDownloadWorker(UpdateChecker checker, Folder updatesFolder, FileDownloader downloader, UpdateInfo update,
				Window parent) {
			this.checker = checker;
			this.updatesFolder = updatesFolder;
			this.downloader = downloader;
			this.update = update;
			this.parent = parent;
		}

		@Override
		protected File doInBackground() throws Exception {
			// Creates the per-version cache folder before the downloader opens its target file
			// inside it.
			if (!updatesFolder.exists()) {
				updatesFolder.create();
			}
			// The observer runs on the downloader's own thread, and setProgress is clamped to 100:
			// for example, a progress of 0.503 gives 50, and it stays 0 until the total size is
			// known.
			downloader.addObserver((o, arg) -> setProgress(Math.min(100, (int) (downloader.getProgress() * 100))));
			// start3 sets the state to Downloading before returning, so the polling loop below
			// cannot exit before the download thread has run.
			downloader.start3();
			try {
				// Polls every 100 ms until the downloader leaves Downloading. Cancelling the
				// worker interrupts the sleep; the catch then cancels the downloader so its read
				// loop stops, and rethrows.
				while (downloader.getState() == DownloadState.Downloading) {
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				downloader.cancel();
				throw e;
			}
			// Paused, Cancelled and Error all end as an IOException, which done reports as an
			// install error.
			if (downloader.getState() != DownloadState.Complete) {
				throw new IOException("Download of " + downloader.getUrlString() + " ended " + downloader.getState());
			}
			File installer = downloader.getTargetFile();
			byte[] signature = Base64.getDecoder().decode(update.getEnclosure().getDsaSignature());
			// The whole installer is read into memory and checked against the Base64-decoded
			// enclosure signature; only a matching file is returned to done for running.
			if (!verifySignature(loadPublicKey(), readFileBytes(installer), signature)) {
				throw new SignatureException("Installer " + installer + " does not match its signature");
			}
			return installer;
		}

		@Override
		protected void done() {
			// A cancelled worker only resets the action, because get() would throw
			// CancellationException.
			if (isCancelled()) {
				checker.resetState();
				return;
			}
			try {
				// get() rethrows failures from doInBackground wrapped in ExecutionException, so
				// download, state and signature errors all end in the install error message.
				checker.runInstaller(parent, update, get());
			} catch (Exception e) {
				logger.warn("Error while downloading installer", e);
				checker.showMessage(parent, "UpdateDialog.InstallError");
			}
		}
	}
}
