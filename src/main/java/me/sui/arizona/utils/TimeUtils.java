/*
 * Formats millisecond timestamps in the device's default time zone.
 */
package me.sui.arizona.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * 毫秒时间戳格式化为"yyyy-MM-dd HH:mm"，例如文档的updatedAt
     */
    public static String getTime(long time) {
        // Built on each call, because a SimpleDateFormat must not be shared across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return sdf.format(new Date(time));
    }
}
