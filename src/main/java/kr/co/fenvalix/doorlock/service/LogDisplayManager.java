/*
 * Turns raw door-lock log entries into readable text. getType maps a numeric event type to a
 * label. getMessage picks a formatter for the type, which splits the comma-separated message into
 * positional fields, translates codes through the result, state and card tables, and appends an
 * RTC reset flag read from the last field. Tables and formatters are filled once in the
 * constructor, and boot entries get their model text from ModelDisplayManager. Unknown types, and
 * messages a formatter cannot parse, fall back to the raw message text.
 */
package kr.co.fenvalix.doorlock.service;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

public class LogDisplayManager {
    /**
     * Field separator for every message. String.split drops trailing empty fields, so "a,b,"
     * yields only two fields.
     */
    private static final String SPLIT = ",";
    private ModelDisplayManager mModelDisplayManager;
    /**
     * Maps an event type code to a label; each label carries the decimal value of its hex key.
     */
    private HashMap<Integer, String> TypeMap;
    private HashMap<String, String> CardMap;
    /**
     * Shared by result and authorization fields. The numeric keys "0" to "11" are outcome codes
     * and "C1" to "C6" are key kinds, each looked up by the raw field text.
     */
    private HashMap<String, String> ResultMap;
    /**
     * Holds a formatter for exactly the same 13 type codes as TypeMap.
     */
    private HashMap<Integer, DisplayFormatter> DisplayMap;
    /**
     * Mixes four-character mode codes with two-character door/lock keys; the different lengths
     * keep the two groups from colliding. A key that is missing formats as the text null.
     */
    private HashMap<String, String> StateMap;

    /**
     * Converts one raw message for a single event type. It may throw on malformed input, which
     * getMessage catches.
     */
    interface DisplayFormatter {
        String format(String message);
    }

    /**
     * Reads the last field of every formatted message: "1" in any case adds ",RTC RESET", and any
     * other value adds nothing.
     */
    private static String RtcReset(String message) {
        return message.equalsIgnoreCase("1") ? ",RTC RESET" : "";
    }

