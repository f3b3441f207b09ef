/*
 * Turns an SMS-received broadcast into a `localSMSRead` event for React. It joins the message body
 * across all PDUs and passes it with the sender address to `ReactEventSender.sendEventOrInit`. The
 * instance built with a `ReactContext` passes that context along; the no-argument constructor
 * leaves it null.
 */
package com.obdetro.react.modules.smsreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.react.init.ReactHostManager;

public class SMSReadReceiver extends BroadcastReceiver {

    public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    public static final String TAG_KEY = "TAG";
    public static final String EVENT_LOCAL_SMS_READ = "localSMSRead";
    public static final String KEY_DATA = "data";
    public static final String KEY_SENDER = "sender";

    private ReactContext reactContext;

    public SMSReadReceiver() {
    }

    public SMSReadReceiver(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored. `getAction()` must be non-null here, since `equals` is called
        // on it.
        if (intent.getAction().equals(ACTION_SMS_RECEIVED)) {
            Bundle bundle = intent.getExtras();
            // Each entry of `pdus` is cast to a raw `byte[]` PDU below. The extras bundle must be
            // non-null and hold that array.
            Object[] objects = (Object[]) bundle.get("pdus");
            // All PDUs are joined into one body, so a multipart message arrives as a single
            // event.
            StringBuilder body = new StringBuilder();
            String address = null;
            for (Object object : objects) {
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) object);
                // The address is overwritten on each PDU, so the last part's originating address
                // is the one sent.
                address = smsMessage.getDisplayOriginatingAddress();
                body.append(smsMessage.getDisplayMessageBody());
            }
            // An empty `pdus` array sends no event.
            if (objects.length > 0) {
                Bundle data = new Bundle();
                data.putString(KEY_DATA, body.toString());
                data.putString(KEY_SENDER, address);
                ReactEventSender.sendEventOrInit(
                        reactContext,
                        ReactHostManager.getInstance().getProjectId(reactContext),
                        EVENT_LOCAL_SMS_READ,
                        Arguments.fromBundle(data),
                        false);
            }

        }
    }
}
