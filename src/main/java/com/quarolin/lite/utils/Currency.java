package com.quarolin.lite.utils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Numbers as the app shows them, in US format: counts with thousands separators ("1,234") and
 * amounts in US dollars ("$1,234.50").
 */
public class Currency {

    public static String formatLocal(int count) {
        return NumberFormat.getIntegerInstance(Locale.US).format(count);
    }

    public static String formatLocal(double amount) {
        return NumberFormat.getCurrencyInstance(Locale.US).format(amount);
    }

    /**
     * An amount given as text, e.g. "1234.5" gives "$1,234.50". Text that is not a number is
     * returned as it is.
     */
    public static String formatLocal(String amount) {
        if (amount == null) {
            return null;
        }
        try {
            return formatLocal(Double.parseDouble(amount.replace(",", "").trim()));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    /**
     * A count given as text, e.g. "12345" gives "12,345". Text that is not a number is returned
     * as it is.
     */
    public static String formatLocalInteger(String count) {
        if (count == null) {
            return null;
        }
        try {
            return NumberFormat.getIntegerInstance(Locale.US).format(Long.parseLong(count.replace(",", "").trim()));
        } catch (NumberFormatException e) {
            return count;
        }
    }
}
