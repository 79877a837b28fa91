package com.mivotor.fcsdk.android.uc;

import com.mivotor.fcsdk.android.ListenerTarget;
import com.mivotor.fcsdk.android.aed.AED;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.presence.Presence;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/**
 * This class is used create and maintain a Unified Communications session as well as retrieve
 * Phone related managers.
 */
public interface UC extends ListenerTarget<UCListener> {
    /**
     * This method gets the phone manager from the UC instance.
     *
     * @return the Phone instance from the UC instance.
     */
    Phone getPhone();

    /**
     * This method gets the presence manager from the UC instance.
     *
     * @return the Presence instance from the UC instance.
     */
    Presence getPresence();

    /**
     * This method gets the manager used to control the client AED status.
     *
     * @return the AED instance used to control the client AED status.
     */
    AED getAED();

    /**
     * This method is used to start a Unified Communications session.
     */
    void startSession();

    /**
     * This method is used to stop a Unified Communications session.
     */
    void stopSession();

    /**
     * This method is used to notify the system when the local network is reachable or unreachable.
     *
     * @param reachable true if the local network is reachable; false if the local network is
     *                  unreachable.
     */
    void setNetworkReachable(boolean reachable);

    /**
     * This method sets the trust we should have in the server that we connect to.
     *
     * @param trustManager the TrustManager of the server
     */
    void setTrustManager(TrustManager trustManager);

    /**
     * This method sets the hostname verifier used for the server that we connect to.
     *
     * @param hostnameVerifier the hostname verifier for the server
     */
    void setHostnameVerifier(HostnameVerifier hostnameVerifier);

    /**
     * Sets whether cookies are used.
     *
     * @param useCookies true to use cookies, false otherwise
     */
    void setUseCookies(boolean useCookies);
}
