/*
 * Turns store prices given in micros into localized currency text, computes percentage savings
 * between plans and converts ISO-8601 period strings to day counts. formatAmount resolves the
 * currency code and passes the scaled amount to formatPrice.
 */
package unnamed

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

object PriceFormatter {
    @JvmStatic
    fun currencyOf(code: String): Currency? = try {
        Currency.getInstance(code)
    } catch (e: IllegalArgumentException) {
        // An unknown or malformed code gives null instead of throwing.
        null
    }

    @JvmStatic
    fun formatPrice(amount: BigDecimal, currency: Currency, locale: Locale): String? {
        val format = NumberFormat.getCurrencyInstance(locale)
        format.currency = currency
        // The digit count comes from the currency, e.g. 2 for USD and 0 for JPY. The coerce turns
        // the -1 that pseudo-currencies report into 0.
        val digits = currency.defaultFractionDigits.coerceAtLeast(0)
        format.minimumFractionDigits = digits
        format.maximumFractionDigits = digits
        return format.format(amount)
    }

    @JvmStatic
    fun formatAmount(micros: Long, currencyCode: String, locale: Locale): String? {
        val c = currencyOf(currencyCode) ?: return null
        // A scale of 6 divides by a million, so 4_990_000 micros becomes 4.990000.
        return formatPrice(BigDecimal.valueOf(micros, 6), c, locale)
    }

    /** Percent saved by the yearly price against periods times the period price; null when none. */
    @JvmStatic
    fun savingsPercentOf(periods: Int, yearlyMicros: Long, periodMicros: Long): Int? {
        val total = periodMicros * periods
        if (total <= 0 || yearlyMicros <= 0) return null
        // Example: periods 12, a period price of 10_000_000 and a yearly price of 90_000_000 give
        // a total of 120_000_000 and 30_000_000 * 100 / 120_000_000 = 25. A yearly price at or
        // above the total gives null.
        return ((total - yearlyMicros) * 100 / total).toInt().takeIf { it > 0 }
    }

    @JvmStatic
    fun savingsVsMonthly(monthlyMicros: Long, offerMicros: Long): Int? = savingsPercentOf(1, offerMicros, monthlyMicros)

    /** Days of an ISO-8601 period such as "P3D", "P1W", "P1M" (30 days), "P1Y" (365 days). */
    @JvmStatic
    fun periodDays(period: String): Int {
        // Each number-and-unit pair is added up, so "P1Y2M" gives 365 + 60 = 425. A string with no
        // pairs gives 0.
        val m = Regex("(\\d+)([YMWD])").findAll(period.uppercase(Locale.ROOT))
        return m.sumOf {
            val n = it.groupValues[1].toInt()
            when (it.groupValues[2]) {
                "Y" -> n * 365
                "M" -> n * 30
                "W" -> n * 7
                else -> n
            }
        }
    }
}
