package by.evmetia.tsd.global;

/**
 * Класс Result описывает результат выполнения метода.
 * <ul>
 * <li>Success возвращается если метод был выполнен успешно</li>
 * <li>Error не успешен, содержит сообщение ошибки</li>
 * </ul>
 */
public abstract class Result {

    boolean error;
    String message;

    Result(boolean e, String msg) {
        error = e;
        message = msg;
    }

    /**
     * Проверка Result на наличие ошибки
     *
     * @return признак наличия ошибки
     */
    public boolean hasError() {
        return this.error;
    }

    /**
     * Класс инкапсулирует успешный результат с указанием
     * об отсутствии ошибки
     */
    public static class Success extends Result {
        public Success() {
            super(false, null);
        }
    }

    /**
     * Класс инкапсулирует ошибочный результат с указанием
     * id сообщения в ресурсе или текста с ошибкой.
     */
    public static class Error extends Result {
        public Error(int rId) {
            super(true, App.instance.getString(rId));
        }

        public Error(String msg) {
            super(true, msg);
        }
    }

    /**
     * Текстовое представление класса, при ошибке отдаем
     * текст ошибки.
     *
     * @return текстовое представление класса
     */
    @Override
    public
    String toString() {
        return (message == null) ? "" : message;
    }
}
