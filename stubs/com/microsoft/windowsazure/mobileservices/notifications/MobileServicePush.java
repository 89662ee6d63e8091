/* Stand-in for the Azure Mobile Services client's
 * com.microsoft.windowsazure.mobileservices.notifications.MobileServicePush (outside code): the push hub
 * that commands devices. register makes a new registration for the device's push handle and tags and the hub
 * keeps it (getRegistrations, newest last); a missing handle fails the returned future. */
package com.microsoft.windowsazure.mobileservices.notifications;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobileServicePush {
    private static final List<Registration> sRegistrations = Collections.synchronizedList(new ArrayList<Registration>());

    /** The registrations the hub holds, oldest first. */
    public static List<Registration> getRegistrations() {
        return new ArrayList<Registration>(sRegistrations);
    }

    public ListenableFuture<Registration> register(String pnsHandle, String[] tags) {
        if (pnsHandle == null || pnsHandle.trim().isEmpty()) {
            return Futures.immediateFailedFuture(new IllegalArgumentException("pnsHandle cannot be null or empty"));
        }
        Registration registration = new Registration(pnsHandle, tags);
        sRegistrations.add(registration);
        return Futures.immediateFuture(registration);
    }
}
