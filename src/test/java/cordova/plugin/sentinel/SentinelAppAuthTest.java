/*
 * Checks the plug-in's direct answers through Host.exec without a sign-in. It covers setConfig and
 * its argument check, setExtraQueryParam before and after configuration, clearRefreshToken with
 * and without Chrome, and an action the plug-in does not take.
 */
package cordova.plugin.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import cordova.plugin.sentinel.stubs.Chrome;
import org.apache.cordova.PluginResult;
import org.junit.Test;

public class SentinelAppAuthTest extends HostTest {
    private static final int OK = PluginResult.Status.OK.ordinal();

    @Test
    public void setConfigAnswersOkAndRejectsMissingArguments() throws Exception {
        assertEquals(OK, configure(null).getStatus());

        // Only two of the six arguments are given, so the error names the setConfiguration area.
        PluginResult missing = host.exec("setConfig", server.url(), CLIENT_ID);
        assertEquals("SentinelMobile.setConfiguration", error(missing).getString("Area"));
    }

    @Test
    public void setExtraQueryParamAnswersOkOnceConfigured() throws Exception {
        assertEquals("Configuration has not been set.",
                error(host.exec("setExtraQueryParam", "tenant", "north")).getString("Details"));
        configure(null);
        assertEquals(OK, host.exec("setExtraQueryParam", "tenant", "north").getStatus());
    }

    @Test
    public void clearRefreshTokenNeedsChrome() throws Exception {
        configure(null);
        assertEquals(OK, host.exec("clearRefreshToken").getStatus());

        // Without Chrome's package installed, clearRefreshToken fails and reports that no browser
        // is available.
        shadowOf(host.activity.getPackageManager()).removePackage(Chrome.PACKAGE);
        assertFalse(error(host.exec("clearRefreshToken")).getBoolean("BrowserAvailable"));
    }

    @Test
    public void unknownActionIsNotTaken() throws Exception {
        // Host.exec answers null because execute returned false for this action.
        assertNull(host.exec("requestCoffee"));
    }
}
