package jalvirix.com.ua.solar;

/**
 * Result of AddressFragmentDialog, delivered to its target fragment.
 */
public interface AddressFragmentListener {
        // Если пользователь нажимает ОК, передаем ответ
        void onYesClickAddress(final String address);

        // Если пользователь нажимает Cancel, передаем ответ
        void onNoClickAddress();
}
