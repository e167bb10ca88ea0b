package by.evmetia.tsd.global;

import android.util.Log;

import by.evmetia.tsd.datamark.GISMT;

import java.io.StringReader;
import java.util.Properties;

/**
 * Terminal settings
 */
public class Opt {

    private static Opt sInstance;
    private Properties properties;
    public GISMT gismt;

    private Opt() {
        properties = new Properties();
    }

    /**
     * Singleton
     *
     * @return singleton object
     */
    public synchronized static Opt getInstance() {
        if (sInstance == null) {
            sInstance = new Opt();
        }
        return sInstance;
    }

    /**
     * Проверка наличия свойства обориудования
     *
     * @param property свойство
     * @return Результат поиска
     */
    public boolean containsProperty(String property) {
        for (final String name : properties.stringPropertyNames()) {
            if (property.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Возвращает значение property оборудования
     *
     * @param property Наименование свойства
     * @param def      Значение по умолчанию
     * @return значение свойства как string
     */
    public String getString(final String property, final String def) {
        return properties.getProperty(getPropertyName(property), def);
    }

    private String getPropertyName(String property) {
        for (final String name : properties.stringPropertyNames()) {
            if (property.equalsIgnoreCase(name)) {
                return name;
            }
        }
        return property;
    }

    /**
     * Возвращает значение property оборудования
     *
     * @param property Наименование свойства
     * @param def      Значение по умолчанию
     * @return значение свойства как boolean
     */
    public boolean getBoolean(final String property, final boolean def) {
        return Boolean.valueOf(properties.getProperty(getPropertyName(property), String.valueOf(def)));
    }

    /**
     * Возвращает значение property оборудования
     *
     * @param property Наименование свойства
     * @param def      Значение по умолчанию
     * @return значение свойства как integer
     */
    public int getInt(final String property, final int def) {
        return Integer.valueOf(properties.getProperty(getPropertyName(property), String.valueOf(def)));
    }

    /**
     * Загрузка и разбор строки настроек
     *
     * @param cfg Строка настроек
     */
    public void load(final String cfg) {
        try {
            properties.load(new StringReader(cfg));
            updateGisOptions();
        } catch (final Exception localException) {
            Log.e("BCS", "Settings load error", localException);
        }
        Log.d("BCS", "is_SECOND_HAND=" + is_SECOND_HAND());
    }

    public boolean is_SECOND_HAND() {
        return containsProperty("MEGAHAND") || containsProperty("SECONDHAND");
    }

    private void updateGisOptions() {
        if (gismt == null)
            gismt = new GISMT();
        gismt.enable = getBoolean("gis_enable", false);
        gismt.server = getString("gis_server", "");
        gismt.user = getString("gis_user", "");
        gismt.pass = getString("gis_pass", "");
        gismt.timeout = getInt("gis_timeout", 10_000);
    }

}
