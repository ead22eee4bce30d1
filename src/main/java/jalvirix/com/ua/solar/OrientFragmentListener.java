package jalvirix.com.ua.solar;

/**
 * Result of OrientFragmentDialog, delivered to its target fragment.
 */
public interface OrientFragmentListener {
    // Если пользователь нажимает ОК, передаем ответ
    void onYesClickOrient(final Integer orient);

    // Если пользователь нажимает Cancel, передаем ответ
    void onNoClickOrient();
}
