/*
 * Entry point for the SFTP protocol: it names the protocol and its single "sftp" scheme, creates a
 * new SftpProvider on each createFactory call, and builds an XML endpoint serializer with the
 * password cipher passed to the constructor.
 */
package de.lanteno.media.components.sftp2;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.endpoint.EndpointFactory;
import de.lanteno.media.components.endpoint.EndpointSerializer;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.endpoint.Protocol;
import de.lanteno.media.components.endpoint.XmlEndpointSerializer;

import java.util.Map;

import javax.annotation.Nonnull;

public class SftpPlugin implements Protocol {

  private PasswordCipher context;

  public SftpPlugin(PasswordCipher context) {
    this.context = context;
  }

  @Override
  public EndpointFactory createFactory(@Nonnull Map<String, Object> config) {
    Preconditions.checkNotNull(config, "config must not be null");
    return new SftpProvider(this);
  }

  @Override
  public String getName() {
    return "SFTP";
  }

  @Override
  public String getLabel() {
    return "sftp";
  }

  @Override
  public String[] getSchemes() {
    // A new array is returned on each call, so a caller that changes it leaves the plugin
    // unaffected.
    return new String[] {"sftp"};
  }

  @Override
  public EndpointSerializer getSerializer() {
    return new XmlEndpointSerializer(this, context);
  }

}
