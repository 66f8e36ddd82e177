/*
 * Parses and formats clock times. parse never throws: it falls back to [0,0] on null, malformed or
 * out-of-range input.
 */
package id.biz.satset.merchant;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Strict 24-hour HH:mm parsing and formatting. */
public final class ClockValue129{
 public static boolean valid(int hour,int minute){return hour>=0&&hour<24&&minute>=0&&minute<60;}
 public static int[] parse(String raw){
  if(raw==null)return new int[]{0,0};
  // Full-width colons become ':' and a dot also separates, so " 7.5 " gives [7,5] while "24:00"
  // gives [0,0].
  String text=raw.trim().replace('：',':');Matcher matcher=Pattern.compile("^([0-9]{1,2})\\s*[:.]\\s*([0-9]{1,2})$").matcher(text);
  if(!matcher.matches())return new int[]{0,0};
  try{int hour=Integer.parseInt(matcher.group(1));int minute=Integer.parseInt(matcher.group(2));return valid(hour,minute)?new int[]{hour,minute}:new int[]{0,0};}catch(NumberFormatException error){return new int[]{0,0};}
 }
 /**
  * Unlike parse, format throws on out-of-range values; (7,5) gives "07:05".
  */
 public static String format(int hour,int minute){if(!valid(hour,minute))throw new IllegalArgumentException("Jam tidak valid");return String.format(Locale.ROOT,"%02d:%02d",hour,minute);}
}
