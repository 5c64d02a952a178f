package com.google.ads.conversiontracking;

import android.content.Context;

/**
 * Small stand-in for the AdWords conversion tracking library, written from the app's calls. It
 * reports ad conversions to an ad service, which this build has none of: the call runs and does
 * nothing.
 */
public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean isRepeatable) {
    }
}
