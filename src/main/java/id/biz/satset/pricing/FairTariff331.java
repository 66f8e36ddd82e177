/*
 * Prices delivery orders for four services (ride, express, food, jastip). It normalizes a
 * free-text service name and takes the tariff rule either from a runtime settings object read by
 * reflection or from built-in defaults. The net tariff is then grossed up into a customer fare.
 * apply checks an order's stored fare and subtotals against a fresh calculation, splits driver and
 * merchant commissions, and writes everything back. totalOrder later recomputes the payable sum
 * from those stored fields.
 */
package id.biz.satset.pricing;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.json.JSONObject;

public final class FairTariff331{
  /**
   * Used as pricingPolicyVersion when no runtime settings exist, and one of the versions for which
   * totalOrder subtracts the discount.
   */
  public static final String VERSION="2026-11-02-driver8-discount500-v9";
  private static final ThreadLocal<String> context=new ThreadLocal<>();
  /**
   * Keyword groups are tried in a fixed order, so text matching several takes the first (e.g.
   * "food express" becomes food). Null, empty or unmatched text throws.
   */
  public static String service(String value){String v=(value==null?"":value).toLowerCase(Locale.ROOT).trim(); if(v.matches(".*(jastip|jadtim|titip).*"))return "jastip"; if(v.matches(".*(food|makan).*"))return "food"; if(v.matches(".*(express|paket|kirim|barang|kurir).*"))return "express"; if(v.matches(".*(ride|bike|ojek|motor|penumpang).*"))return "ride"; throw new IllegalArgumentException("Layanan tidak dikenal.");}
  /**
   * A missing runtime class or any reflection failure yields null, meaning "use defaults". Only a
   * present settings object whose tariffSchema is not 9 is rejected, and that exception is passed
   * through.
   */
  public static JSONObject settings(){try{Field store=Class.forName("id.biz.satset.control.OperationalRuntime").getDeclaredField("settings"); store.setAccessible(true); JSONObject data=(JSONObject)store.get(null); if(data!=null&&data.optInt("tariffSchema")!=9)throw new IllegalArgumentException("Perbarui Worker tarif v9 dan muat ulang aplikasi."); return data;}catch(ClassNotFoundException e){return null;}catch(IllegalArgumentException e){throw e;}catch(Exception e){return null;}}
  /**
   * With settings present, the service must be enabled and its tariff must show 8% commission, a
   * 1500 fee and a net basis. The defaults are: ride includes 4 km, others 3; base 8500 express,
   * 7500 food, 8000 otherwise; per extra km 2200 for ride and food, 2500 otherwise; jastip alone
   * adds 3500.
   */
  public static JSONObject rule(String serviceValue){String name=service(serviceValue); try{JSONObject data=settings(); if(data!=null){if(!data.getJSONObject("services").optBoolean(name))throw new IllegalArgumentException("Layanan dinonaktifkan."); JSONObject out=data.getJSONObject("tariffs").getJSONObject(name); if(out.optInt("commissionPercent")!=8||out.optInt("customerServiceFee")!=1500||!"net".equals(out.optString("basis")))throw new IllegalArgumentException("Pengaturan tarif belum sesuai v9."); return out;} return new JSONObject().put("includedKm",name.equals("ride")?4:3).put("base",name.equals("express")?8500:name.equals("food")?7500:8000).put("extraPerKm",name.equals("ride")||name.equals("food")?2200:2500).put("jastipFeeNet",name.equals("jastip")?3500:0).put("commissionPercent",8).put("customerServiceFee",1500).put("basis","net");}catch(IllegalArgumentException e){throw e;}catch(Exception e){throw new IllegalArgumentException("Tarif belum tersedia.",e);}}
  // The net amount is grossed up so that it remains after the 8% driver commission.
  public static int fare(double distanceKm,String serviceValue){String name=service(serviceValue); context.set(name); if(Double.isNaN(distanceKm)||Double.isInfinite(distanceKm)||distanceKm<0||distanceKm>1000)throw new IllegalArgumentException("Jarak tidak valid."); try{JSONObject r=rule(name); JSONObject s=settings(); if(s!=null&&distanceKm>s.getJSONObject("delivery").optInt("maxDistanceKm",1000))throw new IllegalArgumentException("Jarak di luar batas layanan."); long extra=(long)Math.ceil(Math.max(0,distanceKm-r.getDouble("includedKm"))*r.getLong("extraPerKm")-1e-8); long fare=(long)Math.floor(((r.getLong("base")+r.optLong("jastipFeeNet")+extra)*100.0-50.0)/92.0)+1L; if(fare<=Integer.MAX_VALUE)return (int)fare; throw new IllegalArgumentException("Total terlalu besar.");}catch(IllegalArgumentException e){throw e;}catch(Exception e){throw new IllegalArgumentException("Tarif belum tersedia.",e);}}
  /**
   * baseNet is the fare at zero km. A ride's net 8000 gives floor((800000-50)/92)+1 = 8696, and
   * 8696 minus its rounded 8% (696) is 8000 again. In fare, the -1e-8 stops an exact per-km
   * product rounding up a unit. discount clamps to 0..500.
   */
  public static int baseNet(String service){return fare(0,service);} public static int percent(String service){service(service);return 8;} public static int fee(){return 1500;} public static int feeFor(String service){service(service);return 1500;} public static int discount(int total){return Math.min(500,Math.max(0,total));} public static int total(int fare){return Math.addExact(fare,1500);}
  /**
   * Absent keys and JSON null return the fallback, so lookups can chain (originalFare, then fare,
   * then 0). A present value must be a non-negative whole number up to Integer.MAX_VALUE; 1500.5
   * or a numeric string throws.
   */
  public static long money(JSONObject source,String key,long fallback){Object value=source.opt(key); if(value==null||JSONObject.NULL.equals(value))return fallback; if(!(value instanceof Number))throw new IllegalArgumentException("Biaya harus angka: "+key); double d=((Number)value).doubleValue(); if(Double.isNaN(d)||Double.isInfinite(d)||d<0||d!=Math.floor(d)||d>2147483647d)throw new IllegalArgumentException("Biaya tidak valid: "+key); return(long)d;}
  /**
   * The stored originalFare or fare must equal the fresh fare, so a changed tariff forces a
   * re-quote. foodTotal and cartTotal must agree when both exist, and only food or jastip may
   * carry a subtotal. A merchant id (the strings null and undefined ignored) is allowed only on
   * food, which pays the merchant 15%. The +1000 is the 1500 fee less the 500 discount. Example: a
   * 5 km ride gives net 10200, fare 11087, driver commission 887, total 12087.
   */
  public static void apply(JSONObject order){if(order==null)throw new IllegalArgumentException("Pesanan tidak valid."); if(order.has("pricingPolicyVersion"))return; try{try{Class.forName("id.biz.satset.delivery.PromoChoice240").getMethod("ensurePricingReady").invoke(null);}catch(ClassNotFoundException|NoSuchMethodException ignored){}catch(InvocationTargetException e){throw new IllegalArgumentException("Pengaturan tarif belum segar. Muat ulang rute.",e);} String svc=service(order.optString("service",order.optString("serviceType"))); Object distance=order.opt("distance"); if(!(distance instanceof Number))throw new IllegalArgumentException("Jarak belum tersedia."); double km=((Number)distance).doubleValue(); int fare=fare(km,svc); int driverCommission=(int)Math.round(fare*.08); long original=money(order,"originalFare",money(order,"fare",0)); if(original!=fare)throw new IllegalArgumentException("Tarif berubah. Hitung ulang rute."); long foodTotal=money(order,"foodTotal",money(order,"cartTotal",0)); long additional=money(order,"additionalCost",0); if(order.has("foodTotal")&&order.has("cartTotal")&&money(order,"cartTotal",0)!=foodTotal)throw new IllegalArgumentException("Subtotal berbeda."); boolean food=svc.equals("food"); if(!food&&!svc.equals("jastip")&&foodTotal>0)throw new IllegalArgumentException("Subtotal tidak sesuai layanan."); String merchant=order.optString("merchantUid",order.optString("merchantId","")).trim(); boolean merchantOrder=!merchant.isEmpty()&&!merchant.equals("null")&&!merchant.equals("undefined"); if(merchantOrder&&!food)throw new IllegalArgumentException("Merchant hanya Food."); int commissionPercent=merchantOrder&&food?15:0; long merchantCommission=Math.round(foodTotal*commissionPercent/100.0); long merchantIncome=food?foodTotal-merchantCommission:0; long total=fare+foodTotal+additional+1000; if(total>Integer.MAX_VALUE)throw new IllegalArgumentException("Total terlalu besar."); JSONObject cfg=settings(); String version=cfg==null?VERSION:cfg.getString("pricingVersion"); JSONObject detail=new JSONObject().put("policyVersion",version).put("service",svc).put("distanceKm",km).put("deliveryFare",fare).put("driverCommissionPercent",8).put("driverCommission",driverCommission).put("driverIncome",fare-driverCommission).put("merchantCommissionPercent",commissionPercent).put("merchantCommission",merchantCommission).put("merchantIncome",merchantIncome).put("customerServiceFee",1500).put("customerTotal",total).put("discount",500); detail.put("jastipFeeNet",rule(svc).optInt("jastipFeeNet")); order.put("fare",fare).put("originalFare",fare).put("driverCommissionPercent",8).put("driverCommission",driverCommission).put("driverIncome",fare-driverCommission).put("merchantCommissionPercent",commissionPercent).put("merchantCommission",merchantCommission).put("merchantIncome",merchantIncome).put("serviceFee",1500).put("customerServiceFee",1500).put("customerTotal",total).put("cashToCollect",total).put("discount",500).put("pricingPolicyVersion",version).put("pricing",detail); order.remove("voucher");}catch(IllegalArgumentException e){throw e;}catch(Exception e){throw new IllegalArgumentException("Perhitungan tarif belum tersedia.",e);}}
  /**
   * An unrecognized service still throws from service rather than returning false.
   */
  public static boolean applyShopping(JSONObject order){if(order==null)return false; if(!service(order.optString("service",order.optString("serviceType"))).equals("food"))return false; apply(order); return true;}
  /**
   * Adds subtotal, fare, additionalCost and serviceFee with overflow checks. The discount is
   * subtracted only for the listed versions, so an order that apply priced under VERSION returns
   * to customerTotal: 20000 + 11087 + 1500 - 500 = 32087.
   */
  public static long totalOrder(JSONObject order){long total=Math.addExact(Math.addExact(order.optLong("foodTotal",order.optLong("cartTotal")),order.optLong("fare")),Math.addExact(order.optLong("additionalCost"),order.optLong("serviceFee"))); String version=order.optString("pricingPolicyVersion"); if(version.equals(VERSION)||version.startsWith("admin-control-v1-")||version.matches("2026-10-(29-fair-five-services-v8|13-three-services-v7|12-service-fee-v6|08-operational-v5|08-net-v4|07-fees-v3)"))total=Math.subtractExact(total,order.optLong("discount")); return total;}
}
