/*
 * Bridges Cordova calls to an AppAuth sign-in flow from a retained fragment that has no view.
 * onAttach opens SecurePreferences, creates the AuthorizationService and restores the saved
 * AuthState, then sets mInitialized so that waiting public calls can go ahead. Each public call
 * checks that initialization has happened and, depending on the call, that the browser is
 * available and a configuration is set. It then answers at once, runs a token refresh, or launches
 * TokenActivity or LogoutActivity and later matches that activity's result by request code in
 * onActivityResult. The configuration and AuthState are stored under the "sentinelConfig" and
 * "authState" preference keys. Unexpected errors are posted through SentinelLoggerTask before they
 * reach the callback.
 */
package cordova.plugin.sentinel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.securepreferences.SecurePreferences;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeoutException;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenRequest;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headless fragment that runs the sign-in, token refresh and logout calls for each Cordova
 * callback. Every public call waits for onAttach first and reports its result, or a serialized
 * TokenError, through the callback that was set for that call.
 */
public class SentinelFragment extends Fragment {

    private static final String TAG = "SentinelFragment";
    public static final String KEY_FRAGMENT = "sentinelFragment";
    /**
     * Milliseconds that each public call waits for onAttach before it reports a timeout.
     */
    private static final int mTimeOut = 5000;
    /**
     * Held while waiting for initialization, so only one caller polls at a time.
     */
    private final Object mLock = new Object();

    private Context mContext;
    /**
     * Callback of the Cordova call now being served, replaced by setCallbackContext before each
     * public method. Synchronous errors go here, and asynchronous paths copy it first because a
     * later call may replace it.
     */
    private CallbackContext mCallback;
    /** Each login's and logout's callback, by request code, until its activity's result arrives. */
    private final SparseArray<CallbackContext> mResultCallbacks = new SparseArray<>();
    private EnvironmentConfig mConfig;
    private AuthorizationService mAuthService;
    private AuthState mAuthState;
    private SharedPreferences mSharedPref;

    /**
     * Volatile so that the polling loop in waitForInitialization sees the write made in onAttach.
     */
    private volatile boolean mInitialized = false;

    /**
     * Returns at once after onAttach has run; otherwise polls mInitialized against uptime. For
     * example, a start of 1000 ms and a maxWaitTime of 5000 give a stopTime of 6000, and a
     * TimeoutException is thrown once uptime reaches 6000 with the flag still false.
     */
    private void waitForInitialization(int maxWaitTime) throws TimeoutException {
        if (mInitialized) {
            return;
        }

        synchronized (mLock) {
            boolean hasTimedOut = false;
            final long startTime = SystemClock.uptimeMillis();
            long stopTime = startTime + maxWaitTime;

            Log.d(TAG, "Waiting for onAttach event...");

            while (mInitialized == false) {
                if (stopTime > 0L && SystemClock.uptimeMillis() >= stopTime) {
                    hasTimedOut = true;
                    break;
                }
            }

            if (hasTimedOut) {
                throw new TimeoutException("Time allotted for " +
                        "'Waiting for onAttach event' has expired.");
            }
        }
    }

    /**
     * Turns a timeout into a serialized TokenError on mCallback and returns false, so the public
     * method returns without doing anything more.
     */
    private boolean ensureInitialized(String errPrefix) {
        try {
            waitForInitialization(mTimeOut);
        } catch (TimeoutException e) {
            TokenError wrappedError = new TokenError(e, errPrefix);
            mCallback.error(wrappedError.jsonSerialize());
            return false;
        }
        return true;
    }

