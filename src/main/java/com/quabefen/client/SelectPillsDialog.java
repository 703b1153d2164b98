/*
 * Shows an untitled popup with three coin packs. Each button starts a purchase of its product id
 * through the BillingService passed in by the caller, then closes the dialog.
 */
package com.quabefen.client;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.quabefen.spacecat.R;

public class SelectPillsDialog extends Dialog implements View.OnClickListener {
    private BillingService mBillingService;

    public SelectPillsDialog(Context context, BillingService billingService) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.iab_pills_popup);
        findViewById(R.id.iab_pills_1).setOnClickListener(this);
        findViewById(R.id.iab_pills_2).setOnClickListener(this);
        findViewById(R.id.iab_pills_3).setOnClickListener(this);
        mBillingService = billingService;
    }

    /**
     * The dialog is dismissed only after the purchase has started; taps on any other view do
     * nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iab_pills_1:
                mBillingService.startBuyPills("1000_pills", null);
                dismiss();
                break;
            case R.id.iab_pills_2:
                mBillingService.startBuyPills("3000_pills", null);
                dismiss();
                break;
            case R.id.iab_pills_3:
                mBillingService.startBuyPills("10k_pills", null);
                dismiss();
                break;
        }
    }
}
