/*
 * Reads the signed-in user's options from the platform personalization system service over Binder
 * and turns them into UserTokens. getUserOptions fetches and checks the Bundle, and getToken
 * copies token, time, scope and board credential values out of it. Most failures are logged and
 * become null. The exception is the service's wait-for-account-populated error code, which is
 * thrown as WaitAccountPopulatedException so callers can tell it apart from other failures.
 */
package com.norletor.smartidauthenticator.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ISMARTPersonalizationService;
import android.os.RemoteException;

import com.norletor.userservice.UserEntitlement;

import timber.log.Timber;

public class PersonalizationManager {
    public static final String KEY_ERROR_CODE = "errorCode";
    private static final String KEY_USER_ENTITLEMENT = "userEntitlement";
    public static final String ERROR_MUST_WAIT_FOR_ACCOUNT_POPULATED = "wait for account populated";
    /**
     * The value the service puts under errorCode when the account is not yet populated.
     * getUserOptions turns it into an exception carrying the message above.
     */
    public static final Integer ERROR_CODE_MUST_WAIT_FOR_ACCOUNT_POPULATED = -99;
    private static final String ISSUED_KEY = "issued";
    private static final String EXPIRES_KEY = "expires";
    private static final String ACCESS_TOKEN_KEY = "accessToken";
    private static final String REFRESH_TOKEN_KEY = "refreshToken";
    private static final String SCOPE_KEY = "scope";
    private static final String BOARD_ACCOUNTID_KEY = "boardAccountId";
    private static final String BOARD_KID_KEY = "boardKId";
    private static final String BOARD_PRIVATE_KEY = "boardPrivateKey";


    /**
     * Returns null when no options can be read. Only WaitAccountPopulatedException is rethrown;
     * any other exception is logged and treated as having no options.
     */
    public static UserTokens getToken(Context context) throws WaitAccountPopulatedException {
        Bundle userOptions = null;
        try {
            userOptions = getUserOptions(context);
        } catch (WaitAccountPopulatedException e) {
            throw e;
        } catch (Exception e) {
            Timber.d(e.toString());
        }
        if (userOptions == null) {
            Timber.d("Unable to retrieve user options - User may not be logged in");
            return null;
        }

        UserTokens tokens = new UserTokens();

        // Missing string keys give null, and missing issued or expires keys give 0 from getLong,
        // so a partial bundle still yields a UserTokens object.
        tokens.accessToken = userOptions.getString(ACCESS_TOKEN_KEY);
        tokens.refreshToken = userOptions.getString(REFRESH_TOKEN_KEY);
        tokens.issueTime = userOptions.getLong(ISSUED_KEY);
        tokens.expiryTime = userOptions.getLong(EXPIRES_KEY);
        tokens.scope = userOptions.getString(SCOPE_KEY);
        tokens.boardAccountId = userOptions.getString(BOARD_ACCOUNTID_KEY);
        tokens.boardKId = userOptions.getString(BOARD_KID_KEY);
        tokens.boardPrivateKey = userOptions.getString(BOARD_PRIVATE_KEY);

        return tokens;
    }


    /**
     * Returns null if the system service is absent, the remote call fails, the service returns
     * nothing, or the bundle carries any error code other than the wait code.
     */
    public static Bundle getUserOptions(Context context) throws WaitAccountPopulatedException {

        ISMARTPersonalizationService personalizationService = null;
        try {
            // Get personalization service for current user
            Object service = context.getSystemService("SMARTPersonalizationService");
            if (service != null) {
                // asInterface wraps the raw binder in the AIDL proxy so getUserOptions can be
                // called across processes.
                personalizationService = ISMARTPersonalizationService.Stub.asInterface(
                        (IBinder) service);
            }
        } catch (Exception e) {
            Timber.d(e.toString());
        }

        if (personalizationService == null) {
            Timber.d("Uninitialized personalizationService");
            return null;
        }

        Bundle userOptions = null;
        try {
            userOptions = personalizationService.getUserOptions();
        } catch (RemoteException e) {
            Timber.d(e.toString());
        }

        if (userOptions == null) {
            Timber.d("Unable to retrieve user options - User may not be logged in");
            return null;
        }
        // Setting the class loader lets custom Parcelable values in the bundle, such as
        // UserEntitlement, be unparcelled when read.
        userOptions.setClassLoader(UserEntitlement.class.getClassLoader());

        // The service reports failures through an error code in the bundle
        if (userOptions.containsKey(PersonalizationManager.KEY_ERROR_CODE)) {
            int errorCode = userOptions.getInt(PersonalizationManager.KEY_ERROR_CODE);
            // The constant is an Integer, so it is unboxed and compared by value. For example,
            // errorCode -99 throws, and any other code is logged and returns null.
            if (errorCode == PersonalizationManager.ERROR_CODE_MUST_WAIT_FOR_ACCOUNT_POPULATED) {
                throw new WaitAccountPopulatedException(ERROR_MUST_WAIT_FOR_ACCOUNT_POPULATED);
            }
            Timber.d("Unable to retrieve user options - Code: %d", errorCode);
            return null;
        }

        return userOptions;
    }
}
