package com.quabefen.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the Market's billing broadcasts and hands each one to BillingService.onStart, with the
 * action and extras that onStart reads.
 */
public class BillingReceiver extends BroadcastReceiver {
	private static final String TAG = "BillingReceiver";

	private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	/** The action BillingService reads for a notification to fetch purchase information for. */
	private static final String ACTION_GET_PURCHASE_INFORMATION = "com.quabefen.vending.INFORMATION";

	/** Response codes of the Market, in the order of their numbers. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		// Converts from an ordinal value to the ResponseCode
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Intent serviceIntent;
		if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			serviceIntent = new Intent(ACTION_PURCHASE_STATE_CHANGED);
			serviceIntent.putExtra("inapp_signed_data", intent.getStringExtra("inapp_signed_data"));
			serviceIntent.putExtra("inapp_signature", intent.getStringExtra("inapp_signature"));
		} else if (ACTION_NOTIFY.equals(action)) {
			serviceIntent = new Intent(ACTION_GET_PURCHASE_INFORMATION);
			serviceIntent.putExtra("notification_id", intent.getStringExtra("notification_id"));
		} else if (ACTION_RESPONSE_CODE.equals(action)) {
			serviceIntent = new Intent(ACTION_RESPONSE_CODE);
			serviceIntent.putExtra("request_id", intent.getLongExtra("request_id", -1L));
			serviceIntent.putExtra("response_code", intent.getIntExtra("response_code",
					ResponseCode.RESULT_ERROR.ordinal()));
		} else {
			Log.w(TAG, "unexpected action: " + action);
			return;
		}
		serviceIntent.setClass(context, BillingService.class);
		context.startService(serviceIntent);
	}
}
