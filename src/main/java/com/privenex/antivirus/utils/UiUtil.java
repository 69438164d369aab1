package com.privenex.antivirus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import com.privenex.antivirus.App;
import com.privenex.antivirus.R;
import com.privenex.antivirus.model.ThreatInfo;
import com.privenex.taflib.helpers.ThemeHelper;

import java.util.List;

/**
 * Turns the threat state held in App.settings() (safe, warning or danger) into themes, colours,
 * backgrounds and tints. The getTheme, getTint and tint methods only read that state. The
 * apply*Theme(activity, ...) variants also write their state back to settings, so the state they
 * set is what later reads return. Each of those variants sets the status bar colour and the
 * support action bar background, and can optionally set a background drawable and tint a list of
 * views. The icon helpers wrap drawables with DrawableCompat and tint them with colours resolved
 * from theme attributes. The settings-theme methods select a style from the stored theme name.
 */
public class UiUtil {

    /**
     * Any state other than warning or danger, including unknown values, falls back to
     * AppTheme_Light. setTheme only affects views inflated afterwards, so call this before
     * setContentView.
     */
    public static void applyTheme(Activity activity){
        int state = App.settings().getThreatState();

        if(state ==ThreatInfo.STATE_WARNING){
            activity.setTheme(R.style.AppTheme_Light_Warning);
        }else if(state ==ThreatInfo.STATE_DANGER){
            activity.setTheme(R.style.AppTheme_Light_Danger);
        }else {
            activity.setTheme(R.style.AppTheme_Light);
        }
    }



    /**
     * Uses the same state-to-style mapping as applyTheme(Activity), but wraps the given context
     * instead of changing it. The caller's own theme stays as it is.
     */
    public static ContextThemeWrapper getAppThemedContext(Context context){
        int state = App.settings().getThreatState();

        int themeResId;

        if(state ==ThreatInfo.STATE_WARNING){
            themeResId = R.style.AppTheme_Light_Warning;
        }else if(state ==ThreatInfo.STATE_DANGER){
            themeResId = R.style.AppTheme_Light_Danger;
        }else {
            themeResId = R.style.AppTheme_Light;
        }


        return new ContextThemeWrapper( context,  themeResId);

    }




    /**
     * Returns 0, a fully transparent colour, when the stored state matches none of the three
     * constants.
     */
    public static int getTintColor(Context context){
        int state = App.settings().getThreatState();

        if(state == ThreatInfo.STATE_SAFE){
            return ResourcesCompat.getColor(context.getResources(), R.color.state_default, null);
        }
        else if(state == ThreatInfo.STATE_DANGER){
            return ResourcesCompat.getColor(context.getResources(), R.color.state_danger, null);
        }else if(state == ThreatInfo.STATE_WARNING){
            return ResourcesCompat.getColor(context.getResources(), R.color.state_warning, null);
        }

        return 0;

    }

    /**
     * An unmatched state leaves tintColor at 0, so the text becomes transparent. Views that are
     * not TextViews are left unchanged. Button is a TextView subclass, so it is handled by the
     * first branch.
     */
    public static void tintText(Context context, View view){

        int state = App.settings().getThreatState();

        int tintColor = 0;


        if(state == ThreatInfo.STATE_SAFE){
            tintColor = ResourcesCompat.getColor(context.getResources(), R.color.state_default, null);
        }
        else if(state == ThreatInfo.STATE_DANGER){
            tintColor = ResourcesCompat.getColor(context.getResources(), R.color.state_danger, null);
        }else if(state == ThreatInfo.STATE_WARNING){
            tintColor = ResourcesCompat.getColor(context.getResources(), R.color.state_warning, null);
        }

        if(view instanceof TextView){
            ((TextView) view).setTextColor(tintColor);
        }else if(view instanceof Button){
            ((Button) view).setTextColor(tintColor);
        }

    }


