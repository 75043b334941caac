/*
 * Two logging helpers that write one Android log line, tagged with the given class name and
 * formatted as method, bracketed code and message, at error or warning level.
 */
package com.prinera.yovoplugin;

import android.util.Log;

public class PrineRa
{
    public static void CrashError(String _className, String _method, String _code, String _message)
    {
        Log.e(_className, _method + " [" + _code + "] " + _message);
    }

    public static void CrashWarn(String _className, String _method, String _code, String _message)
    {
        Log.w(_className, _method + " [" + _code + "] " + _message);
    }
}