    public LogDisplayManager(Context context) {
        TypeMap = new HashMap<>();
        TypeMap.put(0x40, "Booting (64)");
        TypeMap.put(0x41, "Set Time (65)");
        TypeMap.put(0x42, "Set TimeZone (66)");
        TypeMap.put(0x43, "MobileKey Add (67)");
        TypeMap.put(0x44, "MobileKey Delete (68)");
        TypeMap.put(0x45, "MobileKey Delete All (69)");
        TypeMap.put(0x46, "MobileKey Authorization (70)");
        TypeMap.put(0x47, "Card Authorization (71)");
        TypeMap.put(0x48, "Key Authorization (72)");
        TypeMap.put(0x4B, "Chage State (75)");
        TypeMap.put(0x4C, "Metal Touch Detected (76)");
        TypeMap.put(0x4D, "Setup Card (77)");
        TypeMap.put(0x4F, "Operation Fail (79)");

        ResultMap = new HashMap<>();
        ResultMap.put("0", "None");
        ResultMap.put("1", "Success");
        ResultMap.put("2", "Error_Reservation");
        ResultMap.put("3", "Error_Time");
        ResultMap.put("4", "Error_MobileKey");
        ResultMap.put("5", "Error_No MobileKey Found");
        ResultMap.put("6", "Error_Sequence Error");
        ResultMap.put("7", "Error_Thumb Turn Locked");
        ResultMap.put("8", "Error");
        ResultMap.put("9", "Error_Emergency");
        ResultMap.put("10", "Error_Blocking");
        ResultMap.put("11", "Error_Construction");
        ResultMap.put("C1", "1 MobileKey");
        ResultMap.put("C2", "2 MobileKey");
        ResultMap.put("C3", "3 Master MobileKey");
        ResultMap.put("C4", "4 Staff MobileKey");
        ResultMap.put("C5", "5 Master MobileKey");
        ResultMap.put("C6", "6 Staff MobileKey");

        StateMap = new HashMap<>();
        StateMap.put("0000", "Normal Mode");
        StateMap.put("0001", "Emergency Mode");
        StateMap.put("0010", "Blocking Mode");
        StateMap.put("0100", "Construction Mode");
        StateMap.put("1000", "Invalid Mode");
        StateMap.put("00", "_Closed_UnLocked");
        StateMap.put("10", "_Opened_UnLocked");
        StateMap.put("01", "_Closed_Locked");
        StateMap.put("11", "_Opened_Locked");

        CardMap = new HashMap<>();
        CardMap.put("10", "Guest Card");
        CardMap.put("20", "Staff Building Card");
        CardMap.put("21", "Staff Floor Card");
        CardMap.put("22", "Staff Group A Card");
        CardMap.put("23", "Staff Group B Card");
        CardMap.put("24", "Staff Maintenance Card");
        CardMap.put("30", "Master Supervisor Card");
        CardMap.put("31", "Master Emergence Card");
        CardMap.put("32", "Master Blocking Card");
        CardMap.put("33", "Master Open Card");
        CardMap.put("34", "Master Prohibit Card");
        CardMap.put("40", "Room Setup Card");
        CardMap.put("41", "Access Setup Card");
        CardMap.put("42", "Common area Setup Card");
        CardMap.put("43", "Group Setup Card");
        CardMap.put("44", "BLE Setup Card");
        CardMap.put("45", "Date,Time Setup Card");
        CardMap.put("46", "Programming Card");
        CardMap.put("47", "Touch Setup Card");
        CardMap.put("80", "MobileApp Setup");

        DisplayMap = new HashMap<>();
        // Boot entry: version, a model code resolved through mModelDisplayManager, and the reset
        // flag. The manager is assigned at the end of the constructor, which is enough because
        // formatters run only later, from getMessage.
        DisplayMap.put(0x40, new DisplayFormatter() {
            @Override
            public String format(String message) {
                String[] s = message.split(SPLIT);
                return String.format(
                        Locale.getDefault(),
                        "Version (%s),%s",
                        s[0],
                        mModelDisplayManager.getModel(s[1])
                ) + RtcReset(s[2]);
            }
        });
        // Rewrites the timestamp for display: every 'T' becomes a space and every '+' gets a space
        // in front of it.
        DisplayMap.put(0x41, new DisplayFormatter() {
            @Override
            public String format(String message) {
                String[] s = message.split(SPLIT);
                return String.format(
                        Locale.getDefault(),
                        "User (%s),Time (%s)",
                        s[0],
                        s[1].replace('T', ' ').replace("+", " +")
                ) + RtcReset(s[2]);
            }
        });
        DisplayMap.put(0x42, new DisplayFormatter() {
            @Override
            public String format(String message) {
                String[] s = message.split(SPLIT);
                return String.format(
                        Locale.getDefault(),
                        "User (%s),Time Zone (%s)",
                        s[0],
                        s[1]
                ) + RtcReset(s[2]);
            }
        });
        // Key add and the delete formatter below produce the same text: user, key id and reset
        // flag.
        DisplayMap.put(0x43, new DisplayFormatter() {
            @Override
            public String format(String message) {
                String[] s = message.split(SPLIT);
                return String.format(
                        Locale.getDefault(),
                        "User (%s),Id (%s)",
                        s[0],
                        s[1]
                ) + RtcReset(s[2]);
            }
        });
        DisplayMap.put(0x44, new DisplayFormatter() {
            @Override
            public String format(String message) {
                String[] s = message.split(SPLIT);
                return String.format(
                        Locale.getDefault(),
                        "User (%s),Id (%s)",
                        s[0],
                        s[1]
                ) + RtcReset(s[2]);
            }
        });
        // The second field is shown under the label Size.
        DisplayMap.put(0x45, new DisplayFormatter() {
            @Override
            public String format(String message) {
                String[] s = message.split(SPLIT);
                return String.format(
                        Locale.getDefault(),
                        "User (%s),Size (%s)",
                        s[0],
                        s[1]
                ) + RtcReset(s[2]);
            }
        });
        // Takes seven fields: user, id, auth code, result code, state, mode and reset flag; the
        // result is printed first although it is the fourth field. For example,
        // "3,AB12,C1,1,1001,0000,0" gives Result (Success),User (3),Id (AB12),Auth (1
        // MobileKey),State (1001_Opened_UnLocked),Mode (Normal Mode).
        DisplayMap.put(0x46, new DisplayFormatter() {
            @Override
            public String format(String message) {
                String[] s = message.split(SPLIT);
                // Characters 0 and 2 of the state field build the two-character StateMap key;
                // "1001" gives "10". A state shorter than three characters throws, and getMessage
                // then returns the raw text.
                return String.format(
                        Locale.getDefault(),
                        "Result (%s),User (%s),Id (%s),Auth (%s),State (%s%s),Mode (%s)",
                        ResultMap.get(s[3]),
                        s[0],
                        s[1],
                        ResultMap.get(s[2]),
                        s[4],
                        StateMap.get("" + s[4].charAt(0) + s[4].charAt(2)),
                        StateMap.get(s[5])
                ) + RtcReset(s[6]);
            }
        });
        // Card entry: the result code is the third field and the card type the second, with the
        // same state and mode handling as above.
        DisplayMap.put(0x47, new DisplayFormatter() {
            @Override
            public String format(String message) {
                String[] s = message.split(SPLIT);
                return String.format(
                        Locale.getDefault(),
                        "Result (%s),Card (%s),Type (%s),State (%s%s),Mode (%s)",
                        ResultMap.get(s[2]),
                        s[0],
                        CardMap.get(s[1]),
                        s[3],
                        StateMap.get("" + s[3].charAt(0) + s[3].charAt(2)),
                        StateMap.get(s[4])
                ) + RtcReset(s[5]);
            }
        });
        // This type and the next two share one layout: state, mode and reset flag.
        DisplayMap.put(0x48, new DisplayFormatter() {
            @Override
            public String format(String message) {
                String[] s = message.split(SPLIT);
                return String.format(
                        Locale.getDefault(),
                        "State (%s%s),Mode (%s)",
                        s[0],
                        StateMap.get("" + s[0].charAt(0) + s[0].charAt(2)),
                        StateMap.get(s[1])
                ) + RtcReset(s[2]);
            }
        });
        DisplayMap.put(0x4B, new DisplayFormatter() {
            @Override
            public String format(String message) {
                String[] s = message.split(SPLIT);
                return String.format(
                        Locale.getDefault(),
                        "State (%s%s),Mode (%s)",
                        s[0],
                        StateMap.get("" + s[0].charAt(0) + s[0].charAt(2)),
                        StateMap.get(s[1])
                ) + RtcReset(s[2]);
            }
        });
        DisplayMap.put(0x4C, new DisplayFormatter() {
            @Override
            public String format(String message) {
                String[] s = message.split(SPLIT);
                return String.format(
                        Locale.getDefault(),
                        "State (%s%s),Mode (%s)",
                        s[0],
                        StateMap.get("" + s[0].charAt(0) + s[0].charAt(2)),
                        StateMap.get(s[1])
                ) + RtcReset(s[2]);
            }
        });
        // A third field of "0" shows as Erase and any other value as Write; the card type comes
        // from CardMap.
        DisplayMap.put(0x4D, new DisplayFormatter() {
            @Override
            public String format(String message) {
                String[] s = message.split(SPLIT);
                return String.format(
                        Locale.getDefault(),
                        "Setup (%s),User (%s),Type (%s),State (%s%s),Mode (%s)",
                        s[2].equals("0") ? "Erase" : "Write",
                        s[0],
                        CardMap.get(s[1]),
                        s[3],
                        StateMap.get("" + s[3].charAt(0) + s[3].charAt(2)),
                        StateMap.get(s[4])
                ) + RtcReset(s[5]);
            }
        });
        // Four fields, shown as given apart from the reset flag.
        DisplayMap.put(0x4F, new DisplayFormatter() {
            @Override
            public String format(String message) {
                String[] s = message.split(SPLIT);
                return String.format(
                        Locale.getDefault(),
                        "Command (%s),Code (%s),Id (%s)",
                        s[0],
                        s[1],
                        s[2]
                ) + RtcReset(s[3]);
            }
        });

        mModelDisplayManager = new ModelDisplayManager();
    }

    /**
     * Returns null for a type code not in TypeMap.
     */
    public String getType(int type) {
        return TypeMap.get(type);
    }

    /**
     * Returns the message unchanged when no formatter exists for the type, and also when
     * formatting throws. For example, "1,2," for type 0x41 splits into two fields, so reading s[2]
     * fails and the raw text comes back.
     */
    public String getMessage(int type, String message) {
        DisplayFormatter formatter = DisplayMap.get(type);
        if (formatter == null) {
            return message;
        } else {
            try {
                return formatter.format(message);
            } catch (Exception e) {
                e.printStackTrace();
                return message;
            }
        }
    }
}