    /**
     * ImageViews get an image tint. Every other view gets a background tint. An unmatched state
     * applies colour 0.
     */
    public static void tintBackground(Context context, View view){

        int state = App.settings().getThreatState();

        int tintColor = 0;


        if(state == ThreatInfo.STATE_SAFE){
            tintColor = ResourcesCompat.getColor(context.getResources(), R.color.state_default, null);
        }
        else if(state == ThreatInfo.STATE_DANGER){
            tintColor = ResourcesCompat.getColor(context.getResources(), R.color.state_danger, null);
        }else if(state == ThreatInfo.STATE_WARNING){
            tintColor = ResourcesCompat.getColor(context.getResources(), R.color.state_warning, null);
        }

        if(view instanceof ImageView){
            ImageViewCompat.setImageTintList((ImageView) view, ColorStateList.valueOf(tintColor));
        }else {
            view.setBackgroundTintList(ColorStateList.valueOf(tintColor));
        }
    }

    /**
     * Delegates to applyCurrentTheme, which reads the stored threat state, so the state argument
     * does not affect the outcome.
     */
    public static void applyTheme(AppCompatActivity activity, int state){
        applyCurrentTheme(activity);

    }
    /**
     * Dispatches on the given state rather than the stored one. The chosen method also stores that
     * state, and an unrecognised value changes nothing.
     */
    public static void applyTheme(AppCompatActivity activity, int state,
                                  boolean fullBackground, View backgroundView,
                                  List<View> tintedViews){

        if(state == ThreatInfo.STATE_SAFE){
            applyDefaultTheme(activity, fullBackground, backgroundView, tintedViews);
        }
        else if(state == ThreatInfo.STATE_DANGER){
            applyDangerTheme(activity, fullBackground, backgroundView, tintedViews);
        }else if(state == ThreatInfo.STATE_WARNING){
            applyWarningTheme(activity, fullBackground, backgroundView, tintedViews);
        }
    }


    /**
     * Passes no background view and no tinted views, so only the status bar and the action bar are
     * restyled.
     */
    public static void applyCurrentTheme(AppCompatActivity activity){
        applyCurrentTheme(activity, false, null, null);

    }
    /**
     * Reapplies the stored state. The apply method writes the same state back, so the settings end
     * up unchanged.
     */
    public static void applyCurrentTheme(AppCompatActivity activity,
                                  boolean fullBackground, View backgroundView,
                                  List<View> tintedViews){
        int state = App.settings().getThreatState();

        if(state == ThreatInfo.STATE_SAFE){
            applyDefaultTheme(activity, fullBackground, backgroundView, tintedViews);
        }
        else if(state == ThreatInfo.STATE_DANGER){

            applyDangerTheme(activity, fullBackground, backgroundView, tintedViews);
        }else if(state == ThreatInfo.STATE_WARNING){

            applyWarningTheme(activity, fullBackground, backgroundView, tintedViews);
        }
    }

    public static void applyDefaultTheme(AppCompatActivity activity){
        applyDefaultTheme(activity, false, null, null);
    }


