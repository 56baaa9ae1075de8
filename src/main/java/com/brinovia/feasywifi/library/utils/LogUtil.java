/*
 * Level-gated wrappers around android.util.Log that put a "yyyy.MM.dd HH:mm:ss.SSS" local
 * timestamp directly before each message, with no separator. A message is written only when
 * currentLevel is at least that method's threshold, from debug (4) down to error (1).
 */
package com.brinovia.feasywifi.library.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    /**
     * With 4, all four levels are written; setting it to 2 would keep only warn and error.
     */
    private static int currentLevel = 4;
    public static final boolean COMPILE_LOG = true;

    private static int debugLevel = 4;
    private static int infoLevel = 3;
    private static int warnLevel = 2;
    private static int errorLevel = 1;

    /**
     * A new formatter is built per call, so no SimpleDateFormat instance is shared between
     * threads.
     */
    private static String timestamp(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
        return simpleDateFormat.format(new Date());
    }

    public static void d(String TAG, String string){
        if (currentLevel >= debugLevel){
            Log.d(TAG, timestamp()+string);
        }
    }

    public static void e(String TAG, String string){
        if (currentLevel >= errorLevel){
            Log.e(TAG, timestamp()+string);
        }
    }
    public static void i(String TAG, String string){
        if (currentLevel >= infoLevel){
            Log.i(TAG, timestamp()+string);
        }
    }
    public static void w(String TAG, String string){
        if (currentLevel >= warnLevel){
            Log.w(TAG, timestamp()+string);
        }
    }
}
