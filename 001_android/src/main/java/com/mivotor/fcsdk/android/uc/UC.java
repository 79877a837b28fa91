package com.mivotor.fcsdk.android.uc;

import com.mivotor.fcsdk.android.ListenerTarget;
import com.mivotor.fcsdk.android.aed.AED;
import com.mivotor.fcsdk.android.phone.Phone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/**
 * Session-level entry point. Listeners registered through ListenerTarget receive UCListener
 * callbacks. Phone and AED are reached through the getters below.
 */
public interface UC extends ListenerTarget<UCListener> {
    /**
     * Returns the Phone this UC was built with.
     */
    Phone getPhone();
    AED getAED();

    /**
     * Starts the UC session.
     */
    void startSession();

    /**
     * Stops the UC session.
     */
    void stopSession();

    /**
     * Tells the UC if the network is reachable.
     *
     * @param networkReachable true if the network is reachable, false otherwise
     */
    void setNetworkReachable(boolean networkReachable);

    /**
     * Set the TrustManager to be used for SSL connections.
     *
     * @param trustManager The TrustManager to use.
     */
    void setTrustManager(TrustManager trustManager);

    /**
     * Set the HostnameVerifier to be used for outbound communication.
     *
     * @param hostnameVerifier The HostnameVerifier to use.
     */
    void setHostnameVerifier(HostnameVerifier hostnameVerifier);

    /**
     * Sets whether cookies are used.
     *
     * @param useCookies true to use cookies, false otherwise
     */
    void setUseCookies(boolean useCookies);
}
