/*
 * Shutdown thread that calls the command's exit only if no earlier path has set the shared
 * shutdownRequested flag.
 */
package de.lanteno.mediatool.cli;

class ShutdownHook
    extends Thread
{
    final MainCommand mainCommand;

    ShutdownHook(MainCommand mainCommand)
    {
        super();
        this.mainCommand = mainCommand;
    }

    @Override
    public void run()
    {
        if(mainCommand.shutdownRequested.compareAndSet(false, true))
        {
            mainCommand.exit();
        }
    }
}
