/*
 * Entry runnable for the command line: it checks the parsed help flags, builds the chosen
 * sub-command in a child injector, runs it and ends the process. The shutdownRequested flag is
 * shared with the shutdown hook and printUsageAndExit, so only the first path to reach shutdown
 * disposes the injector.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.JCommander;
import com.google.common.base.Suppliers;

import de.lanteno.support.injection.InjectedRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainCommand
    extends InjectedRunnable
{
    @Inject
    private JCommander commander;

    /**
     * Resolved from the child injector, so the command's option fields get injected.
     */
    @Inject
    private Class<Runnable> commandType;

    private Logger logger = LoggerFactory.getLogger(getClass());

    AtomicBoolean shutdownRequested = new AtomicBoolean();

    @Override
    public void run()
    {
        // Skips disposal when the command already requested shutdown itself.
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
        {
            if(shutdownRequested.compareAndSet(false, true))
            {
                this.getInjector().dispose();
            }
        }));

        commander.getParameters().forEach(p ->
        {
            if(p.isHelp())
            {
                if(Boolean.TRUE.equals(p.getParameterized().get(p.getObject())))
                {
                    this.printUsageAndExit(commander);
                }
            }
        });
        // The sub-command's own JCommander is looked up by the name of the command that was
        // parsed.
        JCommander subCommander = commander.getCommands().get(commander.getParsedCommand());
        subCommander.getParameters().forEach(p ->
        {
            if(p.isHelp())
            {
                if(Boolean.TRUE.equals(p.getParameterized().get(p.getObject())))
                {
                    this.printUsageAndExit(subCommander);
                }
            }
        });

        Runnable command = getInjector().createChild(b->
        {
            // Each option object of the sub-command is bound under its concrete class to a
            // supplier of that very instance, so the command receives the parsed values.
            subCommander.getObjects().forEach(o->{
                @SuppressWarnings("unchecked")
                Class<Object> oClass = (Class<Object>) o.getClass();
                b.bind(oClass, Suppliers.ofInstance(o));
            });
        }).getInstance(commandType);

        try
        {
            command.run();
        }
        catch(Exception e)
        {
            // A failing command is only logged; the finally block still ends the process.
            logger.error(command + " failed" , e);
        }
        finally
        {
            // System.exit also starts the shutdown hook. The flag set here keeps the hook from
            // disposing the injector again.
            if(shutdownRequested.compareAndSet(false, true))
            {
                exit();
            }
        }
    }

    private void printUsageAndExit(JCommander commander)
    {
        // Prints nothing when shutdown was already requested; otherwise it logs the formatted
        // usage and exits, so the command never runs.
        if(shutdownRequested.compareAndSet(false, true))
        {
            StringBuilder out = new StringBuilder();
            commander.getUsageFormatter().usage(out);
            logger.info(out.toString());

            exit();
        }
    }

    final void exit()
    {
        this.getInjector().dispose();
        System.exit(0);
    }
}
