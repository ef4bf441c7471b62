/*
 * Draws selected characters in a custom typeface and formats prices with a currency marker read
 * from PrefsStore under "currency". The span applies its typeface for both measuring and drawing,
 * so the measured line width matches what is painted. RUB is shown as "P", or on API 21 and later
 * as the main_price string, and any other stored code is shown as it is.
 */
package com.jalralin.driver.helper;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.View;

import com.jalralin.driver.R;

import java.util.Locale;

public class RubleSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public RubleSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paintTextPaint) {
        applyTypeface(paintTextPaint, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paintText) {
        applyTypeface(paintText, typeface);
    }

    private static void applyTypeface(Paint paint, Typeface typefaceToApply) {
        Typeface oldTypeface = paint.getTypeface();
        int fakeStyle = oldTypeface == null ? 0 : oldTypeface.getStyle();
        // Styles that the old typeface had but the new one lacks are faked. An old BOLD_ITALIC (3)
        // with a NORMAL (0) face gives 3 & ~0 = 3, so both fake bold and a -0.25 skew are set.
        // Flags already on the paint are never cleared here.
        int newFakeStyle = fakeStyle & ~typefaceToApply.getStyle();
        if ((newFakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((newFakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typefaceToApply);
    }

    public static String formatPriceWithCurrency(Context context, View view, String totalWithCurrency) {
        PrefsStore store = new PrefsStore(context);
        String priceWithCurrency;
        // Farsi and Arabic locales put the marker before the amount, and other locales put it
        // after. With no stored currency the marker is "", which gives "100 " with a trailing
        // space.
        if (Locale.getDefault().getLanguage().equals("fa") || Locale.getDefault().getLanguage().equals("ar")) {
            priceWithCurrency = "P " + totalWithCurrency;
            if (!store.getString("currency").equals("RUB")) {
                priceWithCurrency = store.getString("currency") + " " + totalWithCurrency;
            }
        } else {
            priceWithCurrency = totalWithCurrency + " P";
            if (!store.getString("currency").equals("RUB")) {
                priceWithCurrency = totalWithCurrency + " " + store.getString("currency");
            }
        }
        return priceWithCurrency;
    }

    public static String getCurrencySymbol(Context activity) {
        String currencySymbol;
        PrefsStore store = new PrefsStore(activity);
        if (store.getString("currency").equals("RUB")) {
            // The font is loaded from assets on every call.
            Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/rouble2.ttf");
            SpannableStringBuilder ssb = new SpannableStringBuilder(activity.getString(R.string.main_price));
            for (int i = 0; i < ssb.length(); i++) {
                if (ssb.charAt(i) == '₽') {
                    ssb.setSpan(new RubleSpan(font), i, i + 1, 0);
                }
            }
            currencySymbol = "P";
            if (Build.VERSION.SDK_INT >= 21) {
                // toString keeps only the text of main_price, without the RubleSpan set above.
                currencySymbol = ssb.toString();
            }
        } else {
            currencySymbol = store.getString("currency");
        }
        return currencySymbol;
    }
}
