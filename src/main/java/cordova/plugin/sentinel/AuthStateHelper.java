package cordova.plugin.sentinel;

import android.util.Log;

import net.openid.appauth.AuthState;

import org.json.JSONException;

/**
 * This class is used for restoring the {@link AuthState} from its serialized {@link String}
 * form. Restoring is processed by JSON deserialize.
 */
public class AuthStateHelper {
    public static final String KEY_AUTH_STATE = "authState";
    public static final String TAG = "AuthStateHelper";

    /**
     * This method gets a restored {@link AuthState} from a serialized {@link AuthState}.
     * Returns null for a null, empty or malformed string.
     */
    public static AuthState getAuthStateFromString( String authStateJsonString) {
        AuthState authState = null;
        // Null and empty input skip deserialization and fall through to return null, so callers
        // must treat null as "no saved state".
        if (  authStateJsonString != null && !authStateJsonString.isEmpty()) {
            try {
                authState = AuthState.jsonDeserialize(  authStateJsonString);
            } catch (JSONException jsonException) {
                // Malformed JSON is logged, not thrown; the method then returns null, just as for
                // a missing state.
                Log.w( TAG, "Malformed authorization JSON saved.");
            }
        }
        return authState;
    }
}
