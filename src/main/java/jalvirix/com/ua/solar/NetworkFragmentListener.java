package jalvirix.com.ua.solar;

/**
 * Result of NetworkFragmentDialog, delivered to the hosting activity.
 */
public interface NetworkFragmentListener {
        // Если пользователь нажимает ОК, передаем ответ
        void onYesClickNetwork(final String network);

        // Если пользователь нажимает Cancel, передаем ответ
        void onNoClickNetwork();
}
