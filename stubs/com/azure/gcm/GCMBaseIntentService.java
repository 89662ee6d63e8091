/* Stand-in for the GCM client library's com.azure.gcm.GCMBaseIntentService (outside code, no registry
 * serves it): the push module's copy of the GCM client library, which works as the stand-in
 * com.google.android.gcm.GCMBaseIntentService does (GCM's intents turned into callbacks). */
package com.azure.gcm;

public abstract class GCMBaseIntentService extends com.google.android.gcm.GCMBaseIntentService {
    protected GCMBaseIntentService(String... senderIds) {
        super(senderIds);
    }
}
