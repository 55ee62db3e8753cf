/*
 * Tests the network client against a backend that is started locally over HTTPS for each test,
 * with a temporary reviews file. setUp clears the bearer and expiry kept for the base URL and
 * builds a new ClientHelper, so each test starts unauthenticated. Callbacks are captured in an
 * AtomicReference, and await runs the main looper until one is set, failing after 10 seconds. The
 * cases cover the URLs of both auth versions, the auth and challenge exchange, refusals by the
 * backend, the certificate check of the unpinned queue, header assembly and response parsing.
 */
package com.telmera.networkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.telmera.services.AppDevice;
import com.telmera.services.database.ConfigurationItem;
import com.telmera.services.helpers.ClientHelper;
import com.telmera.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;

import backend.BackendServer;

/** The network client, through the app's ClientHelper against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    /**
     * Has to match the host and port of the backend_url resource, because startBackend listens on
     * that port and the client's bearer and expiry are set and read by this URL.
     */
    private static final String BASE = "https://localhost:8443";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer mBackend;
    private ClientHelper mClient;

    /** What a callback was given: success, its value and its exception. */
    private static class Result {
        final boolean success;
        final Object value;
        final Exception exception;

        Result(boolean success, Object value, Exception exception) {
            this.success = success;
            this.value = value;
            this.exception = exception;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppDevice.installSigningCertificate();
        startBackend(3600);
        // VolleyHelper is reached through static calls, so its state outlives a test; clearing it
        // keeps a token from an earlier test out of this one.
        VolleyHelper.setBearer(BASE, null);
        VolleyHelper.setTokenExpirationTime(BASE, 0);
        mClient = new ClientHelper(RuntimeEnvironment.getApplication());
    }

    private void startBackend(long tokenLifetimeSeconds) throws Exception {
        // Each test gets a fresh reviews file in the rule's temporary folder, and the token
        // lifetime is in seconds.
        mBackend = AppDevice.startBackend(new File(folder.getRoot(), "reviews.jsonl"), tokenLifetimeSeconds);
    }

    @After
    public void tearDown() {
        // Stops the server so that the next test's backend can take the same port.
        mBackend.stop();
    }

    private static Result await(AtomicReference<Result> result) throws Exception {
        // Fails the test instead of returning null when no callback arrives within 10 seconds;
        // Volley delivers responses through the main looper, which must run for a callback to
        // fire.
        assertTrue(AppDevice.idleUntil(() -> result.get() != null, 10000));
        return result.get();
    }

    /** The backend's refusal, not a timeout: an auth failure carrying its 401 and message. */
    private static void assertRefused(Result result, String message) {
        assertFalse(result.success);
        assertTrue(String.valueOf(result.exception), result.exception instanceof AuthFailureError);
        // The cast holds after the instanceof check above, and networkResponse carries the
        // backend's status and body.
        NetworkResponse response = ((AuthFailureError) result.exception).networkResponse;
        assertEquals(401, response.statusCode);
        assertTrue(new String(response.data, StandardCharsets.UTF_8).contains(message));
    }

    private Result authenticate(String secret) throws Exception {
        AtomicReference<Result> result = new AtomicReference<>();
        // On success the value is the JWT.
        mClient.authenticate(secret, (success, jwt, exception) -> result.set(new Result(success, jwt, exception)));
        return await(result);
    }

    private Result getConfiguration() throws Exception {
        AtomicReference<Result> result = new AtomicReference<>();
        mClient.getConfiguration((success, items, exception) -> result.set(new Result(success, items, exception)));
        return await(result);
    }

    @Test
    public void authUrlsFollowTheAuthVersion() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Version 2 puts the package, secret and country into an /auth2 path. Version 1 uses /auth
        // and drops the country, and the challenge id is optional.
        assertEquals(BASE + "/auth2/" + pkg + "/s3cret/fr", mClient.getAuthURL("s3cret", "fr"));
        assertEquals(BASE + "/challenge/42", mClient.getChallengeURL("42"));
        mClient.enableAuthVersion2(false);
        assertEquals(BASE + "/auth/" + pkg + "/s3cret", mClient.getAuthURL("s3cret", "fr"));
        assertEquals(BASE + "/challenge", mClient.getChallengeURL(null));
    }

    @Test
    public void challengeGivesABearerForTheHostThatFetchesTheConfiguration() throws Exception {
        // authenticate runs both the auth request and the challenge answer, ending with a bearer
        // stored for the base host.
        Result auth = authenticate("support-app-secret");
        assertTrue(String.valueOf(auth.exception), auth.success);
        // The bearer looked up by the auth URL equals the returned JWT, since bearers are kept per
        // host and any path on BASE finds it.
        assertEquals(auth.value, VolleyHelper.getBearer(mClient.getAuthURL("support-app-secret")));
        // The expiry is stored in seconds, which is why it is compared with getTimestampNow.
        assertTrue(VolleyHelper.getTokenExpirationTime(BASE + "/configuration") > Utils.getTimestampNow());

        Result configuration = getConfiguration();
        assertTrue(configuration.success);
        List<?> items = (List<?>) configuration.value;
        // Ten items with FAQs first, as served from the backend's data file.
        assertEquals(10, items.size());
        assertEquals(ConfigurationItem.MODULE_FAQS, ((ConfigurationItem) items.get(0)).section);
    }

    @Test
    public void authVersion1AlsoAuthenticates() throws Exception {
        mClient.enableAuthVersion2(false);
        Result auth = authenticate("support-app-secret");
        assertTrue(String.valueOf(auth.exception), auth.success);
        assertNotNull(auth.value);
    }

    @Test
    public void wrongSecretFailsTheAuthentication() throws Exception {
        Result auth = authenticate("wrong-secret");
        assertFalse(auth.success);
        assertTrue(auth.exception instanceof AuthFailureError);
        // A refused authentication leaves no bearer behind.
        assertNull(VolleyHelper.getBearer(BASE));
    }

    @Test
    public void wrongChallengeAnswerGetsNoToken() throws Exception {
        AtomicReference<AbstractNetworkClient.Challenge> challenge = new AtomicReference<>();
        // This is only the first step: the callback receives the Challenge the backend issued, and
        // it is not answered.
        mClient.executeAuthRequest("support-app-secret", (success, c, exception) -> challenge.set(c));
        assertTrue(AppDevice.idleUntil(() -> challenge.get() != null, 10000));

        AtomicReference<Result> result = new AtomicReference<>();
        // Keeps the issued value but pairs it with an id the backend never issued. Challenge is an
        // inner class, so it is built on the client instance cast to AbstractNetworkClient.
        mClient.executeChallengeRequest(((AbstractNetworkClient) mClient).new Challenge(challenge.get().value, "another-id"),
                (success, jwt, exception) -> result.set(new Result(success, jwt, exception)));
        assertRefused(await(result), "Wrong challenge answer");
        assertNull(VolleyHelper.getBearer(BASE));
    }

    @Test
    public void expiredTokenIsRefusedByTheBackend() throws Exception {
        mBackend.stop();
        // Tokens from this backend last one second, so the 2.1 s sleep puts the token past its
        // lifetime on the backend's clock.
        startBackend(1);
        assertTrue(authenticate("support-app-secret").success);
        Thread.sleep(2100);
        // the client still believes its token valid, as with a clock ahead of the backend's
        VolleyHelper.setTokenExpirationTime(BASE, Utils.getTimestampNow() + 3600);
        // The client sends the token it holds, and the backend answers 401 with this message.
        assertRefused(getConfiguration(), "Invalid or expired token");
    }

    @Test
    public void unpinnedQueueStillChecksTheServersCertificate() throws Exception {
        AtomicReference<Result> result = new AtomicReference<>();
        mClient.getRequestQueueAllowAllCert().add(new JsonSecuredRequest(Request.Method.GET, BASE + "/configuration",
                null, response -> result.set(new Result(true, response, null)),
                error -> result.set(new Result(false, null, error))));
        // Volley wraps the handshake failure, so the test checks its cause.
        Result refused = await(result);
        assertFalse(refused.success);
        // the backend's own certificate is trusted by the pinned queue alone
        assertTrue(String.valueOf(refused.exception), refused.exception.getCause() instanceof SSLHandshakeException);
    }

    @Test
    public void securedHeadersCarryTheBearerOfTheRequestsHostOnly() throws Exception {
        // The bearer is set for a challenge URL yet shows up on a configuration request, because
        // both are on the same host.
        VolleyHelper.setBearer(BASE + "/challenge/1", "token-1");
        JsonSecuredRequest own = new JsonSecuredRequest(Request.Method.GET, BASE + "/configuration", null, null, null);
        // Headers added with addHeader come out together with the Authorization header.
        own.addHeader("X-App-Version", "1.0.0");
        Map<String, String> headers = own.getHeaders();
        assertEquals("Bearer token-1", headers.get("Authorization"));
        assertEquals("1.0.0", headers.get("X-App-Version"));

        JsonSecuredRequest other = new JsonSecuredRequest(Request.Method.GET, "https://other.example.com/x", null, null, null);
        // Another host has no bearer, so the request carries no Authorization header at all.
        assertNull(other.getHeaders().get("Authorization"));
    }

    @Test
    public void responsesParseWithStatusAndHeaders() {
        JsonSecuredRequest request = new JsonSecuredRequest(Request.Method.GET, BASE + "/x", null, null, null);
        // parseNetworkResponse keeps the status (201 here) and the response headers next to the
        // parsed JSON body in a JSONResponse.
        Response<JSONResponse> ok = request.parseNetworkResponse(new NetworkResponse(201,
                "{\"success\":true}".getBytes(StandardCharsets.UTF_8), Map.of("X-Challenge", "abc"), false));
        assertEquals(201, ok.result.getStatusCode());
        assertEquals("abc", ok.result.getHeaders().get("X-Challenge"));
        assertTrue(ok.result.optBoolean("success"));

        Response<JSONResponse> broken = request.parseNetworkResponse(new NetworkResponse(200,
                "not json".getBytes(StandardCharsets.UTF_8), Map.of(), false));
        // A body that isn't JSON comes back as a ParseError in the Response rather than as a
        // thrown exception.
        assertTrue(broken.error instanceof ParseError);
    }
}
