/*
 * Holds the OAuth2 settings that FrameIoEndpointProvider feeds to its endpoint builder: the
 * authorization, token and revocation endpoints, the client identifier, the provider name used as
 * user id, and the scopes to request.
 */
package de.lanteno.mediatool.frameio;

class FrameIoConstants
{
    static final String AUTH_URL = "https://applications.frame.io/oauth2/auth";
    static final String CLIENT_ID = "<frameio-client-id>";
    static final String TOKEN_URL = "https://applications.frame.io/oauth2/token";
    static final String REVOKE_URL = "https://applications.frame.io/oauth2/revoke";
    static final String PROVIDER = "frameio";
    /**
     * Passed unchanged to setScopes; each entry is requested as a separate scope.
     */
    static final String[] SCOPES = new String[] {
        "account.read",
        "asset.create",
        "asset.read",
        "asset.update",
        "comment.create",
        "comment.delete",
        "comment.read",
        "comment.update",
        "offline",
        "project.create",
        "project.read",
        "project.update",
        "team.read",
    };
}
