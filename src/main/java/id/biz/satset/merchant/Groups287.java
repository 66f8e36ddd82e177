/*
 * Manages reusable option groups for a merchant and copies a group's options onto menu records.
 * Requests enter through handle, which runs the save, delete, assign and detach ops. Any other op
 * goes to enrich, which may rewrite a productSave request. Group and menu records are read and
 * written by path through SessionFix with the caller's uid. Writes are guarded by revision checks:
 * the caller sends the updatedAt it last saw, and a mismatch throws an exception whose message
 * error wraps into a JSON reply.
 */
package id.biz.satset.merchant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Groups287 {
public static final String KIND = "variationGroup287";

/**
 * Ids are limited to 1–160 letters, digits, underscores or hyphens, so they cannot add a path
 * separator to the paths built below.
 */
static void id(String id) throws Exception{ if(!id.matches("[A-Za-z0-9_-]{1,160}")) throw new Exception("ID tidak valid."); }
static String gp(String merchant,String id) throws Exception{
 // Group ids also need the VG- prefix; e.g. merchant M1 and id VG-a give
 // /merchantCategories/M1/VG-a.
 id(merchant); id(id); if(!id.startsWith("VG-")) throw new Exception("ID grup tidak valid."); return "/merchantCategories/"+merchant+"/"+id; }
static String mp(String merchant,String id) throws Exception{ id(merchant); id(id); return "/merchantMenus/"+merchant+"/"+id; }

/**
 * Builds a fresh group from input, so fields other than title, required and the option fields are
 * dropped, and kind and deleted=false are added.
 */
public static JSONObject validate(JSONObject input) throws Exception{
 String title=input.getString("title").trim(); JSONArray raw=input.getJSONArray("options");
 if(title.length()<2||title.length()>60||raw.length()==0||raw.length()>200) throw new Exception("Isi judul 2–60 karakter dan 1–200 pilihan variasi.");
 HashSet<String> names=new HashSet<>(), ids=new HashSet<>(); JSONArray out=new JSONArray();
 for(int i=0;i<raw.length();i++){
  JSONObject o=raw.getJSONObject(i); String n=o.getString("name").trim(), id=o.getString("id"); id(id); Object po=o.get("price"); if(!(po instanceof Number)) throw new Exception("Harga tidak valid.");
  // The price must be a Number whose long and double values match, so 1500.5 fails while 1500.0
  // passes and is stored as 1500. Names must be unique ignoring case and contain no comma, because
  // projection joins them with ", ".
  long p=((Number)po).longValue(); if(n.isEmpty()||n.length()>60||n.contains(",")||p<0||p>100000000||p!=((Number)po).doubleValue()||!names.add(n.toLowerCase(Locale.ROOT))||!ids.add(id))
   throw new Exception("Periksa nama dan harga pilihan. Nama tidak boleh sama atau memakai koma.");
  out.put(new JSONObject().put("id",id).put("name",n).put("price",p));
 }
 return new JSONObject().put("kind",KIND).put("title",title).put("required",input.getBoolean("required")).put("options",out).put("deleted",false);
}
/**
 * A missing record, a record of another kind or a soft-deleted group all count as unavailable.
 */
static JSONObject group(String merchant,String uid,String id) throws Exception{
 JSONObject g=SessionFix.get(gp(merchant,id),uid); if(g==null||!KIND.equals(g.optString("kind"))||g.optBoolean("deleted"))throw new Exception("Grup variasi tidak tersedia. Muat ulang daftar."); return g;
}
/**
 * A record that does not exist yet counts as revision 0, so creating a group needs
 * expectedRevision 0.
 */
static void revision(JSONObject in,JSONObject current) throws Exception{ if(in.getLong("expectedRevision")!=(current==null?0:current.optLong("updatedAt")))throw new Exception("Grup sudah berubah di perangkat lain. Muat ulang sebelum menyimpan."); }

/**
 * Re-validates the stored group, then builds the fields a menu carries for it: title, required
 * flag, options and a comma-joined names string, with the topping fields cleared.
 */
public static JSONObject projection(JSONObject group,JSONObject menu,String groupId) throws Exception{
 JSONObject g=validate(group); JSONArray source=g.getJSONArray("options"), target=new JSONArray();
 HashMap<String,JSONObject> byId=new HashMap<>(), byName=new HashMap<>();
 // keep existing stock quantities from the menu's current options, matched by id or name
 if(menu!=null)for(String key:new String[]{"variantOptions","toppingOptions"}){
  // toppingOptions is read after variantOptions, so a topping with the same id or name replaces
  // the variant entry in the lookup maps.
  JSONArray current=menu.optJSONArray(key); if(current!=null)for(int i=0;i<current.length();i++){JSONObject o=current.optJSONObject(i); if(o==null)continue; byId.put(o.optString("id"),o); byName.put(o.optString("name").trim().toLowerCase(Locale.ROOT),o);}}
 StringBuilder names=new StringBuilder();
 for(int i=0;i<source.length();i++){
  // An id match wins over a name match; validate already trimmed the name, so lowercasing alone
  // matches the byName key. An option with no match or no stockQuantity gets no quantity.
  JSONObject o=source.getJSONObject(i),c=new JSONObject(o.toString()),stock=byId.get(o.getString("id")); if(stock==null)stock=byName.get(o.getString("name").toLowerCase(Locale.ROOT)); if(stock!=null&&stock.has("stockQuantity")) c.put("stockQuantity",stock.get("stockQuantity")); target.put(c); if(i>0)names.append(", "); names.append(o.getString("name"));
 }
 // variationGroupUpdatedAt is read from the raw group because validate drops updatedAt.
 Features285.validateStocks(target); return new JSONObject().put("variationGroupId",groupId).put("variationGroupUpdatedAt",group.getLong("updatedAt")).put("variationTitle",g.getString("title")).put("variationRequired",g.getBoolean("required")).put("variantOptions",target).put("variants",names.toString()).put("toppingOptions",new JSONArray()).put("toppings","");
}
/**
 * Clears any group link on a menu, using the same keys projection writes.
 */
public static JSONObject empty() throws Exception{ return new JSONObject().put("variationGroupId","").put("variationGroupUpdatedAt",0).put("variationTitle","").put("variationRequired",false).put("variantOptions",new JSONArray()).put("variants","").put("toppingOptions",new JSONArray()).put("toppings",""); }

/**
 * Each source key overwrites the same key in target; target keys absent from source are left as
 * they are.
 */
static void merge(JSONObject target,JSONObject source)throws Exception{ for(Iterator<String> it=source.keys();it.hasNext();){String k=it.next(); target.put(k,source.get(k));} }
/**
 * Only rewrites productSave data that names a variationGroupId. An empty id clears the link;
 * otherwise data's variationGroupUpdatedAt must equal the group's updatedAt, and the projection is
 * built against the stored menu so its stocks carry over. Optional variationStocks287 entries must
 * match the projected options one-to-one, in order and by id. They are removed from data before
 * the merge.
 */
public static void enrich(String merchant,String uid,JSONObject request) throws Exception{
 if(!"productSave".equals(request.optString("op"))) return; JSONObject data=request.getJSONObject("data"); if(!data.has("variationGroupId"))return;
 String id=data.getString("variationGroupId"),menuId=request.optString("id"); JSONObject menu=menuId.isEmpty()?null:SessionFix.get(mp(merchant,menuId),uid), p;
 if(id.isEmpty())p=empty(); else{JSONObject g=group(merchant,uid,id); if(data.getLong("variationGroupUpdatedAt")!=g.getLong("updatedAt"))throw new Exception("Grup variasi berubah. Muat ulang dan pilih kembali."); p=projection(g,menu,id);}
 JSONArray stocks=data.optJSONArray("variationStocks287"); data.remove("variationStocks287");
 if(stocks!=null){JSONArray target=p.getJSONArray("variantOptions"); if(stocks.length()!=target.length())throw new Exception("Stok pilihan tidak lengkap.");
  // An entry without stockQuantity removes any quantity carried over from the menu, and the
  // adjusted list is validated again before merging.
  for(int i=0;i<target.length();i++){JSONObject t=target.getJSONObject(i),s=stocks.getJSONObject(i); if(!t.getString("id").equals(s.getString("id")))throw new Exception("Pilihan stok berubah. Pilih kembali grup."); if(s.has("stockQuantity"))t.put("stockQuantity",s.get("stockQuantity"));else t.remove("stockQuantity");} Features285.validateStocks(target);} merge(data,p);
}

public static boolean handle(String merchant,String uid,JSONObject request)throws Exception{
 String op=request.optString("op"),id=request.optString("id");
 // An empty stored object is treated as absent. updatedAt stays strictly above the previous value,
 // e.g. a stored 5000 with a clock reading 4000 gives 5001, so the revision changes even when the
 // clock is behind. createdAt is kept from the old record.
 if(op.equals("variationGroupSave287")){String path=gp(merchant,id);JSONObject old=SessionFix.get(path,uid); if(old!=null&&old.length()==0)old=null; if(old!=null&&!KIND.equals(old.optString("kind")))throw new Exception("ID grup sudah dipakai."); revision(request,old); JSONObject g=validate(request.getJSONObject("data"));g.put("updatedAt",Math.max(System.currentTimeMillis(),(old==null?0:old.optLong("updatedAt"))+1)).put("createdAt",old==null?System.currentTimeMillis():old.optLong("createdAt"));SessionFix.put(path,uid,g);return true;}
 // Delete refuses while any non-deleted menu still references the group, then only patches deleted
 // and a new updatedAt onto the record.
 if(op.equals("variationGroupDelete287")){revision(request,group(merchant,uid,id));JSONObject menus=SessionFix.get("/merchantMenus/"+merchant,uid);if(menus!=null)for(Iterator<String>it=menus.keys();it.hasNext();){JSONObject m=menus.optJSONObject(it.next());if(m!=null&&!m.optBoolean("deleted")&&id.equals(m.optString("variationGroupId")))throw new Exception("Grup masih dipakai menu. Lepaskan pilihan variasi pada menu terlebih dahulu.");}SessionFix.patch(gp(merchant,id),uid,new JSONObject().put("deleted",true).put("updatedAt",System.currentTimeMillis()));return true;}
 // Assign checks expectedRevision against the group, then patches the menu with the projection,
 // keeping the stocks of matching options.
 if(op.equals("variationGroupAssign287")){String path=mp(merchant,id);JSONObject menu=SessionFix.get(path,uid);if(menu==null||menu.optBoolean("deleted")||!menu.has("name"))throw new Exception("Menu tidak tersedia.");String gid=request.getString("groupId");JSONObject g=group(merchant,uid,gid);revision(request,g);JSONObject p=projection(g,menu,gid);p.put("updatedAt",System.currentTimeMillis());SessionFix.patch(path,uid,p);return true;}
 // Detach requires the menu to still point at groupId, then patches in the empty fields.
 if(op.equals("variationGroupDetach289")){String path=mp(merchant,id);JSONObject menu=SessionFix.get(path,uid);if(menu==null||menu.optBoolean("deleted")||!menu.has("name"))throw new Exception("Menu tidak tersedia.");if(!request.getString("groupId").equals(menu.optString("variationGroupId")))throw new Exception("Variasi menu sudah berubah. Muat ulang sebelum melepas hubungan.");SessionFix.patch(path,uid,empty().put("updatedAt",System.currentTimeMillis()));return true;}
 // Any other op returns false after enrich, which may already have rewritten the request's data.
 enrich(merchant,uid,request);return false;
}
/**
 * Falls back to "{}" if building the reply fails.
 */
public static String error(Exception error,String reqId){try{return new JSONObject().put("requestId",reqId).put("message",error.getMessage()==null?"Perubahan belum tersimpan.":error.getMessage()).toString();}catch(Exception ignored){return "{}";}}
}
