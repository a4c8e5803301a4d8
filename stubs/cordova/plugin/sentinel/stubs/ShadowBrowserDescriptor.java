package cordova.plugin.sentinel.stubs;

import android.content.pm.Signature;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.Browsers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the Chrome stand-in: AppAuth's CHROME_CUSTOM_TAB matcher knows Chrome by the hash of its
 * signing certificate, which can't be had here, so the stand-in's certificate hashes as Chrome's.
 * Registered in robolectric.properties.
 */
@Implements(BrowserDescriptor.class)
public class ShadowBrowserDescriptor {
    @Implementation
    protected static String generateSignatureHash(Signature signature) {
        if (Chrome.CERTIFICATE.equals(signature)) {
            return Browsers.Chrome.SIGNATURE;
        }
        return Shadow.directlyOn(BrowserDescriptor.class, "generateSignatureHash",
                ClassParameter.from(Signature.class, signature));
    }
}
