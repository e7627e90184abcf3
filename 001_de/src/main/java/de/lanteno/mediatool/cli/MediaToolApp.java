/*
 * Launches the parsed command. run registers a shutdown hook and checks the top-level and command
 * parameters for a help flag that is set. If it finds one, it prints usage and exits. Otherwise it
 * registers the media formats, binds each parsed options object in a child injector, builds the
 * task from taskClass, runs it and exits with status. The exiting flag is shared by run,
 * printUsage and ShutdownHook, so the injector is disposed only once.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.JCommander;
import com.google.common.base.Suppliers;

import de.lanteno.inject.launch.Launchable;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaToolApp extends Launchable {
    @Inject
    private JCommander             commander;

    /**
     * Class of the command's Runnable; it is instantiated in the child injector so it can receive
     * the parsed options.
     */
    @Inject
    private Class<Runnable>        taskClass;

    private Logger                 log  = LoggerFactory.getLogger(getClass());

    /**
     * Package-private because ShutdownHook reads it too. The first caller to switch it from false
     * to true does the disposal; every later caller does nothing.
     */
    AtomicBoolean                  exiting = new AtomicBoolean();

    /**
     * Stays 0 unless the task throws, in which case it becomes 1; exit hands it to System.exit.
     */
    private int                    status;

    @Override
    public void run() {
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));

        // Top-level help: a help parameter whose field holds TRUE prints the global usage, and
        // printUsage then ends the process.
        commander.getParameters().forEach(p -> {
            if (p.isHelp()
                    && Boolean.TRUE.equals(p.getParameterized().get(p.getObject()))) {
                printUsage(commander);
            }
        });

        // The sub-commander of the command named on the command line. Its parameters drive the
        // command's help check, and its option objects are bound for the task.
        JCommander c = commander.getCommands()
                .get(commander.getParsedCommand());
        c.getParameters().forEach(p -> {
            if (p.isHelp()
                    && Boolean.TRUE.equals(p.getParameterized().get(p.getObject()))) {
                printUsage(c);
            }
        });

        // The index detects the media containers of the files it takes in (e.g. the transcoded
        // output), as the desktop start registers the formats once its services are up.
        MediaFormat.registerAll(getInjector().getInstance(DescriptiveMetadataStore.class));

        // Each options object is bound under its own runtime class, so a field of type
        // AudioCompareOptions in the task receives the instance JCommander filled.
        Runnable task = getInjector()
                .createChild(bindings -> c.getObjects()
                        .forEach(o -> bindings.bind((Class<Object>) o.getClass(),
                                                 Suppliers.ofInstance(o))))
                        .getInstance(taskClass);
        try {
            // A failure here is logged and becomes exit status 1, and the finally block still
            // exits.
            task.run();
        }
        catch (Exception | Error e) {
            // an Error (a native method without its library) would otherwise be lost in the exit below
            log.error(task + " failed", e);
            status = 1;
        }
        finally {
            // The flag is normally still false here. If the shutdown hook got there first because
            // the JVM is already stopping, the disposal is left to the hook.
            if (exiting.compareAndSet(false, true)) {
                exit();
            }
        }
    }

    /**
     * Writes the usage of the given commander into a StringBuilder, logs it at info level and
     * exits. Only a caller that wins the flag does this, so usage is printed at most once.
     */
    private void printUsage(JCommander c) {
        if (exiting.compareAndSet(false, true)) {
            StringBuilder builder = new StringBuilder();
            c.getUsageFormatter().usage(builder);
            log.info(builder.toString());
            exit();
        }
    }

    /**
     * Disposes the injector and then calls System.exit. The shutdown hooks that System.exit starts
     * find exiting already set and skip disposing a second time.
     */
    final void exit() {
        getInjector().dispose();
        System.exit(status);
    }
}
