/*
 * Gathers many small platform and library callbacks into one class, alongside static helpers. The
 * instance side covers a media chunk iterator that is always empty, a list-preference summary,
 * writing a GIF's bytes out as a byte resource or a file, lookups in the device codec list, an
 * encoder factory, and a datastore corruption handler that rethrows. The companion holds a file
 * lock that retries with backoff, URL percent-encoding and percent-decoding, query-string
 * splitting and joining, and stack-frame formatting. buildOffers turns billing product details
 * into paywall prices: OfferParser entries, then selected entries, then PlanCore values through
 * toPlanCore, then a PlanBundle, and finally PaywallOffers.
 */
package unnamed

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.text.TextUtils
import android.util.Log

import androidx.datastore.core.CorruptionException
import androidx.preference.ListPreference
import androidx.preference.Preference

import com.all.social.video.downloader.R
import com.android.billingclient.api.ProductDetails
import com.bumptech.glide.load.EncodeStrategy
import com.bumptech.glide.load.Option
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceEncoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bytes.BytesResource
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder
import com.bumptech.glide.util.ByteBufferUtil
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.LoaderErrorThrower

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.FileLock
import java.security.MessageDigest
import java.util.Currency
import java.util.Locale
import java.util.NoSuchElementException
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern

import kotlinx.coroutines.delay
import okhttp3.internal.parseHexDigit

/**
 * Each interface method is implemented on its own; none of them reads another's state, and the
 * only field is kind.
 */
class SubscriptionCheck : MediaChunkIterator, FrameWriterFactory, ResourceTranscoder<GifDrawable, ByteArray>, ResourceEncoder<GifDrawable>, Preference.SummaryProvider<Preference>, CodecListSource, InstanceFactory, LoaderErrorThrower, Option.CacheKeyUpdater<Any>, CorruptionRecovery {
    /**
     * Fixed at construction: the no-argument constructor sets 23, and the other constructor stores
     * its argument unchanged.
     */
    @JvmField
    val kind: Int

    constructor() {
        kind = 23
        // Reading these makes sure their holders are initialised.
        val sharedState = SharedStateHolder.shared
        val constants = Constants.instance
    }

    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * The iterator always behaves as already exhausted (isEnded is true and next is false), so
     * asking for the chunk start time throws NoSuchElementException.
     */
    override fun getChunkStartTimeUs(): Long = throw NoSuchElementException()

    /**
     * The cast throws ClassCastException if this provider is attached to anything but a
     * ListPreference. A null or empty entry shows the localized not_set string instead of a blank
     * summary.
     */
    override fun provideSummary(preference: Preference): CharSequence? {
        val listPreference: ListPreference = (preference as ListPreference)
        return if (TextUtils.isEmpty(listPreference.entry)) listPreference.getContext().getString(
            R.string.not_set
        ) else listPreference.entry
    }

    /**
     * This does nothing, so the option's value never affects the digest that Glide uses for cache
     * keys.
     */
    override fun update(theData: ByteArray, doublePercent: Any, messageDigest: MessageDigest) {
    }

    /**
     * Returns true only when the codec argument equals the secure-playback feature name and the
     * MIME type is exactly "video/avc". The capabilities argument is not consulted.
     */
    override fun isSecurePlayback(codec: String, mime: String, caps: MediaCodecInfo.CodecCapabilities?): Boolean =
        MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback == codec && "video/avc" == mime

    /**
     * Passes the params' codec info, media format, format, surface and crypto straight to
     * EncoderImpl in that order. A new encoder is built on each call.
     */
    override fun createEncoder(p: EncoderParams): FrameWriter {
        return EncoderImpl(p.codecInfo, p.mediaFormat, p.format, p.surface, p.crypto)
    }

    /**
     * Throws for the same reason as the chunk start time: there is never a current chunk.
     */
    override fun getChunkEndTimeUs(): Long = throw NoSuchElementException()

