package by.evmetia.tsd.global;

import java.util.Date;

public class Classes$BAR {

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
    public Classes$BAR() {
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
