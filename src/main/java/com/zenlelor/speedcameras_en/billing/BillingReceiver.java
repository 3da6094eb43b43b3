/*
 * Forwards three billing broadcasts to BService by starting the service with an intent of the same
 * action, copying across only the extras that action carries. IN_APP_NOTIFY passes its
 * notification id, PURCHASE_STATE_CHANGED its signed data and signature, and RESPONSE_CODE its
 * request id and response code. Any other action is logged and dropped.
 */
package com.zenlelor.speedcameras_en.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Riceve i broadcast del sistema di billing e li inoltra al servizio BService.
 */
public class BillingReceiver extends BroadcastReceiver {
    private static final String TAG = "BillingReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The notification id is forwarded as received, including null when the extra is missing.
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            BillingConsts.logWrite(TAG, "ricevo un in_app notify. NotifyId: " + notifyId);
            Intent i = new Intent("com.android.vending.billing.IN_APP_NOTIFY");
            // setClass makes the intent explicit, so it goes to this app's BService whatever its
            // action string.
            i.setClass(context, BService.class);
            i.putExtra("notification_id", notifyId);
            context.startService(i);
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            BillingConsts.logWrite(TAG, "ricevo i dati criptati di una transazione");
            // Signed data and signature are passed on unchanged; this receiver does not check
            // them.
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");                        
            Intent i = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
            i.setClass(context, BService.class);
            i.putExtra("inapp_signed_data", signedData);
            i.putExtra("inapp_signature", signature);
            context.startService(i);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {//risposta asincrona a una richiesta
            // A missing request id arrives as -1, and a missing response code arrives as
            // RESULT_ERROR's ordinal, so BService receives it as an error.
            long requestId = intent.getLongExtra("request_id", -1);// -1 se manca l'id della richiesta
            int responseCodeIndex = intent.getIntExtra("response_code", BillingConsts.ResponseCode.RESULT_ERROR.ordinal());
            BillingConsts.logWrite(TAG, "response code asincrono, request id:" + requestId + " response id:" + responseCodeIndex);
            Intent i = new Intent("com.android.vending.billing.RESPONSE_CODE");
            i.setClass(context, BService.class);
            i.putExtra("request_id", requestId);
            i.putExtra("response_code", responseCodeIndex);
            context.startService(i);
        }else{
            BillingConsts.logWrite(TAG, "azione non prevista: "+action);
        }
    }
}
