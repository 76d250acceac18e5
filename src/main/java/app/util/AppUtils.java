/*
 * Static helpers for comparing dotted numeric versions, shifting timestamps between time zones,
 * testing blankness and converting between query strings and maps. The methods share no state;
 * compareVersions and formatDate catch exceptions and return -1 or an empty string, while
 * parseQuery and buildQuery throw on null input.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public final class AppUtils {

    static {
        "0123456789ABCDEF".toCharArray();
        Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    }

    /**
     * 比较版本号(仅数字和.组成)
     * @param version1
     * @param version2
     * @return 相等返回0   version1>version2返回1  version1<version2或出错时返回-1
     */
    public static int compareVersions(String version1, String version2) {
        //传入参数为空直接返回
        if (version1 == null || version2 == null) return -1;

        try {
            String[] versions1 = version1.split("\\.");
            String[] versions2 = version2.split("\\.");

            // Runs to the longer array; missing segments count as 0, so "1.0" equals "1".
            for (int ii = 0; ii < versions1.length || ii < versions2.length; ii++) {
                // 缺少的段按0处理
                int part1 = ii < versions1.length ? Integer.valueOf(versions1[ii]) : 0;
                int part2 = ii < versions2.length ? Integer.valueOf(versions2[ii]) : 0;
                // The first differing segment decides, numerically: "1.2" against "1.10" compares
                // 2 with 10 and returns -1.
                int comparison = part1 > part2 ? 1 : part1 == part2 ? 0 : -1;
                if (comparison > 0) return 1;
                else if (comparison == 0) {
                    continue;
                } else {
                    return -1;
                }
            }
            return 0;
        } catch (Exception e) {
           e.getMessage();
            // A non-numeric or empty segment such as "1.a" or "1..2" throws, and the result is
            // indistinguishable from less-than.
            return -1;
        }
    }


    /**
     * 通过输入的时间、时区，转化为本地默认时区的时间
     * @param timeStr
     * @param timezone
     * @return
     */
    public static String formatDate(String timeStr, String timezone) {
        String result = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // An unrecognised zone ID makes TimeZone fall back to GMT rather than fail.
            sdf.setTimeZone(java.util.TimeZone.getTimeZone(timezone));
            Date date = sdf.parse(timeStr);
            // The same pattern formats the output, so only the zone changes: "12:00:00" read in
            // UTC prints "20:00:00" under a UTC+8 default.
            sdf.setTimeZone(java.util.TimeZone.getDefault());

            result = sdf.format(date);

        } catch (Exception e) {
        e.getMessage();
        }

        // Stays empty when parsing fails, e.g. for a null or wrongly shaped timeStr.
        return result;
    }

    public static boolean isBlank(Object object) {
        if (object != null) {
            int length = object.toString().length();
            // The text "null" counts as blank only when the object is itself a String, since
            // equals compares the object, not its toString.
            if (length == 0 || "null".equals(object))
                return true;

            // Otherwise blank only when every character is whitespace; null is blank.
            for (int i = 0; i < length; i++) {
                if (!Character.isWhitespace(object.toString().charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }


    public static Map<String, String> parseQuery(final String query) {

        final Map<String, String> mapValue = new HashMap<>();

        // A null query throws NullPointerException.
        final String[] pairs = query.split("&");

        if (pairs != null && pairs.length > 0) {
            for (final String pair : pairs) {

                // Limit 2 keeps later '=' in the value: "a=b=c" maps a to "b=c" and "a=" maps a to
                // "". Pairs without '=' are dropped, duplicate keys keep the last value, and
                // nothing is URL-decoded.
                final String[] kvParts = pair.split("=", 2);
                if (kvParts != null && kvParts.length == 2) {
                    mapValue.put(kvParts[0], kvParts[1]);
                }
            }
        }

        return mapValue;
    }

    /**
     * Joins key=value pairs with '&', skipping null values and appending values by toString
     * without encoding. Sorting uses natural order, so keys must be mutually comparable.
     */
    public static String buildQuery(Map map, boolean isSort) {
        StringBuilder builder = new StringBuilder();
        List<String> keyList = new ArrayList<>(map.keySet());
        if (isSort)
            Collections.sort(keyList);
        for (int i = 0; i < keyList.size(); i++) {
            String key = keyList.get(i);
            //最后一个
            if (i == keyList.size() - 1) {
                // If the last value is null the trailing '&' is trimmed: {a=1, b=null} gives
                // "a=1&", then "a=1".
                if (map.get(key) != null) {
                    builder.append(key);
                    builder.append("=");
                    builder.append(map.get(key));
                } else if (builder.length() > 0) {
                    // the separator left by the entry before
                    builder.setLength(builder.length() - 1);
                }
            } else {
                if (map.get(key) != null) {
                    builder.append(key);
                    builder.append("=");
                    builder.append(map.get(key));
                    builder.append("&");
                }
            }
        }

        return builder.toString();
    }
}
