/*
 * Defines the billing operations the game calls, whichever purchase backend is in use.
 */
package com.quabefen.client;

import com.quabefen.spacecat.dialogs.InGameDialogListener;

public interface BillingGenericInterface {

	public abstract void unbind();

	public abstract boolean startBuyPills(String defaultPillsId, InGameDialogListener inGameDialogListener);

}
