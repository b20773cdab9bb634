/*
 * Sets up the device around the app under Robolectric and calls account authenticators the way the
 * system does. start must run first. It installs the key store provider, starts the server and
 * writes its URL into the region setting, marks setup complete, registers the personalization
 * system service, and maps the two bound-service intents to the public instance fields, which
 * callers then configure. bind creates an authenticator service and returns its binder interface.
 * addAccount and getAuthToken call that interface directly through a Result that records the
 * reply, and stop shuts the server down.
 */
package com.norletor.commandservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;

import com.norletor.smartid.features.SmartIdFeatureService;
import com.norletor.smartregionapi.SMARTRegionManager;
import com.norletor.standins.AndroidKeyStoreProvider;
import com.norletor.standins.FeatureServiceStandIn;
import com.norletor.standins.PersonalizationServiceStandIn;
import com.norletor.standins.SmartIdServer;
import com.norletor.standins.UserServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part, as the device and the system would do it under Robolectric: the SMART ID
 * stand-in on 127.0.0.1 with the region's "id" URL pointing at it, setup completed, the key store
 * providers, the personalization system service, and the other apps' bound services. Authenticators
 * are bound and called through IAccountAuthenticator as the system's AccountManager does.
 */
public final class DeviceHost {

    /**
     * The same name is used both to build the bind intent and as the component reported back on
     * bind.
     */
    public static final ComponentName USER_SERVICE =
            new ComponentName("com.norletor.smartsignin", "com.norletor.smartsignin.service.UserService");

    /**
     * start begins serving and stores the URL it returns as the region's "id" setting; stop ends
     * it.
     */
    public final SmartIdServer server = new SmartIdServer();
    public final PersonalizationServiceStandIn personalization = new PersonalizationServiceStandIn();
    public final FeatureServiceStandIn featureService = new FeatureServiceStandIn();
    public final UserServiceStandIn userService = new UserServiceStandIn();
    public final Application application;

    private DeviceHost(Application application) {
        this.application = application;
    }

    public static DeviceHost start(Application application) {
        DeviceHost host = new DeviceHost(application);
        AndroidKeyStoreProvider.install();
        // The key is the region URL prefix followed by "id", and the value is whatever
        // server.start returns.
        Settings.Global.putString(application.getContentResolver(), SMARTRegionManager.URL_SETTING_PREFIX + "id", host.server.start());
        // Utils.isSetupCompleted reads this same key and counts only the value 1 as complete.
        Settings.Secure.putInt(application.getContentResolver(), "user_setup_complete", 1);
        ShadowContextImpl shadowContext = Shadow.extract(application.getBaseContext());
        // Registered on the base context, so getSystemService with this name returns the
        // personalization instance whose options Start fills in later.
        shadowContext.setSystemService("SMARTPersonalizationService", host.personalization);
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        // Binding SERVICE_INTENT now hands back featureService's binder instead of starting a
        // service.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                SmartIdFeatureService.SERVICE_INTENT, SmartIdFeatureService.SERVICE_INTENT.getComponent(), host.featureService);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(USER_SERVICE), USER_SERVICE, host.userService);
        return host;
    }

    public void stop() {
        server.stop();
    }

    /**
     * Creates the service and binds it as the system does, holding ACCOUNT_MANAGER; null when the
     * service refuses the bind.
     */
    public IAccountAuthenticator bind(Class<? extends Service> serviceClass) {
        // Granted before the service is created, so checks made in onCreate or onBind already see
        // the permission.
        shadowOf(application).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // create() runs onCreate but not onBind; the bind is done by hand below.
        Service service = Robolectric.buildService(serviceClass).create().get();
        // The action is the one AccountManager binds with. If onBind returns null, asInterface
        // returns null, which is how a refused bind reaches the caller.
        return IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent("android.accounts.AccountAuthenticator")));
    }

    /**
     * The call goes straight to the authenticator, and the method returns whatever had reached the
     * Result by the time it returned. That is null if the authenticator answered only with
     * onRequestContinued or not at all. The "authAccount" key is AccountManager's
     * KEY_ACCOUNT_NAME.
     */
    public static Bundle addAccount(IAccountAuthenticator authenticator, String accountType, String accountName) throws RemoteException {
        Bundle options = new Bundle();
        options.putString("authAccount", accountName);
        Result result = new Result();
        authenticator.addAccount(result, accountType, null, null, options);
        return result.bundle;
    }

    public static Bundle getAuthToken(IAccountAuthenticator authenticator, Account account) throws RemoteException {
        Result result = new Result();
        // The account's own type doubles as the auth token type, as Start and SmartIdClient also
        // use it.
        authenticator.getAuthToken(result, account, account.type, new Bundle());
        return result.bundle;
    }

    /** The answer that an authenticator sends back: its bundle, or the error as a bundle. */
    static final class Result extends IAccountAuthenticatorResponse.Stub {
        /**
         * The last reply wins: it is written by the binder call and read right after the call
         * returns.
         */
        Bundle bundle;

        @Override
        public void onResult(Bundle value) {
            bundle = value;
        }

        /**
         * Leaves bundle unchanged, so the caller sees null unless a result or an error also
         * arrives.
         */
        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // The error becomes a bundle so callers have a single return path; the keys have the
            // same values as AccountManager's KEY_ERROR_CODE and KEY_ERROR_MESSAGE.
            bundle = new Bundle();
            bundle.putInt("errorCode", errorCode);
            bundle.putString("errorMessage", errorMessage);
        }
    }
}
