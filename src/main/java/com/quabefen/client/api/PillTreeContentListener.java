package com.quabefen.client.api;

/**
 * Answers of the PillTree server to the requests of PillTreeContentApi. They arrive on the
 * network thread.
 */
public interface PillTreeContentListener {

    /** The sign-in was accepted; the api is authenticated now. */
    void onAuthenticationOk();

    /** The sign-in was refused, or the server no longer knows the session. */
    void onAuthenticationError();

    /** The user's pill coins and referral codes as the server keeps them. */
    void onGameInfoRetrieved(ItemListXMLHandler.GameInfo info);

    /** The item is purchased on the server and installed here. */
    void onItemDownloaded(String item);

    /** The server accepted the code of the user who referred this one. */
    void onReferedCompleted(String referalCode);

    /** The server refused the request; the message says why. */
    void onBadRequest(String message);

    /** The server could not be reached or did not answer properly. */
    void onNetworkError(String message);
}
