package jalvirix.com.ua.solar;

/**
 * Result of DeviceFragmentDialog, delivered to the hosting activity.
 */
public interface DeviceFragmentListener {
        // Если пользователь нажимает ОК, передаем ответ
        void onYesClickDevice(final String device);

        // Если пользователь нажимает Cancel, передаем ответ
        void onNoClickDevice();
}
