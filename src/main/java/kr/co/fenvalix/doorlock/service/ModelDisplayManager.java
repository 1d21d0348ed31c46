/*
 * Builds display labels for numeric model codes. A fixed table maps codes to model names, several
 * codes share a name, and any code not in the table is shown with a default name. The label always
 * carries the numeric code in parentheses.
 */
package kr.co.fenvalix.doorlock.service;

import android.util.SparseArray;

import java.util.Locale;

public class ModelDisplayManager {
    /**
     * Name used for any code missing from the table, including 0.
     */
    private static String DEFAULT_MODEL = "ImGATE";
    private SparseArray<String> mModelMap;

    public ModelDisplayManager() {
        mModelMap = new SparseArray<>();
        mModelMap.put(0x01, "IG200");
        mModelMap.put(0x02, "IG200");
        mModelMap.put(0x03, "IG200");
        mModelMap.put(0x04, "IG200");

        mModelMap.put(0x3c, "IG404");

        mModelMap.put(0x47, "IG3000");
        mModelMap.put(0x48, "IG301");
        mModelMap.put(0x49, "IG302");
        mModelMap.put(0x4a, "IG400");
        mModelMap.put(0x4b, "IG400");
        mModelMap.put(0x4c, "IG400");
        mModelMap.put(0x51, "IG300A/B");
        mModelMap.put(0x52, "IG301");
        mModelMap.put(0x53, "IG302/T");
        mModelMap.put(0x54, "IG400");
        mModelMap.put(0x55, "IG400");
        mModelMap.put(0x56, "IG402");
        mModelMap.put(0x57, "IG700");
        mModelMap.put(0x58, "IG701");
        mModelMap.put(0x59, "IG403");
        mModelMap.put(0x5a, "IG101M");
        mModelMap.put(0x5b, "IG303");
        mModelMap.put(0x5c, "IG404");
        mModelMap.put(0x5d, "IG720");
        mModelMap.put(0x5e, "IG304");

        mModelMap.put(0x80, "IG100M");
        mModelMap.put(0x81, "IG102M");
        mModelMap.put(0x82, "IG103M");

        mModelMap.put(0x8c, "IG500");

        mModelMap.put(0x96, "IG600");
        mModelMap.put(0x97, "IG600");

        mModelMap.put(0xa0, "IG700");
        mModelMap.put(0xa1, "IG701");
        mModelMap.put(0xa2, "IG720");

        mModelMap.put(0xaa, "IG800");
        mModelMap.put(0xab, "IG800");

        mModelMap.put(0xbe, "IG500MF");

        mModelMap.put(0xbf, "IG600MF");
        mModelMap.put(0xc0, "IG600MF");

        mModelMap.put(0xc1, "IG700MF");
        mModelMap.put(0xc2, "IG701MF");
        mModelMap.put(0xc3, "IG720MF");

        mModelMap.put(0xc4, "IG800MF");
        mModelMap.put(0xc5, "IG800MF");
    }

    public String getModel(String model) {
        try {
            // The string is parsed as decimal, so "71" finds code 0x47 and gives "IG3000 (71)".
            // Text that is not a decimal integer, such as "4a", falls back to code 0 and shows
            // "ImGATE (0)".
            return getModel(Integer.valueOf(model));
        } catch (NumberFormatException e) {
            return getModel(0); // ImGATE를 동일하게 표시하기 위해
        }
    }

    public String getModel(int model) {
        // SparseArray.get returns DEFAULT_MODEL when the code is absent; for example, 5 gives
        // "ImGATE (5)".
        return String.format(Locale.getDefault(), "%s (%d)", mModelMap.get(model, DEFAULT_MODEL), model);
    }
}
