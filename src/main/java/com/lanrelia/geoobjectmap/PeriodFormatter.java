/*
 * Turns an ISO-8601 period string such as "P1Y2M3D" into readable text. Each nonzero year, month
 * and day count is followed by a singular or plural unit string from StringResources. Spacing and
 * joining between the parts are then adjusted for the English and Japanese unit strings, which are
 * told apart by the day unit.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class PeriodFormatter {

    public static String formatPeriod(Context context, @NonNull String period) {
        // Throws on malformed text. Weeks such as "P2W" are folded into 14 days, and counts of
        // zero or less produce no part, so "P0D" gives an empty string.
        org.threeten.bp.Period p = org.threeten.bp.Period.parse(period);

        int years = p.getYears();
        int months = p.getMonths();
        int days = p.getDays();

        String yearSuffix = "";
        yearSuffix += (years <= 0) ? "" : (years == 1) ? years + context.getString(StringResources.period_unit_year_singular_form) : years + context.getString(StringResources.period_unit_year_plural_form);

        String monthSuffix = (months <= 0) ? "" : (months == 1) ? months + context.getString(StringResources.period_unit_month_singular_form) : months + context.getString(StringResources.period_unit_month_plural_form);

        String daySuffix = (days <= 0) ? "" : (days == 1) ? days + context.getString(StringResources.period_unit_day_singular_form) : days + context.getString(StringResources.period_unit_day_plural_form);

        // With English units, a part preceded by another part gets a separating space. For example
        // "P1M3D" becomes the month part followed by " " and the day part.
        if (" day".equals(context.getString(StringResources.period_unit_day_singular_form))) {
            if (!TextUtils.isEmpty(monthSuffix) && !TextUtils.isEmpty(yearSuffix)) monthSuffix = " " + monthSuffix;
            if (!TextUtils.isEmpty(daySuffix) && (!TextUtils.isEmpty(yearSuffix) || !TextUtils.isEmpty(monthSuffix))) daySuffix = " " + daySuffix;
        }
        else if ("日間".equals(context.getString(StringResources.period_unit_day_singular_form))) {
            // With Japanese units, the year and month parts drop "間" when another part is present,
            // and a day part that follows a year or month is joined with "と".
            if (!TextUtils.isEmpty(yearSuffix) && (!TextUtils.isEmpty(monthSuffix) || !TextUtils.isEmpty(daySuffix))) yearSuffix = yearSuffix.replace("間", "");
            if (!TextUtils.isEmpty(monthSuffix) && (!TextUtils.isEmpty(yearSuffix) || !TextUtils.isEmpty(daySuffix))) monthSuffix = monthSuffix.replace("間", "");
            if (!TextUtils.isEmpty(daySuffix) && (!TextUtils.isEmpty(yearSuffix) || !TextUtils.isEmpty(monthSuffix))) daySuffix = "と" + daySuffix;
        }

        return yearSuffix + monthSuffix + daySuffix;
    }
}
