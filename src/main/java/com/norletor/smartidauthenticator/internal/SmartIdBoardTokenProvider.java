/*
 * Obtains a board access token, provisioning or soft-resetting the board account when needed. With
 * no stored account id, getAccessToken provisions an account and requests a token with the
 * returned credentials; otherwise it requests a token directly. Both paths pass through a check
 * that turns an invalid-account reply into an IOException and answers an expired or invalid key
 * with one soft reset and a fresh token request. Account and token calls both correct the shared
 * ServerClock when a server timestamp differs from it by more than three minutes, then repeat the
 * call.
 */
package com.norletor.smartidauthenticator.internal;

import java.io.IOException;
import java.util.Objects;

class SmartIdBoardTokenProvider {

    /**
     * Pairs the account reply, set only on the provision or soft-reset paths, with the token
     * reply; either may be null when its step did not run.
     */
    static class TokenResult {
        BoardAccountResponse account;
        TokenResponse token;

        TokenResult() {}

        TokenResult(BoardAccountResponse accountResponse, TokenResponse tokenResponse) {
            this.account = accountResponse;
            this.token = tokenResponse;
        }
    }

    //region Members
    private SmartIdWebServiceClient webServiceClient;
    private ServerClock serverClock;
    private TraceTokenGenerator traceTokenGenerator;
    //endregion

    //region Constructors
    SmartIdBoardTokenProvider(
        SmartIdWebServiceClient webServiceClient,
        ServerClock serverClock,
        TraceTokenGenerator traceTokenGenerator) {
        this.webServiceClient = webServiceClient;
        this.serverClock = serverClock;
        this.traceTokenGenerator = traceTokenGenerator;
    }
    //endregion

    //region Public
    /**
     * Get or create the account and token.
     * @param accountId The last known accountId or null.
     * @param boardAccountKId The board account KId.
     * @param boardAccountKey The private key pem.
     * @return The result which contains the account and token or any error.
     * @throws IOException
     */
    TokenResult getAccessToken(String accountId, String boardAccountKId, String boardAccountKey) throws IOException {
        return getTokenWithSoftResetRetry(
            accountId == null ? () -> getAccountAndToken(webServiceClient::provisionAccount) :
                () -> getTokenWithAccountId(accountId, boardAccountKId, boardAccountKey));
    }
    //endregion

    //region Private
    private TokenResult getTokenWithAccountId(String accountId, String boardAccountKId, String boardAccountKey) throws IOException {
        TokenResult tokenResult = new TokenResult();
        tokenResult.token = getAccessTokenWithTimeCheck(accountId, boardAccountKId, boardAccountKey);
        return tokenResult;
    }

    private interface TokenResultCallable {
        TokenResult call() throws IOException;
    }

    /**
     * Runs the given call once, then classifies the token reply. An invalid account ends the
     * request with an IOException carrying the InvalidAccountStatus constant. A forbidden reply
     * with an expired or invalid key triggers a single soft reset, whose result is returned
     * without being checked again. Any other result, success or error, goes back unchanged.
     */
    private TokenResult getTokenWithSoftResetRetry(TokenResultCallable tokenResultInvocable) throws IOException {
        TokenResult result = tokenResultInvocable.call();
        if (isInvalidAccount(result)) {
            throw new IOException(ERROR_INVALID_ACCOUNT_STATUS);
        } else if (!isKeyExpiredError(result)) {
            // Return the result to the caller.
        } else {
            result = getAccountAndToken(webServiceClient::softResetAccount);
        }
        return result;
    }

    private boolean isKeyExpiredError(TokenResult result) {
        // True only for a forbidden error whose description is exactly one of the two key
        // messages; a result without a token, as after a failed provision, never matches.
        return (result.token != null &&
                Objects.equals(result.token.error, ERROR_FORBIDDEN) &&
                (Objects.equals(result.token.errorDescription, ERROR_KEY_EXPIRED) ||
                        Objects.equals(result.token.errorDescription, ERROR_INVALID_KEY_STATUS)));
    }

