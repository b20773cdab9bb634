/*
 * Sits between the user bundle provider and the user web service client: each refresh gets a new
 * trace token, and the client's reply is wrapped in a board TokenResult.
 */
package com.norletor.smartidauthenticator.internal;

import java.io.IOException;

class SmartIdUserTokenProvider {
    
    //region Members
    private SmartIdUserWebServiceClient webServiceClient;
    private TraceTokenGenerator traceTokenGenerator;
    //endregion

    //region Constructors
    SmartIdUserTokenProvider(SmartIdUserWebServiceClient webServiceClient,
                             TraceTokenGenerator traceTokenGenerator) {
        this.webServiceClient = webServiceClient;
        this.traceTokenGenerator = traceTokenGenerator;
    }
    //endregion

    //region Public
    /**
     * Refresh the user's access token.
     * @param refreshToken The refresh token to use.
     * @throws IOException
     */
    SmartIdBoardTokenProvider.TokenResult refreshAccessToken(String refreshToken, String alternativeRefreshToken, String clientId, String boardAccountId, String boardAccountKId, String boardAccountKey) throws IOException {

        // Only token is filled and account stays null, so callers reading account get null here; a
        // null client reply leaves token null.
        SmartIdBoardTokenProvider.TokenResult result = new SmartIdBoardTokenProvider.TokenResult();
        String traceToken = traceTokenGenerator.generateTraceToken();
        result.token = webServiceClient.refreshAccessToken(traceToken, refreshToken, alternativeRefreshToken, clientId, boardAccountId, boardAccountKId, boardAccountKey);

        return result;
    }
    //endregion
}
