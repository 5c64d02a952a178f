package com.quarolin.lite.utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringUtils {

    /**
     * Sequences dropped by remove_vulnerability: SQL comment markers.
     */
    private static final String[] VULNERABLE_SEQUENCES = {"--", "/*", "*/"};

    /**
     * Words shorter than this are not made into keywords, as for typed keywords.
     */
    private static final int MIN_KEYWORD_LENGTH = 3;

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True for a local file path or file URL, false for remote URLs and empty values.
     */
    public static boolean isFile(String path) {
        if (isEmpty(path)) {
            return false;
        }
        return path.startsWith("/") || path.startsWith("file:");
    }

    /**
     * True when the key is missing, JSON null or an empty string. A null object counts as empty.
     */
    public static boolean jsonIsNullOrEmpty(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return true;
        }
        return json.optString(key).length() == 0;
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean strCompare(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    public static boolean isInList(String s, List<String> list, boolean ignoreCase) {
        for (String item : list) {
            if (ignoreCase ? item.equalsIgnoreCase(s) : item.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every entry equal to s.
     */
    public static void removeFromList(String s, List<String> list, boolean ignoreCase) {
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String item = it.next();
            if (ignoreCase ? item.equalsIgnoreCase(s) : item.equals(s)) {
                it.remove();
            }
        }
    }

    /**
     * Lower case, with everything but letters and digits removed.
     */
    public static String normalizeKeyword(String keyword) {
        return keyword.trim().toLowerCase().replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Splits the text into words and returns them normalized, without duplicates, in the order
     * they first appear. Words shorter than 3 characters are left out. A null text gives an empty
     * list.
     */
    public static ArrayList<String> generateKeywords(String text) {
        ArrayList<String> keywords = new ArrayList<>();
        if (text == null) {
            return keywords;
        }
        for (String word : text.split("[^\\p{L}\\p{N}]+")) {
            String keyword = normalizeKeyword(word);
            if (keyword.length() >= MIN_KEYWORD_LENGTH && !keywords.contains(keyword)) {
                keywords.add(keyword);
            }
        }
        return keywords;
    }

    /**
     * Removes HTML and PHP tags.
     */
    public static String strip_tags(String s) {
        if (s == null) {
            return null;
        }
        return s.replaceAll("<[^>]*>", "");
    }

    /**
     * Escapes the characters MySQL's mysql_real_escape_string escapes: NUL, \n, \r, \, ', " and
     * Ctrl-Z.
     */
    public static String mysql_real_escape_string(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\0':
                    sb.append("\\0");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\u001a':
                    sb.append("\\Z");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Removes the SQL comment markers in VULNERABLE_SEQUENCES. Plain letters and digits are never
     * changed.
     */
    public static String remove_vulnerability(String s) {
        if (s == null) {
            return null;
        }
        for (String sequence : VULNERABLE_SEQUENCES) {
            s = s.replace(sequence, "");
        }
        return s;
    }

    public static String ucFirst(String s) {
        if (isEmpty(s)) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}
