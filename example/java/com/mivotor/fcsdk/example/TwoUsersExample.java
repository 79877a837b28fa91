/*
 * Runs two SDK clients, alice and bob, against one GatewayServer inside a single JVM hosted by
 * Robolectric. Each user has one dynamic proxy that serves as every listener they need; it prints
 * each callback and records it in heard. await then pumps the main looper until that record shows
 * up and takes it out. The steps run strictly in order, each issued only after the callback that
 * proves the previous one landed: sessions start before topics, topics connect before data is
 * sent, and the call exists before it is answered, held or ended.
 */
package com.mivotor.fcsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mivotor.fcsdk.android.aed.Topic;
import com.mivotor.fcsdk.android.aed.TopicListener;
import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.PhoneListener;
import com.mivotor.fcsdk.android.presence.Conversation;
import com.mivotor.fcsdk.android.presence.ConversationListener;
import com.mivotor.fcsdk.android.presence.MessageListener;
import com.mivotor.fcsdk.android.presence.PresenceListener;
import com.mivotor.fcsdk.android.presence.PresenceStatus;
import com.mivotor.fcsdk.android.uc.UC;
import com.mivotor.fcsdk.android.uc.UCFactory;
import com.mivotor.fcsdk.android.uc.UCListener;
import com.mivotor.fcsdk.gateway.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An app's use of the SDK, with two users on the gateway stand-in: sessions, an AED topic,
 * presence and a conversation, and a call that is answered, held, resumed and ended. Robolectric
 * hosts it, as an Android device would. Every listener call is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoUsersExample {

    /** What the listeners reported, as "user: method". */
    private final List<String> heard = new ArrayList<>();

    /** One object for every listener interface of a user, printing each call. */
    private Object listener(String user) {
        // The proxy implements all seven listener interfaces at once, so the same object can be
        // cast to whichever listener a method asks for; every interface method it handles returns
        // null.
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {UCListener.class,
                TopicListener.class, PresenceListener.class, ConversationListener.class,
                MessageListener.class, PhoneListener.class, CallListener.class}, (proxy, method, args) -> {
                    // Methods declared by Object also reach this handler; equals and hashCode are
                    // answered by identity, which lets ListenerTargetImpl.addIfAbsent keep each
                    // proxy once.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                    }
                    // args is null for a callback with no parameters, hence the check.
                    System.out.println(user + ": " + method.getName() + (args == null ? "" : Arrays.toString(args)));
                    // heard is written from whatever thread delivers the callback and read by
                    // await on the test thread, so both sides lock it.
                    synchronized (heard) {
                        heard.add(user + ": " + method.getName());
                    }
                    return null;
                });
    }

    /** Runs the main looper, where the SDK posts its work, until the user has heard the call. */
    private void await(String user, String method) throws InterruptedException {
        // 2000 rounds, each sleeping 10 ms and moving the looper clock on 10 ms, give at least 20
        // s of real time and 20 s of looper time before the wait fails.
        for (int i = 0; i < 2000; i++) {
            synchronized (heard) {
                // remove takes out a single matching entry, so the same callback heard twice can
                // satisfy two awaits, as bob's onStatusChanged does after answer and again after
                // end.
                if (heard.remove(user + ": " + method)) {
                    return;
                }
            }
            // idleFor runs the main-looper tasks that fall due within the next 10 ms of its clock;
            // the sleep gives the other threads time to post more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        throw new IllegalStateException(user + " never heard " + method);
    }

    @Test
    public void twoUsers() throws Exception {
        GatewayServer gateway = new GatewayServer(0);
        gateway.start();
        Context context = RuntimeEnvironment.getApplication();
        Object alice = listener("alice");
        Object bob = listener("bob");
        // Each UC gets the session id the gateway holds for its user, and the user's proxy serves
        // as its UCListener.
        UC aliceUc = UCFactory.createUc(context, gateway.sessionId("alice"), (UCListener) alice);
        UC bobUc = UCFactory.createUc(context, gateway.sessionId("bob"), (UCListener) bob);
        // Reachability is set before startSession, the same order TestSupport.startedUc uses.
        for (UC uc : new UC[] {aliceUc, bobUc}) {
            uc.setNetworkReachable(true);
            uc.startSession();
        }
        await("alice", "onSessionStarted");
        await("bob", "onSessionStarted");

        Topic topic = aliceUc.getAED().createTopic("room", (TopicListener) alice);
        await("alice", "onTopicConnected");
        // Bob joins the topic name only after alice's topic is connected; her submitData and
        // sendAedMessage then reach him as onTopicUpdated and onMessageReceived.
        bobUc.getAED().createTopic("room", (TopicListener) bob);
        await("bob", "onTopicConnected");
        topic.submitData("greeting", "hello");
        await("bob", "onTopicUpdated");
        topic.sendAedMessage("hi, room");
        await("bob", "onMessageReceived");

        // Both presence listeners are added before either status is set, so the status changes
        // that follow have a listener to be reported to.
        aliceUc.getPresence().addListener((PresenceListener) alice);
        bobUc.getPresence().addListener((PresenceListener) bob);
        bobUc.getPresence().setStatus(PresenceStatus.BUSY, "in a meeting");
        aliceUc.getPresence().setStatus(PresenceStatus.AVAILABLE);
        await("alice", "onContactStatusChanged");
        Conversation conversation = aliceUc.getPresence().startConversation("bob", (ConversationListener) alice);
        await("alice", "onConversationStarted");
        conversation.sendMessage("hello bob", (MessageListener) alice);
        await("alice", "onMessageDelivered");

        // Bob's PhoneListener is added before alice creates the call, so onIncomingCall has
        // somewhere to land.
        bobUc.getPhone().addListener((PhoneListener) bob);
        Call outgoing = aliceUc.getPhone().createCall("bob", true, false, (CallListener) alice);
        await("bob", "onIncomingCall");
        // The call is taken from bob's current calls, where it is the only entry; his CallListener
        // is added only now, so the first onStatusChanged awaited is the one that follows answer.
        Call incoming = bobUc.getPhone().getCurrentCalls().get(0);
        incoming.addListener((CallListener) bob);
        incoming.answer(true, false);
        await("bob", "onStatusChanged");
        // Hold, resume and end are issued from alice's side and checked on bob's through the
        // matching remote callbacks.
        outgoing.hold();
        await("bob", "onRemoteHeld");
        outgoing.resume();
        await("bob", "onRemoteUnheld");
        outgoing.end();
        await("bob", "onStatusChanged");

        aliceUc.stopSession();
        bobUc.stopSession();
        gateway.stop();
    }
}
