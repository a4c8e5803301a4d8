package cordova.plugin.sentinel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for Chrome, a host program on the device that can't be had here. install() makes it
 * known to Robolectric's package manager as an enabled full browser with a custom-tabs service;
 * open() does the browser's part for a tab that the app started.
 */
public final class Chrome {
    public static final String PACKAGE = "com.android.chrome";
    /** Chrome's signing certificate can't be had here: ShadowBrowserDescriptor takes this as it. */
    static final Signature CERTIFICATE = new Signature("5374616e642d696e");

    private Chrome() {
    }

    public static void install(Context context) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = PACKAGE;
        chrome.versionName = "120.0.6099.144";
        chrome.signatures = new Signature[] {CERTIFICATE};
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = PACKAGE;
        packageManager.installPackage(chrome);

        ComponentName browser = new ComponentName(PACKAGE, PACKAGE + ".Browser");
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, web);

        ComponentName tabs = new ComponentName(PACKAGE, PACKAGE + ".CustomTabsService");
        packageManager.addServiceIfNotPresent(tabs);
        packageManager.addIntentFilterForService(tabs, new IntentFilter(TabsService.ACTION));
        shadowOf((Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(TabsService.ACTION).setPackage(PACKAGE), tabs, new TabsService());
    }

    /**
     * The browser's part for a tab: loads its page from the server without following the redirect
     * that it answers, and hands that redirect to the app as a VIEW intent.
     */
    public static void open(Context context, Intent tab) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(tab.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        String location = page.getHeaderField("Location");
        page.disconnect();
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Chrome's custom-tabs service: it warms up and takes sessions; tabs open through open(). */
    private static final class TabsService extends ICustomTabsService.Stub {
        static final String ACTION = "android.support.customtabs.action.CustomTabsService";

        @Override
        public boolean warmup(long flags) {
            return true;
        }

        @Override
        public boolean newSession(ICustomTabsCallback callback) {
            return true;
        }

        @Override
        public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras,
                List<Bundle> otherLikelyBundles) {
            return true;
        }

        @Override
        public Bundle extraCommand(String commandName, Bundle args) {
            return null;
        }

        @Override
        public boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) {
            return false;
        }

        @Override
        public boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri postMessageOrigin) {
            return false;
        }

        @Override
        public int postMessage(ICustomTabsCallback callback, String message, Bundle extras) {
            return CustomTabsService.RESULT_FAILURE_DISALLOWED;
        }

        @Override
        public boolean validateRelationship(ICustomTabsCallback callback, int relation, Uri origin,
                Bundle extras) {
            return false;
        }
    }
}
