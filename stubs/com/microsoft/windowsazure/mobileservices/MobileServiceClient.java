/* Stand-in for the Azure Mobile Services client's com.microsoft.windowsazure.mobileservices.MobileServiceClient
 * (outside code, not served in a usable form): the client of an app's mobile service at appUrl, which must be
 * a URL; getPush() is its push hub, where devices are registered. */
package com.microsoft.windowsazure.mobileservices;

import android.content.Context;

import com.microsoft.windowsazure.mobileservices.notifications.MobileServicePush;

import java.net.MalformedURLException;
import java.net.URL;

public class MobileServiceClient {
    private final URL mAppUrl;
    private final MobileServicePush mPush = new MobileServicePush();

    public MobileServiceClient(String appUrl, String appKey, Context context) throws MalformedURLException {
        mAppUrl = new URL(appUrl);
    }

    public MobileServicePush getPush() {
        return mPush;
    }
}
