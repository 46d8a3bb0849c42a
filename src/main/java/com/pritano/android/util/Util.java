/*
 * Static helpers shared by activities and fragments. The check methods throw
 * IllegalArgumentException when an argument or condition fails. The network helpers map
 * ConnectivityManager's active network to a Proto.NetworkType, and checkNetwork also shows a
 * prompt dialog when offline. The rest format timestamps, convert between dp and px, and size a
 * view to fill the screen minus a fixed 50dp tab height and a caller-given gap.
 */
package com.pritano.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.pritano.android.R;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.CupFragment;
import com.pritano.android.base.Proto;
import com.pritano.android.view.PromptDialog;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Util {

    public static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("The argument is null.");
        }
    }

    public static void checkNotNullOrEmpty(String str) {
        // An empty string is rejected as well as null.
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException("The str is null or empty.");
        }
    }

    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("The condition doesn't meet.");
        }
    }

    /**
     * When offline it shows a PromptDialog with the network-interrupted message and returns false,
     * so the caller can simply stop.
     */
    public static boolean checkNetwork(CupActivity cupActivity) {
        if (!hasNetwork(cupActivity)) {
            PromptDialog promptDialog = new PromptDialog(cupActivity, R.style.ProgressHUD);
            promptDialog.showSingle(R.string.network_interrupt_content);
            return false;
        } else {
            return true;
        }
    }

    public static boolean checkNetwork(CupFragment cupFragment) {
        // Delegates through the fragment's CupActivity, which hosts the dialog.
        return checkNetwork(cupFragment.getCupActivity());
    }

    public static boolean hasNetwork(Context context) {
        Proto.NetworkType networkType = getNetworkType(context);
        // A connected network of any other type maps to UNKNOWN and counts here as no network.
        return Proto.NetworkType.WIFI == networkType
                || Proto.NetworkType.MOBILE == networkType;
    }

    public static Proto.NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A missing active network, or one that is neither connected nor connecting, gives
        // NO_NETWORK. A network that is still connecting already counts as present.
        if (ni != null && ni.isConnectedOrConnecting()) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                return Proto.NetworkType.WIFI;
            } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                return Proto.NetworkType.MOBILE;
            } else {
                return Proto.NetworkType.UNKNOWN;
            }
        } else {
            return Proto.NetworkType.NO_NETWORK;
        }
    }

    public static String formatTime(long serialTime) {
        Date date = new Date(serialTime);
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. It uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return sdf.format(date);
    }

    public static String formatFriendlyTime(long serialTime) {

        String date = "";

        long curTime = System.currentTimeMillis();
        // The long division runs before the conversion to double, so the interval is in whole
        // seconds: 1999 ms gives 1.0. A future timestamp gives a negative interval and falls into
        // the first branch.
        double interval = (curTime - serialTime) / 1000;

        // Thresholds are under 1 s, 60 s, 1 hour, 1 day and 10 days; older times show month, day
        // and time. Each unit is rounded: for example 90 s gives 1.5 minutes, which rounds to 2,
        // and 5400 s gives 1.5 hours, which also rounds to 2.
        if (interval < 1)
            date = "刚刚";
        else if (interval < 60)
            date = Math.round(interval) + "秒前";
        else if (interval < 3600)
            date = Math.round(interval / 60) + "分钟前";
        else if (interval < 86400)
            date = Math.round(interval / 3600) + "小时前";
        else if (interval < 864000)
            date = Math.round(interval / 86400) + "天前";
        else {
            Date d = new Date(serialTime);
            SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            date = format.format(d);
        }

        return date;
    }

    public static String formatDate(Context context, long serialTime) {
        // Shows only the date, formatted by Android for the context's locale.
        return DateUtils.formatDateTime(context, serialTime,
                DateUtils.FORMAT_SHOW_DATE);
    }

    public static boolean isSameClass(Object o1, Object o2) {
        // False if either argument is null. A subclass instance and a parent-class instance count
        // as different classes.
        return o1 != null && o2 != null
                && o1.getClass().equals(o2.getClass());
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive results to the nearest pixel: 3dp at density 1.5 is 4.5, plus
        // 0.5 gives 5. Negative values are truncated toward zero instead.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The same rounding in reverse: 5px at density 1.5 is 3.33, plus 0.5 truncates to 3.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int getStatusBarHeight(final Activity activity) {
        Rect frame = new Rect();
        // The top edge of the window's visible display frame is taken as the status bar height.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    public static void setEmptyViewHeight(CupActivity activity, View view, int interval) {
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int screenHeight = metric.heightPixels;
        int tabHeight = 50;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // For example, on a 1920px-tall screen at density 3 with an interval of 20, the height is
        // 1920 − 150 − 60 = 1710 px. The view must already have layout params.
        layoutParams.height = screenHeight - Util.dip2px(activity, tabHeight) - Util.dip2px(activity, interval);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Same calculation through the fragment's host activity, so the fragment must be attached when
     * this is called.
     */
    public static void setEmptyViewHeight(CupFragment fragment, View view, int interval) {
        DisplayMetrics metric = new DisplayMetrics();
        fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        int screenHeight = metric.heightPixels;
        int tabHeight = 50;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = screenHeight - Util.dip2px(fragment.getActivity(), tabHeight) - Util.dip2px(fragment.getActivity(), interval);
        view.setLayoutParams(layoutParams);
    }

}
