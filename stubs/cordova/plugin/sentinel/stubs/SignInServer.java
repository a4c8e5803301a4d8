/*
 * Answers a mock web server's requests on the sign-in server's authorization, token and logout
 * paths. dispatch routes by path, authorize records the request and redirects back with a one-time
 * code, and token trades that code for random access and refresh tokens, checking it against the
 * stored redirect URI and PKCE challenge. The public lists let tests see what the browser asked
 * for and what was issued.
 */
package cordova.plugin.sentinel.stubs;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import mockwebserver3.MockResponse;
import mockwebserver3.RecordedRequest;
import okhttp3.HttpUrl;

/**
 * Stand-in for the OpenID Connect sign-in server at the configured issuer URL, which can't be had
 * here: the endpoints that TokenActivity, SentinelFragment and EnvironmentConfig name. It knows
 * one client, gives one-time codes bound to the request's redirect URI and PKCE challenge, and
 * access and refresh tokens made up at random.
 */
public final class SignInServer extends HttpsService {
    private final String clientId;
    /** Each authorization request by the code it was given. */
    private final Map<String, HttpUrl> codes = new ConcurrentHashMap<>();

    /** The authorization and logout requests as the browser sent them. */
    public final List<HttpUrl> authorizations = new CopyOnWriteArrayList<>();
    public final List<HttpUrl> logouts = new CopyOnWriteArrayList<>();
    /** The access tokens issued, newest last, and the refresh tokens that are good. */
    public final List<String> accessTokens = new CopyOnWriteArrayList<>();
    public final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    public SignInServer(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getUrl();
        switch (url.encodedPath()) {
            case "/as/authorization.oauth2":
                return authorize(url);
            case "/as/token.oauth2":
                return token(HttpUrl.get("https://localhost/?" + request.getBody().utf8()));
            case "/sp/startSLO.ping":
                // Ends the session: the browser goes back to the app.
                logouts.add(url);
                return redirect(url.queryParameter("TargetResource"));
            default:
                return new MockResponse.Builder().code(404).build();
        }
    }

    private MockResponse authorize(HttpUrl request) {
        authorizations.add(request);
        String redirectUri = request.queryParameter("redirect_uri");
        String state = request.queryParameter("state");
        // An unknown client_id still gets an error redirect to the given redirect URI, unlike
        // OAuth 2.0 (RFC 6749), which says the server must not redirect automatically when the
        // client identifier is invalid.
        if (!clientId.equals(request.queryParameter("client_id"))) {
            return redirect(redirectUri, "error", "unauthorized_client", "state", state);
        }
        if (!"code".equals(request.queryParameter("response_type"))) {
            return redirect(redirectUri, "error", "unsupported_response_type", "state", state);
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, request);
        return redirect(redirectUri, "code", code, "state", state);
    }

    private MockResponse token(HttpUrl form) {
        if (!clientId.equals(form.queryParameter("client_id"))) {
            return error("invalid_client");
        }
        switch (String.valueOf(form.queryParameter("grant_type"))) {
            case "authorization_code": {
                HttpUrl authorization = codes.remove(String.valueOf(form.queryParameter("code")));
                if (authorization == null
                        || !authorization.queryParameter("redirect_uri").equals(form.queryParameter("redirect_uri"))
                        || !Objects.equals(authorization.queryParameter("code_challenge"),
                                challenge(form.queryParameter("code_verifier"),
                                        authorization.queryParameter("code_challenge_method")))) {
                    return error("invalid_grant");
                }
                String refreshToken = UUID.randomUUID().toString();
                refreshTokens.add(refreshToken);
                return tokens(",\"refresh_token\":\"" + refreshToken + "\"");
            }
            case "refresh_token":
                return refreshTokens.contains(form.queryParameter("refresh_token"))
                        ? tokens("") : error("invalid_grant");
            default:
                return error("unsupported_grant_type");
        }
    }

    private MockResponse tokens(String more) {
        String accessToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        return json(200, "{\"access_token\":\"" + accessToken
                + "\",\"token_type\":\"Bearer\",\"expires_in\":3600" + more + "}");
    }

    private static String challenge(String verifier, String method) {
        if (verifier == null || !"S256".equals(method)) {
            return verifier;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse error(String error) {
        return json(400, "{\"error\":\"" + error + "\"}");
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse.Builder().code(code)
                .addHeader("Content-Type", "application/json").body(body).build();
    }

    private static MockResponse redirect(String uri, String... parameters) {
        StringBuilder location = new StringBuilder(uri);
        for (int i = 0; i < parameters.length; i += 2) {
            location.append(i == 0 ? '?' : '&').append(parameters[i]).append('=')
                    .append(URLEncoder.encode(parameters[i + 1], UTF_8));
        }
        return new MockResponse.Builder().code(302).addHeader("Location", location).build();
    }
}
