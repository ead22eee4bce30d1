/*
 * Callbacks the settings dialog invokes on its target fragment for Set and Cancel.
 */
package jalvirix.com.ua.solar;

public interface SettingsFragmentListener
{
    void onYesClickSettings(String setting, String content);
    void onNoClickSettings();
}
