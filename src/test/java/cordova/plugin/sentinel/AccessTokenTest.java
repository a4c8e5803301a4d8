package cordova.plugin.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AccessTokenTest extends HostTest {
    @Test
    public void refreshAnswersANewAccessToken() throws Exception {
        signIn();
        String token = accessToken(host.exec("requestAccessToken"));
        // The sign-in got the server's first token (index 0) and the refresh got the second, so
        // there are two and the answer is index 1.
        assertEquals(2, server.accessTokens.size());
        assertEquals(server.accessTokens.get(1), token);
    }

    @Test
    public void storedStateOutlivesARestartButNotANewIssuer() throws Exception {
        signIn();
        // A new Host builds a new activity and plug-in that never signed in, so getting token 1
        // after setConfig shows the refresh ran from stored state.
        host = new Host();
        configure(null);
        String token = accessToken(host.exec("requestAccessToken"));
        assertEquals(server.accessTokens.get(1), token);

        // With another issuer the stored state is not used, and the call asks for login instead.
        host.exec("setConfig", "https://localhost:1", CLIENT_ID, REDIRECT_URI, SCOPE, logging.url(), null);
        assertTrue(error(host.exec("requestAccessToken")).getBoolean("LoginRequired"));
    }

    @Test
    public void clearedTokenRequiresLogin() throws Exception {
        signIn();
        host.exec("clearRefreshToken");
        assertTrue(error(host.exec("requestAccessToken")).getBoolean("LoginRequired"));
        // A cleared token is an expected outcome, so nothing is posted to the logging service.
        assertTrue(logging.errors.isEmpty());
    }

    @Test
    public void refusedRefreshTokenRequiresLogin() throws Exception {
        signIn();
        // The server forgets every refresh token it issued, so it refuses the refresh.
        server.refreshTokens.clear();
        assertTrue(error(host.exec("requestAccessToken")).getBoolean("LoginRequired"));
    }

    @Test
    public void unexpectedFailureIsLoggedWhereALoggingUrlIsSet() throws Exception {
        signIn();
        // With the server closed the refresh fails unexpectedly; the answer's InstanceId is the
        // key under which ErrorLogService stored the posted error.
        server.server.close();
        JSONObject logged = error(host.exec("requestAccessToken"));
        assertEquals(logged.getString("Details"), new JSONObject(
                logging.errors.get(logged.getString("InstanceId"))).getString("Details"));

        // An empty logging URL still gives the same Details, but InstanceId is empty and no second
        // error is posted.
        host.exec("setConfig", server.url(), CLIENT_ID, REDIRECT_URI, SCOPE, "", null);
        JSONObject unlogged = error(host.exec("requestAccessToken"));
        assertEquals("", unlogged.getString("InstanceId"));
        assertEquals(logged.getString("Details"), unlogged.getString("Details"));
        assertEquals(1, logging.errors.size());
    }
}
