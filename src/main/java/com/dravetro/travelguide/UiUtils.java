/*
 * Helpers for alert dialogs, the soft keyboard, and layout scaling. Sizes, margins and font sizes
 * are authored for a reference screen 640 units tall and scaled to the device's pixel height.
 * Integer.MIN_VALUE passes through the conversion unchanged and acts as a "leave this margin
 * alone" marker. The fix* methods convert values and write them straight into the view's existing
 * layout params, and isTablet classifies the screen by its physical diagonal.
 */
package com.dravetro.travelguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class UiUtils
{
    /**
     * From Lollipop on, dialogs get the Material light alert theme; earlier versions use the
     * default.
     */
    public static AlertDialog.Builder newAlertDialogBuilder(@NonNull Context ctx){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            return new AlertDialog.Builder(ctx);
    }

    /**
     * A null view skips the input-method call, since its window token is needed to hide the
     * keyboard.
     */
    public static void hideKeyboard(@NonNull Context context, View view)
    {
        if(context instanceof Activity)
            ((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if(view != null){
            InputMethodManager imm = (InputMethodManager)context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * For an Activity, the window's soft-input mode is also set to visible before the show
     * request.
     */
    public static void showKeyboard(@NonNull Context context, View view)
    {
        if(context instanceof Activity)
            ((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager)context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * Values are raw pixels; a null view or null layout params makes this a no-op.
     */
    public static void setViewSize(@NonNull View view, int width, int height) {
        if(view != null && view.getLayoutParams() != null){
            view.getLayoutParams().width = width;
            view.getLayoutParams().height = height;
        }
    }

    /**
     * Only margin-type layout params are changed, and a MIN_VALUE argument leaves that margin as
     * it is.
     */
    private static void setPosition(@NonNull View view, int top, int left){
        if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            if(top != Integer.MIN_VALUE) layoutParams.topMargin = top;
            if(left != Integer.MIN_VALUE) layoutParams.leftMargin = left;
        }
    }

    /**
     * Inverse of toAndroidLength: 960 px on a 1920 px tall screen gives 960 * 640 / 1920 = 320.
     */
    public static int toIPhoneLength(@NonNull Context context, int androidValue) {
        if(androidValue == Integer.MIN_VALUE) return androidValue;
        return (int)(androidValue * 640f / getDeviceHeight(context));
    }

    /**
     * Example: 100 on a 1920 px tall screen gives 100 / 640 * 1920 = 300. Positive inputs give at
     * least 1, so 0.2 on a 640 px screen becomes 1, not 0. Zero and negative inputs are truncated
     * toward zero.
     */
    public static int toAndroidLength(@NonNull Context context, float iPhoneHeight) {
        // MIN_VALUE is returned untouched so callers can still detect the marker after conversion.
        if(iPhoneHeight == Integer.MIN_VALUE) return (int)iPhoneHeight;
        int value = (int)(iPhoneHeight / 640f * getDeviceHeight(context));
        if(iPhoneHeight > 0) return Math.max(1, value);
        else return value;
    }

    /**
     * @return The height of the device.
     */
    private static int getDeviceHeight(@NonNull Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * @return The width of the device.
     */
    public static int getDeviceWidth(@NonNull Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void fixViewSize (@NonNull View view, int width, int height) {
        setViewSize(view, toAndroidLength(view.getContext(), width), toAndroidLength(view.getContext(), height));
    }

    public static void fixViewSizeAndMarginTopAndLeft (@NonNull View view, int width, int height, int topMargin, int leftMargin) {
        setViewSize(view, toAndroidLength(view.getContext(), width), toAndroidLength(view.getContext(), height));
        // Unlike setPosition, both margins are always overwritten here.
        if(view.getLayoutParams() != null && ViewGroup.MarginLayoutParams.class.isInstance(view.getLayoutParams())){
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            params.topMargin = toAndroidLength(view.getContext(), topMargin);
            params.leftMargin = toAndroidLength(view.getContext(), leftMargin);
        }
    }

    public static void fixPositionTopLeft(@NonNull View view, int top, int left) {
        setPosition(view, toAndroidLength(view.getContext(), top), toAndroidLength(view.getContext(), left));
    }

    /**
     * Requests the bold style of the given typeface, scales the size, and resolves the color from
     * a resource id.
     */
    public static void fixFont(@NonNull TextView textView, Typeface typeface, int fontSize, int colorId, Context context){
        textView.setTypeface(typeface, Typeface.BOLD);
        fixFontSize(textView, fontSize);
        textView.setTextColor(context.getResources().getColor(colorId));
    }

    private static void fixFontSize(@NonNull TextView view, int fontSize) {
        // The unit is pixels because the converted value is already in device pixels.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, toAndroidLength(view.getContext(), fontSize));
    }

    /**
     * A MIN_VALUE input survives conversion and leaves the right margin unchanged.
     */
    public static void fixPositionRight(@NonNull View view, int markinRight)
    {
        int right = toAndroidLength(view.getContext(), markinRight);
        if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            if(right != Integer.MIN_VALUE) layoutParams.rightMargin = right;
        }
    }

    public static void fixPositionBottom(@NonNull View view, int marginBottom)
    {
        int bottom = toAndroidLength (view.getContext(), marginBottom);
        if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            if(bottom != Integer.MIN_VALUE) layoutParams.bottomMargin = bottom;
        }
    }

    /**
     * Converts each axis to inches as pixels divided by dpi. For example, 1200x1920 at 240 dpi is
     * 5 by 8 inches, so the diagonal is sqrt(25+64) ≈ 9.4 and the device counts as a tablet; the
     * threshold is 6.5 inches.
     */
    public static boolean isTablet(@NonNull Activity activity){
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        return diagonalInches>=6.5;
    }
}
