/* Stand-in for the GCM client library's com.azure.gcm.GCMBroadcastReceiver (outside code, no registry
 * serves it): the push module's copy of the receiver for GCM's RECEIVE and REGISTRATION broadcasts, which
 * hands each one on to the app's service that extends com.azure.gcm.GCMBaseIntentService. */
package com.azure.gcm;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

    @Override
    protected Class<?> baseService() {
        return GCMBaseIntentService.class;
    }
}
