package cordova.plugin.sentinel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import cordova.plugin.sentinel.stubs.Chrome;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/**
 * The plug-in in its host: Cordova's CordovaActivity loads it from config.xml, and the test plays
 * Android's part, starting what the code starts and handing intents and results on.
 */
final class Host {
    final CordovaActivity activity;
    private final SentinelAppAuth plugin;
    /** The running activities, each with its start: intent and request code. */
    private final Map<ActivityController<? extends Activity>, IntentForResult> starts = new HashMap<>();
    private ActivityController<? extends Activity> top;
    /** What the user does with each browser tab: close it, or let it load, then run afterTab. */
    boolean closeTabs;
    Action afterTab = () -> { };

    interface Action {
        void run() throws Exception;
    }

    Host() {
        activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        // What a Cordova app's MainActivity does once created.
        activity.loadUrl(ReflectionHelpers.getField(activity, "launchUrl"));
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        plugin = (SentinelAppAuth) appView.getPluginManager().getPlugin("SentinelAppAuth");
        // Lets the fragment that the plug-in added attach before the first call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls an action as cordova.exec does; null when the plug-in does not take the action. */
    PluginResult exec(String action, Object... args) throws Exception {
        List<PluginResult> answer = new ArrayList<>();
        CallbackContext callback = new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer.add(result);
            }
        };
        if (!plugin.execute(action, new JSONArray(Arrays.asList(args)).toString(), callback)) {
            return null;
        }
        long deadline = System.currentTimeMillis() + 20000;
        while (answer.isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("No answer to " + action);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!step()) {
                Thread.sleep(10);
            }
        }
        System.out.println("SentinelAppAuth." + action + " -> " + answer.get(0).getMessage());
        return answer.get(0);
    }

    static JSONObject json(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage());
    }

    /** Android's part, one started activity at a time; false when there was nothing to do. */
    private boolean step() throws Exception {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(starts.keySet())) {
            Activity done = controller.get();
            if (done.isFinishing()) {
                IntentForResult start = starts.remove(controller);
                if (start.requestCode >= 0) {
                    // The plug-in's fragment started it: Android hands the result to the fragment.
                    activity.getFragmentManager().findFragmentByTag(SentinelFragment.KEY_FRAGMENT)
                            .onActivityResult(start.requestCode, shadowOf(done).getResultCode(),
                                    shadowOf(done).getResultIntent());
                }
                return true;
            }
        }
        IntentForResult start = shadowOf(activity).getNextStartedActivityForResult();
        if (start == null) {
            return false;
        }
        ComponentName component = start.intent.getComponent() != null ? start.intent.getComponent()
                : activity.getPackageManager().resolveActivity(start.intent, 0)
                        .activityInfo.getComponentName();
        if (Chrome.PACKAGE.equals(component.getPackageName())) {
            if (closeTabs) {
                top.pause().resume();
            } else {
                Chrome.open(activity, start.intent);
                afterTab.run();
            }
            return true;
        }
        ActivityController<? extends Activity> controller = starts.keySet().stream()
                .filter(running -> running.get().getClass().getName().equals(component.getClassName()))
                .findFirst().orElse(null);
        int launchMode = activity.getPackageManager().getActivityInfo(component, 0).launchMode;
        if (controller != null && ((start.intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || launchMode != ActivityInfo.LAUNCH_MULTIPLE)) {
            // Single top, by the intent's flag or the launch mode: Android pauses the running
            // activity to hand it the new intent, then resumes it. Else it starts another one.
            controller.pause().newIntent(start.intent).resume();
        } else {
            controller = Robolectric.buildActivity(
                    Class.forName(component.getClassName()).asSubclass(Activity.class), start.intent)
                    .setup();
            starts.put(controller, start);
        }
        top = controller;
        return true;
    }
}