    /**
     * Stores STATE_SAFE, then applies the default drawables and colours. The activity must have a
     * support action bar, because getSupportActionBar() is dereferenced without a null check.
     */
    public static void applyDefaultTheme(AppCompatActivity activity,
                                  boolean fullBackground, View backgroundView,
                                  List<View> tintedViews){
        App.settings().setThreatState(ThreatInfo.STATE_SAFE);

        // The background is optional. fullBackground picks the full-screen drawable over the
        // half-screen one.
        if(backgroundView != null){
            if(fullBackground){
                backgroundView.setBackgroundResource(R.drawable.screen_default_bg);
            }
            else {
                backgroundView.setBackgroundResource(R.drawable.halfscreen_default_bg);
            }
        }

        activity.getWindow().setStatusBarColor(ResourcesCompat.getColor(activity.getResources(),
                R.color.state_default_dark, null));
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ResourcesCompat.getColor(activity.getResources(),
                R.color.state_default_start, null)));

        if(tintedViews != null) {
            int tintColor = ResourcesCompat.getColor(activity.getResources(), R.color.state_default, null);

            for( View tintedView : tintedViews){
                // ImageViews get the colour as both an image tint and a background tint. Other
                // views get only the background tint.
                if(tintedView instanceof ImageView){
                    ImageViewCompat.setImageTintList((ImageView) tintedView,ColorStateList.valueOf(tintColor));
                }
                tintedView.setBackgroundTintList(ColorStateList.valueOf(tintColor));
            }
        }
    }


    /**
     * Uses the ok resources but stores STATE_SAFE. A later applyCurrentTheme or
     * applyTheme(activity, state) call therefore renders the default resources, not the ok ones.
     */
    public static void applyOkTheme(AppCompatActivity activity,
                                    boolean fullBackground, View backgroundView,
                                    List<View> tintedViews){

        App.settings().setThreatState(ThreatInfo.STATE_SAFE);

        if(backgroundView != null){
            if(fullBackground){
                backgroundView.setBackgroundResource(R.drawable.screen_ok_bg);
            }
            else {
                backgroundView.setBackgroundResource(R.drawable.halfscreen_ok_bg);
            }
        }

        activity.getWindow().setStatusBarColor(ResourcesCompat.getColor(activity.getResources(),
                R.color.state_ok_dark, null));
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ResourcesCompat.getColor(activity.getResources(),
                R.color.state_ok_start, null)));

        if(tintedViews != null) {
            int tintColor = ResourcesCompat.getColor(activity.getResources(), R.color.state_ok, null);

            for( View tintedView : tintedViews){
                if(tintedView instanceof ImageView){
                    ImageViewCompat.setImageTintList((ImageView) tintedView,ColorStateList.valueOf(tintColor));
                }
                tintedView.setBackgroundTintList(ColorStateList.valueOf(tintColor));
            }
        }
    }


    /**
     * Unlike the default, ok and warning variants, this one tints an ImageView's image only. Other
     * views get their background tint through ViewCompat.
     */
    public static void applyDangerTheme(AppCompatActivity activity,
                                        boolean fullBackground, View backgroundView,
                                        List<View> tintedViews){
        App.settings().setThreatState(ThreatInfo.STATE_DANGER);

        if(backgroundView != null){
            if(fullBackground){

                backgroundView.setBackgroundResource(R.drawable.screen_danger_bg);
            }
            else {

                backgroundView.setBackgroundResource(R.drawable.halfscreen_danger_bg);
            }
        }

        activity.getWindow().setStatusBarColor(ResourcesCompat.getColor(activity.getResources(),
                R.color.state_danger_dark, null));
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ResourcesCompat.getColor(activity.getResources(),
                R.color.state_danger_start, null)));

        if(tintedViews != null) {
            int tintColor = ResourcesCompat.getColor(activity.getResources(), R.color.state_danger, null);

            for( View tintedView : tintedViews){
                if(tintedView instanceof ImageView){
                    ImageViewCompat.setImageTintList((ImageView) tintedView,ColorStateList.valueOf(tintColor));
                } else {
                    ViewCompat.setBackgroundTintList(tintedView, ColorStateList.valueOf(tintColor));
                }
            }
        }
    }

    /**
     * Stores STATE_WARNING. Tinted views are handled as in applyDefaultTheme, with ImageViews
     * receiving both tints.
     */
    public static void applyWarningTheme(AppCompatActivity activity,
                                         boolean fullBackground, View backgroundView,
                                         List<View> tintedViews){
        App.settings().setThreatState(ThreatInfo.STATE_WARNING);

        if(backgroundView != null){
            if(fullBackground){
                backgroundView.setBackgroundResource(R.drawable.screen_warning_bg);
            }
            else {
                backgroundView.setBackgroundResource(R.drawable.halfscreen_warning_bg);
            }
        }

        activity.getWindow().setStatusBarColor(ResourcesCompat.getColor(activity.getResources(),
                R.color.state_warning_dark, null));
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ResourcesCompat.getColor(activity.getResources(),
                R.color.state_warning_start, null)));

        if(tintedViews != null) {
            int tintColor = ResourcesCompat.getColor(activity.getResources(), R.color.state_warning, null);

            for( View tintedView : tintedViews){
                if(tintedView instanceof ImageView){
                    ImageViewCompat.setImageTintList((ImageView) tintedView,ColorStateList.valueOf(tintColor));
                }
                tintedView.setBackgroundTintList(ColorStateList.valueOf(tintColor));
            }
        }
    }

    public static void closeNotificationBar(Context context) {
        // Broadcasts the platform close-system-dialogs action string.
        Intent it = new  Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        context.sendBroadcast(it);
    }

    public static int getDialogTheme(Context context){
        // Resolves customDialog against the context themed for the stored threat state, so the
        // dialog style follows that state.
        return ThemeHelper.getResourceId(getAppThemedContext(context), R.attr.customDialog);
    }



    public static Drawable setAlpha(Drawable drawable, float alpha){
        // Maps a 0 to 1 fraction onto the 0 to 255 alpha range, truncating: 0.5 becomes 127. The
        // drawable passed in is changed and returned.
        drawable.setAlpha((int)(alpha*255));
        return drawable;
    }

    public static Drawable tintIcon(Drawable d, int color){
        // Tints the wrapper without calling mutate().
        Drawable dd = DrawableCompat.wrap(d);

        DrawableCompat.setTint(dd, color);
        return dd;
    }

    public static Drawable tintIcon(Context context, int resourceId, int color){
        Drawable drawable = DrawableCompat.wrap(
                ContextCompat.getDrawable(context, resourceId));

        // mutate() is called before tinting so the tint stays on this drawable instead of
        // spreading to others loaded from the same resource.
        DrawableCompat.setTint(drawable.mutate(), color);

        return drawable;
    }

    public static Drawable tintDisabledIcon(Context context, int resourceId){
        // The colour comes from the disabledBtnIconBackground attribute of the given context's
        // theme.
        int color = ThemeHelper.getColor(context, R.attr.disabledBtnIconBackground );
        return tintIcon(context, resourceId, color);
    }

    public static Drawable tintDisabledIcon(Activity activity, Drawable drawable){
        int color = ThemeHelper.getColor(activity, R.attr.disabledBtnIconBackground );

        Drawable dd = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(dd, color);
        return dd;
    }

    /**
     * Loads the drawable, then applies the settingIconTint colour through the Drawable overload.
     */
    public static Drawable tintSettingIcon(Context context, int resourceId){
        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        return tintSettingIcon(context, drawable);
    }
    public static Drawable tintSettingIcon(Context context, Drawable drawable){
        int color = ThemeHelper.getColor(context, R.attr.settingIconTint );

        Drawable dd = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(dd, color);
        return dd;
    }

    /**
     * Loads the drawable, then applies the myIconTint colour through the Drawable overload.
     */
    public static Drawable tintIcon(Context context, int resourceId){
        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        return tintIcon(context, drawable);
    }
    public static Drawable tintIcon(Context context, Drawable drawable){
        int color = ThemeHelper.getColor(context, R.attr.myIconTint );

        Drawable dd = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(dd, color);
        return dd;
    }


    /**
     * Only "light" changes the theme. "dark" and any other value leave the context as it is. The
     * stored theme must not be null, because equals is called on it.
     */
    public static void applySettingsTheme(Context context){

        String theme = App.settings().getTheme();

        if(theme.equals("dark")){

        }else if(theme.equals("light")){
            context.setTheme(R.style.AppTheme_Light_Settings);
        }

    }

    /**
     * Returns -1 for every value other than "light", including "dark".
     */
    public static int getSettingsTheme(){

        String theme = App.settings().getTheme();

        if(theme.equals("dark")){

        }else if(theme.equals("light")){
            return R.style.AppTheme_Light_Settings;
        }
        return -1;

    }
    /**
     * Returns AppTheme_Light for "light" and -1 for every other value.
     */
    public static int getActivityTheme(){

        String theme = App.settings().getTheme();

        if(theme.equals("dark")){

        }else if(theme.equals("light")){
            return R.style.AppTheme_Light;
        }
        return -1;

    }


}
