package cordova.plugin.sentinel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;

import net.openid.appauth.AuthorizationException;

/**
 * This activity is responsible to run a logout process. This process is closed with back and forth
 * browser redirection, to let the authorization server also log out the user. First this activity
 * starts a browser for the authorization server logout page. After logout the browser
 * redirects to the @link LogoutRedirectUriReceiverActivity, which starts this activity again
 * with an {@link Intent} to finish the process.
 */
public class LogoutActivity extends Activity {

    private static final String TAG = "LogoutActivity";

    public static final String KEY_REQUEST_CODE = "requestCode";
    public static final int USER_LOGOUT_REQUEST = 11;
    public static final int USER_LOGOUT_COMPLETED = 12;
    public static final String KEY_LOGOUT_URL = "logoutUrl";
    public static final String KEY_TOKEN_ERROR = "ERROR";
    /**
     * Set once the browser is launched, so a later resume with the same request intent is not
     * treated as a fresh request.
     */
    private boolean mLogoutStarted = false;

    @Override
    protected void onNewIntent( Intent intent) {
        super.onNewIntent( intent);
        // onResume runs after onNewIntent, so replacing the intent here lets it see the redirect's
        // request code instead of the original one.
        setIntent( intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();

        // Every exit path sets a result, so the caller always receives an answer.
        if (null == intent || !intent.hasExtra( KEY_REQUEST_CODE)) {
            finishWithError( new IllegalStateException( "No request code has been sent as extra."));
            return;
        }

        int requestCode = intent.getIntExtra( KEY_REQUEST_CODE, 0);

        switch ( requestCode) {
            case USER_LOGOUT_REQUEST:
                handleUserLogoutRequest( intent);
                break;
            case USER_LOGOUT_COMPLETED:
                handleUserLogoutCompleted();
                break;
            default:
                finishWithError( new IllegalStateException(
                                    String.format("Request code (%d) in intent's extra is not applicable.",
                                    requestCode)));
        }
    }

    /**
     * This method starts the logout uri in a custom tab.
     */
    private void handleUserLogoutRequest( Intent intent) {
        Log.d(TAG, "SENTINEL: LOGOUT REQUEST METHOD CALLED");
        // A second resume with the request intent still in place means the user came back from the
        // custom tab without the redirect, so it is reported as a cancellation.
        if ( mLogoutStarted) {
            finishWithError( AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW);
            return;
        }

        String logoutUrl = null;
        if (intent.hasExtra( KEY_REQUEST_CODE)) {
            logoutUrl = intent.getStringExtra( KEY_LOGOUT_URL);
        }

        if ( null == logoutUrl || logoutUrl.isEmpty()) {
            finishWithError( new IllegalStateException(
                                "No appropriate logout uri has been sent as extra."));
            return;
        }

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.setData( Uri.parse( logoutUrl));
        startActivity( customTabsIntent.intent);
        // Set only after the tab is launched; failures above finish without marking the logout as
        // started.
        mLogoutStarted = true;
    }

    /**
     * This method handles the received redirection, and finishes with OK result.
     */
    private void handleUserLogoutCompleted() {
        Log.d(TAG, "SENTINEL: LOGOUT COMPLETED METHOD CALLED");
        finishWithOK();
    }

    private void finishWithOK() {
        setResult( Activity.RESULT_OK, new Intent());
        finish();
    }

    private void finishWithError( Exception exception) {
        // Every error from this activity carries the same "SentinelMobile.requestUserLogout"
        // label.
        TokenError tokenError = new TokenError( exception, "SentinelMobile.requestUserLogout");
        Intent resultIntent = new Intent();
        resultIntent.putExtra( KEY_TOKEN_ERROR, tokenError);
        // An error is reported as RESULT_CANCELED with the error extra, while success returns
        // RESULT_OK with an empty intent.
        setResult( Activity.RESULT_CANCELED, resultIntent);
        finish();
    }
}
