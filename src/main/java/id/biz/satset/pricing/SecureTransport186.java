/*
 * Forwards database REST calls through a worker endpoint. request first lets Hub.catalogTransport
 * answer. Otherwise it accepts only https .json URLs on HOST that the role may reach, moves the
 * auth query value into a bearer header, and POSTs a JSON envelope. Results come back as {status,
 * body, etag}, and body turns them into text or an IOException.
 */
package id.biz.satset.pricing;

import id.biz.satset.growth.Hub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class SecureTransport186 {
  private static final String HOST = "rtdb.database.example";
  private static final String WORKER = "https://worker.example/v1/database";
  public static String[] request(String method,String url,String body,String role) throws Exception {
    String[] catalog=Hub.catalogTransport(method,url,body,role);
    if(catalog!=null) return catalog;
    // "/orders/abc.json" becomes path "orders/abc". Admins reach every path, every role reaches
    // orders paths, and drivers may only GET under drivers/. A null return means this transport
    // did not handle the call.
    URI uri=new URI(url); if(!"https".equals(uri.getScheme())||!HOST.equals(uri.getHost()))return null; String p=uri.getPath(); if(!p.endsWith(".json"))return null; String path=p.substring(1,p.length()-5); boolean ok=role.equals("admin")||path.equals("orders")||path.startsWith("orders/")||(role.equals("driver")&&method.equals("GET")&&path.startsWith("drivers/")); if(!ok)return null;
    // A repeated query key keeps its last value. A missing or empty auth value throws before any
    // network call.
    Map<String,String> queries=new LinkedHashMap<>(); if(uri.getRawQuery()!=null)for(String pair:uri.getRawQuery().split("&")){String[] x=pair.split("=",2);queries.put(URLDecoder.decode(x[0],"UTF-8"),x.length>1?URLDecoder.decode(x[1],"UTF-8"):"");} String token=queries.remove("auth"); if(token==null||token.isEmpty())throw new IOException("Login diperlukan. Tidak ada sesi untuk Worker.");
    // The response body is read with an 8388608-byte cap, and the error stream is used for codes
    // 400 and above.
    JSONObject req=new JSONObject().put("method",method).put("path",path).put("role",role).put("query",new JSONObject(queries)).put("requestId",UUID.randomUUID().toString()); if(body!=null&&!body.isEmpty())req.put("body",new JSONObject(body)); HttpURLConnection c=(HttpURLConnection)new URL(WORKER).openConnection(); try{c.setConnectTimeout(15000);c.setReadTimeout(30000);c.setInstanceFollowRedirects(false);c.setRequestMethod("POST");c.setUseCaches(false);c.setRequestProperty("Authorization","Bearer "+token);c.setRequestProperty("Content-Type","application/json; charset=utf-8");c.setDoOutput(true);try(OutputStream out=c.getOutputStream()){out.write(req.toString().getBytes(StandardCharsets.UTF_8));}int code=c.getResponseCode();String payload="";try(InputStream in=code>=400?c.getErrorStream():c.getInputStream()){if(in!=null){ByteArrayOutputStream b=new ByteArrayOutputStream();byte[]buf=new byte[8192];int n;while((n=in.read(buf))!=-1){if(b.size()+n>8388608)throw new IOException("Data terlalu besar");b.write(buf,0,n);}payload=new String(b.toByteArray(),StandardCharsets.UTF_8);}}
      // A non-2xx status returns the raw payload with no etag. A 2xx reply must be an envelope
      // holding the inner code, body and optional etag.
      if(code<200||code>=300){return new String[]{String.valueOf(code),payload,null};} JSONObject out=new JSONObject(payload); return new String[]{String.valueOf(out.getInt("code")),out.getString("body"),out.isNull("etag")?null:out.optString("etag",null)}; }finally{c.disconnect();}
  }
  /**
   * For any status outside 200..299, the message is the payload's "error" field when it parses as
   * JSON, and otherwise the raw text.
   */
  public static String body(String[] result) throws Exception {int code=Integer.parseInt(result[0]); if(code>=200&&code<300)return result[1]; String msg=result[1];try{msg=new JSONObject(msg).optString("error",msg);}catch(Exception ignored){}throw new IOException(msg);}
}
