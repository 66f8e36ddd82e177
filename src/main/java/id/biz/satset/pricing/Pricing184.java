/*
 * Keeps an older pricing entry point whose public methods all forward to FairTariff331, so callers
 * share one tariff calculation. Its VERSION string is one of the older versions for which
 * totalOrder still subtracts the discount.
 */
package id.biz.satset.pricing;

import org.json.JSONObject;

public final class Pricing184 {
  public static final String VERSION = "2026-10-08-operational-v5";
  /**
   * The private constructor blocks instantiation; every member is static.
   */
  private Pricing184() { }

  /**
   * Missing or JSON null values give def. Anything else must be a finite, non-negative whole
   * number up to Integer.MAX_VALUE.
   */
  private static long money(JSONObject o, String k, long def) {
    Object v = o.opt(k); if (v == null || v == JSONObject.NULL) return def;
    if (!(v instanceof Number)) throw new IllegalArgumentException("Nilai biaya tidak valid: " + k);
    double d = ((Number) v).doubleValue();
    if (!Double.isFinite(d) || d < 0 || d != Math.floor(d) || d > Integer.MAX_VALUE)
      throw new IllegalArgumentException("Nilai biaya tidak valid: " + k);
    return (long) d;
  }

  /**
   * True when merchantUid or merchantId holds non-blank text other than "null" in any letter case.
   */
  private static boolean merchant(JSONObject order) {
    for (String key : new String[] { "merchantUid", "merchantId" }) {
      String value = order.optString(key, "").trim();
      if (!value.isEmpty() && !value.equalsIgnoreCase("null")) return true;
    }
    return false;
  }

  public static void apply(JSONObject order) throws Exception { FairTariff331.apply(order); }

  public static long total(JSONObject order) { return FairTariff331.totalOrder(order); }

  public static int fare(double km, String service) { return FairTariff331.fare(km, service); }
  public static int baseNet(String service) { return FairTariff331.baseNet(service); }
  public static int percent(String service) { return FairTariff331.percent(service); }
  public static String service(String raw) { return FairTariff331.service(raw); }
}
