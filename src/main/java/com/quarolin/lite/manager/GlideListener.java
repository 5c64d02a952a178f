/*
 * Tracks pending keys in one lazily created shared map; isDone is true only once every registered
 * key has been unregistered.
 */
package com.quarolin.lite.manager;

import java.util.HashMap;

public class GlideListener {

     private static GlideListener instance;
     public static GlideListener getGlideListener(){
         if (instance == null){
             instance = new GlideListener();
         }
         return instance;
     }

     private HashMap<String, Boolean> map;
     public GlideListener() {
         map = new HashMap<>();
         }

     public static void registerGlideListener(String key){
         // Registering a key twice keeps one entry, so a single unregister clears it.
         getGlideListener().map.put(key, true);
     }

     public static void unregisterGlideListener(String key){
         getGlideListener().map.remove(key);
     }

     public static boolean isDone(){
         if (getGlideListener().map.size() == 0)
             return true;

         return false;
     }

}
