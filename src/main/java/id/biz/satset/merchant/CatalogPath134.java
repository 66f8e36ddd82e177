/*
 * Checks a catalog path and returns it with one leading slash removed.
 */
package id.biz.satset.merchant;

/**
 * Example: "/merchantMenus/m1" returns "merchantMenus/m1". "merchantMenus" alone fails, since 2 to
 * 8 segments are needed. The -1 split keeps empty segments, so "merchantMenus//m1" fails.
 */
public final class CatalogPath134{public static String path(String path){if(path==null)throw new IllegalArgumentException("Jalur katalog tidak valid.");String value=path.startsWith("/")?path.substring(1):path;String[] parts=value.split("/",-1);if(value.length()>300||parts.length<2||parts.length>8||!parts[0].matches("merchantMenus|merchantCategories|merchantToppings"))throw new IllegalArgumentException("Jalur katalog tidak valid.");for(int i=1;i<parts.length;i++)if(!parts[i].matches("[A-Za-z0-9_-]{1,160}"))throw new IllegalArgumentException("Jalur katalog tidak valid.");return value;}}
