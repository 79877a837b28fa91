/*
 * Checks UC's session lifecycle end to end. Clients are built with UCFactory or TestSupport's
 * helpers and talk to a gateway on the loopback address. Each outcome is read from the Events
 * listener's recorded strings or from what the gateway received and the request headers it saw.
 * The TLS tests replace the plain gateway with one built on a fresh self-signed keystore, whose
 * certificate the client accepts only when given a trust manager from that same store.
 */
package com.mivotor.fcsdk.android.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivotor.fcsdk.android.TestSupport;
import com.mivotor.fcsdk.gateway.GatewayServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The session jobs of UC, through UCFactory and the real transport against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UcSessionTest extends TestSupport {

    /**
     * Shared by every UC that a test creates here; stoppedSessionStartsAgain clears it between
     * starts.
     */
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        startGateway();
    }

    /**
     * Lists the type field of each message the gateway received from user, in the order
     * gateway.received returns them.
     */
    private List<String> receivedTypes(String user) throws Exception {
        List<String> types = new ArrayList<>();
        for (JSONObject message : gateway.received(user)) {
            types.add(message.getString("type"));
        }
        return types;
    }

    @Test
    public void startSessionInitialisesThenSendsCapabilities() throws Exception {
        startedUc("alice", events);
        // Polled until both messages are in, because they reach the gateway asynchronously; only
        // then can their order be checked.
        waitFor(() -> receivedTypes("alice").size() >= 2);
        assertEquals("INITIALISE", receivedTypes("alice").get(0));
        assertEquals("CAPABILITIES", receivedTypes("alice").get(1));
    }

    @Test
    public void refusedSessionIdIsNotStarted() {
        // The id is made from the gateway's own address with an empty user, and the test expects
        // it to be refused: notStarted arrives and started never does.
        String notMinted = GatewayServer.encodeSessionId(
                "ws://127.0.0.1:" + gateway.getPort() + "/gateway?user=");
        UC uc = UCFactory.createUc(context(), notMinted, events);
        uc.setNetworkReachable(true);
        uc.startSession();
        events.await("notStarted");
        assertFalse(events.has("started"));
        uc.stopSession();
    }

    @Test
    public void stoppedSessionStartsAgain() {
        UC uc = startedUc("alice", events);
        uc.stopSession();
        // Clearing the recorded events lets the await below match only the second start, not the
        // first one's started.
        events.list.clear();
        uc.startSession();
        events.await("started");
    }

    @Test
    public void droppedSocketIsRetriedAndReestablished() {
        startedUc("alice", events);
        gateway.dropConnection("alice");
        events.await("reestablished");
        // Index 0 is the first start's started, so index 1 must be the first retry, attempt 0 with
        // 500; lost must never appear, because that retry succeeded.
        assertEquals("retry 0 500", events.copy().get(1));
        assertFalse(events.has("lost"));
    }

    @Test
    public void gatewayGoneRetriesSevenTimesThenLost() throws Exception {
        startedUc("alice", events);
        gateway.stop();
        events.await("lost", 250);
        List<String> got = events.copy();
        // The delay doubles from 500 until it reaches 4000 and then stays there; attempts 0 to 6
        // make seven retries, after which lost is reported, with no started in between.
        assertEquals(List.of("started", "retry 0 500", "retry 1 1000", "retry 2 2000", "retry 3 4000",
                "retry 4 4000", "retry 5 4000", "retry 6 4000", "lost"), got);
    }

    @Test
    public void unreachableThenReachableReconnects() {
        UC uc = startedUc("alice", events);
        // Marking the network unreachable must end in lost, and marking it reachable again must
        // bring the session back, reported as reestablished.
        uc.setNetworkReachable(false);
        events.await("lost");
        uc.setNetworkReachable(true);
        events.await("reestablished");
    }

    @Test
    public void serverFailuresReachTheListener() {
        startedUc("alice", events);
        gateway.sendSystemFailure("alice");
        events.await("systemFailure");
        gateway.sendGenericError("alice", "SESSION_FAILURE", "Out of resources");
        events.await("error SESSION_FAILURE Out of resources");
    }

    @Test
    public void cookiesAreSentOnlyWhenAsked() throws Exception {
        // A default CookieHandler provides the cookie store; the finally block resets it, so later
        // tests do not inherit the cookie.
        CookieManager cookies = new CookieManager();
        CookieHandler.setDefault(cookies);
        HttpCookie cookie = new HttpCookie("token", "abc");
        cookie.setPath("/");
        // With version 0, HttpCookie formats as the bare token=abc that the Cookie header is
        // compared with.
        cookie.setVersion(0);
        cookies.getCookieStore().add(URI.create("ws://127.0.0.1:" + gateway.getPort() + "/gateway"), cookie);
        try {
            // alice is created without being started, so cookies can be enabled before her session
            // opens.
            UC uc = createUc("alice", events);
            uc.setUseCookies(true);
            uc.setNetworkReachable(true);
            uc.startSession();
            events.await("started");
            Map<String, String> headers = gateway.requestHeaders("alice");
            assertEquals("token=abc", headers.get("Cookie"));
            // Only the text with Android is required in the User-Agent; the rest of it is left
            // free.
            assertTrue(headers.get("User-Agent").contains(" with Android "));

            Events bobEvents = new Events();
            startedUc("bob", bobEvents);
            // bob never called setUseCookies(true), so the stored cookie is not sent for him,
            // though a User-Agent still is.
            assertNull(gateway.requestHeaders("bob").get("Cookie"));
            assertTrue(gateway.requestHeaders("bob").containsKey("User-Agent"));
        } finally {
            CookieHandler.setDefault(null);
        }
    }

    /** A self-signed certificate for 127.0.0.1, made now with the JDK's keytool. */
    private static KeyStore selfSignedKeyStore() throws Exception {
        // The empty temp file is deleted at once because keytool refuses a keystore file that
        // exists but is empty; deleteOnExit then removes the file keytool writes.
        File file = File.createTempFile("gateway", ".p12");
        file.delete();
        file.deleteOnExit();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A non-zero keytool exit fails the test here rather than later at the keystore load.
        assertEquals(0, process.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keyStore.load(in, "secret".toCharArray());
        }
        return keyStore;
    }

    private UC startTls(boolean trusted, HostnameVerifier verifier) throws Exception {
        // The plain gateway is stopped before the field is replaced, so later uses of the gateway
        // field reach the TLS server.
        gateway.stop();
        KeyStore keyStore = selfSignedKeyStore();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are set, so the server presents the self-signed certificate; the null
        // trust managers and random source select the defaults.
        ssl.init(keys.getKeyManagers(), null, null);
        gateway = new GatewayServer(0, ssl);
        gateway.start();

        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The client trusts the same keystore, so exactly this self-signed certificate is accepted
        // when trusted is true.
        trust.init(keyStore);
        UC uc = createUc("alice", events);
        if (trusted) {
            uc.setTrustManager(trust.getTrustManagers()[0]);
        }
        if (verifier != null) {
            uc.setHostnameVerifier(verifier);
        }
        uc.setNetworkReachable(true);
        uc.startSession();
        return uc;
    }

    @Test
    public void trustedSelfSignedGatewayStartsSession() throws Exception {
        startTls(true, (host, session) -> "127.0.0.1".equals(host));
        events.await("started");
    }

    @Test
    public void defaultTrustRefusesSelfSignedGateway() throws Exception {
        // Without a trust manager the default trust applies, which does not include this
        // self-signed certificate, so the session must end in lost without ever starting.
        startTls(false, null);
        events.await("lost", 250);
        assertFalse(events.has("started"));
    }

    @Test
    public void refusingHostnameVerifierGivesNoSession() throws Exception {
        // The certificate is trusted but the verifier refuses every host, so no session may start.
        startTls(true, (host, session) -> false);
        events.await("lost", 250);
        assertFalse(events.has("started"));
    }
}
