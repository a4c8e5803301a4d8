package cordova.plugin.sentinel;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

/**
 * Main class for Cordova Sentinel mobile plugin, for Android platform API.
 */

public class SentinelAppAuth extends CordovaPlugin {

    /**
     * These strings must match the action names passed from the JavaScript side.
     */
    static final String SET_CONFIG_ACTION = "setConfig";
    static final String SET_EXTRA_QUERY_PARAM_ACTION = "setExtraQueryParam";
    static final String USER_LOGIN_ACTION = "requestUserLogin";
    static final String GET_ACCESS_TOKEN_ACTION = "requestAccessToken";
    static final String LOGOUT_USER_ACTION = "logoutUser";
    static final String CLEAR_REFRESH_TOKEN_ACTION = "clearRefreshToken";

    private SentinelFragment mFragment;

    /**
     * The initialize method, that is called by plugin initialization. In this method it is
     * guaranteed, that global Cordova interface and WebView objects are already set. In this method
     * the sentinel handling fragment is added to the activity for internal use only.
     * @param cordova interface to get access to main Cordova elements (e.g. app context, main
     *                view)
     * @param webView interface to get access to the main WebView object in the Cordova app user
     *                interface.
     */
    @Override
    public void initialize( CordovaInterface cordova, CordovaWebView webView) {
        super.initialize( cordova, webView);

        setFragment();
    }

    /**
     * Sets and starts a fragment as a custom architectural component for Sentinel Mobile SDK.
     * (The fragment starts the activities in the right case)
     */
    private void setFragment() {
        mFragment = new SentinelFragment();
        FragmentManager fragmentManager = cordova.getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // commit() only schedules the add, so the fragment may not be attached yet when the first
        // execute call arrives.
        transaction.add( mFragment, "sentinelFragment");
        transaction.commit();
    }

    /**
     * The execute method, which is called to process Sentinel Mobile API calls in JavaScript. The
     * name of the API function is assigned to the "action" string, and the given parameters are
     * sent as JSONArray.
     * @param action the name of the called API function
     * @param args arguments of the called API function
     * @param callbackContext reference for the object which will collect the result
     * @return true, if the API can handle the call
     */
    @Override
    public boolean execute( String action, JSONArray args, CallbackContext callbackContext) {
        // first set the content to hold the callback for this API call.
        mFragment.setCallbackContext( callbackContext);

        // The stored callback is replaced even for unknown actions. Any unknown action leaves this
        // placeholder, which matches no case below, and a null action throws NullPointerException
        // in the switch.
        String knownAction = "String to switch on";
        switch (action) {
            case SET_CONFIG_ACTION: {
                knownAction = SET_CONFIG_ACTION;
                break;
            }
            case SET_EXTRA_QUERY_PARAM_ACTION: {
                knownAction = SET_EXTRA_QUERY_PARAM_ACTION;
                break;
            }
            case USER_LOGIN_ACTION: {
                knownAction = USER_LOGIN_ACTION;
                break;
            }
            case GET_ACCESS_TOKEN_ACTION: {
                knownAction = GET_ACCESS_TOKEN_ACTION;
                break;
            }
            case LOGOUT_USER_ACTION: {
                knownAction = LOGOUT_USER_ACTION;
                break;
            }
            case CLEAR_REFRESH_TOKEN_ACTION: {
                knownAction = CLEAR_REFRESH_TOKEN_ACTION;
                break;
            }
        }

        // true only reports that the action was recognized; the outcome goes through the callback
        // context held by the fragment.
        switch (knownAction) {
            case SET_CONFIG_ACTION: {
                // The raw argument array is passed on, so parsing and validation happen in the
                // fragment.
                mFragment.setConfiguration( args);
                return true;
            }
            case SET_EXTRA_QUERY_PARAM_ACTION: {
                mFragment.setExtraQueryParam( args);
                return true;
            }
            case USER_LOGIN_ACTION: {
                mFragment.startUserLogin();
                return true;
            }
            case GET_ACCESS_TOKEN_ACTION: {
                mFragment.getAccessToken();
                return true;
            }
            case LOGOUT_USER_ACTION: {
                mFragment.logoutUser();
                return true;
            }
            case CLEAR_REFRESH_TOKEN_ACTION: {
                mFragment.clearRefreshToken();
                return true;
            }
            default: {
                // Returning false lets Cordova report an invalid action back to the JavaScript
                // caller.
                return false;
            }
        }
    }
}
