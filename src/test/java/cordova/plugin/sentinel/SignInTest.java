package cordova.plugin.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.securepreferences.SecurePreferences;
import okhttp3.HttpUrl;
import org.json.JSONObject;
import org.junit.Test;

public class SignInTest extends HostTest {
    @Test
    public void signInAnswersTheTokenThatTheServerIssued() throws Exception {
        // Extras from setConfig and from both setExtraQueryParam calls must all reach the
        // authorization request, login_hint included.
        configure(new JSONObject().put("tenant", "north"));
        host.exec("setExtraQueryParam", "theme", "dark");
        host.exec("setExtraQueryParam", "login_hint", "ann@example.com");

        String token = accessToken(host.exec("requestUserLogin"));
        assertEquals(server.accessTokens.get(0), token);
        HttpUrl request = server.authorizations.get(0);
        assertEquals(CLIENT_ID, request.queryParameter("client_id"));
        assertEquals(REDIRECT_URI, request.queryParameter("redirect_uri"));
        assertEquals(SCOPE, request.queryParameter("scope"));
        assertEquals("north", request.queryParameter("tenant"));
        assertEquals("dark", request.queryParameter("theme"));
        assertEquals("ann@example.com", request.queryParameter("login_hint"));
        // The state saved in SecurePreferences under authState must hold a refresh token that the
        // server issued.
        String stored = new SecurePreferences(host.activity).getString("authState", "");
        assertTrue(server.refreshTokens.contains(
                AuthStateHelper.getAuthStateFromString(stored).getRefreshToken()));
    }

    @Test
    public void aCallWhileTheTabIsOpenLeavesTheSignInItsAnswer() throws Exception {
        configure(null);
        // afterTab runs after Chrome.open starts the redirect intent but before Host delivers it,
        // so this call comes while the sign-in is pending. It asks for login, and the sign-in
        // still gets token 0.
        host.afterTab = () -> assertTrue(error(host.exec("requestAccessToken")).getBoolean("LoginRequired"));
        String token = accessToken(host.exec("requestUserLogin"));
        assertEquals(server.accessTokens.get(0), token);
    }

    @Test
    public void closingTheTabCancelsTheSignIn() throws Exception {
        configure(null);
        host.closeTabs = true;
        assertTrue(error(host.exec("requestUserLogin")).getBoolean("LoginCancelled"));
        // A cancelled sign-in is not posted to the logging service.
        assertTrue(logging.errors.isEmpty());
    }

    @Test
    public void failedCodeExchangeIsLogged() throws Exception {
        configure(null);
        // Closing the server once the tab has loaded makes the code exchange fail, and that error
        // is posted under its InstanceId.
        host.afterTab = server.server::close;
        JSONObject error = error(host.exec("requestUserLogin"));
        assertTrue(logging.errors.containsKey(error.getString("InstanceId")));
    }

    @Test
    public void signInNeedsConfiguration() throws Exception {
        assertEquals("Configuration has not been set.",
                error(host.exec("requestUserLogin")).getString("Details"));
    }
}
