/*
 * Checks logoutUser through the browser tab. After a sign-in it answers OK, and a later
 * requestAccessToken asks for login. Closing the tab answers LoginCancelled, and without setConfig
 * the call fails.
 */
package cordova.plugin.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

public class LogoutTest extends HostTest {
    @Test
    public void logoutEndsTheSessionInTheBrowser() throws Exception {
        signIn();
        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("logoutUser").getStatus());
        assertEquals("cordova.plugin.sentinel.logout://completed?status=ok",
                server.logouts.get(0).queryParameter("TargetResource"));
        assertTrue(error(host.exec("requestAccessToken")).getBoolean("LoginRequired"));
    }

    @Test
    public void closingTheTabCancelsTheLogout() throws Exception {
        signIn();
        // Host now pauses and resumes the top activity instead of loading the tab, as when the
        // user closes it.
        host.closeTabs = true;
        JSONObject error = error(host.exec("logoutUser"));
        assertTrue(error.getBoolean("LoginCancelled"));
        assertEquals("SentinelMobile.requestUserLogout", error.getString("Area"));
    }

    @Test
    public void logoutNeedsConfiguration() throws Exception {
        assertEquals("Configuration has not been set.",
                error(host.exec("logoutUser")).getString("Details"));
    }
}
