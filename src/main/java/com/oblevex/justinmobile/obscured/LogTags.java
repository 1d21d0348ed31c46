package com.oblevex.justinmobile.obscured;

/**
 * Log tags for the classes of this library.
 */
public class LogTags
{
    // android.util.Log rejects tags longer than 23 characters on older devices
    private static final int MAX_TAG_LENGTH = 23;

    public static String forClass(Class<?> cls)
    {
        String name = cls.getSimpleName();
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }
}
