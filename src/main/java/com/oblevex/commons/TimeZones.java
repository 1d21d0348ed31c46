package com.oblevex.commons;

import java.util.TimeZone;

/**
 * Time zones shared by the apps.
 */
public class TimeZones
{
    /** The zone times are shown in unless local times are enabled. */
    public static final TimeZone DEFAULT = TimeZone.getTimeZone("UTC");
}
