/*
 * Turns an order's payment method into a display label. fromOrder takes the first non-blank string
 * among paymentMethod, payment, a "payment.method" key, then nested payment.method, and passes it
 * to label; otherwise it returns the placeholder.
 */
package id.biz.satset.merchant;

import org.json.JSONObject;

public final class PaymentLabels{
 public static String fromOrder(JSONObject o){
   if(o==null)return"Belum tercatat";
   // "payment.method" is one literal key; org.json does no path lookup.
   Object[] values={o.opt("paymentMethod"),o.opt("payment"),o.opt("payment.method")};
   for(Object v:values) if(v instanceof String&&!((String)v).trim().isEmpty())return label((String)v);
   JSONObject p=o.optJSONObject("payment");
   if(p!=null&&p.opt("method") instanceof String&&!p.optString("method").trim().isEmpty())
     return label(p.optString("method"));
   return"Belum tercatat";
 }
 public static String label(String value){
   if(value==null)return"";
   String v=value.trim();
   // Matches e.g. "qris" or "QRIS_manual"; unmatched values return untrimmed.
   if(v.matches("(?i)QRIS(?:[ _-]+MANUAL)?"))return"QRIS Manual";
   if(v.equalsIgnoreCase("cash")||v.equalsIgnoreCase("cod")||v.equalsIgnoreCase("tunai"))return"Tunai";
   return value;
 }
}