    /**
     * Produces a byte array holding the GIF's encoded bytes for Glide's transcoding step. The
     * drawable's own buffer is left untouched.
     */
    override fun transcode(resource: Resource<GifDrawable>, options: Options): Resource<ByteArray>? {
        val gif: GifDrawable = resource.get()
        val byteBuffer: ByteBuffer = gif.buffer.asReadOnlyBuffer()
        // Reading this makes sure the helper is initialised.
        val bufferRef: AtomicReference<*> = GifUtils.bufferRef
        val slice: ArraySlice?
        if (!byteBuffer.isReadOnly && byteBuffer.hasArray()) {
            val array: ByteArray = byteBuffer.array()
            val arrayOffset: Int = byteBuffer.arrayOffset()
            val limit: Int = byteBuffer.limit()
            slice = ArraySlice()
            slice.data = array
            slice.offset = arrayOffset
            slice.limit = limit
        } else {
            slice = null
        }
        val bytes: ByteArray
        // The backing array is reused without copying only when it lines up exactly with the
        // buffer: offset 0 and limit equal to the array length.
        if (slice != null && slice.offset == 0 && slice.limit == slice.data.size) {
            bytes = byteBuffer.array()
        } else {
            // A fresh view gets its own position, so rewinding it to 0 and reading limit bytes
            // does not move byteBuffer. For example, a 1,024-byte GIF yields a new 1,024-byte
            // array.
            val copy: ByteBuffer = byteBuffer.asReadOnlyBuffer()
            bytes = ByteArray(copy.limit())
            (copy as Buffer).position(0)
            copy.get(bytes)
        }
        return BytesResource(bytes)
    }

    /**
     * Delegates to the platform's static codec list. Indices from 0 to getCodecCount() - 1 are
     * valid for getCodecInfoAt.
     */
    override fun getCodecCount(): Int = MediaCodecList.getCodecCount()

    override fun getCodecInfoAt(i: Int): MediaCodecInfo = MediaCodecList.getCodecInfoAt(i)

    /**
     * Returns a new StateHolder on every call, so callers never share state through this factory.
     */
    override fun createState(): Any = StateHolder()

    /**
     * Never reports secure decoding support, whatever the MIME type or capabilities.
     */
    override fun isSecureSupported(mime: String, caps: MediaCodecInfo.CodecCapabilities?): Boolean = false

    /**
     * Rethrows the same exception, so a corrupt datastore file surfaces to the reader instead of
     * being replaced with a default.
     */
    override fun handleCorruption(e: CorruptionException): Any = throw e

    /**
     * Writes the GIF's raw bytes to resourceFile through a read-only view, which leaves the
     * drawable buffer's position unchanged. An IOException makes this return false instead of
     * throwing, and a warning is logged only when the "GifEncoder" tag is loggable at WARN.
     */
    override fun encode(gif: Resource<GifDrawable>, resourceFile: File, options: Options): Boolean {
        val drawable: GifDrawable = gif.get()
        val buffer: ByteBuffer = drawable.buffer
        try {
            val byteBuffer: ByteBuffer = buffer.asReadOnlyBuffer()
            ByteBufferUtil.toFile(byteBuffer, resourceFile)
            return true
        } catch (e: IOException) {
            if (Log.isLoggable("GifEncoder", Log.WARN)) {
                Log.w("GifEncoder", "Failed to encode GIF drawable data", e)
            }
        }
        return false
    }

    /**
     * This does nothing, since the empty iterator never has a load error to report.
     */
    override fun maybeThrowError() {
    }

    override fun maybeThrowError(minRetryCount: Int) {}

    /**
     * Always true, which matches next() always returning false.
     */
    override fun isEnded(): Boolean = true

    override fun reset() {}

    override fun getDataSpec(): DataSpec = throw NoSuchElementException()

    /**
     * SOURCE tells Glide that the bytes written by encode are the source data, not a transformed
     * result.
     */
    override fun getEncodeStrategy(options: Options): EncodeStrategy = EncodeStrategy.SOURCE

    /**
     * Never advances, because there are no chunks.
     */
    override fun next(): Boolean = false

    /**
     * Always false, alongside isSecureSupported.
     */
    override fun secureDecodersExplicit(): Boolean = false

