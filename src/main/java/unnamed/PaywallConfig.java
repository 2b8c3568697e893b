/*
 * Holds paywall settings in volatile static fields that start at the same values defaults()
 * reports. updateConfig reads each remote key and validates it. An empty or out-of-range version,
 * offer tag, day count or delay keeps the earlier value, while an invalid product id falls back to
 * its default. After the update, the three product ids are pushed to the PurchaseManager in the
 * weak listener, if it is still reachable.
 */
package unnamed;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.text.Regex;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class PaywallConfig implements AdsConfigProvider {
    public static final PaywallConfig INSTANCE = new PaywallConfig();

    public static volatile String paywallVersion = "v1";

    public static volatile boolean afterOnboarding;

    public static volatile String weeklyProductId = "subs.remove_ads_weekly";

    public static volatile String monthlyProductId = "subs.remove_ads_monthly";

    public static volatile String yearlyProductId = "subs.remove_ads_yearly";

    public static volatile String limitedOfferTag = "limited-offer";

    public static volatile int limitedOfferDays = 3;

    public static volatile int closeDelaySecs = 3;

    /**
     * Holds a PurchaseManager; if it is null or has been collected, updateConfig skips the
     * product-id push.
     */
    public static WeakReference listener;
    /**
     * Requires "subs." and then remove_ads or premium, followed only by lowercase letters, digits,
     * dots or underscores; for example, "subs.premium_yearly" matches and "subs.Premium" does not.
     */
    public static final Regex productIdPattern = new Regex("^subs[.](remove_ads|premium)[a-z0-9._]*$");

    /**
     * str is the raw remote value, str2 is the default and str3 is the key name used in the log. A
     * null or blank value returns the default silently; a value that does not match the pattern is
     * logged and also returns the default.
     */
    public static String sanitizeOrDefault(String str, String str2, String str3) {
        String str4;
        String trimmed;
        if (str != null && (trimmed = NullSafeText.trim(str).toString()) != null) {
            str4 = trimmed;
        } else {
            str4 = "";
        }
        if (str4.length() == 0) {
            return str2;
        }
        if (productIdPattern.matches(str4)) {
            return str4;
        }
        try {
            Log.e(DebugLog.TAG, "PaywallConfig: invalid " + str3 + " '" + str4 + "', using default " + str2);
            return str2;
        } catch (Throwable th) {
            return str2;
        }
    }

    @Override // unnamed.AdsConfigProvider
    public final Map defaults() {
        // The numeric defaults are longs, matching the getLong reads in updateConfig.
        return MapsKt.mapOf(TuplesKt.to("paywall_version", "v1"), TuplesKt.to("paywall_after_onboarding", Boolean.FALSE), TuplesKt.to("paywall_weekly_product_id", "subs.remove_ads_weekly"), TuplesKt.to("paywall_monthly_product_id", "subs.remove_ads_monthly"), TuplesKt.to("paywall_yearly_product_id", "subs.remove_ads_yearly"), TuplesKt.to("paywall_limited_offer_tag", "limited-offer"), TuplesKt.to("paywall_limited_offer_days", 3L), TuplesKt.to("paywall_close_delay_secs", 3L));
    }

    @Override // unnamed.AdsConfigProvider
    public final void updateConfig(boolean force) {
        // A blank remote version is turned into null, so the current paywallVersion is kept.
        String str2 = NullSafeText.trim(RemoteConfig.getString("paywall_version")).toString();
        Number number = null;
        if (str2.length() <= 0) {
            str2 = null;
        }
        if (str2 != null) {
            paywallVersion = str2;
        }
        // Unlike the other settings, this boolean is overwritten on every update with no
        // validation.
        afterOnboarding = RemoteConfig.getBoolean("paywall_after_onboarding");
        weeklyProductId = sanitizeOrDefault(RemoteConfig.getString("paywall_weekly_product_id"), "subs.remove_ads_weekly", "paywall_weekly_product_id");
        monthlyProductId = sanitizeOrDefault(RemoteConfig.getString("paywall_monthly_product_id"), "subs.remove_ads_monthly", "paywall_monthly_product_id");
        yearlyProductId = sanitizeOrDefault(RemoteConfig.getString("paywall_yearly_product_id"), "subs.remove_ads_yearly", "paywall_yearly_product_id");
        String str4 = NullSafeText.trim(RemoteConfig.getString("paywall_limited_offer_tag")).toString();
        if (str4.length() <= 0) {
            str4 = null;
        }
        if (str4 != null) {
            limitedOfferTag = str4;
        }
        long e = RemoteConfig.getLong("paywall_limited_offer_days");
        Number valueOf = e;
        // only 1..365 days are accepted
        if (1L > e || e >= 366L) {
            valueOf = null;
        }
        if (valueOf != null) {
            limitedOfferDays = (int) valueOf.longValue();
        }
        long e2 = RemoteConfig.getLong("paywall_close_delay_secs");
        Number valueOf2 = e2;
        // only 0..60 seconds are accepted
        if (0L <= e2 && e2 < 61L) {
            number = valueOf2;
        }
        if (number != null) {
            closeDelaySecs = (int) number.longValue();
        }
        WeakReference weakReference = listener;
        if (weakReference != null) {
            PurchaseManager purchaseManager = (PurchaseManager) weakReference.get();
            if (purchaseManager != null) {
                // The ids are passed in the order weekly, monthly, yearly, after all fields above
                // are updated.
                purchaseManager.setProductIds(CollectionsKt.listOf(new String[]{weeklyProductId, monthlyProductId, yearlyProductId}));
            }
        }
    }
}
