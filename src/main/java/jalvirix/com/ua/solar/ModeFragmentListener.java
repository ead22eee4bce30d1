package jalvirix.com.ua.solar;

/**
 * Result of ModeFragmentDialog, delivered to its target fragment.
 */
public interface ModeFragmentListener {
    // Если пользователь нажимает ОК, передаем ответ
    void onYesClickMode(final Integer mode);

    // Если пользователь нажимает Cancel, передаем ответ
    void onNoClickMode();
}
