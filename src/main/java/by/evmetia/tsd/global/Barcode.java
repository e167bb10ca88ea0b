/*
 * Turns raw scanned text into a Classes.BAR that holds a goods code, a quantity, dates and extra
 * fields. Lot-style codes from Lots go first, then the "qr_" and "&" prefixes, and then the scale
 * label formats chosen by the keys in Preferences.mapVesTemplates. makeEAN13 adds the EAN-13 check
 * digit wherever a format carries only the 12-digit body.
 */
package by.evmetia.tsd.global;

import android.text.TextUtils;

import by.brivenor.extentions.StringExtentionsKt;
import by.norletro.Lots;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public abstract class Barcode {

    /**
     * Расчет КС для EAN13
     */
    public static String makeEAN13(String ean) {
        // Only a 12-character body gets a check digit. Any other length comes back unchanged, and
        // a non-digit character makes parseInt throw.
        if (ean.length() != 12)
            return ean;

        int nOdd = 0;
        int nEven = 0;
        int nVal;
        for (int i = 0; i < 12; i++) {
            nVal = Integer.parseInt(ean.substring(i, i + 1));
            // Digits at even index i (1st, 3rd, ... position) are weighted 1, and digits at odd
            // index are weighted 3.
            if ((i % 2) == 0) {
                nOdd += nVal;
            } else {
                nEven += nVal;
            }
        }
        // For 400638133393 the even positions sum to 20 and the odd ones to 23, so the total is
        // 20+69=89. That gives (10-9)%10 = 1, and the result is 4006381333931. The outer %10 turns
        // a total ending in 0 into digit 0 instead of 10.
        int nCheck = (10 - ((nOdd + (nEven * 3)) % 10)) % 10;
        return ean + String.format("%d", nCheck);
    }

    public static Classes.BAR parseBarcode(ScannerData data) {
        final String s = data.barcode;
        /* начали парсить штрихкод */
        String separator;
        String t;
        Classes.BAR bar = new Classes.BAR();
        bar.code = s;
        bar.quantity = 1;
        // When Lots recognises the text, its GTIN replaces the code if it is non-empty. Otherwise
        // the raw text stays, and quantity stays 1.
        Lots.LotInfo information = Lots.parseLot(s);
        if (information != null) {
            if (!StringUtils.isEmpty(information.GTIN)) {
                bar.code = information.GTIN;
            }
            return bar;
        }
        // For "qr_ABC_123" the code becomes ABC and fields[1] gets ABC_123. With fewer than two
        // parts the text falls through to the later formats.
        if (s.startsWith("qr_")) {
            final String[] separated = TextUtils.split(s, "_");
            t = s.substring(3);
            if (separated != null && separated.length >= 2) {
                bar.code = separated[1];
                bar.fields[1] = t;
                return bar;
            }
        }
        // The "&" form is a 12-digit body, then ";" and a price. It marks the result as price
        // control and gives the code its check digit.
        if (s.startsWith("&")) {
            final String[] separated = TextUtils.split(s.substring(1), ";");
            if (separated != null && separated.length >= 2) {
                bar.isPriceControl = true;
                bar.code = makeEAN13(separated[0]);
                bar.price = StringExtentionsKt.parseDouble(separated[1]);
                return bar;
            }
        }
        if ((Preferences.mapVesTemplates.containsKey("KOMVAK")) && ((s.length() == 18) || (s.length() == 28) || (s.length() == 43))) {
            // In the 28-character layout, chars 0-11 are the body and 12-16 the weight in
            // thousandths ("01250" gives 1.25). Chars 17-22 are a ddMMyy date and 25-27 a day
            // count; chars 23-24 are skipped.
            if (s.length() == 28) {
                bar.code = makeEAN13(s.substring(0, 12));
                bar.quantity = (StringExtentionsKt.parseDouble(s.substring(12, 17)) / 1000.0);
                try {
                    bar.date1 = new SimpleDateFormat("ddMMyy", Locale.getDefault()).parse(s.substring(17, 23));
                } catch (ParseException ex) {
                    bar.date1 = null;
                }
                bar.day = StringExtentionsKt.parseInt(s.substring(25, 28));
            } else if (s.length() == 18) {
                // In the 18-character layout, a 13-character code is taken as is and is followed
                // by the weight in thousandths.
                bar.code = s.substring(0, 13);
                bar.quantity = (StringExtentionsKt.parseDouble(s.substring(13, 18)) / 1000);
            }
            if (s.length() == 43) {
                // In the 43-character layout, chars 2-15 without leading zeros are the code, 20-25
                // the weight in thousandths and 28-33 a yyMMdd date.
                bar.code = StringUtils.stripStart(s.substring(2, 16), "0");
                bar.quantity = (StringExtentionsKt.parseDouble(s.substring(20, 26)) / 1000);
                try {
                    t = s.substring(28, 34);
                    bar.date1 = new SimpleDateFormat("yyMMdd", Locale.getDefault()).parse(t);
                } catch (ParseException ex) {
                    bar.date1 = null;
                }
            }
            // This is set for all three KOMVAK lengths, even though the branches above fill
            // different fields.
            bar.quantityInBarcode = true;
        } else if (Preferences.mapVesTemplates.containsKey("VITALUR")) {
            separator = "\\.";
            // Only text with exactly seven dot-separated parts is decoded; any other count leaves
            // the raw code with quantity 1. Parts 3, 4 and 5 are joined as ddMMyyyy, and part 2 is
            // not read.
            String[] separated = s.split(separator);
            if (separated.length == 7) {
                bar.code = separated[0];
                bar.quantity = (StringExtentionsKt.parseDouble(separated[1]) / 1000.0D);
                bar.quantityInBarcode = true;

                try {
                    bar.date1 = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).parse(separated[3] + separated[4] + separated[5]);
                } catch (ParseException ex) {
                    bar.date1 = null;
                }
                bar.fields[1] = separated[6];
                bar.fields[2] = s;
            }
        } else if (s.length() >= 12) {
            // The first two characters, upper-cased, pick a weight template. Text with an unknown
            // prefix is returned raw.
            t = s.substring(0, 2).toUpperCase();
            if (!Preferences.mapVesTemplates.containsKey(t)) {
                bar.code = s;
                return bar;
            }
            final Classes.VesTemplate template = Preferences.mapVesTemplates.get(t);
            bar.quantityInBarcode = false;
            if (template.q2 > 0) {
                // q1..q2 is an inclusive range divided by d. A q2 of 0 or less means the label
                // carries no quantity, so the default 1 stays.
                bar.quantity = (StringExtentionsKt.parseDouble(s.substring(template.q1, template.q2 + 1)) / template.d);
                bar.quantityInBarcode = true;
            }
            // t1..t2 is inclusive. For "2212345001500" with t1=2 and t2=6 the code is 12345, or
            // 2212345 when wp is set.
            bar.code = String.format("%s%s", (!template.wp ? "" : t), s.substring(template.t1, template.t2 + 1));
        } else
            bar.code = s;
        /* закончили парсить штрихкод */
        return bar;
    }
}
