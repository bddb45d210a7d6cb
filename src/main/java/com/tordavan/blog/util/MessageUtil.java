package com.tordavan.blog.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.tordavan.blog.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared app state and helpers: toasts, the open activities, the smiley table and the hex digits
 * of the md5 text.
 */
public final class MessageUtil {

    /**
     * Lowercase digits indexed by nibble value; byte 0x3f gives '3' then 'f'.
     */
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Every activity that has been resumed; logging out finishes them all.
     */
    public static final List<Activity> activities = new ArrayList<Activity>();

    /**
     * Smiley token, as typed in a comment or message, to its drawable; the order is the grid order.
     */
    public static final Map<String, Integer> smileyMap = new LinkedHashMap<String, Integer>();

    static {
        // LinkedHashMap keeps insertion order, so reordering these lines reorders the smiley grid.
        smileyMap.put("[smile]", R.drawable.smiley_smile);
        smileyMap.put("[laugh]", R.drawable.smiley_laugh);
        smileyMap.put("[wink]", R.drawable.smiley_wink);
        smileyMap.put("[sad]", R.drawable.smiley_sad);
        smileyMap.put("[cry]", R.drawable.smiley_cry);
        smileyMap.put("[angry]", R.drawable.smiley_angry);
    }

    /**
     * resId must name a string resource; getString throws on an unknown id.
     */
    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
