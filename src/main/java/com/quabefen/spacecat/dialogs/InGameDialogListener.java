/*
 * Callbacks from an in-game dialog: dismissal, a chosen option, or an error.
 */
package com.quabefen.spacecat.dialogs;

public interface InGameDialogListener {

	void onDialogDismissed();

	void onOptionSelected(int option);

	void onError(String message);
}
