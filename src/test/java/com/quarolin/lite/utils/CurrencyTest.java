package com.quarolin.lite.utils;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class CurrencyTest {

    /** Counts with thousands separators, amounts in US dollars, whatever the device's locale. */
    @Test
    public void countsAndDollarAmounts() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("0", Currency.formatLocal(0));
            assertEquals("1,234,567", Currency.formatLocal(1234567));
            assertEquals("$0.00", Currency.formatLocal(0.0));
            assertEquals("$160.25", Currency.formatLocal(160.25f));
            assertEquals("$1,234.50", Currency.formatLocal(1234.5));
            assertEquals("$0.60", Currency.formatLocal(0.6f));
            assertEquals("$1,234.50", Currency.formatLocal("1234.5"));
            assertEquals("$1,234.50", Currency.formatLocal("1,234.50"));
            assertEquals("$12.00", Currency.formatLocal(" 12 "));
            assertEquals("n/a", Currency.formatLocal("n/a"));
            assertEquals("12,345", Currency.formatLocalInteger("12345"));
            assertEquals("80", Currency.formatLocalInteger("80"));
            assertEquals("many", Currency.formatLocalInteger("many"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
