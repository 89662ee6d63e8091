/*
 * Carries the optional warning message and settings-page action that GeotriggerHelper reports when
 * starting the service; Initialize returns both fields to JavaScript when the message is non-null.
 */
package alvevex.android;

public class WarningInfo {
    public WarningInfo()
    {
        
    }

    public WarningInfo(String _warningMessage, String _settingPage ) {
        warningMessage = _warningMessage;
        settingsPage = _settingPage;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }

    public void setSettingsPage( String settingPage ) {
        settingsPage = settingPage;
    }

    public String getSettingsPage() {
        return settingsPage;
    }


    private String warningMessage; 
    private String settingsPage;
}
