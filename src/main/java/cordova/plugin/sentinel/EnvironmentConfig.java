package cordova.plugin.sentinel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is container for the Sentinel parameters which were defined in the configuration file
 * and will be processed to initialize other modules of SDK.
 * The equal and hashCode methods are not implemented.
 */
class EnvironmentConfig implements Parcelable {

    public static final Creator<EnvironmentConfig> CREATOR = new Creator<EnvironmentConfig>() {
        @Override
        public EnvironmentConfig createFromParcel( Parcel source) {
            return new EnvironmentConfig( source);
        }

        @Override
        public EnvironmentConfig[] newArray( int size) {
            return new EnvironmentConfig[size];
        }
    };

    private static final String  KEY_ISSUER_URL = "IssuerUrl";
    private static final String  KEY_CLIENT_ID = "ClientId";
    private static final String  KEY_CALLBACK_URL = "CallbackUrl";
    private static final String  KEY_SCOPES = "Scopes";
    private static final String  KEY_ERROR_LOGGING_URL = "ErrorLoggingUrl";
    private static final String  KEY_EXTRA_QUERY_PARAMETERS = "ExtraQueryParameters";
    private static final String  KEY_LOGIN_HINT = "LoginHint";

    private String IssuerUrl;

    private String ClientId;

    private String CallbackUrl;

    private String Scopes;

    private String ErrorLoggingUrl;

    private String LoginHint;

    private Map<String, String> ExtraQueryParameters;

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every value into the wrong field.
     */
    private EnvironmentConfig( Parcel source) {
        ExtraQueryParameters = new HashMap<>();

        IssuerUrl = source.readString();
        ClientId = source.readString();
        CallbackUrl = source.readString();
        Scopes = source.readString();
        ErrorLoggingUrl = source.readString();
        LoginHint = source.readString();
        // The map is read last because writeToParcel writes it last.
        source.readMap( ExtraQueryParameters, Map.class.getClassLoader());
    }

    public EnvironmentConfig( String issuerUrl,
                              String clientId,
                              String callbackUrl,
                              String scopes,
                              String errorLoggingUrl,
                              JSONObject extraQueryParameters,
                              String loginHint)
                              throws JSONException {
        ExtraQueryParameters = new HashMap<>();

        IssuerUrl = issuerUrl;
        ClientId = clientId;
        CallbackUrl = callbackUrl;
        Scopes = scopes;
        ErrorLoggingUrl = errorLoggingUrl;
        LoginHint = loginHint;
        // This assignment replaces the map created above and runs after LoginHint is set from the
        // argument, so a "login_hint" key in extraQueryParameters overrides the loginHint
        // argument.
        ExtraQueryParameters = toMap(extraQueryParameters);
    }

    /**
     * Converts the JSON object to a map; a "login_hint" entry is taken as the login hint instead.
     */
    private Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            // A failing lookup throws JSONException, which aborts the whole conversion and the
            // constructor.
            String value = object.getString(key);

