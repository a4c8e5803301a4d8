/*
 * Runs an OAuth authorization-code login through AppAuth inside an activity and hands the outcome
 * back as the activity result. The KEY_REQUEST_CODE extra picks the step. USER_LOGIN_REQUEST
 * builds a request from an EnvironmentConfig and opens the browser with PendingIntents that reopen
 * this activity as HANDLE_AUTH_RESPONSE or HANDLE_CANCEL_RESPONSE. An authorization response is
 * then exchanged for tokens, and mAuthState collects both the response and the tokens. A success
 * ends with RESULT_OK carrying TokenData and the serialized AuthState. Failures end with
 * RESULT_CANCELED carrying a TokenError.
 */
package cordova.plugin.sentinel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.net.HttpURLConnection;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.VersionedBrowserMatcher;

/**
 * Handles the logic for getting the token from the authorization server.
 */
public class TokenActivity extends Activity {

  /**
   * Extra keys shared with the code that launches this activity and reads its result;
   * KEY_USED_INTENT is set on an intent once checkIntent has dispatched it.
   */
  public static final String KEY_CONFIG_BUNDLE = "sentinelConfigBundle";
  public static final String KEY_CONFIG = "sentinelConfig";
  public static final String KEY_USED_INTENT = "USED_INTENT";
  public static final String KEY_TOKEN_DATA = "TOKEN";
  public static final String KEY_TOKEN_ERROR = "ERROR";
  public static final String KEY_REQUEST_CODE = "requestCode";
  /**
   * Values of the KEY_REQUEST_CODE extra that checkIntent switches on; the last two are set only
   * by the PendingIntents given to the browser.
   */
  public static final int USER_LOGIN_REQUEST = 1;
  public static final int HANDLE_AUTH_RESPONSE = 2;
  public static final int HANDLE_CANCEL_RESPONSE = 3;
  private static final String LOG_TAG = "TokenActivity";
  /**
   * Created in onCreate and disposed in onDestroy; it is used for both the browser launch and the
   * token exchange, so it must outlive the round trip.
   */
  private AuthorizationService mAuthService;
  /**
   * Updated first with the authorization response and then with the token response;
   * finishWithTokenResult reads the access token and expiry from it.
   */
  private AuthState mAuthState;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (mAuthState == null) {
      mAuthState = new AuthState();
    }
    if (mAuthService == null) {
      AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
      // Limits the browser used for the login page to Chrome Custom Tabs as matched by
      // VersionedBrowserMatcher.
      builder.setBrowserMatcher(VersionedBrowserMatcher.CHROME_CUSTOM_TAB);
      mAuthService = new AuthorizationService(this, builder.build());
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Intent intent = this.getIntent();
    // Skips an intent already marked as used, so coming back to the activity after the browser
    // closes does not start the login again or handle the same response twice.
    if (intent != null && !intent.getBooleanExtra(KEY_USED_INTENT, false)) {
      checkIntent(intent);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mAuthService.dispose();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so that the onResume that follows sees it already marked as used by
    // checkIntent and does nothing.
    this.setIntent(intent);
    checkIntent(intent);
  }

  private void checkIntent(Intent intent) {
    if (intent != null && intent.hasExtra(KEY_REQUEST_CODE)) {
      // The intent is marked before dispatch, so a resume during the asynchronous flow cannot
      // dispatch it again.
      intent.putExtra(KEY_USED_INTENT, true);
      // A value of 0 matches no case and falls through to the error branch.
      int requestCode = intent.getIntExtra(KEY_REQUEST_CODE, 0);
      switch (requestCode) {
        case USER_LOGIN_REQUEST:
          handleUserLoginRequest(intent);
          break;
        case HANDLE_AUTH_RESPONSE:
          handleAuthorizationResponse(intent);
          break;
        case HANDLE_CANCEL_RESPONSE:
          handleCancelledResponse(intent);
          break;
        default:
          finishWithError(new IllegalStateException(
            String.format("Request code (%d) in intent's extra is not applicable.", requestCode)));
          break;
      }
    } else {
      finishWithError(new IllegalStateException("No request code has been sent as extra."));
    }
  }

  private void handleUserLoginRequest(Intent intent) {
    Log.d(LOG_TAG, "SENTINEL: HANDLEUSERLOGINREQUEST PLUGIN METHOD CALLED");
    Bundle bundle = intent.getBundleExtra(KEY_CONFIG_BUNDLE);
    if (bundle == null) {
      finishWithError(new IllegalStateException("No configuration bundle has been sent as extra."));
      return;
    }
    EnvironmentConfig sentinelConfig = bundle.getParcelable(KEY_CONFIG);
    if (sentinelConfig == null) {
      finishWithError(new IllegalStateException("No configuration has been found in bundle."));
      return;
    }
    // Endpoints are the issuer URL with fixed paths appended, e.g. an issuer ending in "/auth"
    // gives "/auth/as/token.oauth2" for tokens; the null third argument leaves out a registration
    // endpoint.
    Uri authorizationEndpoint = Uri.parse(sentinelConfig.getIssuerUrl() + "/as/authorization.oauth2");
    Uri tokenEndpoint = Uri.parse(sentinelConfig.getIssuerUrl() + "/as/token.oauth2");
    AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(
      authorizationEndpoint,
      tokenEndpoint,
      null);
    // Any exception from building or launching the request ends the activity with an error result
    // instead of propagating.
    try {
      AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(serviceConfiguration,
        sentinelConfig.getClientId(),
        "code",
        Uri.parse(sentinelConfig.getCallbackUrl()));
      AuthorizationRequest authorizationRequest = builder
        .setScope(sentinelConfig.getScopes())
        .setLoginHint(sentinelConfig.getLoginHint())
        .setAdditionalParameters(sentinelConfig.getExtraQueryParameters())
        .build();
      Log.d(LOG_TAG,"SENTINEL: HANDLEUSERLOGINREQUEST PERFORMING LOGIN REDIRECT");
      // Returns at once; the outcome arrives later as a new intent through one of the two
      // PendingIntents and is handled in onNewIntent.
      mAuthService.performAuthorizationRequest(
        authorizationRequest,
        createPostAuthorizationIntent(this, authorizationRequest),
        createPostCancelledIntent(this, authorizationRequest));
    } catch (Exception ex) {
      finishWithError(ex);
    }
  }

  private void handleCancelledResponse(Intent intent) {
    // The incoming intent is not read; AppAuth's user-cancel error is reported, which TokenError
    // turns into LoginCancelled.
    finishWithError(AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW);
  }

  private PendingIntent createPostAuthorizationIntent(Context context, AuthorizationRequest request) {
    Intent intent = new Intent(context, TokenActivity.class);
    // SINGLE_TOP with CLEAR_TOP brings the existing instance forward and delivers through
    // onNewIntent, so the same mAuthService and mAuthState are still in place.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra(KEY_REQUEST_CODE, HANDLE_AUTH_RESPONSE);
    // The request's hash code is used as the PendingIntent request code.
    return PendingIntent.getActivity(context, request.hashCode(), intent, 0);
  }

  private PendingIntent createPostCancelledIntent(Context context, AuthorizationRequest request) {
    Intent intent = new Intent(context, TokenActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra(KEY_REQUEST_CODE, HANDLE_CANCEL_RESPONSE);
    return PendingIntent.getActivity(context, 0, intent, 0);
  }

  private void handleAuthorizationResponse(Intent intent) {
    Log.d(LOG_TAG,"SENTINEL: HANDLEAUTHORIZATIONRESPONSE PLUGIN METHOD CALLED");
    // Each fromIntent call returns null when its part is absent from the intent; update accepts
    // both at once.
    AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
    AuthorizationException error = AuthorizationException.fromIntent(intent);
    mAuthState.update(response, error);
    if (response != null) {
      // The code-for-token exchange runs asynchronously, and the callback forwards both results to
      // tokenRequestCompleted.
      mAuthService.performTokenRequest(
        response.createTokenExchangeRequest(),
        new AuthorizationService.TokenResponseCallback() {
          @Override
          public void onTokenRequestCompleted(
            TokenResponse tokenResponse,
            AuthorizationException ex) {
            tokenRequestCompleted(tokenResponse, ex);
          }
        });
    } else {
      finishWithError(error);
    }
  }

  private void tokenRequestCompleted(
    TokenResponse tokenResponse,
    AuthorizationException ex) {

    // An exchange exception is logged and reported through finishWithError.
    if (ex != null) {
      Log.d(LOG_TAG,"SENTINEL: HANDLEAUTHORIZATIONRESPONSE LOGIN REDIRECT FAILED");
      Log.w(LOG_TAG, "Token Exchange failed", ex);
      finishWithError(ex);
    } else {
      if (tokenResponse != null) {
        Log.d(LOG_TAG,"SENTINEL: HANDLEAUTHORIZATIONRESPONSE LOGIN REDIRECT RETURNED - UPDATING AUTH STATE");
        // Adds the issued tokens to mAuthState so finishWithTokenResult can read the access token
        // and its expiry.
        mAuthState.update(tokenResponse, null);
        // Log which tokens were returned, without their values
        Log.d(LOG_TAG, String.format("Token Response [ Access Token: %s, ID Token: %s ]",
          tokenResponse.accessToken != null ? "[redacted]" : "null",
          tokenResponse.idToken != null ? "[redacted]" : "null"));
        finishWithTokenResult();
      }
    }
  }

  private void finishWithTokenResult() {
    // The expiry comes from mAuthState in milliseconds, and TokenData formats it as a GMT
    // timestamp; the status is fixed at HTTP 200.
    TokenData token = new TokenData(
      mAuthState.getAccessTokenExpirationTime(),
      HttpURLConnection.HTTP_OK,
      mAuthState.getAccessToken());
    Intent responseIntent = new Intent();
    // Include serialized AuthState in the result
    responseIntent.putExtra("authState", mAuthState.jsonSerializeString());
    responseIntent.putExtra(KEY_TOKEN_DATA, token);
    this.setResult(Activity.RESULT_OK, responseIntent);
    this.finish();
  }

  private void finishWithError(Exception error) {
    // The area is set to the user-login call whichever step failed.
    TokenError tokenError = new TokenError(error, "SentinelMobile.requestUserLogin");
    Intent errorIntent = new Intent();
    errorIntent.putExtra(KEY_TOKEN_ERROR, tokenError);
    // RESULT_CANCELED marks the failure, and the TokenError travels in the result intent under
    // KEY_TOKEN_ERROR.
    this.setResult(Activity.RESULT_CANCELED, errorIntent);
    this.finish();
  }
}
