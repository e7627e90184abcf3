/*
 * Runs one external command-line call against an archive server and returns its standard output as
 * text. The constructor builds the whole command line up front, with a socket argument made from
 * the credentials followed by the caller's arguments. It also wires both output streams into
 * collectors, so run() only executes the process and inspects the collected text. Error output or
 * empty standard output is turned into an exception, and ArchiveClientBuilder supplies the
 * constructor values.
 */
package de.lanteno.media.components.archiware;

import com.google.common.base.Strings;

import de.lanteno.process.ProcessCommand;
import de.lanteno.process.ProcessOutput;

import java.io.IOException;

public class ArchiveClient {
  private final static String CONN_TIMEOUT_VAR = "NSDCHAT_CONN_TOUT";
  private final static String LOGIN_TIMEOUT_VAR = "NSDCHAT_LOGIN_TOUT";
  private final static String CMD_TIMEOUT_VAR = "NSDCHAT_CMD_TOUT";
  private final static String COMM_TIMEOUT_VAR = "NSDCHAT_COMM_TOUT";
  private final static int DEFAULT_CONN_TIMEOUT = 10;
  /**
   * Output text that Archiver.planNames treats as "no entries" rather than as a value; run()
   * itself does not check for it.
   */
  final static String EMPTY_MARKER = "<empty>";
  private ProcessCommand command;
  private ProcessOutput output;
  private ProcessOutput errorOutput;
  private String failureMessage;

  ArchiveClient(
      String serverAddress,
      String username,
      String password,
      String[] arguments,
      String failureMessage,
      String executable) {
    this.failureMessage = failureMessage;
    // Builds the socket argument passed after -s, in the form awsock:/user:password@server, from
    // the values exactly as given.
    String awSock = "awsock:/" + username + ":" + password + "@" + serverAddress;

    command = new ProcessCommand(executable);
    // Sets the connection timeout variable in the child process environment to
    // DEFAULT_CONN_TIMEOUT, which is 10.
    command.setEnvironment(CONN_TIMEOUT_VAR, String.valueOf(DEFAULT_CONN_TIMEOUT));
    // The -c flag comes before the caller's arguments, so every call has the shape executable -s
    // <socket> -c <arguments...>.
    command.addArguments("-s", awSock, "-c");
    command.addArguments(arguments);

    output = new ProcessOutput();
    errorOutput = new ProcessOutput();
    command.setStandardOutput(output);
    command.setErrorOutput(errorOutput);
  }

  public String run() {
    try {
      command.call();
      // Any non-null error-output text counts as failure, even when standard output also has data,
      // and that text becomes the exception message.
      if (errorOutput.toString() != null) {
        throw new IOException(errorOutput.toString());
      }
      if (Strings.isNullOrEmpty(output.toString())) {
        // Empty standard output also counts as failure; a failure message set through the builder
        // replaces the default message, which names the full command line.
        String errorMsg =
            "The call of the following command produced a failure: "
                + String.join(" ", command.getCommandLine());
        if (this.failureMessage != null) {
          errorMsg = this.failureMessage;
        }
        throw new IOException(errorMsg);
      }
      return output.toString();
    } catch (Throwable t) {
      // Checked and unchecked throwables alike propagate as they are, although run() declares no
      // checked exception.
      throw rethrow(t);
    }
  }

  public static ArchiveClientBuilder builder(
      String serverAddress, String username, String password) {
    return new ArchiveClientBuilder(serverAddress, username, password);
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable object is thrown unchanged; the
    // RuntimeException return type only lets callers write throw rethrow(t).
    throw (T) thrown;
  }
}