            // "login_hint" never goes into the map; it sets LoginHint instead, and a later key
            // wins over an earlier one.
            if (key.equals("login_hint")) {
                LoginHint = value;
            }
            else {
                map.put(key, value);
            }
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags) {
        dest.writeString(IssuerUrl);
        dest.writeString(ClientId);
        dest.writeString(CallbackUrl);
        dest.writeString(Scopes);
        dest.writeString(ErrorLoggingUrl);
        dest.writeString(LoginHint);
        // Must stay last to match the read order in the Parcel constructor.
        dest.writeMap(ExtraQueryParameters);
    }

    /**
     * Serialize this EnvironmentConfig into a JSONObject using string keys, and
     * serialize this JSONObject to string.
     * @return string representation of JSONObject for this EnvironmentConfig
     */
    public String jsonSerializeString() {
        return jsonSerialize().toString();
    }

    /**
     * Serializes this EnvironmentConfig into a JSONObject using string keys.
     * @return JSONObject for this EnvironmentConfig
     */
    public JSONObject jsonSerialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ISSUER_URL, IssuerUrl);
            json.put(KEY_CLIENT_ID, ClientId);
            json.put(KEY_CALLBACK_URL, CallbackUrl);
            json.put(KEY_SCOPES, Scopes);
            json.put(KEY_ERROR_LOGGING_URL, ErrorLoggingUrl);
            json.put(KEY_LOGIN_HINT, LoginHint);
            // The extra parameters are nested as a JSON object so that jsonDeserialize can read
            // them back with getJSONObject.
            json.put(KEY_EXTRA_QUERY_PARAMETERS, new JSONObject(ExtraQueryParameters));
        } catch (JSONException e) { // absolutely can't occur.
            // put with a String key throws only for a null key or a non-finite number, and every
            // key here is a constant with string or object values.
            throw new IllegalStateException("JSONException thrown in violation of contract", e);
        }
        return  json;
    }

    /**
     * Deserialize string to a EnvironmentConfig instance inflating a JSONObject from the string
     * representation.
     * @param jsonStr String containing - among others - "IssuerUrl" and "ClientId"
     *                properties
     * @return the instance.
     */
    public static EnvironmentConfig jsonDeserialize( String jsonStr) throws JSONException {
        JSONObject json = new JSONObject( jsonStr);
        return  jsonDeserialize( json);
    }

    /**
     * Deserialize a JSONObject to a EnvironmentConfig instance.
     * @param json JSONObject containing - among others - "IssuerUrl" and "ClientId" properties
     * @return the instance.
     */
    public static EnvironmentConfig jsonDeserialize( JSONObject json) throws JSONException {
        // The other five keys are required; a missing one throws JSONException and no instance is
        // created. The error logging URL and the login hint are left out by jsonSerialize while
        // they are null.
        String issuerUrl = json.getString(KEY_ISSUER_URL);
        String clientId = json.getString(KEY_CLIENT_ID);
        String callbackUrl = json.getString(KEY_CALLBACK_URL);
        String scopes = json.getString(KEY_SCOPES);
        String errorLoggingUrl = json.optString(KEY_ERROR_LOGGING_URL, null);
        String loginHint = json.optString(KEY_LOGIN_HINT, null);
        JSONObject extraQueryParameters = json.getJSONObject(KEY_EXTRA_QUERY_PARAMETERS);

        return new EnvironmentConfig(issuerUrl, clientId, callbackUrl, scopes,
                                    errorLoggingUrl, extraQueryParameters, loginHint);
    }

    /**
     * Uses the same login_hint routing as toMap; any other key is added or overwrites an existing
     * entry.
     */
    public void AddExtraQueryParameter(String key, String value) {
        if (key.equals("login_hint")) {
            LoginHint = value;
        }
        else {
            ExtraQueryParameters.put(key, value);
        }
    }

    String getIssuerUrl() {
        return IssuerUrl;
    }

    String getClientId() {
        return ClientId;
    }

    String getCallbackUrl() {
        return CallbackUrl;
    }

    String getScopes() {
        return Scopes;
    }

    String getLogoutUrl( String redirectScheme) {
        if ( redirectScheme == null ||
                redirectScheme.isEmpty() ||
                IssuerUrl == null ||
                IssuerUrl.isEmpty()) {
            return "";
        }

        return IssuerUrl + "/sp/startSLO.ping?TargetResource=" + redirectScheme + "://completed?status=ok";
    }

    String getErrorLoggingUrl() {
        // An empty string means no error logging URL is configured; otherwise the fixed path is
        // appended.
        if ( ErrorLoggingUrl != null && !ErrorLoggingUrl.isEmpty()) {
            return ErrorLoggingUrl + "/sentinel.errorlogging/errorlog/mobile";
        }
        return "";
    }

    String getLoginHint() {
        return LoginHint;
    }

    Map<String, String> getExtraQueryParameters() {
        // Returns the live map, so changes made by the caller change this config.
        return ExtraQueryParameters;
    }

}
