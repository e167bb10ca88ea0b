package by.evmetia.tsd.global;

import android.view.KeyEvent;

/**
 * Различные методы
 */
public abstract class Functions {

    /**
     * Определяет вызвали ли событие нажатием,
     * на кнопке сканера
     *
     * @param keyCode - кода клавишы
     * @param action  - для кнопки сканера действие всегда должно быть
     *                KeyDown
     * @return признак клавиши сканера
     */
    public static boolean isCameraKeyCode(int keyCode, int action) {
        return (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == 280 ||
                keyCode == Preferences.scanner.camaraKey) &&
                action == KeyEvent.ACTION_DOWN;
    }
}