    private boolean isInvalidAccount(TokenResult result) {
        return (result.token != null &&
                Objects.equals(result.token.error, ERROR_FORBIDDEN) &&
                Objects.equals(result.token.errorDescription, "invalid account status"));
    }

    private TokenResult getAccountAndToken(AccountCallable accountCallable) throws IOException {
        TokenResult tokenResult = new TokenResult();

        // Get the account from the board.
        tokenResult.account = getAccountWithRetry(accountCallable);
        // The token request needs the id, kid and key from this reply, so it only runs when the
        // account step reports no error.
        if (tokenResult.account.error != null) {
            // Invalid account. Nothing more to do.
            return tokenResult;
        }

        // Retrieve the access token from the auth service.
        tokenResult.token = getAccessTokenWithTimeCheck(tokenResult.account.accountId, tokenResult.account.kid, tokenResult.account.key);
        return tokenResult;
    }

    private TokenResponse getAccessTokenWithTimeCheck(
            String accountId,
            String kid,
            String key
    ) throws IOException {
        String traceToken = traceTokenGenerator.generateTraceToken();
        TokenResponse response = webServiceClient.getAccessToken(traceToken, accountId, kid, key);
        // Example: a server timestamp of 1,000,000 against a local reading of 800,000 gives a gap
        // of 200,000 ms, above the 180,000 ms limit. The clock is set to the server time and the
        // same request, with the same trace token, is sent once more. A timestamp of zero or less
        // never triggers this.
        if (response.error != null &&
                response.timestamp > 0 &&
                Math.abs(response.timestamp - serverClock.currentTimeMillis()) > MAX_SERVER_TIME_OFFSET) {
            // server time is out of sync with our clock. adjust now and retry once
            serverClock.setCurrentTimeMillis(response.timestamp);
            response = webServiceClient.getAccessToken(traceToken, accountId, kid, key);
        }
        return response;
    }

    private interface AccountCallable {
        BoardAccountResponse call(String traceToken) throws IOException;
    }

    /**
     * Makes one call plus up to ACCOUNT_MAX_RETRIES more, four at most, all sharing one trace
     * token. The loop stops at the first reply updateForRetry rejects, and the last reply is
     * returned even if it still carries an error.
     */
    private BoardAccountResponse getAccountWithRetry(AccountCallable accountCallable) throws IOException {
        String traceToken = traceTokenGenerator.generateTraceToken();
        BoardAccountResponse response = accountCallable.call(traceToken);
        for (int i = 0; i < ACCOUNT_MAX_RETRIES; i++) {
            if (updateForRetry(response)) {
                response = accountCallable.call(traceToken);
            } else {
                break;
            }
        }
        return response;
    }

    /**
     * Only error replies retry. A clock skew beyond the limit forces a retry after correcting the
     * clock; otherwise the server's own shouldRetry flag decides.
     */
    private boolean updateForRetry(BoardAccountResponse response) {
        boolean shouldRetry = false;
        if (response.error != null) {
            if (response.error.timestamp > 0 &&
                    Math.abs(response.error.timestamp - serverClock.currentTimeMillis()) > MAX_SERVER_TIME_OFFSET) {
                // server time is out of sync with our clock. adjust now and retry once
                serverClock.setCurrentTimeMillis(response.error.timestamp);
                shouldRetry = true;
            } else {
                shouldRetry = response.error.shouldRetry;
            }
        }
        return shouldRetry;
    }
    //endregion

    //region Constants
    private static final int MAX_SERVER_TIME_OFFSET = 180000; // 3 minutes

    private static final String ERROR_FORBIDDEN = "forbidden";
    private static final String ERROR_INVALID_ACCOUNT_STATUS = "InvalidAccountStatus";
    private static final String ERROR_INVALID_KEY_STATUS = "invalid key status";
    private static final String ERROR_KEY_EXPIRED = "key has expired";

    private static final int ACCOUNT_MAX_RETRIES = 3;
    //endregion
}
