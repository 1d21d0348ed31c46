package com.oblevex.justinmobile.obscured;

/**
 * Hands out the logger of a class.
 */
public class AppLogFactory
{
    public static AppLog getLogger(Class<?> cls)
    {
        return new AppLog(LogTags.forClass(cls));
    }
}
