/*
 * Reads a type name, an optional WxH size and a URL out of a key's text, assuming a form like
 * Name{url+part+...[WxH]...}. Parsing runs from the KeyParser constructor, so the fields are
 * filled as soon as the object exists.
 */
package com.quarolin.lite.glide;

import com.bumptech.glide.load.Key;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class parses an EngineKey in order to get the url
 */
public class EngineKeyParser extends KeyParser {

    private static final String TAG = EngineKeyParser.class.getName();

    /**
     * These fields have no initializers, so values set by parse() during the superclass
     * constructor are kept; adding an initializer would reset them afterwards.
     */
    private String url;
    private int width;
    private int height;

    public EngineKeyParser(Key key) {
        super(key);
    }

    /**
     * Parse the EngineKey
     */
    @Override
    public void parse() {

        String input = key.toString();
        Pattern p = Pattern.compile("^(\\w+)\\{");
        Pattern sizePattern = Pattern.compile("\\[(\\d+)x(\\d+)\\]");
        Matcher m = p.matcher(input);
        // type stays unset when the text does not begin with word characters followed by '{'.
        if (m.find()){
           type = m.group(1);
        }

        String parseable = input.substring(input.indexOf("{") + 1, input.lastIndexOf("}"));
        if (parseable != null){

            Matcher sizeMatcher = sizePattern.matcher(parseable);
            if (sizeMatcher.find()){
                // 0 is the whole string
                width = Integer.valueOf(sizeMatcher.group(1));
                // "[100x50]" gives width 100 and height 50; digits too long for an int make
                // Integer.valueOf throw.
                height = Integer.valueOf(sizeMatcher.group(2));
            }

            // Everything before the first '+' becomes the URL; the remaining pieces are kept as
            // parts.
            String[] arr = parseable.split("\\+");
            if (arr.length > 0) {
                url = arr[0];
            }
            // Clearing first keeps a repeated parse from appending duplicates; when several parts
            // contain "signature=", the last one wins.
            parts.clear();
            for (int i = 1; i < arr.length; i++) {
                parts.add(arr[i]);

                if (arr[i].contains("signature=")){
                    signature = arr[i];
                }
            }
        }
    }

    public String getUrl() {
        return url;
    }

}
