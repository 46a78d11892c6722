/*
 * Runs the app's network calls inside Robolectric against a local HTTP or HTTPS server and checks
 * both what reaches the server and what the app keeps afterwards. Each test starts a server
 * through serve, whose one handler records every request into requests and replies with whatever
 * status and answer hold at that moment. awaitRequests then pumps the main looper until the
 * request-queue listener added in setUp has counted enough finished requests. tearDown stops the
 * server and puts back the default TLS socket factory, so one test's certificate setup does not
 * carry into the next.
 */
package mam.reader.ilibrary.app;

import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.util.Constant;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    AksaramayaApp app;
    HttpServer server;
    /** method, path, Authorization header and body of each request the server got */
    final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());
    /**
     * The handler reads status and answer again on each request, so a test can change them between
     * calls to get a different reply each time, as the refresh test does.
     */
    int status = 200;
    String answer = "{}";
    /**
     * A running total for the whole test that is never reset, so awaitRequests takes cumulative
     * counts (1, then 2, then 3), not per-call counts.
     */
    int finished;
    /**
     * Captured when the test object is built, before serveOpac can replace the process-wide
     * default, so tearDown has the original to restore.
     */
    final SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void setUp() {
        app = (AksaramayaApp) RuntimeEnvironment.getApplication();
        // The listener sits on the app's shared queue and counts every request that ends, failed
        // ones included, so the 500 reply in the refresh test is still counted.
        app.getRequestQueue().addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished++;
            }
        });
    }

    @After
    public void tearDown() {
        // Tests such as getVolleyErrorNamesEachKind start no server, so server can be null here.
        if (server != null) server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
    }

    /** a server on 127.0.0.1; the code's fixed hosts reach it through the test hosts file */
    void serve(int port) throws IOException {
        // Port 0 makes the OS pick a free port, which the share test reads back through
        // server.getAddress().getPort().
        serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /** the OPAC server over TLS, with a test certificate for opac.library.example that the client trusts */
    void serveOpac() throws Exception {
        char[] password = "opacpass".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(getClass().getResourceAsStream("/opac.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same PKCS12 store serves as both key store and trust store, so the client trusts
        // exactly the certificate the server presents.
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This changes a JVM-wide default, so HTTPS connections opened after this point use this
        // context until tearDown restores the saved factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // The fixed port 8000 has to match the port in the app's OPAC address, because this test
        // never sets one.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        serve(https);
    }

    void serve(HttpServer server) {
        this.server = server;
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The record is added before the reply is sent, so once Volley reports a request
                // as finished, its entry is already in the list. The Authorization entry is null
                // when the header is absent.
                requests.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("Authorization"),
                        IOUtils.toString(exchange.getRequestBody(), "UTF-8")});
                byte[] body = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The length counts UTF-8 bytes, not characters. For the default "{}" it is 2. To
                // HttpServer a length of 0 would mean a chunked reply.
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** idles the main looper until Volley has delivered this many answers */
    void awaitRequests(int count) throws InterruptedException {
        // Runs at most 1000 rounds of 10 ms, about ten seconds. The sleep gives Volley's network
        // thread time to work, and idle runs the response deliveries posted to the Robolectric
        // main looper. The assert below uses exact equality, so it also fails if more requests
        // finished than expected.
        for (int i = 0; i < 1000 && finished < count; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(count, finished);
    }

    @Test
    public void sharePostsItsJsonToTheServer() throws Exception {
        serve(0);
        app.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        app.getSharedPreferences().edit().putString(Constant.ACCESS_TOKEN, "token-1").commit();
        app.share("book", "42", AksaramayaApp.SHARE_TWITTER, "http://books.example/42");
        // The second share passes a plain "facebook" string and a null url. The last assert shows
        // that a null url leaves the key out of the JSON body entirely.
        app.share("book", "43", "facebook", null);
        awaitRequests(2);
        assertEquals("POST", requests.get(0)[0]);
        assertEquals("/" + API.USER_ACTIVITIES_SHARE_POST, requests.get(0)[1]);
        JSONObject first = new JSONObject(requests.get(0)[3]);
        assertEquals("token-1", first.getString("access_token"));
        assertEquals("book", first.getString("object_type"));
        assertEquals("42", first.getString("object_key"));
        assertEquals("twitter", first.getString("socmed"));
        assertEquals("http://books.example/42", first.getString("url"));
        assertFalse(new JSONObject(requests.get(1)[3]).has("url"));
    }

    @Test
    public void refreshTokenOpacSavesTheNewTokensOnlyOnSuccess() throws Exception {
        serveOpac();
        LandingPageActivity activity = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        // A stored refresh token alone does not count as logged in to OPAC.
        app.saveAccessTokenOpac(new JSONObject("{\"refresh_token\":\"refresh-1\"}"));
        assertFalse(app.isLoggedInOpac());

        // The HTTP status stays 200 here, but meta.code is 401. The asserts show the app reads
        // meta.code and keeps no tokens from such a reply.
        answer = "{\"meta\":{\"code\":401},\"data\":{\"access_token\":\"no\",\"refresh_token\":\"no\"}}";
        app.refreshTokenOpac(activity);
        awaitRequests(1);
        assertFalse(app.isLoggedInOpac());
        assertEquals("POST", requests.get(0)[0]);
        assertEquals("/auth/refresh", requests.get(0)[1]);
        // The refresh token, not an access token, goes out as the Bearer credential.
        assertEquals("Bearer refresh-1", requests.get(0)[2]);

        answer = "{\"meta\":{\"code\":200},\"data\":{\"access_token\":\"access-2\",\"refresh_token\":\"refresh-2\"}}";
        app.refreshTokenOpac(activity);
        awaitRequests(2);
        assertTrue(app.isLoggedInOpac());
        assertEquals("access-2", app.getTokenOpac());
        assertEquals("refresh-2", app.getRefreshTokenOpac());

        // A 500 status reaches the app as a Volley ServerError. The app shows that error's
        // toString as a toast and leaves the saved token unchanged.
        status = 500;
        app.refreshTokenOpac(activity);
        awaitRequests(3);
        assertEquals(new ServerError().toString(), ShadowToast.getTextOfLatestToast());
        assertEquals("access-2", app.getTokenOpac());

        // With a null activity no request is sent. Nothing finishes, so awaitRequests cannot be
        // used; the test instead sleeps and then checks that the server still saw only three
        // requests.
        app.refreshTokenOpac(null);
        Thread.sleep(100);
        assertEquals(3, requests.size());
    }

    @Test
    public void signOutUnsubscribesClearsTheAppAndOpensTheLandingPage() throws Exception {
        // Port 6060 is fixed because this test sets no base URL, so the unsubscribe address the
        // app uses must reach this exact port.
        serve(6060);
        app.getSharedPreferences().edit().putInt("user_id", 7).putString("subscribe_id", "sub-1")
                .putString(Constant.EMAIL, "reader@example.com").putString(Constant.ACCESS_TOKEN, "t").commit();
        // Only the PDF whose name starts with the signed-in email survives sign-out. Files for
        // other emails, cache entries and extracted temp files are removed.
        File own = new File(app.getFilesDir(), ".reader@example.com_book.pdf");
        File[] cleared = {new File(app.getFilesDir(), ".other@example.com_book.pdf"),
                new File(app.getCacheDir(), "cached"), new File(Constant.tempDirectory(app), "extracted")};
        assertTrue(own.createNewFile());
        for (File file : cleared) assertTrue(file.createNewFile());

        assertEquals(7, app.getActiveUser().getId());
        app.signOut();
        awaitRequests(1);
        // The DELETE path is built from the stored subscribe_id and user_id, here sub-1 and 7.
        assertArrayEquals(new String[]{"DELETE", "/subscriber/sub-1/subscriptions/7"},
                new String[]{requests.get(0)[0], requests.get(0)[1]});
        assertTrue(own.exists());
        for (File file : cleared) assertFalse(file.exists());
        assertFalse(app.isLoggedIn());
        assertEquals(0, app.getActiveUser().getId());
        assertEquals(API.DOMAIN_ONLINE, app.getBaseUrl());
        assertFalse(app.isOffline());
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), landing.getComponent().getClassName());
        // Masking keeps only the two flags under test, so any other flags the app adds do not
        // affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                landing.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        // When signing out while offline, the offline base URL stays in place, and the unsubscribe
        // request is still sent, as awaitRequests(2) shows.
        app.setBaseUrl(API.DOMAIN_OFFLINE);
        app.signOut();
        awaitRequests(2);
        assertEquals(API.DOMAIN_OFFLINE, app.getBaseUrl());
        assertTrue(app.isOffline());
    }

    @Test
    public void getVolleyErrorNamesEachKind() {
        assertEquals("network timeout", app.getVolleyError(new TimeoutError()));
        assertEquals("no connection, please check your connection and then try again",
                app.getVolleyError(new NoConnectionError()));
        assertEquals("network error", app.getVolleyError(new NetworkError()));
        assertEquals("authorization error", app.getVolleyError(new AuthFailureError()));
        // ServerError has no dedicated message and falls through to the generic text.
        assertEquals("unknown error", app.getVolleyError(new ServerError()));
    }
}
