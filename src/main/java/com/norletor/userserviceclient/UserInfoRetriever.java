package com.norletor.userserviceclient;

import android.os.DeadObjectException;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.norletor.userservice.IUserInfoListener;
import com.norletor.userservice.IUserService;

import io.reactivex.subjects.AsyncSubject;

import timber.log.Timber;

/**
 * Get User info from user service
 */

class UserInfoRetriever {

    private static final int sGetUserInfoDelayInMs = 500;

    private static UserServiceConnection.IUserServiceConnectionListener sUserServiceListener;
    /**
     * One subject shared by all callers. It is never reset, so after completion every caller gets
     * the same UserInfo.
     */
    private static AsyncSubject<UserInfo> sAsyncSubject;

    private UserInfoRetriever() {}

    private static void removeListener(Handler handler) {
        // Capture the current listener so a later replacement is not the one removed.
        UserServiceConnection.IUserServiceConnectionListener listener = sUserServiceListener;
        if (listener != null) {
            handler.post(() -> UserServiceConnection.getInstance().removeConnectionListener(listener));
        }
    }

    private static void postDelayGetUserInfo(IUserService userService, Handler handler) {
        handler.postDelayed(() -> {
            tryGetUserInfo(userService, handler);
        }, sGetUserInfoDelayInMs);
    }

    /**
     * Get the display name. If a full name is given, it is trimmed and used;
     * otherwise the trimmed first and last names are joined with a space.
     */
    private static String getDisplayName(String fullName, String firstName, String lastName) {
        // Examples: first "Ann ", last null gives "Ann"; first empty, last "Lee" gives "Lee"; all
        // empty gives "".
        if (!TextUtils.isEmpty(fullName)) {
            return fullName.trim();
        }
        String displayName = "";

        if (!TextUtils.isEmpty(firstName)) {
            displayName += firstName.trim();
        }

        if (!TextUtils.isEmpty(lastName)) {
            displayName = (displayName + " " + lastName.trim()).trim();
        }

        return displayName;
    }

    private static void tryGetUserInfo(IUserService userService, Handler handler) {

        try {
            userService.getUserInfo(new IUserInfoListener.Stub() {
                @Override
                public void onUserSuccess(String id, String fullName, String firstName,
                                          String lastName, String pictureUrl, String email) {

                    String displayName = getDisplayName(fullName, firstName, lastName);
                    onUserInfoComplete(new UserInfo(displayName, pictureUrl));
                    removeListener(handler);
                }

                @Override
                public void onUserFailed(String message) {
                    // Retries on the same service after 500 ms, with no limit on attempts.
                    postDelayGetUserInfo(userService, handler);
                }
            });
        } catch (DeadObjectException e) {
            // The service process died. Its reconnection starts a new try in onServiceConnected,
            // so this one stops instead of calling the dead binder again.
            Timber.e(e, "User service died, waiting for it to reconnect.");
        } catch (RemoteException e) {
            Timber.e(e, "RemoteException getting user info from user service, " +
                    "trying again.");
            postDelayGetUserInfo(userService, handler);
        }
    }

    /**
     * An AsyncSubject emits only its last value, on completion. Values arriving after completion
     * are ignored.
     */
    private static synchronized void onUserInfoComplete(UserInfo userInfo) {
        if (sAsyncSubject != null) {
            sAsyncSubject.onNext(userInfo);
            sAsyncSubject.onComplete();
        }
    }

    /**
     * Start async get user info request
     */
    static synchronized AsyncSubject<UserInfo> getSubject() {
        // Only the first call registers a listener; later calls reuse the subject.
        if (sAsyncSubject == null) {
            sAsyncSubject = AsyncSubject.create();
            addListener();
        }
        return sAsyncSubject;
    }

    // Get the user info when the user service is available.
    private static void addListener() {
        // Binds to the calling thread's Looper. Calling from a thread without one throws.
        Handler handler = new Handler();
        sUserServiceListener = new UserServiceConnection.IUserServiceConnectionListener() {
            @Override
            public void onServiceConnected(IUserService userService) {
                tryGetUserInfo(userService, handler);
            }

            @Override
            public void onServiceDisconnected() {
                Timber.e("User Service connection disconnected.");
            }
        };
        UserServiceConnection.getInstance().addConnectionListener(sUserServiceListener);
    }

    private static void removeListener() {
        removeListener(new Handler());
    }

    /**
     * Replace the old listener with a new one
     */
    static synchronized void removeAndAddListener() {
        // Removal is posted but addition is immediate, so the new listener is registered before
        // the old one is removed.
        removeListener();
        addListener();
    }
}
