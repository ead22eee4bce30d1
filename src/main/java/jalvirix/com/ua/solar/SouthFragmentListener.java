/*
 * Callbacks a south-entry dialog calls on its target fragment for Set and for Cancel.
 */
package jalvirix.com.ua.solar;

public interface SouthFragmentListener {
    void onYesClickSouth(String text);
    void onNoClickSouth();
}
