/*
 * Builds a single Frame.io endpoint when constructed and hands it out through getEndpoint. The
 * constructor combines the configured settings, the password cipher and an OAuth2 configuration
 * from FrameIoConstants into a FrameIoProvider. It then asks the provider's factory for an
 * endpoint labelled with the localized service name. If creation fails, a warning is logged and
 * getEndpoint returns null, so callers must handle a missing endpoint.
 */
package de.lanteno.mediatool.frameio;

import com.google.common.collect.ImmutableMap;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.endpoint.EndpointException;
import de.lanteno.media.components.endpoint.PasswordCipher;
import de.lanteno.media.components.frameio.endpoint.FrameIoEndpoint;
import de.lanteno.media.components.frameio.endpoint.FrameIoProvider;
import de.lanteno.media.components.frameio.FrameIoEndpointBuilder;
import de.lanteno.mediatool.Resources;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameIoEndpointProvider
{
    private static final Logger logger = LoggerFactory.getLogger(FrameIoEndpointProvider.class);
    /**
     * Assigned only in the constructor; null when endpoint creation failed.
     */
    private FrameIoEndpoint endpoint;

    @Inject
    public FrameIoEndpointProvider(CustomConfigLoader configLoader, PasswordCipher cipher)
    {
        // Settings and cipher go to the provider together with the OAuth2 configuration built from
        // FrameIoConstants; offline access is requested by the "offline" scope. The desktop client holds no
        // secret (PKCE), and its sign-in is kept under the protocol name.
        FrameIoProvider provider = new FrameIoProvider(
                configLoader.getSettings(),
                cipher,
                FrameIoEndpointBuilder.builder()
                        .setAuthorizationEndpoint(FrameIoConstants.AUTH_URL)
                        .setClientId(FrameIoConstants.CLIENT_ID)
                        .setTokenEndpoint(FrameIoConstants.TOKEN_URL)
                        .setRevocationEndpoint(FrameIoConstants.REVOKE_URL)
                        .setScopes(FrameIoConstants.SCOPES)
                        .setUsePkce(true)
                        .setUserId(FrameIoConstants.PROVIDER)
                        .build());

        try
        {
            // The factory gets an empty option map, and createEndpoint gets null as its first
            // argument plus a label. The label is the localized type name passed through the
            // Actions.Ellipsify text, and the result is cast to FrameIoEndpoint.
            endpoint = (FrameIoEndpoint)
                    provider.createFactory(ImmutableMap.of())
                            .createEndpoint(
                                    null,
                                    ImmutableMap.of("label", Resources.formatText("Actions.Ellipsify", Resources.getText("TransferEngineFactory.Type.FrameIO"))));
        }
        catch(EndpointException e)
        {
            // Construction still succeeds, so injecting this class does not fail just because the
            // endpoint could not be created.
            endpoint = null;

            logger.warn("Unable to create Frame.io endpoint", e);
        }
    }

    public FrameIoEndpoint getEndpoint()
    {
        return endpoint;
    }
}
