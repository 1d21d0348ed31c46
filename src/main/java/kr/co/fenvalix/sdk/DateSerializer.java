/*
 * Gson adapter that writes and reads Date values as ISO 8601 text in UTC with milliseconds and a
 * trailing Z. One SdkCore-independent SimpleDateFormat is built lazily and shared by serialize,
 * deserialize and the static helpers, which Issue also calls when printing itself.
 */
package kr.co.fenvalix.sdk;

import android.os.Build;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateSerializer implements JsonDeserializer<Date>, JsonSerializer<Date> {
    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(toIsoDate(src));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return fromIsoDate(json.getAsJsonPrimitive().getAsString());
    }

    private static SimpleDateFormat getIso8601Date() {
        if (sIso8601Date == null) {
            // Pattern letter X prints Z for UTC but needs API 24. Older versions use Z, which
            // prints +0000, so the suffix is swapped by hand. Locale.US keeps the digits ASCII
            // whatever the device language.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                sIso8601Date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US);
            else
                sIso8601Date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

            // Both formatting and parsing run in UTC, so the offset part is always zero.
            sIso8601Date.setTimeZone(TimeZone.getTimeZone(UTC));
        }

        return sIso8601Date;
    }

    /**
     * On API 24 and later the X pattern reads the trailing Z as it is. The older Z pattern needs a
     * numeric offset, so Z is swapped for +0000 before parsing. Text that does not parse gives
     * null rather than an exception.
     */
    static Date fromIsoDate(String dateString) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return getIso8601Date().parse(dateString);
            else
                return getIso8601Date().parse(dateString.replace(Z_GENERAL, Z_TIME));
        } catch (ParseException ignored) {
            return null;
        }
    }

    static String toIsoDate(Date date) {
        // A null date gives null rather than text.
        if (date == null)
            return null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return getIso8601Date().format(date);
        else
            return getIso8601Date().format(date).replace(Z_TIME, Z_GENERAL);
    }

    private static final String UTC = "UTC";
    private static final String Z_GENERAL = "Z";
    private static final String Z_TIME = "+0000";
    private static SimpleDateFormat sIso8601Date;
}
