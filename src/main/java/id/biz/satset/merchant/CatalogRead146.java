/*
 * Takes GET requests for catalog JSON on one host and re-sends them as a POST to a gateway
 * endpoint, with the session as a bearer token. request returns null for any request it does not
 * handle. Otherwise it checks the path, takes the session from the single auth query parameter,
 * and hands a JSON envelope to send. send reads the reply under a size cap, and decode unwraps the
 * envelope into a SessionFix.Response.
 */
package id.biz.satset.merchant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class CatalogRead146{
 static final String HOST="realtime-store.example";
 static final String ENDPOINT="https://api-gateway.example/v1/database";
 public static SessionFix.Response request(String method,String url,Map<String,String> headers)throws Exception{
  if(!"GET".equals(method))return null;URI uri=new URI(url);
  if(!("https".equals(uri.getScheme())&&HOST.equals(uri.getHost())))return null;
  // The leading slash and the ".json" suffix are cut, so "/merchantMenus/m1.json" becomes
  // "merchantMenus/m1".
  String rawPath=uri.getPath();if(rawPath==null||!rawPath.endsWith(".json"))return null;String path=rawPath.substring(1,rawPath.length()-5);
  if(!path.startsWith("merchantMenus/")&&!path.startsWith("merchantCategories/")&&!path.startsWith("merchantToppings/"))return null;
  // Conditional requests carrying if-match or X-Firebase-ETag headers are refused, because the
  // envelope built below has no field to carry them.
  String safePath=CatalogPath134.path(path);if(headers.containsKey("if-match")||headers.containsKey("X-Firebase-ETag"))throw new IOException("Permintaan katalog bersyarat belum didukung.");
  // The query may hold only one parameter, named auth and given a value. Any other name, a bare
  // name or a second auth throws. Example: "auth=abc" gives session "abc", while "auth=a&x=1"
  // throws.
  String session=null,query=uri.getRawQuery();if(query!=null)for(String item:query.split("&")){String[]pair=item.split("=",2);String name=URLDecoder.decode(pair[0],"UTF-8");if(!"auth".equals(name)||pair.length!=2||session!=null)throw new IOException("Parameter katalog tidak valid.");session=URLDecoder.decode(pair[1],"UTF-8");}
  if(session==null||session.trim().isEmpty()||"null".equals(session))throw new IOException("Sesi Merchant belum tersedia. Masuk kembali melalui Akun.");
  JSONObject request=new JSONObject().put("role","merchant").put("method","GET").put("path","merchantCatalog134/"+safePath).put("body",new JSONObject());return send(request,session);
 }
 /**
  * Redirects are not followed. The body of a success or an error reply is read in 8 KB chunks, and
  * reading fails once it would pass 8388608 bytes (8 MiB). The connection is closed in finally
  * whether or not reading succeeds.
  */
 static SessionFix.Response send(JSONObject request,String session)throws Exception{HttpURLConnection connection=(HttpURLConnection)new URL(ENDPOINT).openConnection();try{connection.setRequestMethod("POST");connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(15000);connection.setReadTimeout(30000);connection.setRequestProperty("Content-Type","application/json; charset=UTF-8");connection.setRequestProperty("Authorization","Bearer "+session);connection.setDoOutput(true);try(OutputStream out=connection.getOutputStream()){out.write(request.toString().getBytes("UTF-8"));}int status=connection.getResponseCode();InputStream input=status>=200&&status<300?connection.getInputStream():connection.getErrorStream();String body="";if(input!=null){try(InputStream safe=input;ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[]buffer=new byte[8192];int count;while((count=safe.read(buffer))!=-1){if(output.size()+count>8388608)throw new IOException("Data katalog terlalu besar.");output.write(buffer,0,count);}body=output.toString("UTF-8");}}return decode(status,body);}finally{connection.disconnect();}}
 /**
  * A non-2xx status returns the raw body. Otherwise the envelope needs "code" and "body", and an
  * inner code other than 200 is passed on as the status. A 200 body is parsed once only to check
  * it is JSON: an object, an array or null (an empty node).
  */
 static SessionFix.Response decode(int status,String body)throws Exception{if(status<200||status>=300)return new SessionFix.Response(status,body,null);JSONObject envelope=new JSONObject(body);if(!envelope.has("code")||!envelope.has("body"))throw new IOException("Respons katalog belum sesuai. Perbarui Worker SatSet.");int code=envelope.getInt("code");if(code!=200)return new SessionFix.Response(code,String.valueOf(envelope.get("body")),null);String database=String.valueOf(envelope.get("body"));new JSONTokener(database).nextValue();return new SessionFix.Response(code,database,null);}
}
