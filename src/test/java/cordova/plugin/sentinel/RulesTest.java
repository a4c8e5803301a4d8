/*
 * Tests the plug-in's classes directly, without a Host. It covers TokenError's JSON (category,
 * cancel and login flags, friendly messages, details) and its parcel round trip. It also covers
 * EnvironmentConfig's login hint, serialisation and derived URLs, SentinelLoggerTask's UTF-8 post,
 * TokenData's JSON and AuthStateHelper on bad input. The private helpers build TokenErrors from
 * AppAuth exception templates and round-trip Parcelables.
 */
package cordova.plugin.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;
import cordova.plugin.sentinel.stubs.ErrorLogService;
import java.io.IOException;
import java.util.Collections;
import java.util.TimeZone;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationException.AuthorizationRequestErrors;
import net.openid.appauth.AuthorizationException.GeneralErrors;
import net.openid.appauth.AuthorizationException.RegistrationRequestErrors;
import net.openid.appauth.AuthorizationException.TokenRequestErrors;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the plug-in's own classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * fromTemplate with a null cause keeps the template's type and code, and the TokenError is
     * given the area "Area".
     */
    private static JSONObject error(AuthorizationException template) {
        return new TokenError(AuthorizationException.fromTemplate(template, null), "Area").jsonSerialize();
    }

    /**
     * byString finds the token-request template for an OAuth error code, and fromOAuthTemplate
     * sets the given error and description on it. This lets a test vary the description that
     * changes TokenError's flags.
     */
    private static JSONObject tokenError(String error, String description) {
        return new TokenError(AuthorizationException.fromOAuthTemplate(
                TokenRequestErrors.byString(error), error, description, null), "Area").jsonSerialize();
    }

    private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinding to 0 makes createFromParcel read from the start of what writeToParcel wrote,
        // not past its end.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    /**
     * The fixed fields are issuer, client, redirect, scope, logging URL and hint "hint"; only the
     * extra query parameters vary.
     */
    private static EnvironmentConfig config(JSONObject extraQueryParameters) throws Exception {
        return new EnvironmentConfig("https://issuer", "client", "app:/done", "openid", "https://log",
                extraQueryParameters, "hint");
    }

    @Test
    public void tokenErrorCategoryFollowsTheExceptionType() throws Exception {
        assertEquals("GENERAL", error(GeneralErrors.NETWORK_ERROR).getString("Category"));
        assertEquals("AUTHORIZATION", error(AuthorizationRequestErrors.ACCESS_DENIED).getString("Category"));
        assertEquals("TOKEN", error(TokenRequestErrors.INVALID_GRANT).getString("Category"));
        assertEquals("REGISTRATION", error(RegistrationRequestErrors.INVALID_REDIRECT_URI).getString("Category"));
        // The resource-server type has no template here, so the exception is built directly with
        // code 0.
        assertEquals("RESOURCE_SERVER", new TokenError(new AuthorizationException(
                AuthorizationException.TYPE_RESOURCE_SERVER_AUTHORIZATION_ERROR, 0, null, null, null, null),
                "Area").jsonSerialize().getString("Category"));
        // An exception that is not an AuthorizationException gets an empty Category.
        assertEquals("", new TokenError(new IOException("down"), "Area").jsonSerialize().getString("Category"));
    }

    @Test
    public void tokenErrorTellsCancellationAndLoginRequired() throws Exception {
        assertTrue(error(GeneralErrors.USER_CANCELED_AUTH_FLOW).getBoolean("LoginCancelled"));
        assertTrue(error(GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW).getBoolean("LoginCancelled"));
        // Access denied counts as a cancellation, as do user and program cancels; a network error
        // does not.
        assertTrue(error(AuthorizationRequestErrors.ACCESS_DENIED).getBoolean("LoginCancelled"));
        assertFalse(error(GeneralErrors.NETWORK_ERROR).getBoolean("LoginCancelled"));

        assertTrue(error(AuthorizationRequestErrors.UNAUTHORIZED_CLIENT).getBoolean("LoginRequired"));
        // invalid_grant requires login, unless its description is "bad access token attributes".
        // Then it gets the user-configuration message instead.
        assertTrue(tokenError("invalid_grant", "expired").getBoolean("LoginRequired"));
        JSONObject attributes = tokenError("invalid_grant", "bad access token attributes");
        assertFalse(attributes.getBoolean("LoginRequired"));
        assertEquals("User Configuration at Examplesoft may be incorrect", attributes.getString("FriendlyMessage"));
    }

    @Test
    public void tokenErrorGivesFriendlyMessagesAndDetails() throws Exception {
        assertEquals("Network error connecting to Authorization Server",
                error(GeneralErrors.NETWORK_ERROR).getString("FriendlyMessage"));
        assertEquals("User Configuration at Examplesoft may be incorrect",
                error(AuthorizationRequestErrors.SERVER_ERROR).getString("FriendlyMessage"));
        assertEquals("Application Configuration at Examplesoft may be incorrect",
                tokenError("invalid_client", null).getString("FriendlyMessage"));
        assertEquals("A technical problem occurred",
                error(TokenRequestErrors.INVALID_SCOPE).getString("FriendlyMessage"));

        IOException cause = new IOException("refused", new IllegalStateException("closed"));
        // Details starts with the template's text and adds each cause's toString after " : ", down
        // the cause chain.
        assertEquals("Network error : java.io.IOException: refused : java.lang.IllegalStateException: closed",
                new TokenError(AuthorizationException.fromTemplate(GeneralErrors.NETWORK_ERROR, cause), "Area")
                        .jsonSerialize().getString("Details"));
    }

    @Test
    public void tokenErrorParcelKeepsEveryField() throws Exception {
        TokenError error = new TokenError(AuthorizationException.fromTemplate(
                AuthorizationRequestErrors.UNAUTHORIZED_CLIENT, null), "Area");
        // A non-default instance id and browser flag make the round trip cover those fields too.
        error.setInstanceId("42");
        error.setBrowserAvailablility(false);
        assertEquals(error.jsonSerialize().toString(),
                parcelled(error, TokenError.CREATOR).jsonSerialize().toString());
    }

    @Test
    public void loginHintNeverEntersTheExtraParameters() throws Exception {
        // A login_hint among the extras is taken out as the hint. A later AddExtraQueryParameter
        // of login_hint replaces the hint, so only tenant stays an extra parameter.
        EnvironmentConfig config = config(new JSONObject().put("login_hint", "ann").put("tenant", "north"));
        assertEquals("ann", config.getLoginHint());
        config.AddExtraQueryParameter("login_hint", "bob");
        assertEquals("bob", config.getLoginHint());
        assertEquals(Collections.singletonMap("tenant", "north"), config.getExtraQueryParameters());
    }

    @Test
    public void environmentConfigSerializationKeepsEveryField() throws Exception {
        EnvironmentConfig config = config(new JSONObject().put("tenant", "north"));
        String json = config.jsonSerializeString();
        // Both JSON and parcel round trips must give identical JSON text.
        assertEquals(json, EnvironmentConfig.jsonDeserialize(json).jsonSerializeString());
        assertEquals(json, parcelled(config, EnvironmentConfig.CREATOR).jsonSerializeString());

        // With a null logging URL and hint, the hint comes back null but the logging URL reads as
        // an empty string.
        EnvironmentConfig bare = new EnvironmentConfig("https://issuer", "client", "app:/done", "openid",
                null, new JSONObject(), null);
        EnvironmentConfig restored = EnvironmentConfig.jsonDeserialize(bare.jsonSerializeString());
        assertNull(restored.getLoginHint());
        assertEquals("", restored.getErrorLoggingUrl());
    }

    @Test
    public void environmentConfigUrlsAreEmptyWithoutTheirInput() throws Exception {
        EnvironmentConfig config = config(new JSONObject());
        assertEquals("https://issuer/sp/startSLO.ping?TargetResource=app://completed?status=ok",
                config.getLogoutUrl("app"));
        assertEquals("", config.getLogoutUrl(""));
        // The logging URL is the configured base with /sentinel.errorlogging/errorlog/mobile
        // appended.
        assertEquals("https://log/sentinel.errorlogging/errorlog/mobile", config.getErrorLoggingUrl());
        // An empty issuer and logging URL make both derived URLs empty.
        EnvironmentConfig empty = new EnvironmentConfig("", "client", "app:/done", "openid", "",
                new JSONObject(), null);
        assertEquals("", empty.getErrorLoggingUrl());
        assertEquals("", empty.getLogoutUrl("app"));
    }

    @Test
    public void loggerPostsTheErrorAsUtf8() throws Exception {
        ErrorLogService logging = new ErrorLogService();
        try {
            // Non-ASCII text in the message checks that the body is encoded and decoded as UTF-8.
            TokenError error = new TokenError(new IOException("Zeitüberschreitung – 5 s"), "Area");
            new SentinelLoggerTask(logging.url() + "/sentinel.errorlogging/errorlog/mobile", null)
                    .execute(error).get();
            // The lookup finds the post only if the task put ErrorLogService's answered id on the
            // error.
            String posted = logging.errors.get(error.jsonSerialize().getString("InstanceId"));
            assertEquals("Zeitüberschreitung – 5 s", new JSONObject(posted).getString("Details"));
        } finally {
            logging.server.close();
        }
    }

    @Test
    public void tokenDataNestsUnderDataWithAGmtExpiry() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // With a non-GMT default zone, 1000 ms must still format as one second past the epoch at
        // +0000.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            JSONObject data = new TokenData(1000, 200, "token").jsonSerialize().getJSONObject("data");
            assertEquals("1970-01-01T00:00:01.000+0000", data.getString("expiry"));
            assertEquals(200, data.getInt("status"));
            assertEquals("token", data.getString("accessToken"));
        } finally {
            // Restoring the default keeps the changed zone from reaching other tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void authStateHelperGivesNullForNoState() {
        // Null, empty and malformed JSON each give null instead of an exception.
        assertNull(AuthStateHelper.getAuthStateFromString(null));
        assertNull(AuthStateHelper.getAuthStateFromString(""));
        assertNull(AuthStateHelper.getAuthStateFromString("{not json"));
    }
}
