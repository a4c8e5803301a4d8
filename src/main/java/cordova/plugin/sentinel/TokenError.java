/*
 * Turns an exception into a parcelable error record that is returned in the activity result and
 * serialized to JSON under fixed key names. The exception constructor starts from generic defaults
 * and the exception's message. For an AppAuth AuthorizationException it fills the category, the
 * code and details that include the cause chain. It also maps specific type and code pairs to
 * LoginCancelled, LoginRequired or a more specific friendly message. The Parcel constructor and
 * writeToParcel must keep one field order, and the two setters let callers change the record after
 * it is built.
 */
package cordova.plugin.sentinel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import net.openid.appauth.AuthorizationException;

import org.json.JSONException;
import org.json.JSONObject;

class TokenError implements Parcelable {
  /**
   * JSON key names written by jsonSerialize; the JavaScript side reads the error by these names.
   */
  private final String KEY_AREA = "Area";
  private final String KEY_FRIENDLY_MESSAGE = "FriendlyMessage";
  private final String KEY_USER_ACTION = "UserAction";
  private final String KEY_CATEGORY = "Category";
  private final String KEY_CODE = "Code";
  private final String KEY_INSTANCE_ID = "InstanceId";
  private final String KEY_DETAILS = "Details";
  private final String KEY_LOGIN_REQUIRED = "LoginRequired";
  private final String KEY_LOGIN_CANCELLED = "LoginCancelled";
  private final String KEY_BROWSER_AVAILABLE = "BrowserAvailable";

  /**
   * Kept unless one of the mapped errors replaces the friendly message; nothing in this class
   * replaces the user action.
   */
  private final String DEFAULT_FRIENDLY_MESSAGE = "A technical problem occurred";
  private final String DEFAULT_USER_ACTION = "Please retry the operation, or contact Examplesoft if the problem persists";
  private final String TAG = "TokenError";

  private String Area;
  private String FriendlyMessage;
  private String UserAction;
  private String Category;
  private String Code;
  private String InstanceId;
  private String Details;
  private boolean LoginRequired;
  private boolean LoginCancelled;
  private boolean BrowserAvailable;

  /**
   * ex must be non-null because its localized message is read before any type check.
   */
  public TokenError(Exception ex, String area) {
    this.Area = area;
    this.FriendlyMessage = DEFAULT_FRIENDLY_MESSAGE;
    this.UserAction = DEFAULT_USER_ACTION;
    this.Category = "";
    this.Code = "";
    this.InstanceId = "";
    this.Details = ex.getLocalizedMessage();
    this.LoginRequired = false;
    this.LoginCancelled = false;
    // BrowserAvailable starts as true; callers clear it through setBrowserAvailablility.
    this.BrowserAvailable = true;

    if (ex instanceof AuthorizationException) {
      AuthorizationException aex = (AuthorizationException) ex;
      this.Category = getCategory(aex);
      this.Code = Integer.toString(aex.code);
      // The description replaces the localized message; it can be null, as the check further down
      // allows, and it is then concatenated as the text "null".
      this.Details = aex.errorDescription;

      // Appends each nested cause's toString, outermost first, e.g. description D with cause A
      // that was caused by B gives "D : A : B".
      Throwable cause = aex.getCause();
      while (cause != null) {
        this.Details = this.Details + " : " + cause.toString();
        cause = cause.getCause();
      }

      // A cancel by either the user or the program counts as LoginCancelled.
      if (aex.type == AuthorizationException.TYPE_GENERAL_ERROR &&
        (aex.code == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code ||
         aex.code == AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW.code)) {
        Log.d(TAG, "SENTINEL: ERROR RESPONSE RETURNING LOGINCANCELLED: " + aex.errorDescription);
        this.LoginCancelled = true;
      }

      // An access_denied authorization error is also reported as a cancellation.
      if ((aex.type == AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR) &&
        (aex.code == AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.code)) {
        Log.d(TAG, "SENTINEL: ERROR RESPONSE RETURNING LOGINCANCELLED: " + aex.errorDescription);
        this.LoginCancelled = true;
      }

      // An unauthorized_client authorization error asks the caller to log in again.
      if ((aex.type == AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR) &&
        (aex.code == AuthorizationException.AuthorizationRequestErrors.UNAUTHORIZED_CLIENT.code)) {
        Log.d(TAG, "SENTINEL: ERROR RESPONSE RETURNING LOGINREQUIRED: " + aex.errorDescription);
        this.LoginRequired = true;
      }

      if (aex.type == AuthorizationException.TYPE_GENERAL_ERROR &&
        aex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
        this.FriendlyMessage = "Network error connecting to Authorization Server";
      }

      if (aex.type == AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR &&
        aex.code == AuthorizationException.AuthorizationRequestErrors.SERVER_ERROR.code) {
        this.FriendlyMessage = "User Configuration at Examplesoft may be incorrect";
      }

      // At token exchange an invalid_grant sets LoginRequired, unless its description mentions
      // access token attributes, in which case only the message changes.
      if (aex.type == AuthorizationException.TYPE_OAUTH_TOKEN_ERROR &&
        aex.code == AuthorizationException.TokenRequestErrors.INVALID_GRANT.code) {

        // An invalid grant caused by access token attributes is a configuration problem,
        // not an expired login
        if (aex.errorDescription != null && aex.errorDescription.contains("access token attributes")) {
          this.FriendlyMessage = "User Configuration at Examplesoft may be incorrect";
        } else {
          Log.d(TAG, "SENTINEL: ERROR RESPONSE RETURNING LOGINREQUIRED AFTER INVALID GRANT: " + aex.errorDescription);
          this.LoginRequired = true;
        }
      }

      if (aex.type == AuthorizationException.TYPE_OAUTH_TOKEN_ERROR &&
        aex.code == AuthorizationException.TokenRequestErrors.INVALID_CLIENT.code) {
        this.FriendlyMessage = "Application Configuration at Examplesoft may be incorrect";
      }
    }
  }

