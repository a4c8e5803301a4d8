package cordova.plugin.sentinel;

import static org.junit.Assert.assertEquals;

import cordova.plugin.sentinel.stubs.Chrome;
import cordova.plugin.sentinel.stubs.ErrorLogService;
import cordova.plugin.sentinel.stubs.SignInServer;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the job tests share: the host, Chrome and the stand-in services. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String CLIENT_ID = "sentinel-app";
    static final String REDIRECT_URI = "cordova.plugin.sentinel:/oauth2redirect";
    static final String SCOPE = "openid profile";

    final SignInServer server = new SignInServer(CLIENT_ID);
    final ErrorLogService logging = new ErrorLogService();
    Host host;

    @Before
    public void startHost() {
        Chrome.install(RuntimeEnvironment.getApplication());
        host = new Host();
    }

    @After
    public void stopServices() {
        server.server.close();
        logging.server.close();
    }

    /** setConfig as an app calls it, with these extra query parameters. */
    PluginResult configure(Object extraQueryParams) throws Exception {
        return host.exec("setConfig", server.url(), CLIENT_ID, REDIRECT_URI, SCOPE, logging.url(),
                extraQueryParams);
    }

    PluginResult signIn() throws Exception {
        configure(null);
        return host.exec("requestUserLogin");
    }

    /** The answer's JSON, after checking that the answer is an error. */
    static JSONObject error(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return Host.json(result);
    }

    /** The access token of a success answer. */
    static String accessToken(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return Host.json(result).getJSONObject("data").getString("accessToken");
    }
}