    /**
     * mConfig is assigned only by setConfiguration on this instance; the stored "sentinelConfig"
     * is not reloaded here. If it is unset, an IllegalStateException is reported and false is
     * returned.
     */
    private boolean ensureConfigInitialized(String errPrefix) {
        if (mConfig == null) {
            IllegalStateException e =
                    new IllegalStateException("Configuration has not been set.");
            TokenError wrappedError = new TokenError(e, errPrefix);
            mCallback.error(wrappedError.jsonSerialize());
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that the fragment, its pending result callbacks and its AuthState survive
        // recreation of the activity; onAttach then runs again with the new context.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // No UI; the fragment only holds state and receives activity results.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the AuthorizationService created in onAttach.
        mAuthService.dispose();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        mContext = context;
        mSharedPref = new SecurePreferences(context);
        // A retained instance attaches again after its activity is recreated; the service bound
        // to the old activity is released first.
        if (mAuthService != null) {
            mAuthService.dispose();
        }
        mAuthService = new AuthorizationService(context);
        // Must follow the creation of mSharedPref, because initializeAuthState reads "authState"
        // from it.
        initializeAuthState();
        // Set last, so waiting callers go ahead only once the service and the state exist.
        mInitialized = true;
    }

    public void setCallbackContext(CallbackContext callback) {
        mCallback = callback;
    }

    /**
     * True only when the fixed browser package is installed and enabled; a missing package leaves
     * the result false.
     */
    private boolean checkBrowserAvailability(){
        boolean browserAvailable = false;
        PackageManager packageManager  = mContext.getPackageManager();
        try{
            browserAvailable = packageManager.getApplicationInfo(
                    "com.android.chrome", 0).enabled;
        }catch (PackageManager.NameNotFoundException e){
            // Chrome is not installed
        }
        return browserAvailable;
    }

    private boolean ensureBrowserAvailable(String errPrefix){
        boolean browserAvailable = checkBrowserAvailability();
        if(!browserAvailable) {
            IllegalStateException e = new IllegalStateException("Chrome is not available");
            TokenError wrappedError = new TokenError(e, errPrefix);
            // Marks the error as browser-unavailable, so the JavaScript side can tell it apart
            // from other failures.
            wrappedError.setBrowserAvailablility(false);
            mCallback.error(wrappedError.jsonSerialize());
            return false;
        }else{
            return browserAvailable;
        }
    }

    /**
     * An unexpected error, when a configuration exists, is posted by SentinelLoggerTask and comes
     * back through onLoggerTaskCompleted, possibly with an instance id. Any other error goes
     * straight to the callback. A null error produces no callback.
     */
    private void handleErrorLogging(TokenError errorObject, CallbackContext callback){
        if(errorObject != null){
            if(errorObject.isUnexpectedError() && mConfig != null) {
                SentinelLoggerTask loggerTask = new SentinelLoggerTask(
                        mConfig.getErrorLoggingUrl(), error -> onLoggerTaskCompleted(error, callback));
                loggerTask.execute(errorObject);
            }else{
                callback.error(errorObject.jsonSerialize());
            }
        }

    }

    /**
     * data[0] is the parameter name and data[1] its value. The whole configuration is then saved
     * again, so the extra parameter survives a restart. A configuration must already be set.
     */
    public void setExtraQueryParam(JSONArray data){
        Log.d(TAG, "SENTINEL: " + "SET ExtraQueryParameter PLUGIN METHOD CALLED");
        final String errPrefix = "SentinelMobile.setExtraQueryParam";
        if(!ensureInitialized(errPrefix)) return;
        if(!ensureConfigInitialized(errPrefix)) return;
        try {
            String queryName = data.getString(0);
            String queryValue = data.getString(1);
            mConfig.AddExtraQueryParameter(queryName,queryValue);

        } catch (JSONException e) {
            TokenError wrappedError = new TokenError(e, errPrefix);
            mCallback.error(wrappedError.jsonSerialize());
            return;
        }


        // Reached only after the parameter was added, so a parse failure leaves the stored
        // configuration untouched.
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("sentinelConfig", mConfig.jsonSerializeString());
        editor.apply();
        mCallback.success();
    }

    /**
     * params are, in order: issuer, clientId, redirectUri, scope, logout URI scheme, and an object
     * of extra query parameters. Unlike the other calls, it needs no existing configuration or
     * browser.
     */
    public void setConfiguration(JSONArray params){
        Log.d(TAG, "SENTINEL: " + "SET CONFIG PLUGIN METHOD CALLED");
        final String errPrefix = "SentinelMobile.setConfiguration";
        if(!ensureInitialized(errPrefix)) return;
        EnvironmentConfig config = null;
        try {
            String issuer = params.getString(0);
            String clientId = params.getString(1);
            String redirectUri = params.getString(2);
            String scope = params.getString(3);
            String logoutUriScheme = params.getString(4);
            JSONObject extraQueryParam = new JSONObject();
            // getString on a JSON null yields "null", so a null sixth element leaves the extra
            // parameters as an empty object.
            if(!"null".equals(params.getString(5))) {
                 extraQueryParam = params.getJSONObject(5);
            }



            config = new EnvironmentConfig(issuer, clientId, redirectUri, scope, logoutUriScheme, extraQueryParam, null);

        } catch (JSONException e) {
            TokenError wrappedError = new TokenError(e, errPrefix);
            mCallback.error(wrappedError.jsonSerialize());
            return;
        }
        Log.d(TAG, "SENTINEL: " + "SET CONFIG  ISSUER IS " + config.getIssuerUrl());
        // When the stored configuration names a different issuer URL, the saved AuthState is
        // cleared, since its refresh token came from the old issuer. The same issuer keeps the
        // tokens.
        String oldIssuerUrl = "";
        String oldConfigString = mSharedPref.getString("sentinelConfig", "");
        if (oldConfigString.length() > 0){
            EnvironmentConfig oldConfig = null;
            try {
                oldConfig = EnvironmentConfig.jsonDeserialize(oldConfigString);
                oldIssuerUrl = oldConfig.getIssuerUrl();

                if(!oldIssuerUrl.equals(config.getIssuerUrl())) {
                    Log.d(TAG, "SENTINEL: " + "REFRESH TOKEN CLEARED DUE TO CONFIGURATION CHANGE, OLD VALUE IS " + oldConfig.getIssuerUrl());
                    clearAuthState();
                }
            } catch (JSONException e) {
                // An unreadable stored configuration is simply replaced
            }
        }
        // The new configuration replaces the stored one even when the old one could not be parsed.
        mConfig = config;
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("sentinelConfig", mConfig.jsonSerializeString());
        editor.apply();
        mCallback.success();
    }

    /**
     * Local tokens are cleared before LogoutActivity starts, so they are gone even if the logout
     * in the browser is cancelled or fails.
     */
    public void logoutUser() {
        Log.d(TAG, "SENTINEL: " + "LOGOUTUSER PLUGIN METHOD CALLED");
        final String errPrefix = "SentinelMobile.logoutUser";
        if(!ensureInitialized(errPrefix)) return;
        if(!ensureBrowserAvailable(errPrefix)) return;
        if(!ensureConfigInitialized(errPrefix)) return;
        clearAuthState();
        final Intent logoutIntent = new Intent(mContext, LogoutActivity.class);
        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // USER_LOGOUT_REQUEST routes the result to handleLogoutResult in onActivityResult.
        logoutIntent.putExtra("requestCode", LogoutActivity.USER_LOGOUT_REQUEST);

        // The scheme handed to getLogoutUrl comes from the host app's "logoutUrlScheme" string
        // resource, not from the scheme given to setConfiguration.
        int id = getResources().getIdentifier(
                "logoutUrlScheme", "string", getActivity().getPackageName());

        String logoutUrlScheme = getString(id);
        logoutIntent.putExtra("logoutUrl", mConfig.getLogoutUrl(logoutUrlScheme));
        // Stores this call's callback under the request code, so the result is delivered to it
        // even if mCallback has changed by then.
        mResultCallbacks.put(LogoutActivity.USER_LOGOUT_REQUEST, mCallback);
        startActivityForResult(logoutIntent, LogoutActivity.USER_LOGOUT_REQUEST);
    }

    public void clearRefreshToken(){
        Log.d(TAG, "SENTINEL: " + "CLEARREFRESHTOKEN PLUGIN METHOD CALLED");
        final String errPrefix = "SentinelMobile.clearRefreshToken";
        if(!ensureInitialized(errPrefix)) return;
        if(!ensureBrowserAvailable(errPrefix)) return;
        if(!ensureConfigInitialized(errPrefix)) return;
        // Clears only the local state; no network request is made.
        clearAuthState();
        mCallback.success();
    }

    public void getAccessToken(){
        Log.d(TAG, "SENTINEL: " + "GETACCESSTOKEN PLUGIN METHOD CALLED");
        final String errPrefix = "SentinelMobile.requestAccessToken";
        if(!ensureInitialized(errPrefix)) return;
        if(!ensureBrowserAvailable(errPrefix)) return;
        if(!ensureConfigInitialized(errPrefix)) return;

        TokenRequest request = null;
        try {
            // AppAuth throws IllegalStateException when the state has no refresh token, for
            // example before any login or after clearAuthState. That case is reported as the
            // UNAUTHORIZED_CLIENT authorization error.
            request = mAuthState.createTokenRefreshRequest();
        }catch(IllegalStateException e){
            Log.d(TAG, "SENTINEL: " + "GETACCESSTOKEN FOUND NO AUTH STATE");
            AuthorizationException particularException =
                    AuthorizationException.fromTemplate(
                            AuthorizationException.AuthorizationRequestErrors.UNAUTHORIZED_CLIENT, e
                    );
            TokenError wrappedError = new TokenError(particularException, errPrefix);
            mCallback.error(wrappedError.jsonSerialize());
            return;
        }

        Log.d(TAG, "SENTINEL: " + "GETACCESSTOKEN PERFORMING TOKEN REFRESH REQUEST");
        // Copied because mCallback may belong to another call by the time the token response
        // arrives.
        final CallbackContext callback = mCallback;
        mAuthService.performTokenRequest(
                request,
                (response, ex) -> {
                    if (ex != null) {
                        Log.d(TAG, "SENTINEL: " + "GETACCESSTOKEN TOKEN REFRESH REQUEST FAILED");
                        TokenError wrappedError = new TokenError(ex, errPrefix);
                        handleErrorLogging(wrappedError, callback);
                    } else {
                        if (response != null) {
                            Log.d(TAG, "SENTINEL: " + "GETACCESSTOKEN TOKEN REFRESH REQUEST SUCCEEDED - UPDATING AUTH STATE");
                            // Merges the refreshed tokens into mAuthState and saves it, so a
                            // restart reuses any rotated refresh token. The result carries the
                            // expiration time, status 200 and the access token.
                            mAuthState.update(response, null);
                            saveAuthStateToPreferences();
                            TokenData token = new TokenData(mAuthState.getAccessTokenExpirationTime(),
                                    HttpURLConnection.HTTP_OK, mAuthState.getAccessToken());
                            callback.success(token.jsonSerialize());
                        }
                    }
                });
    }

    public void startUserLogin(){
        Log.d(TAG, "SENTINEL: " + "STARTUSERLOGIN PLUGIN METHOD CALLED");
        final String errPrefix = "SentinelMobile.startUserLogin";
        if(!ensureInitialized(errPrefix)) return;
        if(!ensureBrowserAvailable(errPrefix)) return;
        if(!ensureConfigInitialized(errPrefix)) return;

        Intent tokenIntent = new Intent(mContext, TokenActivity.class);
        tokenIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        tokenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // USER_LOGIN_REQUEST routes the result to handleLoginResult.
        tokenIntent.putExtra("requestCode", TokenActivity.USER_LOGIN_REQUEST);

        // The configuration travels as a Parcelable inside a bundle. TokenActivity answers with
        // "authState" and "TOKEN" extras on success, or an "ERROR" extra.
        Bundle bundleCfg = new Bundle();
        bundleCfg.putParcelable("sentinelConfig", mConfig);
        tokenIntent.putExtra("sentinelConfigBundle", bundleCfg);

        mResultCallbacks.put(TokenActivity.USER_LOGIN_REQUEST, mCallback);
        startActivityForResult(tokenIntent, TokenActivity.USER_LOGIN_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Falls back to mCallback when no callback was stored for the code, then removes the entry
        // so each stored callback is answered once.
        CallbackContext callback = mResultCallbacks.get(requestCode, mCallback);
        mResultCallbacks.remove(requestCode);
        if (requestCode == TokenActivity.USER_LOGIN_REQUEST) {
            handleLoginResult(
                    resultCode, "SentinelMobile.logonActivity",
                    data, callback);
        }else if(requestCode == LogoutActivity.USER_LOGOUT_REQUEST) {
            handleLogoutResult(resultCode, data, callback);
        }else{
            // An unknown request code is reported as a cancelled auth flow through the
            // error-logging path.
            AuthorizationException particularException =
                    AuthorizationException.fromTemplate(
                            AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW,
                            new IllegalStateException("Unrecognizable request code")
                    );
            TokenError wrappedError = new TokenError(particularException, "SentinelMobile.logonActivity");
            handleErrorLogging(wrappedError, callback);
        }
    }

    private void handleLoginResult(int resultCode, String errPrefix, Intent data,
                                   CallbackContext callback) {
        // Any result other than RESULT_OK, cancellation included, is read as the "ERROR" extra.
        if (resultCode != Activity.RESULT_OK) {
            TokenError error = getErrorFromIntent(data);
            handleErrorLogging(error, callback);
        } else {
            try {
                // Besides building the reply, this also replaces and saves mAuthState from the
                // returned intent.
                JSONObject jsonResult = getResultFromIntent(data);
                callback.success(jsonResult);
            } catch (AuthorizationException e) {
                TokenError error = new TokenError(e, errPrefix);
                handleErrorLogging(error, callback);
            }

        }
    }
    private void handleLogoutResult(int resultCode, Intent data, CallbackContext callback) {
        if (resultCode != Activity.RESULT_OK) {
            TokenError error = getErrorFromIntent(data);
            handleErrorLogging(error, callback);
        } else {
            callback.success();
        }
    }

    /**
     * Returns the TokenError stored under "ERROR". With a null intent or no such extra, it builds
     * a cancelled-auth-flow error instead, so the callback still gets an answer.
     */
    private TokenError getErrorFromIntent(Intent data){
        if (data == null || !data.hasExtra("ERROR")) {
            AuthorizationException particularException =
                    AuthorizationException.fromTemplate(
                            AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW,
                            new IllegalStateException("Couldn't get error from intent")
                    );
            return new TokenError(particularException, "SentinelMobile.logonActivity");
        }
        return data.getParcelableExtra("ERROR");
    }

    private JSONObject getResultFromIntent(Intent data)
            throws AuthorizationException{
        if (data != null) {
            if (data.hasExtra("authState")){
                // The new AuthState is adopted and saved as soon as it is present, even if "TOKEN"
                // then turns out to be missing and an exception is thrown.
                mAuthState = AuthStateHelper.getAuthStateFromString(data.getStringExtra("authState"));
                saveAuthStateToPreferences();
            }
            if (data.hasExtra("TOKEN")){
                TokenData tokenData = data.getParcelableExtra("TOKEN");
                return tokenData.jsonSerialize();
            }
        }
        throw AuthorizationException.fromTemplate(
                AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW,
                new IllegalStateException("Couldn't get data from intent") );
    }

    private void initializeAuthState(){
        String authStateString = mSharedPref.getString("authState", "");
        // A null result from the helper is replaced by an empty AuthState, so a later token
        // refresh reports no auth state instead of failing on null.
        mAuthState = AuthStateHelper.getAuthStateFromString( authStateString );
        if(mAuthState == null) {
            mAuthState = new AuthState();
        }
    }

    /**
     * Clears both the saved copy and the in-memory state; clearing only one would let either a
     * restart or the current session reuse the old tokens.
     */
    private void clearAuthState() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove("authState");
        editor.apply();
        mAuthState = new AuthState();
    }

    private void saveAuthStateToPreferences(){
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("authState", mAuthState.jsonSerializeString());
        editor.apply();
    }

    /**
     * Runs from the logger task's onPostExecute. The outcome is always an error for the caller,
     * now possibly carrying the logging instance id.
     */
    public void onLoggerTaskCompleted(TokenError error, CallbackContext callback){
        callback.error(error.jsonSerialize());
    }
}
