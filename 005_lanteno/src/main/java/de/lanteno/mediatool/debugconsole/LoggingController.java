/*
 * Offers runtime log level control for a fixed set of labelled packages through logback. A label
 * map fills the first time entries are built, then becomes a label to package map and a list of
 * entries holding each package logger's current level. setLoggerLevel writes a chosen level back
 * to the logger named after the package.
 */
package de.lanteno.mediatool.debugconsole;

import static com.google.common.base.Preconditions.checkNotNull;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import de.lanteno.base.Initializable;
import de.lanteno.ffmpeg.FfmpegVariant;
import de.lanteno.media.av.AvSupport;
import de.lanteno.media.components.mediamanager.MediaManager;
import de.lanteno.media.components.transcoding.Transcoder;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.BrowserView;
import de.lanteno.mediatool.debugconsole.model.LoggerEntry;
import de.lanteno.mediatool.debugconsole.model.LoggingModel;
import de.lanteno.mediatool.navigator.NavigatorPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * The model is built once, in the constructor.
 */
public class LoggingController implements Initializable {
    private final LoggingModel model;
    /**
     * Label to marker class. The class only supplies its package.
     */
    private final Map<String, Class<?>> loggersByLabel = new HashMap<>();
    /**
     * The cast requires logback to be the SLF4J binding. With any other binding the constructor
     * throws ClassCastException.
     */
    private final LoggerContext loggerContext;

    public LoggingController() {
        loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Must run after loggerContext is assigned, because buildLoggerEntries reads it.
        model = new LoggingModel(buildLoggerEntries());
    }

    @Override
    public void initialize() {
        checkNotNull(model);
    }

    void setLoggerLevel(LoggerEntry entry, Level level) {
        // Logback loggers form a hierarchy, so a package level also affects loggers in its
        // subpackages that have no level of their own.
        loggerContext.getLogger(entry.getPackage().getName()).setLevel(level);
    }

    LoggingModel getModel() {
        return model;
    }

    private ArrayList<LoggerEntry> buildLoggerEntries() {
        ArrayList<LoggerEntry> entries = new ArrayList<>();
        getLoggerPackages().forEach((label, pkg) -> {
            LoggerEntry loggerEntry = new LoggerEntry(label, pkg);
            // Logback returns null for a logger with no explicit level, so an entry's level may
            // start as null.
            loggerEntry.setLevel(loggerContext.getLogger(pkg.getName()).getLevel());
            entries.add(loggerEntry);
        });
        return entries;
    }

    /**
     * Registers the loggers, then maps each label to its class's package. Equal labels keep the
     * last class put, and HashMap order leaves the entry order unspecified.
     */
    private Map<String, Package> getLoggerPackages() {
        registerLoggers();

        HashMap<String, Package> packages = new HashMap<>();
        loggersByLabel.forEach((label, loggerClass) -> packages.put(label, loggerClass.getPackage()));

        return packages;
    }

    /**
     * Six labels taken from resource texts. Two texts that come out equal would collapse into one
     * entry.
     */
    private void registerLoggers() {
        loggersByLabel.put(Resources.getText("DebugConsole.Logging.Label.MM"), MediaManager.class);
        loggersByLabel.put(Resources.getText("DebugConsole.Logging.Label.AV"), AvSupport.class);
        loggersByLabel.put(Resources.getText("DebugConsole.Logging.Label.FFmpeg"), FfmpegVariant.class);
        loggersByLabel.put(Resources.getText("DebugConsole.Logging.Label.Transcoding"), Transcoder.class);
        loggersByLabel.put(Resources.getText("DebugConsole.Logging.Label.Navigator"), NavigatorPanel.class);
        loggersByLabel.put(Resources.getText("DebugConsole.Logging.Label.Browser"), BrowserView.class);
    }
}
