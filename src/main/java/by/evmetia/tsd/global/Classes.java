package by.evmetia.tsd.global;

import java.util.Date;

public class Classes {

    public static class BAR {

        /* данные по штрихкоду с весового или количественного */
        public boolean onlineRequest;
        public boolean quantityInBarcode;
        public boolean isPriceControl;
        public double quantity;
        public double price;
        public String code;
        public Date date1;
        public Date date2;
        public int day;
        public String[] fields;

        // custom constructor
        public BAR() {
            onlineRequest = false;
            quantityInBarcode = false;
            isPriceControl = false;
            code = "";
            date1 = null;
            date2 = null;
            day = 0;
            fields = new String[4];
        }
    }

    public static class VesTemplate {
        /* шаблон ШК для определения весовых и количественных товаров */
        public int t1;     /* index first char slice kod */
        public int t2;     /* index last char slice kod */
        public int q1;     /* index first char slice quantity */
        public int q2;     /* index last char slice quantity */
        public int d;      /* divis of quantity */
        public boolean wp; /* need prefix */

        // custom constructor
        public VesTemplate() {
            t1 = 0;
            t2 = 0;
            q1 = 0;
            q2 = 0;
            d = 0;
            wp = false;
        }
    }
}
