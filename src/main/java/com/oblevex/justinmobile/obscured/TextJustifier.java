package com.oblevex.justinmobile.obscured;

import android.graphics.Paint;

/**
 * Splits text into lines for justified drawing.
 */
public class TextJustifier
{
    /**
     * Takes as many leading words of a trimmed line as fit in availableWidth (at least one).
     *
     * @return the segment, with the spaces after it so the remainder starts at the next word, and
     * the width left over to spread between its words as a Float; Float.MIN_VALUE when the
     * segment is the rest of the line or a single word and is not to be stretched.
     */
    public static Object[] fitLine(String line, Paint paint, float spaceWidth, float availableWidth)
    {
        String[] words = line.split(" ");
        float width = paint.measureText(words[0]);
        int end = words[0].length();
        int count = 1;
        while (count < words.length) {
            float next = width + spaceWidth + paint.measureText(words[count]);
            if (next > availableWidth)
                break;
            width = next;
            end += 1 + words[count].length();
            count++;
        }
        boolean stretch = count > 1 && count < words.length;
        while (end < line.length() && line.charAt(end) == ' ')
            end++;

        return new Object[] { line.substring(0, end), stretch ? availableWidth - width : Float.MIN_VALUE };
    }
}
