/*
 * Collects the settings for one ArchiveClient call and hands them to its package-private
 * constructor in build(). Server, user and password are fixed when the builder is created, and the
 * rest are set through chainable setters.
 */
package de.lanteno.media.components.archiware;

public class ArchiveClientBuilder {
  private String serverAddress;
  private String username;
  private String password;
  private String[] arguments;
  private String failureMessage;
  private String executable;

  public ArchiveClientBuilder(String serverAddress, String username, String password) {
    this.serverAddress = serverAddress;
    this.username = username;
    this.password = password;
  }

  /**
   * Stores the varargs array itself; it becomes the tail of the command line after -c.
   */
  public ArchiveClientBuilder setArguments(String... arguments) {
    this.arguments = arguments;
    return this;
  }

  public ArchiveClientBuilder setFailureMessage(String failureMessage) {
    this.failureMessage = failureMessage;
    return this;
  }

  public ArchiveClientBuilder setExecutable(String executable) {
    this.executable = executable;
    return this;
  }

  /**
   * Any field that was never set reaches the client as null; a null failure message keeps the
   * client's default message.
   */
  public ArchiveClient build() {
    ArchiveClient archiveClient =
        new ArchiveClient(
            this.serverAddress,
            this.username,
            this.password,
            this.arguments,
            this.failureMessage,
            this.executable);
    return archiveClient;
  }
}
