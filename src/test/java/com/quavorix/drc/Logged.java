/*
 * Returns at the first match; matching by substring lets tests check a fragment of a longer
 * message, such as one JSON field.
 */
package com.quavorix.drc;

import org.robolectric.shadows.ShadowLog;

/** Whether something was logged under tag with a message containing text. */
class Logged {
    static boolean contains(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text))
                return true;
        }
        return false;
    }
}
