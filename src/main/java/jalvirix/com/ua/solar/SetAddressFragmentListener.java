/*
 * Results of SetAddressFragmentDialog: the entered digits on Set, or a call on Cancel.
 */
package jalvirix.com.ua.solar;

public interface SetAddressFragmentListener {
    void onYesClickAddress(String setAddress);
    void onNoClickAddress();
}