    companion object {
        /**
         * Takes an exclusive lock over the whole file, retrying only when the OS reports "Resource
         * deadlock would occur" and rethrowing any other IOException at once. The waits double
         * from 10 ms while they stay at or under 60000: 10, 20 and so on up to 40960 ms, which is
         * 13 waits totalling 81,910 ms. One final lock attempt follows with no catch. Because
         * delay suspends, the thread is not blocked while waiting.
         */
        @JvmStatic
        suspend fun lockFile(f: FileOutputStream): FileLock {
            val lockTimeout: Long = 60000
            var sleepTime: Long = 10
            while (sleepTime <= lockTimeout) {
                try {
                    return f.channel.lock(0, java.lang.Long.MAX_VALUE, false)
                } catch (e: IOException) {
                    val msg = e.message
                    if (msg != null && msg.contains("Resource deadlock would occur", false)) {
                        delay(sleepTime)
                        sleepTime *= 2
                    } else {
                        throw e
                    }
                }
            }
            return f.channel.lock(0, Long.MAX_VALUE, false)
        }

        /**
         * Starts as null and can be reassigned from anywhere.
         */
        @JvmField
        var instance: SubscriptionCheck? = null

        /**
         * Flag bits: 1 starts the scan at index 0 and 2 ends it at the input length. Bits 8, 0x10,
         * 0x20 and 0x40 switch their options off when set, so for example flags 0 means the input
         * is already encoded, strict, '+' is treated specially and non-ASCII is allowed. The first
         * loop only looks for a code point that needs rewriting; if none is found, the plain
         * substring comes back with no buffer allocated.
         */
        @JvmStatic
        fun canonicalize(
            pos: Int,
            limit: Int,
            flags: Int,
            input: String,
            encodeSet: String
        ): String {
            var start = pos
            if ((flags and 1) != 0) {
                start = 0
            }
            var end = limit
            if ((flags and 2) != 0) {
                end = input.length
            }
            val alreadyEncoded: Boolean = (flags and 8) == 0
            val strict: Boolean = (flags and 0x10) == 0
            val plusIsSpace: Boolean = (flags and 0x20) == 0
            val unicodeAllowed: Boolean = (flags and 0x40) == 0
            var i = start
            while (i < end) {
                val codePoint: Int = input.codePointAt(i)
                // These conditions must stay in step with those in the inner loop; if any code
                // point qualifies here, the whole remainder is rebuilt from that position.
                if (codePoint < 0x20 || codePoint == 0x7f || codePoint >= 0x80 && !unicodeAllowed || encodeSet.contains(
                        codePoint.toChar()
                    ) || codePoint == '%'.code && (!alreadyEncoded || strict && !isEncodedTripletAt(
                        i,
                        end,
                        input
                    ))
                    || codePoint == '+'.code && plusIsSpace
                ) {
                    // Everything before i is already known to be fine, so it is copied verbatim.
                    // The inner loop then continues from the same i.
                    val out: okio.Buffer = okio.Buffer()
                    out.writeUtf8(input, start, i)
                    var utf8: okio.Buffer? = null
                    while (i < end) {
                        val cp: Int = input.codePointAt(i)
                        // Tab, LF, form feed and CR are dropped only for already-encoded input.
                        // Otherwise they are under 0x20 and get percent-encoded below.
                        if (alreadyEncoded && (cp == '\t'.code || cp == '\n'.code || cp == 0xC || cp == '\r'
                                .code)
                        ) {
                            // Skip tabs and line breaks.
                        } else if (cp == '+'.code && plusIsSpace) {
                            // Encode '+' as '%2B' unless the input is already encoded
                            out.writeUtf8(if (alreadyEncoded) "+" else "%2B")
                        } else if (cp < 0x20 || cp == 0x7f || cp >= 0x80 && !unicodeAllowed || encodeSet.contains(
                                cp.toChar()
                            ) || cp == '%'.code && (!alreadyEncoded || strict && !isEncodedTripletAt(
                                i,
                                end,
                                input
                            ))
                        ) {
                            // Need to percent encode this char
                            if (utf8 == null) utf8 = okio.Buffer()
                            // Each UTF-8 byte of the code point becomes a '%' followed by two
                            // digits, high nibble first. For example, 'é' (U+00E9) is the bytes
                            // 0xC3 0xA9, so it produces two triplets.
                            utf8.writeUtf8CodePoint(cp)
                            while (!utf8.exhausted()) {
                                val b: Int = (utf8.readByte().toInt() and 0xff)
                                out.writeByte('%'.code)
                                val hex = UrlEncoding.HEX_DIGITS
                                out.writeByte(hex[(b shr 4) and 0xf].code)
                                out.writeByte(hex[b and 0xf].code)
                            }
                        } else {
                            out.writeUtf8CodePoint(cp)
                        }
                        // charCount advances by 2 for a supplementary code point, so surrogate
                        // pairs are never split.
                        i += Character.charCount(cp)
                    }
                    return out.readUtf8()
                }
                i += Character.charCount(codePoint)
            }
            return input.substring(start, end)
        }

        /**
         * Returns null if p is null, if any of the weekly, monthly or yearly products is missing,
         * or if the core bundle cannot be built. The default locale is read once and used for
         * every price shown.
         */
        @JvmStatic
        fun buildOffers(p: PurchaseManager?): PaywallOffers? {
            val locale: Locale = Locale.getDefault()
            if (p == null) return null
            val weeklyDetails: ProductDetails = p.getProductDetails(PaywallConfig.weeklyProductId) ?: return null
            val monthlyDetails: ProductDetails =
                p.getProductDetails(PaywallConfig.monthlyProductId) ?: return null
            val yearlyDetails: ProductDetails =
                p.getProductDetails(PaywallConfig.yearlyProductId) ?: return null

            val limitedTag: String = PaywallConfig.limitedOfferTag

            val weeklyEntries: MutableList<OfferEntry> = OfferParser.parse(weeklyDetails)
            val monthlyEntries: MutableList<OfferEntry> = OfferParser.parse(monthlyDetails)
            val yearlyEntries: MutableList<OfferEntry> = OfferParser.parse(yearlyDetails)

            // A blank configured tag falls back to "limited-offer", so matchTag is never blank.
            val matchTag: String = if (limitedTag.isBlank()) "limited-offer" else limitedTag

            // Billing periods are ISO-8601 durations, so a "Y" anywhere, as in "P1Y", marks a
            // yearly first phase. That phase is excluded from the weekly choice. If no candidate
            // survives the filter and sort, FileHelper.pickDefault chooses from the unfiltered
            // candidates.
            val weeklyCandidates: MutableList<OfferEntry> =
                FileHelper.filterByPlan(weeklyEntries, matchTag)
            // Available offers whose first phase is not billed yearly
            var lockedWeekly: OfferEntry? = weeklyCandidates
                .filter {
                    if (!it.isAvailable()) return@filter false
                    val period: String? = it.firstPhase()?.billingPeriod
                    !(period != null && period.contains("Y", true))
                }
                .sortedWith(SelectorComparator(OfferSelector(14), 4))
                .firstOrNull()
            if (lockedWeekly == null) {
                lockedWeekly = FileHelper.pickDefault(weeklyCandidates)
            }

            // Any missing entry or first phase ends this block with null, and that makes
            // buildOffers return null.
            val core: PlanBundle? = run {
                val wEntry: OfferEntry = lockedWeekly ?: return@run null
                val mEntry: OfferEntry =
                    FileHelper.pickDefault(FileHelper.filterByPlan(monthlyEntries, matchTag)) ?: return@run null
                val yEntry: OfferEntry =
                    FileHelper.pickDefault(FileHelper.filterByPlan(yearlyEntries, matchTag)) ?: return@run null

                val weeklyPhase = wEntry.firstPhase() ?: return@run null
                val monthlyPhase = mEntry.firstPhase() ?: return@run null
                val yearlyPhase = yEntry.firstPhase() ?: return@run null

                val wCur: String = weeklyPhase.currencyCode
                val mCur: String = monthlyPhase.currencyCode
                val yMicros: Long = yearlyPhase.priceMicros
                val yCur: String = yearlyPhase.currencyCode

                val commonWeekly: PlanCore = toPlanCore(wEntry, weeklyPhase, locale)
                val commonMonthly: PlanCore = toPlanCore(mEntry, monthlyPhase, locale)
                val commonYearly: PlanCore = toPlanCore(yEntry, yearlyPhase, locale)

                // Savings against the yearly plan are only computed when the two currencies match;
                // otherwise the percentage stays null.
                val weeklySameCur: Boolean = wCur == yCur
                val monthlySameCur: Boolean = mCur == yCur

                // Yearly micros become a decimal with scale 6, are divided by 52 and rounded up to
                // the currency's fraction digits. For example, 49,990,000 micros is 49.99, and
                // 49.99 / 52 = 0.9613, which rounds up to 0.97. coerceAtLeast guards against the
                // -1 that Currency returns for pseudo-currencies.
                val perWeek: String? = run {
                    val c: Currency = PriceFormatter.currencyOf(yCur) ?: return@run null
                    if (yMicros <= 0) return@run null
                    val raw: java.math.BigDecimal = java.math.BigDecimal.valueOf(yMicros, 6)
                        .divide(
                            java.math.BigDecimal(52),
                            c.getDefaultFractionDigits().coerceAtLeast(0),
                            java.math.RoundingMode.CEILING
                        )
                    PriceFormatter.formatPrice(raw, c, locale)
                }
                // Same computation with 12: 49.99 / 12 = 4.1658, which rounds up to 4.17.
                val perMonth: String? = run {
                    val c: Currency = PriceFormatter.currencyOf(yCur) ?: return@run null
                    if (yMicros <= 0) return@run null
                    val raw: java.math.BigDecimal = java.math.BigDecimal.valueOf(yMicros, 6)
                        .divide(
                            java.math.BigDecimal(12),
                            c.getDefaultFractionDigits().coerceAtLeast(0),
                            java.math.RoundingMode.CEILING
                        )
                    PriceFormatter.formatPrice(raw, c, locale)
                }

                val savePct: Int? = if (weeklySameCur) {
                    PriceFormatter.savingsPercentOf(52, yMicros, weeklyPhase.priceMicros)
                } else null

                val saveVsMonthlyPct: Int? = if (monthlySameCur) {
                    PriceFormatter.savingsPercentOf(12, yMicros, monthlyPhase.priceMicros)
                } else null

                // A formatted zero in the weekly currency, or the literal "0" when the currency is
                // unknown or formatting yields null.
                val zeroAmt: String = run {
                    val c: Currency? = PriceFormatter.currencyOf(wCur)
                    (if (c == null) null
                    else PriceFormatter.formatPrice(java.math.BigDecimal.ZERO, c, locale)) ?: "0"
                }

                // --- limited offer candidates
                val limitedOffer: LimitedOffer? = run {
                    // Candidates come from all monthly entries carrying matchTag, not only from
                    // the base-plan-filtered list used above.
                    val candidates = mutableListOf<CandidateOffer>()
                    if (matchTag.isBlank()) null else {
                        for (e in monthlyEntries) {
                            if (!e.offerTags.contains(matchTag)) continue
                            val opts = e.offerId ?: continue
                            val bp = if (opts.isBlank()) null else opts
                            val bpId = bp ?: continue
                            val def = e.firstPhase() ?: continue
                            // Qualifies only entries with exactly two phases whose first phase is
                            // finite, paid, repeats at least once, shares currency and period with
                            // firstPhase(), and is cheaper than it.
                            if (e.phases.size != 2) continue

                            val free = e.phases[0]
                            if (free.isInfinite) continue
                            if (free.priceMicros <= 0) continue
                            if (free.cycleCount < 1) continue
                            if (free.currencyCode != def.currencyCode || free.billingPeriod != def.billingPeriod) continue
                            if (free.priceMicros < def.priceMicros) {
                                // Billing period such as "P1Y2M3W4D", counted in months with days rounded up
                                val period: String = free.billingPeriod.uppercase(Locale.ROOT).removePrefix("P")
                                val months: Int = firstGroupInt(period, "(\\d+)M")
                                val years: Int = firstGroupInt(period, "(\\d+)Y")
                                val days: Int = firstGroupInt(period, "(\\d+)D")
                                val weeks: Int = firstGroupInt(period, "(\\d+)W")
                                // Weeks and days are rounded up into 30-day months, then
                                // multiplied by cycles. For example, "P2W" over 2 cycles gives (14
                                // + 29) / 30 = 1, times 2 = 2, and "P1M" over 3 cycles gives 3.
                                val totalDays =
                                    ((weeks * 7 + days + 29) / 30 + (years * 12 + months)) * free.cycleCount
                                candidates.add(
                                    CandidateOffer(
                                        offerId = bpId,
                                        basePlanId = e.basePlanId,
                                        priceMicros = free.priceMicros,
                                        formattedPrice = free.formattedPrice,
                                        cycles = free.cycleCount,
                                        days = totalDays,
                                        currency = free.currencyCode
                                    )
                                )
                            }
                        }

                        // Among candidates with a positive duration, the one with the
                        // lexicographically smallest offer id wins. Equal ids keep the earlier
                        // entry.
                        val chosen = candidates.filter { it.days > 0 }.minByOrNull { it.offerId }

                        if (chosen == null) null
                        else {
                            val ccy = chosen.currency
                            val basePrice = chosen.priceMicros

                            val monthlyAmtMicros = monthlyPhase.priceMicros
                            if (ccy != mCur) {
                                null
                            } else {
                                // These return@run labels exit only the innermost run, so a failed
                                // formatting sets limitedOffer to null while the bundle is still
                                // built.
                                val savePct = PriceFormatter.savingsVsMonthly(monthlyAmtMicros, basePrice)
                                    ?: return@run null
                                val originalAmt = PriceFormatter.formatAmount(
                                    monthlyAmtMicros,
                                    mCur,
                                    locale
                                ) ?: return@run null
                                val offerAmt =
                                    PriceFormatter.formatAmount(basePrice, ccy, locale) ?: return@run null
                                // No offer is shown when the intro and regular prices format to
                                // the same text.
                                if (originalAmt == offerAmt) null else {
                                    LimitedOffer(
                                        introPrice = offerAmt,
                                        introCycles = chosen.cycles,
                                        introMonths = chosen.days,
                                        discountPercent = savePct,
                                        regularPrice = originalAmt
                                    )
                                }
                            }
                        }
                    }
                }

                PlanBundle(
                    weekly = commonWeekly,
                    monthly = commonMonthly,
                    yearly = commonYearly,
                    perWeekPrice = perWeek,
                    perMonthPrice = perMonth,
                    savingsPercent = savePct,
                    savingsVsMonthlyPercent = saveVsMonthlyPct,
                    zeroPrice = zeroAmt,
                    limitedOffer = limitedOffer
                )
            }

            // Attaches each product's details to its plan, and copies the derived prices and
            // savings through unchanged.
            return core?.let {
                val weeklySku = it.weekly.withProductDetails(weeklyDetails)
                val monthlySku = it.monthly.withProductDetails(monthlyDetails)
                val yearlySku = it.yearly.withProductDetails(yearlyDetails)
                PaywallOffers(
                    weekly = weeklySku,
                    monthly = monthlySku,
                    yearly = yearlySku,
                    perWeekPrice = it.perWeekPrice,
                    perMonthPrice = it.perMonthPrice,
                    savingsPercent = it.savingsPercent,
                    savingsVsMonthlyPercent = it.savingsVsMonthlyPercent,
                    zeroPrice = it.zeroPrice,
                    limitedOffer = it.limitedOffer
                )
            }
        }

        /**
         * Parses the first capture of the first match anywhere in the string. For example, "1Y2M"
         * with "(\\d+)M" gives 2. An absent match, or digits too large for Int, gives 0.
         */
        private fun firstGroupInt(pattern: String, regex: String): Int {
            val m = Pattern.compile(regex).matcher(pattern)
            return if (m.find(0)) m.group(1)?.toIntOrNull() ?: 0 else 0
        }

        @JvmStatic
        fun isEncodedTripletAt(i: Int, limit: Int, input: String): Boolean {
            // i + 2 < limit keeps both hex digits inside the range. For example, "%2F" with i = 0
            // and limit 3 passes, while "%2" fails. parseHexDigit returns -1 for anything that is
            // not a hex digit.
            return i + 2 < limit && input[i] == '%' && input[i + 1].parseHexDigit() != -1 && input[
                i + 2
            ].parseHexDigit() != -1
        }

        @JvmStatic
        fun decodePercent(pos: Int, limit: Int, flags: Int, input: String): String {
            var start = pos
            if ((flags and 1) != 0) {
                start = 0
            }
            var end = limit
            if ((flags and 2) != 0) {
                end = input.length
            }
            val plusToSpace: Boolean = (flags and 4) == 0
            var i = start
            while (i < end) {
                val c = input[i]
                if (c == '%' || (c == '+' && plusToSpace)) {
                    val out = okio.Buffer()
                    out.writeUtf8(input, start, i)
                    while (i < end) {
                        val cp = input.codePointAt(i)
                        if (cp == '%'.code && i + 2 < end) {
                            val h1 = input[i + 1].parseHexDigit()
                            val h2 = input[i + 2].parseHexDigit()
                            if (h1 != -1 && h2 != -1) {
                                out.writeByte((h1 shl 4) + h2)
                                // Together with the charCount step, this moves past the whole
                                // three-character triplet.
                                i += 2 // skip the two hex chars
                                i += Character.charCount(cp)
                                continue
                            }
                        } else if (cp == '+'.code && plusToSpace) {
                            out.writeByte(' '.code)
                            i += Character.charCount(cp)
                            continue
                        }
                        out.writeUtf8CodePoint(cp)
                        i += Character.charCount(cp)
                    }
                    return out.readUtf8()
                }
                i++
            }
            return input.substring(start, end)
        }

        /**
         * Prefers a locally formatted price and falls back to the store's own formatted string.
         * trialDays gets the offer count only when the entry is available and the count is
         * positive; otherwise it is null.
         */
        @JvmStatic
        fun toPlanCore(h: OfferEntry, i: PricingPhase, locale: Locale): PlanCore {
            val bp = h.basePlanId
            val formatted = PriceFormatter.formatAmount(i.priceMicros, i.currencyCode, locale) ?: i.formattedPrice
            val introCount: Int? = h.offerCount().takeIf { h.isAvailable() && it > 0 }
            return PlanCore(
                offerToken = h.offerToken,
                formattedPrice = formatted,
                priceMicros = i.priceMicros,
                currencyCode = i.currencyCode,
                trialDays = introCount
            )
        }

        // --- Parsing helpers ---
        @JvmStatic
        fun parseQuery(encodedQuery: String): ArrayList<String?> {
            // Builds a flat list that alternates names and values, with null for a name that has
            // no '='. For example, "a=1&b" gives [a, 1, b, null]. An empty query gives ["", null],
            // and a trailing '&' adds a final ["", null] pair, because the loop runs while pos <=
            // length.
            val result = ArrayList<String?>()
            var pos = 0
            while (pos <= encodedQuery.length) {
                var ampersandOffset = encodedQuery.indexOf('&', pos)
                if (ampersandOffset == -1) ampersandOffset = encodedQuery.length
                val equalsOffset = encodedQuery.indexOf('=', pos)
                if (equalsOffset == -1 || equalsOffset > ampersandOffset) {
                    result.add(encodedQuery.substring(pos, ampersandOffset))
                    result.add(null)
                } else {
                    result.add(encodedQuery.substring(pos, equalsOffset))
                    result.add(encodedQuery.substring(equalsOffset + 1, ampersandOffset))
                }
                pos = ampersandOffset + 1
            }
            return result
        }

        @JvmStatic
        fun writeQuery(builder: StringBuilder, list: List<String?>) {
            var i = 0
            val size = list.size
            while (i < size) {
                val name = list[i]
                val value = list[i + 1]
                if (i > 0) builder.append('&')
                builder.append(name)
                if (value != null) {
                    builder.append('=')
                    builder.append(value)
                }
                i += 2
            }
        }

        @JvmStatic
        fun describeElement(element: StackTraceElement): String {
            val builder = StringBuilder()
            builder.append(element.className)
            builder.append(".")
            builder.append(element.methodName)

            if (element.isNativeMethod) {
                builder.append("(Native Method)")
            } else if (element.fileName != null && element.fileName.isNotEmpty()) {
                builder.append("(")
                builder.append(element.fileName)
                if (element.lineNumber >= 0) {
                    builder.append(":")
                    builder.append(element.lineNumber)
                }
                builder.append(")")
            } else {
                builder.append("(Unknown Source)")
            }
            return builder.toString()
        }
    }
}
