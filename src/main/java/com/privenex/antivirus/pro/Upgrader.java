package com.privenex.antivirus.pro;

import androidx.appcompat.app.AppCompatActivity;

import com.privenex.antivirus.R;
import com.privenex.antivirus.ui.MsgDialog;
import com.privenex.stubs.BillingStandIn;

/**
 * Buys the pro upgrade through the store's billing.
 */
public class Upgrader {
    static final String PRODUCT_PRO = "pro_upgrade";
    private AppCompatActivity mActivity;

    public Upgrader(AppCompatActivity activity) {
        mActivity = activity;
    }

    /**
     * A paid purchase makes the app pro; otherwise the app stays free and says so.
     */
    public void upgrade() {
        if (mActivity == null)
            return;
        if (BillingStandIn.purchase(PRODUCT_PRO))
            ProHelper.applyProState(true);
        else
            MsgDialog.alertError(mActivity, mActivity.getString(R.string.msg_upgradeNotCompleted));
    }

    public void release() {
        mActivity = null;
    }
}
