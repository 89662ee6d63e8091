/* Stand-in for the Azure Mobile Services client's
 * com.microsoft.windowsazure.mobileservices.notifications.Registration (outside code): a device's
 * registration on the push hub, with its own new id, for a push handle and tags. */
package com.microsoft.windowsazure.mobileservices.notifications;

import java.util.UUID;

public class Registration {
    private final String mRegistrationId = UUID.randomUUID().toString();
    private final String mPNSHandle;
    private final String[] mTags;

    Registration(String pnsHandle, String[] tags) {
        mPNSHandle = pnsHandle;
        mTags = tags == null ? new String[0] : tags.clone();
    }

    public String getRegistrationId() {
        return mRegistrationId;
    }

    public String getPNSHandle() {
        return mPNSHandle;
    }

    public String[] getTags() {
        return mTags.clone();
    }
}
