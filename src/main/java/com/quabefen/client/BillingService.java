/*
 * Connects to the remote Market billing service through its AIDL interface, sends purchase and
 * notification requests to it, and credits pill coins when its replies arrive as start intents.
 * The constructor or onCreate starts the bind. onServiceConnected stores the proxy in mService,
 * and onServiceDisconnected clears it. Every method that sends a request checks mService first. If
 * it is null, the method only starts a new bind and drops the request, so the caller has to try
 * again once the connection is up. An INFORMATION intent leads to GET_PURCHASE_INFORMATION. A
 * PURCHASE_STATE_CHANGED intent is parsed: pills are credited for purchased orders, and the
 * notification ids of the other orders are confirmed.
 */
package com.quabefen.client;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.quabefen.spacecat.dialogs.InGameDialogListener;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service implements ServiceConnection, BillingGenericInterface {
	private static final String TAG = "BillingService";

	/** The service connection to the remote MarketBillingService. */
	private IMarketBillingService mService;
	
	/**
	 * The ordinals must match the integer purchaseState in each JSON order: 0 is PURCHASED, 1 is
	 * CANCELED and 2 is REFUNDED.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		// Converts from an ordinal value to the PurchaseState
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			// An out-of-range value such as -1 or 5 becomes CANCELED instead of throwing, so an
			// unknown state never credits pills.
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
	
	public BillingService() {
		super();
	}

	/**
	 * Lets code outside the service lifecycle use the class. The given context is attached as the
	 * base context so that bindService and getPackageName work, and the bind starts at once. The
	 * connection arrives later through onServiceConnected, so mService is still null when the
	 * constructor returns.
	 */
	public BillingService(Context context) {
		this();
        attachBaseContext(context);
		
		try {
			// setPackage limits the bind intent to the Market package, and BIND_AUTO_CREATE starts
			// the remote service if it is not running. A SecurityException is only logged, which
			// leaves mService null.
			boolean bindResult = this.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
			if (bindResult) {
				Log.i(TAG, "Service bind successful.");
			} else {
				Log.e(TAG, "Could not bind to the MarketBillingService.");
			}
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception: " + e);
		}
	}

    /**
     * Called when we receive an Intent, either a notification, a purchase
     * state change or a response code from the Market.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
    	
        // The system can restart the service with a null intent, and then there is nothing to
        // handle.
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.quabefen.vending.INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            getPurchaseInformation(startId, new String[] { notifyId });
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            purchaseStateChanged(startId, signedData, signature);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing request_id becomes -1. A missing response_code defaults to the
            // RESULT_ERROR ordinal, so an absent code is read as an error.
            long requestId = intent.getLongExtra("request_id", -1L);
            int responseCodeIndex = intent.getIntExtra("response_code",
                    BillingReceiver.ResponseCode.RESULT_ERROR.ordinal());
            BillingReceiver.ResponseCode responseCode = BillingReceiver.ResponseCode.valueOf(responseCodeIndex);
            checkResponseCode(requestId, responseCode);
        }
    }

    /**
     * Only logs the call; all the information is returned via the other callbacks.
     * @param requestId the requestId from the original request
     * @param responseCode the response code from Android Market
     */
    private void checkResponseCode(long requestId, BillingReceiver.ResponseCode responseCode) {
        Log.d("BillingService", "checkResponseCode");
    }

	private void purchaseStateChanged(int startId, String signedData, String signature) {
		Log.d("BillingService", "purchaseStateChanged");
		
		// verifyPurchase returns null on null or unparsable data, and then no confirmation is
		// sent. An empty array still sends a CONFIRM_NOTIFICATIONS request with no ids.
		String[] notifyIds = verifyPurchase(signedData, signature);
        if (notifyIds != null) {
            Bundle bundle = new Bundle();
            bundle.putString("BILLING_REQUEST", "CONFIRM_NOTIFICATIONS");
            bundle.putInt("API_VERSION", 1);
            bundle.putString("PACKAGE_NAME", getPackageName());
            bundle.putStringArray("NOTIFY_IDS", notifyIds);
            try {
				mService.sendBillingRequest(bundle);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
	}
	
    /**
     * Parses the JSON purchase data. Pills are given for every purchased
     * order; the notification ids of the other orders are returned.
     *
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data (not checked)
     */
    private String[] verifyPurchase(String signedData, String signature) {
        if (signedData == null) {
            Log.e("BillingService", "data is null");
            return null;
        }
		Log.d("BillingService", "purchaseStateChanged");
    	
		JSONArray jTransactionsArray = null;
        int numTransactions = 0;
        try {
            JSONObject jObject = new JSONObject(signedData);
            // optJSONArray gives null when "orders" is missing. numTransactions then stays 0, and
            // the method returns an empty array, not null.
            jTransactionsArray = jObject.optJSONArray("orders");
            if (jTransactionsArray != null) {
                numTransactions = jTransactionsArray.length();
            }
        } catch (JSONException e) {
            return null;
        }

        ArrayList<String> notifyList = new ArrayList<String>();
        for (int i = 0; i < numTransactions; i++) {
            try {
                JSONObject jElement = jTransactionsArray.getJSONObject(i);
                PurchaseState purchaseState = PurchaseState.valueOf(jElement.getInt("purchaseState"));
                String productId = jElement.getString("productId");
                // An order without notificationId adds a null entry to the list when it is not
                // purchased.
                String notifyId = null;
                if (jElement.has("notificationId")) {
                    notifyId = jElement.getString("notificationId");
                }
                // For example, orders [PURCHASED "a" id n1, CANCELED "b" id n2] credit the pills
                // for "a" and return {"n2"}. The ids of purchased orders are never confirmed here.
                if (purchaseState == PurchaseState.PURCHASED) {
                    int pillsToGive = BillingUtils.getPillsToGive(productId);
                    PillTreeTools.addPillCoins(getApplicationContext(), pillsToGive);
                    Log.d("Billing Service", "This id has been purchased: " + productId);
                } else {
                    notifyList.add(notifyId);
                }
            } catch (JSONException e) {
                Log.e("BillingService", "JSON exception: ", e);
                // One malformed order makes the whole call return null. Pills already credited for
                // earlier orders in the array stay credited.
                return null;
            }
        }
        return notifyList.toArray(new String[notifyList.size()]);
    }
    
	private void getPurchaseInformation(int startId, String[] notifyIds) {
    	// When not connected, this only starts a bind, and the notification ids are not kept for a
    	// later retry.
    	if(mService == null) {
			bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
		} else {
	        Log.d("BillingService", "getPurchaseInformation");
	        Random random = new Random();
	        // A fresh random nonce goes with each request and is not stored on this side.
	        long nonce = random.nextLong();

	        Bundle request = new Bundle();
	        request.putString("BILLING_REQUEST", "GET_PURCHASE_INFORMATION");
	        request.putInt("API_VERSION", 1);
	        request.putString("PACKAGE_NAME", getPackageName());
	        request.putLong("NONCE", nonce);
	        request.putStringArray("NOTIFY_IDS", notifyIds);
	        try {
				mService.sendBillingRequest(request);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
    }
	
	@Override
	public void onCreate() {
		super.onCreate();

		try {
			boolean bindResult = this.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
			if (bindResult) {
				Log.i(TAG, "Service bind successful.");
			} else {
				Log.e(TAG, "Could not bind to the MarketBillingService.");
			}
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception: " + e);
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means no client can bind to this service; it is only started.
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		Log.i(TAG, "MarketBillingService connected.");
		// Wraps the raw binder as a proxy; requests can be sent from this point on.
		mService = IMarketBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Clearing the proxy makes later requests rebind instead of calling a dead connection.
		mService = null;
	}

	@Override
	public void unbind() {
		// Unbinds only after a connection has been made; mService is left as it was.
		if(mService != null) {
			unbindService(this);
		}
	}

	@Override
	public boolean startBuyPills(String defaultPillsId, InGameDialogListener inGameDialogListener) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", "REQUEST_PURCHASE");
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", getPackageName());
		request.putString("ITEM_ID", defaultPillsId);
		
		boolean bOutcome = false;
		try {
			if(mService == null) {
				bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
			} else {
				Bundle response = mService.sendBillingRequest(request);
	            PendingIntent pendingIntent 
	                    = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
	            // The PendingIntent from the REQUEST_PURCHASE reply is launched with an empty
	            // fill-in intent and no flags. Any failure, including a reply without
	            // PURCHASE_INTENT, is caught and leaves the result false.
	            startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
	            bOutcome = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bOutcome;
	}
}
