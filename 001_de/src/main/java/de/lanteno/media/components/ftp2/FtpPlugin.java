/*
 * Entry point for the FTP protocol: it names the protocol and its "ftp" scheme, creates a new
 * FtpProvider on each createFactory call, and builds an XML serializer with the password cipher it
 * was given.
 */
package de.lanteno.media.components.ftp2;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.endpoint.EndpointSerializer;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.media.components.endpoint.XmlEndpointSerializer;

import java.util.Map;

import javax.annotation.Nonnull;

public class FtpPlugin implements Protocol {

  private PasswordCipher context;

  public FtpPlugin(PasswordCipher context) {
    this.context = context;
    // Sets a JVM-wide Commons Net default system type, which every FTP client in the process falls
    // back to when a server's SYST reply cannot be used.
    System.setProperty("org.apache.commons.net.ftp.systemType.default", "UNIX");
  }

  @Override
  public EndpointFactory createFactory(@Nonnull Map<String, Object> config) {
    Preconditions.checkNotNull(config, "config must not be null");
    return new FtpProvider(this);
  }

  @Override
  public String getName() {
    return "FTP";
  }

  @Override
  public String getLabel() {
    return "ftp";
  }

  @Override
  public String[] getSchemes() {
    return new String[] {"ftp"};
  }

  @Override
  public EndpointSerializer getSerializer() {
    return new XmlEndpointSerializer(this, context);
  }

}
