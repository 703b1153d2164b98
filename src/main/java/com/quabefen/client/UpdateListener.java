package com.quabefen.client;

/**
 * Listener that will be notified after the server answers to any request done
 * to update user information. Implement this class if you need to be informed
 * after the server request is done.
 */
public interface UpdateListener {
    /**
     * To notify the owner of the pillCoins that they have been properly updated
     * once a server request is done.
     * @param pillCoins An int with the number of updated pillCoins.
     */
    public void onPillsUpdated(int pillCoins);
}
