/*
 * Carries one public notificationId field, typed as Object, with no behavior.
 */
package com.quabefen.client;

public class VerifiedPurchase {
    public Object notificationId;
}
