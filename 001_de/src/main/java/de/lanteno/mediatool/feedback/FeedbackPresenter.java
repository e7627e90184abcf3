/*
 * Gathers a feedback or error report and either uploads it as a multipart POST or saves it as a
 * zip on disk. The constructor loads the license and prefills the email in the shared
 * FeedbackModel, which the dialog given to accept edits. Both sendFeedback and saveReport take a
 * thread dump on the calling thread. On a background task they then build the report text and file
 * list from the model's switches, zip the files, and record the outcome in preferences. The
 * last-sent time written after a successful upload later limits which logs collectLogs picks up.
 */
package de.lanteno.mediatool.feedback;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import de.lanteno.base.DebugDumps;
import de.lanteno.base.LineSeparators;
import de.lanteno.base.Pair;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.StreamCopier;
import de.lanteno.datastore.AppStorage;
import de.lanteno.license.License;
import de.lanteno.license.LicenseManager;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.jni.system.MachineId;
import de.lanteno.media.components.http.HttpClientFactory;
import de.lanteno.media.components.http.HttpStatus;
import de.lanteno.media.components.http.RestResponseException;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.mediatool.SystemInfoReport;
import de.lanteno.swing.async.AsyncTasks;
import de.lanteno.swing.dialog.BusyState;
import de.lanteno.ui.ValueConsumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedbackPresenter implements ValueConsumer<FeedbackReporterDialog> {

    private static final Logger log = LoggerFactory.getLogger(FeedbackPresenter.class);

    /**
     * Preference keys for the time of the last successful upload in milliseconds, the absolute
     * path of the last saved zip, and the last non-empty email entered.
     */
    private static final String LAST_SENT_KEY = "lastFeedbackSent";
    private static final String LAST_LOCATION_KEY = "lastFeedbackLocation";
    private static final String LAST_EMAIL_KEY = "lastFeedbackEmail";

    private final SwingApplication appInfo;
    private final AppStorage preferences;
    private final PresetManager mediaComponents;
    private final MountPointRegistry mediaModel;
    private final IndexControl mediaTool;

    private final Throwable error;
    private final ReportType reportType;
    private final BusyState busyState = new BusyState(true);
    /**
     * The model starts with the builder defaults: an empty message, a null email, logs and thread
     * dump included, and all logs off.
     */
    private final FeedbackModel model = FeedbackModel.builder().build();
    private final License license;

    private FeedbackReporterDialog view;

    @Inject
    public FeedbackPresenter(SwingApplication appInfo, AppStorage preferences, PresetManager mediaComponents,
            LicenseManager licenseManager, MountPointRegistry mediaModel, IndexControl mediaTool, Throwable error, ReportType reportType) {
        this.appInfo = appInfo;
        this.preferences = preferences;
        this.mediaComponents = mediaComponents;
        this.mediaModel = mediaModel;
        this.mediaTool = mediaTool;

        this.error = error;
        this.reportType = reportType;

        // The license is assigned in the finally block, so a corrupt license leaves it null rather
        // than failing construction. Later, buildEntity and buildReportText then leave out every
        // license-derived field.
        License lic = null;
        try {
            lic = licenseManager.getLicense();
        } catch (SignatureException e) {
            log.error("Active license is corrupt");
        } finally {
            license = lic;
        }

        // A previously entered email wins. The license email is used only when the stored value is
        // null or empty.
        String email = this.preferences.getDataStore().getString(LAST_EMAIL_KEY);
        if (Strings.isNullOrEmpty(email) && lic != null) {
            email = lic.getEmail();
        }

        this.model.getEmail().setValue(email);
    }

    @Override
    public void accept(FeedbackReporterDialog view) {
        this.view = view;
    }

    public FeedbackModel getModel() {
        return model;
    }

    /**
     * The result is true after a 2xx response. Any other status makes the task throw a
     * RestResponseException that carries the status, reason, headers and body, instead of
     * returning false.
     */
    CompletableFuture<Boolean> sendFeedback() {
        // The dump is taken before the task is handed off, on the thread that called this method.
        StringBuilder threadDump = dumpThreads();

        return AsyncTasks.runAsync(() -> {

            FeedbackAttachments attachments = buildAttachments(threadDump);

            if (attachments.hasFiles()) {
                log.debug("got log files: " + Arrays.asList(attachments.getFiles()));
            } else {
                log.debug("found no log files to send.");
            }

            log.debug("Sending feedback text:\n{}", attachments.getText());

            // The email is saved only when it is non-empty, so sending with a blank field keeps
            // the earlier stored address.
            if (!Strings.isNullOrEmpty(model.getEmail().getValue())) {
                preferences.getDataStore().putString(LAST_EMAIL_KEY, model.getEmail().getValue());
            }

            HttpPost httpost = new HttpPost(ServiceUrls.getInstance().feedbackUrl());
            httpost.setEntity(buildEntity(attachments));

            // All three timeouts are 300000 ms, which is five minutes, for connecting, waiting for
            // a pooled connection and reading the socket.
            RequestConfig requestConfig = HttpClientFactory.defaultRequestConfigBuilder().setSocketTimeout(300000)
                    .setConnectTimeout(300000).setConnectionRequestTimeout(300000).build();
            HttpClient client = HttpClientFactory.createClient(requestConfig);

            HttpResponse response = client.execute(httpost);
            StatusLine statusLine = response.getStatusLine();
            // The headers are copied into pairs up front because the failure branch passes them
            // into the exception.
            List<Pair<String, String>> headers = Arrays.stream(response.getAllHeaders())
                    .map(h -> Pair.of(h.getName(), h.getValue()))
                    .collect(Collectors.toList());

            // Success is any status from 200 to 299, so 204 counts and 302 does not. Storing the
            // send time here narrows the next collectLogs call to logs that changed after this
            // one.
            if (statusLine.getStatusCode() >= 200 && statusLine.getStatusCode() < 300) {
                log.info("Feedback sent, received status {}", statusLine);
                preferences.getDataStore().putLong(LAST_SENT_KEY, System.currentTimeMillis());
            } else {
                // Reading the body is best effort: if it fails, content stays null and the
                // exception below is still thrown.
                String content = null;
                try {
                    content = EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    log.warn("Unable to read body as string", e);
                }
                log.error("Error sending feedback, received status {}", statusLine);
                throw new RestResponseException("Error loading JSON resource, received status " + statusLine, HttpStatus.fromCode(statusLine.getStatusCode()),
                        statusLine.getReasonPhrase(), headers, content, response.getEntity());
            }

            return true;
        });
    }

    @SneakyThrows
    private MultipartEntity buildEntity(FeedbackAttachments attachments) {
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("mainMessage", new StringBody(attachments.getText().toString(), Charset.defaultCharset()));
        entity.addPart("version", new StringBody(appInfo.createWindow().toTruncatedString(3), Charset.defaultCharset()));
        entity.addPart("email", new StringBody(model.getEmail().getValue(), Charset.defaultCharset()));
        if (license != null) {
            if (!Strings.isNullOrEmpty(license.getName())) {
                entity.addPart("name", new StringBody(license.getName(), Charset.defaultCharset()));
            }
            if (license.getUid() != null) {
                entity.addPart("licenseId", new StringBody(license.getUid().toString(), Charset.defaultCharset()));
            }

            String hw = MachineId.fromBytes(license.getHardwareId()).toString();
            if (!Strings.isNullOrEmpty(hw)) {
                entity.addPart("hardwareId", new StringBody(hw, Charset.defaultCharset()));
            }
        }
        entity.addPart("reportType", new StringBody(reportType.toString(), Charset.defaultCharset()));

        String oemId = System.getProperty("lanteno.oem.id");
        if (!Strings.isNullOrEmpty(oemId)) {
            entity.addPart("oem", new StringBody(oemId, Charset.defaultCharset()));
        }

        // A null target makes zipLogs write a temporary zip. Its null result for an empty file
        // list means no logs part is sent.
        File zipFile = zipLogs(null, attachments.getFiles());
        if (zipFile != null) {
            entity.addPart("logs", new FileBody(zipFile, ContentType.DEFAULT_BINARY.toString()));
        }

        return entity;
    }

    /**
     * Unlike sendFeedback, the report text goes into the zip as a temp file rather than a form
     * part. A failed temp write leaves it out, because addFile ignores null. The returned file may
     * differ from dir/fileName, since zipLogs appends ".zip" when the name lacks it.
     */
    CompletableFuture<File> saveReport(@Nonnull String dir, @Nonnull String fileName) {
        File to = new File(dir, fileName);
        StringBuilder threadDump = dumpThreads();

        return AsyncTasks.runAsync(() -> {

            FeedbackAttachments attachments = buildAttachments(threadDump);

            File messageFile = writeTempFile("feedback-message", attachments.getText());
            attachments.addFile(messageFile);

            File logZip = zipLogs(to, attachments.getFiles());

            // The location is remembered only when a zip was actually written, so getLastLocation
            // keeps pointing at the last real file.
            if (logZip != null) {
                preferences.getDataStore().putString(LAST_LOCATION_KEY, logZip.getAbsolutePath());
            }

            return logZip;
        });
    }

    /**
     * Null until a report has been saved at least once.
     */
    @Nullable
    String getLastLocation() {
        return preferences.getDataStore().getString(LAST_LOCATION_KEY);
    }

    /**
     * The pattern is app name, report label, optional license email and the current time, for
     * example "App-uncaught_error-" plus the timestamp for an UNHANDLED_ERROR report without a
     * license. Spaces in the label and email become underscores, and both are lowercased with an
     * English locale.
     */
    @Nonnull
    String buildFileName() {
        return String.format("%s-%s-%s%s.zip", appInfo.getAppName(), reportType.toString().replaceAll(" ", "_").toLowerCase(Locale.ENGLISH),
                license != null ? license.getEmail().replaceAll(" ", "_").toLowerCase(Locale.ENGLISH) + "-" : "",
                new SimpleDateFormat("yyyy-MM-dd-hhmmss").format(new Date(System.currentTimeMillis())));
    }

    BusyState getBusyState() {
        return busyState;
    }

    /**
     * The text is always built. Log files are added only when includeLogs is on, with allLogs
     * choosing between every log and only recent ones. The dump taken earlier is written to a temp
     * file only when the threadDump switch is on.
     */
    private FeedbackAttachments buildAttachments(StringBuilder threadDump) {
        FeedbackAttachments result = new FeedbackAttachments();

        result.setText(buildReportText());

        if (model.getIncludeLogs().get()) {
            result.addFiles(collectLogs(model.getAllLogs().get()));
        }

        if (model.getThreadDump().get()) {
            result.addFile(writeTempFile("mt-threaddump", threadDump));
        }

        return result;
    }

    /**
     * The result is null if the temp file could not be created. If writing fails after creation,
     * the file is still returned with whatever was written. deleteOnExit removes it when the JVM
     * exits.
     */
    private File writeTempFile(String name, StringBuilder content) {
        File dumpFile = null;
        try {
            dumpFile = File.createTempFile(name, ".txt");
            dumpFile.deleteOnExit();

            try (FileWriter fw = new FileWriter(dumpFile)) {
                fw.append(content);
            }
        } catch (IOException e) {
            log.error("Error creating temporary file {}.", dumpFile, e);
        }

        return dumpFile;
    }

    /**
     * Sections appear in a fixed order: the user's message, the stack trace if there is an error,
     * the application line, email and name, system info, and transcoding use counts.
     */
    private StringBuilder buildReportText() {
        StringBuilder mainMessage = new StringBuilder(model.getMessage().get());
        if (error != null) {
            mainMessage.append(LineSeparators.newline())
                    .append(LineSeparators.newline())
                    .append("Error: ").append(Throwables.getStackTraceAsString(error));
        }

        mainMessage.append(LineSeparators.newline())
                .append(LineSeparators.newline())
                .append("Application: ").append(appInfo.getAppName())
                .append(" ").append(appInfo.createWindow().toShortString())
                .append(LineSeparators.newlines(2));

        String currentEmail = model.getEmail().get();
        // With a license, the license email is preferred over the typed one, and "n/a" is written
        // when both are empty. Without a license, the email line appears only if an email was
        // typed, and no name line is written.
        if (license != null) {
            mainMessage.append("Email: ");
            if (!Strings.isNullOrEmpty(license.getEmail())) {
                mainMessage.append(license.getEmail());
            } else if (!Strings.isNullOrEmpty(currentEmail)) {
                mainMessage.append(currentEmail);
            } else {
                mainMessage.append("n/a");
            }
            mainMessage.append(LineSeparators.newlines(2));
            mainMessage.append("Name: ").append(license.getName() != null ? license.getName() : "n/a").append(LineSeparators.newlines(2));
        } else {
            if (!Strings.isNullOrEmpty(currentEmail)) {
                mainMessage.append("Email: ")
                        .append(currentEmail)
                        .append(LineSeparators.newlines(2));
            }
        }

        mainMessage.append("System info:").append(LineSeparators.newline()).append(LineSeparators.newline())
                .append(SystemInfoReport.buildReport(preferences.getDataStore(), mediaModel, mediaTool))
                .append("Transcoding usage:").append(LineSeparators.newline()).append(LineSeparators.newline())
                .append(mediaComponents.getUseCounts().toString());

        return mainMessage;
    }

    /**
     * Crash logs and rotated zip logs are kept only if they were modified after the last
     * successful send, unless all is true. Active logs are always included. lastCheck is read only
     * for the debug message.
     */
    private List<File> collectLogs(boolean all) {
        List<File> rotatedLogs = Lists.newArrayList();

        long lastCheck = preferences.getDataStore().getLong("lastCrashLogCheck");
        long lastSent = preferences.getDataStore().getLong(LAST_SENT_KEY);

        // unless all logs are requested, only files changed since the last sent feedback are taken
        MediaTool.getCrashLogs()
                .stream()
                .filter(f -> all || f.lastModified() > lastSent)
                .forEach(rotatedLogs::add);

        MediaTool.findLogFiles("Rotation", MediaTool.logDirectory, "kyno.*\\.log\\.zip").stream()
                .filter(f -> all || f.lastModified() > lastSent)
                .forEach(rotatedLogs::add);

        List<File> activeLogs = MediaTool.findLogFiles("Active", MediaTool.logDirectory, "kyno.*\\.log");

        rotatedLogs.addAll(activeLogs);
        if (all) {
            log.debug("Got logs: {}", rotatedLogs);
        } else {
            log.debug("Got logs since {}:{}", new Date(lastCheck), rotatedLogs);
        }

        return Collections.unmodifiableList(rotatedLogs);
    }

    /**
     * An empty collection returns null and writes nothing. A null target creates a temporary zip.
     * Otherwise ".zip" is appended when missing, so "report" becomes "report.zip", and missing
     * parent folders are created first. Failures to open or finish the zip are logged and rethrown
     * as UncheckedIOException.
     */
    private File zipLogs(File to, Collection<File> files) {
        if (files.isEmpty()) {
            return null;
        }

        try {
            if (to == null) {
                to = File.createTempFile("mt-feedback-logs", ".zip");
                to.deleteOnExit();
            } else {
                if (!to.getName().endsWith(".zip")) {
                    to = new File(to.getAbsolutePath() + ".zip");
                }
                if (!to.exists()) {
                    if (to.getParentFile() != null) {
                        to.getParentFile().mkdirs();
                    }
                    to.createNewFile();
                }
            }

            try (ZipOutputStream result = new ZipOutputStream(new FileOutputStream(to))) {
                files.forEach(f -> {
                    // A file that is missing or fails to copy is logged and skipped, so the zip
                    // still holds the remaining files.
                    try (FileInputStream input = new FileInputStream(f)) {
                        result.putNextEntry(new ZipEntry(f.getName()));
                        StreamCopier.copy(input, result, 8000, ByteUnit.BYTES);
                        result.closeEntry();

                    } catch (FileNotFoundException e) {
                        log.error("Feedback report file {} not found.", f, e);
                    } catch (IOException e) {
                        log.error("Error adding feedback report file {} to zip.", f, e);
                    }
                });
                // finish writes the zip's central directory before try-with-resources closes the
                // stream.
                result.finish();
            }
        } catch (IOException e) {
            log.error("Error attaching feedback report files.", e);
            throw new UncheckedIOException(e);
        }

        return to;
    }

    /**
     * The output starts with a header line holding the current time and the thread count. It then
     * lists each thread's toString, followed by its frames one per line through the DebugDumps
     * formatter, with a blank line between threads.
     */
    private StringBuilder dumpThreads() {
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();

        StringBuilder result = new StringBuilder();

        result.append("Thread dump ").append(new Date());
        result.append(LineSeparators.newlines(2));
        result.append(traces.size());
        result.append(" threads");
        result.append(LineSeparators.newlines(2));

        for (Map.Entry<Thread, StackTraceElement[]> thread : traces.entrySet()) {
            result.append(thread.getKey().toString());
            result.append(":");
            result.append(LineSeparators.newline());

            result.append(Joiner.on(LineSeparators.newline()).join(Arrays.stream(thread.getValue())
                    .map(DebugDumps.stackTraceFormatter()::apply)
                    .collect(Collectors.toList())));
            result.append(LineSeparators.newlines(2));

        }

        return result;
    }
}
