package cordova.plugin.sentinel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * This activity is the responsible to receive the logout process closing redirection. This
 * activity starts a new {@link LogoutActivity} as the receiver of the logout process
 * redirection.
 */
public class LogoutRedirectUriReceiverActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

        // start a new activity, on the top of this activity's process.
        Intent resultRedirectIntent = new Intent( this, LogoutActivity.class);
        // CLEAR_TOP together with SINGLE_TOP delivers the intent through onNewIntent to the
        // existing LogoutActivity, clearing the browser above it, instead of creating a second
        // instance.
        resultRedirectIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultRedirectIntent.putExtra( LogoutActivity.KEY_REQUEST_CODE,
                LogoutActivity.USER_LOGOUT_COMPLETED);

        startActivity( resultRedirectIntent);
        // This activity only relays the redirect and is removed from the back stack at once.
        finish();
    }
}