  /**
   * Reads the fields in exactly the order writeToParcel writes them; booleans travel as single
   * bytes, with nonzero meaning true.
   */
  protected TokenError(Parcel in) {
    this.Area = in.readString();
    this.FriendlyMessage = in.readString();
    this.UserAction = in.readString();
    this.Category = in.readString();
    this.Code = in.readString();
    this.InstanceId = in.readString();
    this.Details = in.readString();
    this.LoginRequired = (in.readByte() != 0);
    this.LoginCancelled = (in.readByte() != 0);
    this.BrowserAvailable = (in.readByte() != 0);
  }

  /**
   * True when neither flag was set, e.g. a network error or any exception that is not an
   * AuthorizationException.
   */
  public boolean isUnexpectedError() {
    return !this.LoginCancelled && !this.LoginRequired;
  }

  public void setBrowserAvailablility(boolean browserAvailablility) {
    this.BrowserAvailable = browserAvailablility;
  }

  public void setInstanceId(String instanceId) {
    this.InstanceId = instanceId;
  }

  /**
   * Maps the AppAuth error type to a label; an unlisted type also falls back to GENERAL.
   */
  private String getCategory(AuthorizationException ex) {
    switch (ex.type) {
      case AuthorizationException.TYPE_GENERAL_ERROR:
        return "GENERAL";
      case AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR:
        return "AUTHORIZATION";
      case AuthorizationException.TYPE_OAUTH_TOKEN_ERROR:
        return "TOKEN";
      case AuthorizationException.TYPE_OAUTH_REGISTRATION_ERROR:
        return "REGISTRATION";
      case AuthorizationException.TYPE_RESOURCE_SERVER_AUTHORIZATION_ERROR:
        return "RESOURCE_SERVER";
    }
    return "GENERAL";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(this.Area);
    parcel.writeString(this.FriendlyMessage);
    parcel.writeString(this.UserAction);
    parcel.writeString(this.Category);
    parcel.writeString(this.Code);
    parcel.writeString(this.InstanceId);
    parcel.writeString(this.Details);
    parcel.writeByte((byte) (this.LoginRequired ? 1 : 0));
    parcel.writeByte((byte) (this.LoginCancelled ? 1 : 0));
    parcel.writeByte((byte) (this.BrowserAvailable ? 1 : 0));
  }

  public static final Creator<TokenError> CREATOR = new Creator<TokenError>() {
    @Override
    public TokenError createFromParcel(Parcel in) {
      return new TokenError(in);
    }

    @Override
    public TokenError[] newArray(int size) {
      return new TokenError[size];
    }
  };

  /**
   * A null field such as Details is left out of the output, since JSONObject.put with a null value
   * removes the key.
   */
  JSONObject jsonSerialize() {
    JSONObject json = new JSONObject();
    try {
      json.put(KEY_AREA, this.Area);
      json.put(KEY_FRIENDLY_MESSAGE, this.FriendlyMessage);
      json.put(KEY_USER_ACTION, this.UserAction);
      json.put(KEY_CATEGORY, this.Category);
      json.put(KEY_CODE, this.Code);
      json.put(KEY_INSTANCE_ID, this.InstanceId);
      json.put(KEY_DETAILS, this.Details);
      json.put(KEY_LOGIN_REQUIRED, this.LoginRequired);
      json.put(KEY_LOGIN_CANCELLED, this.LoginCancelled);
      json.put(KEY_BROWSER_AVAILABLE, this.BrowserAvailable);
    } catch (JSONException jsonEx) {
      // The values put here are strings and booleans, so a JSONException is not expected and is
      // rethrown unchecked.
      throw new IllegalStateException("JSONException thrown in violation of contract", jsonEx);
    }
    return json;
  }
}
