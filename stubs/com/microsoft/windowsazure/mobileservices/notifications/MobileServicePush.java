/* Stand-in for the Azure Mobile Services client's
 * com.microsoft.windowsazure.mobileservices.notifications.MobileServicePush (outside code): the push hub
 * that commands devices. register makes a new registration for the device's push handle and tags; a
 * missing handle fails the returned future. */
package com.microsoft.windowsazure.mobileservices.notifications;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class MobileServicePush {
    public ListenableFuture<Registration> register(String pnsHandle, String[] tags) {
        if (pnsHandle == null || pnsHandle.trim().isEmpty()) {
            return Futures.immediateFailedFuture(new IllegalArgumentException("pnsHandle cannot be null or empty"));
        }
        return Futures.immediateFuture(new Registration(pnsHandle, tags));
    }
}
