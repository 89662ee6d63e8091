/*
 * Supplies fixed application metadata to the Titanium runtime through ITiAppInfo. Every getter
 * returns a constant, and the constructor ignores its TiApplication argument, so the values never
 * change at run time.
 */
package com.tornelix.flagspree;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class FlagspreeAppInfo implements ITiAppInfo
{
    private static final String LCAT = "AppInfo";

    /**
     * The app argument is not stored; FlagspreeApplication.onCreate builds one instance and
     * assigns it to appInfo.
     */
    public FlagspreeAppInfo(TiApplication app)
    {
    }

    @Override
    public String getDeployType()
    {
        return "production";
    }

    @Override
    public String getId()
    {
        // This id is the same string as the package of this class.
        return "com.tornelix.flagspree";
    }

    @Override
    public String getName()
    {
        return "Flagspree";
    }

    @Override
    public String getVersion()
    {
        // Returned as a fixed literal, independent of any module version registered in
        // FlagspreeApplication.
        return "2.0.0.33";
    }

    @Override
    public String getPublisher()
    {
        return "samplepub";
    }

    @Override
    public String getUrl()
    {
        return "http://www.samplepub.example";
    }

    @Override
    public String getCopyright()
    {
        return "2015 by Samplepub";
    }

    @Override
    public String getDescription()
    {
        return "undefined";
    }

    @Override
    public String getIcon()
    {
        return "appicon.png";
    }

    @Override
    public boolean isAnalyticsEnabled()
    {
        return true;
    }

    @Override
    public String getGUID()
    {
        return "00000000-0000-0000-0000-000000000000";
    }

    @Override
    public boolean isFullscreen()
    {
        return false;
    }

    @Override
    public String getBuildType() {
        return "";
    }
}
