/* Stand-in for the Titanium runtime's ITiAppInfo (outside code, not served by any registry):
   the application's description, which the build writes as the app's own class. */
package org.appcelerator.titanium;

public interface ITiAppInfo
{
	String getDeployType();
	String getId();
	String getName();
	String getVersion();
	String getPublisher();
	String getUrl();
	String getCopyright();
	String getDescription();
	String getIcon();
	boolean isAnalyticsEnabled();
	String getGUID();
	boolean isFullscreen();
	String getBuildType();
}
