/*
 * Sends catalog reads, saves and deletions for a signed-in merchant. Every request first passes
 * its path through CatalogPath134 and is refused without a session. It is then forwarded with the
 * merchant role under the merchantCatalog134/ prefix.
 */
package id.biz.satset.merchant;

import java.util.Locale;

import org.json.JSONObject;

public final class CatalogAccess134{
 private static JSONObject call(String path,String session,String method,JSONObject body)throws Exception{
  String safePath=CatalogPath134.path(path);
  // A blank session, or the literal text "null", is rejected before any network call.
  if(session==null||session.trim().isEmpty()||"null".equals(session))throw new IllegalStateException("Sesi masuk belum tersedia. Masuk kembali dengan akun toko.");
  // A failure whose message mentions "pendaftaran" is replaced by an error asking for a server
  // update; any other failure is rethrown unchanged.
  try{return RegistrationTransport123.call("merchant","merchantCatalog134/"+safePath,method,body==null?new JSONObject():body,session);}
  catch(Exception error){String text=error.getMessage();if(text!=null&&text.toLowerCase(Locale.ROOT).contains("pendaftaran"))throw new IllegalStateException("Server katalog perlu diperbarui ke Worker v2.4.62.");throw error;}
 }
 public static JSONObject get(Object ctx,String path,String session)throws Exception{return call(path,session,"GET",null);}
 /**
  * patch and delete treat a reply without a true "saved" flag as failure, because optBoolean
  * yields false when the key is missing.
  */
 public static void patch(Object ctx,String path,String session,JSONObject body)throws Exception{JSONObject response=call(path,session,"PATCH",body);if(!response.optBoolean("saved"))throw new IllegalStateException("Penyimpanan katalog belum dikonfirmasi server.");}
 public static void delete(String path,String session)throws Exception{JSONObject response=call(path,session,"DELETE",null);if(!response.optBoolean("saved"))throw new IllegalStateException("Penghapusan arsip belum dikonfirmasi server.");}
}
