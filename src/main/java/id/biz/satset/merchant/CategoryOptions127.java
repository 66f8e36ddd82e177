/*
 * Supplies picker category options and finds the current value's index.
 */
package id.biz.satset.merchant;

import java.util.Arrays;

/** Keeps the current exact category first. */
public final class CategoryOptions127{
 public static String[] choices(boolean includeOther,String current){
  String[] base=new String[]{"Makanan Indonesia","Mi & bakso","Ayam & lauk","Minuman & kopi","Camilan & roti","Lainnya"};
  String trimmed=current==null?"":current.trim();
  // Example: " Sate " trims to "Sate", which is not in base, so seven entries return with "Sate"
  // first. An empty or listed value returns the six base entries.
  if(!trimmed.isEmpty()&&!Arrays.asList(base).contains(trimmed)){
   String[] extended=new String[base.length+1];extended[0]=trimmed;System.arraycopy(base,0,extended,1,base.length);return extended;
  }
  return base;
 }
 public static int selected(String[] options,String current){String value=current==null?"":current.trim();return Arrays.asList(options).indexOf(value);}
}
