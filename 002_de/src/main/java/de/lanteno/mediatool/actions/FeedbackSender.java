/*
 * Builds a user feedback report and posts it to a feedback service off the Swing event thread.
 * doInBackground delegates to sendInBackground, which runs buildAndSend: it joins the dialog's
 * description, an optional error stack trace, application title and version, a system report and
 * preset use counts into one text part. Depending on the dialog's checkboxes, it collects log
 * files and a thread dump, zips them into one temporary archive and adds that as a second part
 * before posting. done then runs on the event thread and shows an error dialog if the background
 * work threw. All input is read from the owning dialog and its action.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Throwables;

import de.lanteno.base.LineSeparators;
import de.lanteno.files.ByteSizeFormat;
import de.lanteno.content.StreamCopier;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.SystemReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingWorker;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClientBuilder;

class FeedbackSender extends SwingWorker<Void, Object> {
	
	/**
	 * Supplies the description text, both checkboxes and the parent window for the error dialog;
	 * its action supplies the error, application, environment, presets, thread dump and logger.
	 */
	final FeedbackDialog owner;
	
	FeedbackSender(FeedbackDialog owner) {
		this.owner = owner;
	}
	

	/**
	 * Returns null because the worker result is Void; an exception thrown here reaches done
	 * through get().
	 */
	protected Void sendInBackground() {
    	
    	buildAndSend();
    	
    	return null;
	}

	/**
	 * SneakyThrows lets the checked exceptions from temp file creation and the HTTP call escape
	 * undeclared, so they end the worker and surface in done.
	 */
	@SneakyThrows
	private void buildAndSend() {
        StringBuilder sb = new StringBuilder(owner.descriptionArea.getText());
        // The error section appears only when the action carries a throwable.
        if (owner.action.error != null) {
        	sb.append(LineSeparators.newline()).append(LineSeparators.newline());
        	sb.append("Error: ").append(Throwables.getStackTraceAsString(owner.action.error));
        }
        
        sb.append(LineSeparators.newline()).append(LineSeparators.newline());
        sb.append("Application: ").append(owner.action.application.title()).append(" ").append(owner.action.application.version());
        
        sb.append(LineSeparators.newlines(2));
        sb.append("System info:").append(LineSeparators.newline()).append(LineSeparators.newline());
        sb.append(SystemReport.buildReport(owner.action.environment.details()));

        sb.append("Transcoding usage:").append(LineSeparators.newline()).append(LineSeparators.newline());;
        sb.append(owner.action.presets.getUseCounts().toString());;
        
	
        MultipartEntity postData  = new MultipartEntity();
        
        // Both text parts are encoded with the platform's default charset.
        postData.addPart("mainMessage", new StringBody(sb.toString(), Charset.defaultCharset()));
        postData.addPart("version", new StringBody(owner.action.application.version().toString(), Charset.defaultCharset()));
        
        List<File> logfiles = new ArrayList<>();
        // Logs are gathered only if the box is ticked: files in the log directory whose names
        // start with "kyno" and end in ".log" or ".log.zip", plus diagnostic and Java crash logs.
        if (owner.attachLogsBox.isSelected()) {
        	logfiles.addAll(Arrays.asList(new File(MediaTool.logDirectory).listFiles((dir, n) -> n.startsWith("kyno")
        			&& (n.endsWith(".log") || n.endsWith(".log.zip")))));
        	logfiles.addAll(MediaTool.listDiagnosticCrashLogs());
        	logfiles.addAll(MediaTool.listJavaCrashLogs());
        }
        
        // The thread dump goes to a temp file removed on JVM exit; if writing fails it is logged
        // and left out, and the rest of the report is still sent.
        if (owner.attachThreadDumpBox.isSelected()) {
	        File threadDumpFile = File.createTempFile("mt-threaddump", ".txt");
	        threadDumpFile.deleteOnExit();

	        FileWriter writer = null;
	        try {
	            writer = new FileWriter(threadDumpFile);
	            writer.append(owner.action.threadDump);
	            // Closing before the file is added flushes its content before zipping;
	            // closeQuietly in finally covers the failure path.
	            writer.close();
	            logfiles.add(threadDumpFile);
	        } catch (IOException e) {
	        	owner.action.log.error("Error attaching thread dump", e);
	        } finally {
	        	StreamCopier.closeQuietly(writer);
	        }
        }
        
        boolean hasLogfiles = !logfiles.isEmpty();
		owner.action.log.debug(hasLogfiles ? "got log files:" + Arrays.asList(logfiles) : "found no log files to send");   	
		
        
        // Each file becomes one zip entry named by its base name; any failure while zipping is
        // caught below and logged, the logs part is dropped and the text is still posted.
        if (hasLogfiles) {
        	File logzip = File.createTempFile("mt-feedback-logs", ".zip");
        	logzip.deleteOnExit();        		                	
        	ZipOutputStream zos = null;
        	try {
                zos = new ZipOutputStream(new FileOutputStream(logzip));
            
	        	for (File logfile : logfiles) {
	        		try (FileInputStream fis = new FileInputStream(logfile)) {
	                    zos.putNextEntry(new ZipEntry(logfile.getName()));
	                    StreamCopier.copy(fis, zos, 8000, ByteSizeFormat.BYTES);
	                    zos.closeEntry();
	        		}
	        	}
                // finish writes the archive's closing records, so the file is complete before it
                // is attached.
                zos.finish();
	        	
	        	FileBody fileBody = new FileBody(logzip, ContentType.DEFAULT_BINARY.toString());
	        	// The part is added only when zipping got this far without an exception.
	        	postData.addPart("logs", fileBody);
        	} catch (Exception e) {
        		owner.action.log.error("Error attaching files", e);
        	} finally {
        		StreamCopier.closeQuietly(zos);
        	}
        }

        owner.action.log.debug("Sending feedback text:\n{}", sb);
        HttpPost httpPost = new HttpPost("https://feedback.example/api/app/feedback");
        
        httpPost.setEntity(postData);
        
        // A new client is built for each send.
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpResponse response = httpClient.execute(httpPost);
        
        // Statuses 200 to 299 are logged as success; any other status is only logged as an error,
        // so done shows no dialog for it.
        if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
            owner.action.log.info("Feedback sent, received status {}", response.getStatusLine());
        } else {
            owner.action.log.error("Error sending feedback, received status {}", response.getStatusLine());
        }    
	}
    

    @Override
    protected void done() {
        try {
            get();
        } catch (Exception e) {
            // get rethrows a background failure wrapped in an ExecutionException, so getCause
            // hands the original exception to the dialog.
            ErrorDialogs.showError(owner.action.application, owner.dialogWindow, Resources.getString("ShowFeedbackReporter.Errors.SendingFeedBack"), e.getCause());
        }
    }

	/**
	 * Runs on the worker thread.
	 */
	@Override
	protected Void doInBackground() {
		return sendInBackground();
	}
}
