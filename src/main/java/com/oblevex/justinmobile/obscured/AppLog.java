package com.oblevex.justinmobile.obscured;

import android.util.Log;

/**
 * Writes a class's messages to the Android log under its tag.
 */
public class AppLog
{
    private final String tag;

    AppLog(String tag)
    {
        this.tag = tag;
    }

    public void info(String message)
    {
        Log.i(tag, message);
    }

    public void debug(String message)
    {
        Log.d(tag, message);
    }
}
