/*
 * Builds the logger entries for the debug console, one per logging area, and lets each area's
 * level be changed at runtime through Logback. The constructor takes the Logback context from
 * SLF4J, fills the label-to-class map, turns each class into its package, and creates one entry
 * per label with the level found for that package. applyLevel then sets a level on the logger
 * named after the entry's package.
 */
package de.lanteno.mediatool.debug;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.google.common.base.Preconditions;

import de.lanteno.base.ThrowingTask;
import de.lanteno.ffmpeg.FfmpegVariant;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.transcode.SpeedChangeMode;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.model.LoggerViewModel;
import de.lanteno.mediatool.model.LoggerViewModelList;
import de.lanteno.mediatool.filter.ItemListController;
import de.lanteno.mediatool.navigator.FlaggedPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class LoggingConfigurator implements ThrowingTask {

    private final LoggerViewModelList loggingModel;

    private final Map<String, Class<?>> loggerClasses;

    private final LoggerContext loggerContext;

    public LoggingConfigurator() {
        this.loggerClasses = new HashMap<>();
        // Throws ClassCastException unless SLF4J is bound to Logback.
        this.loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Must come after both fields above, because building the entries fills loggerClasses and
        // reads loggerContext.
        this.loggingModel = new LoggerViewModelList(buildLoggingEntries());
    }

    @Override
    public void run() {
        Preconditions.checkNotNull(loggingModel);
    }

    void applyLevel(LoggerViewModel item, Level level) {
        // Logback accepts a null level, which makes the logger inherit its parent's level.
        loggerContext.getLogger(item.getTargetPackage().getName()).setLevel(level);
    }

    LoggerViewModelList getLoggingModel() {
        return loggingModel;
    }

    private ArrayList<LoggerViewModel> buildLoggingEntries() {
        final ArrayList<LoggerViewModel> entries = new ArrayList<>();
        // The map is a HashMap, so the order of the entries is not fixed.
        collectPackages().forEach((name, aPackage) -> {
            LoggerViewModel loggerEntry = new LoggerViewModel(name, aPackage);
            // Logback returns null here when no level is set on that logger itself.
            loggerEntry.setLevel(loggerContext.getLogger(aPackage.toString()).getLevel());
            entries.add(loggerEntry);
        });
        return entries;
    }

    private Map<String, Package> collectPackages() {
        // Labels are the keys, so two areas with the same label text would keep only the class
        // registered last.
        registerLoggerClasses();
        HashMap<String, Package> loggerPackages = new HashMap<>();
        loggerClasses.forEach((name, aClass) -> loggerPackages.put(name, aClass.getPackage()));
        return loggerPackages;
    }

    // One representative class per logging area; only its package is used
    private void registerLoggerClasses() {
        loggerClasses.put(Resources.getText("DebugConsole.Logging.Label.MM"), IndexingMode.class);
        loggerClasses.put(Resources.getText("DebugConsole.Logging.Label.AV"), ColorRange2.class);
        loggerClasses.put(Resources.getText("DebugConsole.Logging.Label.FFmpeg"), FfmpegVariant.class);
        loggerClasses.put(Resources.getText("DebugConsole.Logging.Label.Transcoding"), SpeedChangeMode.class);
        loggerClasses.put(Resources.getText("DebugConsole.Logging.Label.Navigator"), FlaggedPanel.class);
        loggerClasses.put(Resources.getText("DebugConsole.Logging.Label.Browser"), ItemListController.class);
    }
}
