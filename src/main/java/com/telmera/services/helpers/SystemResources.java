/*
 * Recolors an AppCompat activity's action bar, status bar, toolbar icons, menu icons and common
 * input widgets using colors looked up by name in the platform's own resources. Each public method
 * picks a palette from its type argument and resolves names through getIdentifier and getColor.
 * Those two methods load the platform resources on first use and cache name-to-id results in
 * mColors. A color that resolves to 0 is treated as absent and its change is skipped. updateStyle
 * combines the steps: it styles the action bar, which also sets the status bar, and then the
 * content views.
 */
package com.telmera.services.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.telmera.services.R;
import com.telmera.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unused")
public class SystemResources {
    private static final String TAG = "SystemResources";

    /**
     * Style selectors for the type arguments; every method compares only against
     * ACTION_BAR_DEFAULT, so any other value, ACTION_BAR_SETTINGS included, gets the settings
     * palette.
     */
    public static final int ACTION_BAR_DEFAULT = 0;
    public static final int ACTION_BAR_SETTINGS = 1;

    /**
     * Color resource names in the platform package, resolved at run time; a name the platform
     * lacks resolves to id 0 and so to color 0.
     */
    private static final String colorPrimaryDark = "primary_dark_device_default_dark";
    private static final String colorPrimary = "primary_device_default_dark";
    private static final String colorAccent = "accent_device_default_light";
    private static final String colorSettingsDark = "primary_dark_device_default_settings_light";
    private static final String colorSettingsLight = "primary_device_default_settings_light";
    private static final String colorSettings = "primary_device_default_settings";

    private static final String foregroundMaterialDark = "foreground_material_dark";


    private Resources mSystemResources;
    private PackageManager mPackageManager;
    private Context mContext;
    private String mDeviceDefault = "Theme.DeviceDefault.Light.DarkActionBar";
    private int mAppAccentColor;
    /**
     * Cache from color name to resource id, filled by getIdentifier; it also stores 0 for names
     * not found, so a missing name is looked up only once.
     */
    private final HashMap<String, Integer> mColors;

    public SystemResources(Context context, int appAccentColor) {
        mContext = context;
        mAppAccentColor = appAccentColor;
        mPackageManager = mContext.getPackageManager();
        mColors = new HashMap<>();
    }

    /**
     * Returns the platform color id for idName, or 0 when idName is null, the name is unknown or
     * the platform package cannot be read. A result is cached only after mSystemResources has
     * loaded, so any cached id implies mSystemResources is set, which getColor relies on.
     */
    private int getIdentifier(String idName) {
        int identifier = 0;
        if (idName != null) {
            if (mColors.containsKey(idName)) {
                Integer id = mColors.get(idName);
                if (id != null) return id;
            }
            try {
                if (mSystemResources == null) {
                    mSystemResources = mPackageManager.getResourcesForApplication("android");
                }
                int resourceId = mSystemResources.getIdentifier(idName, "color", "android");
                mColors.put(idName, resourceId);
                identifier = resourceId;
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.e(TAG, "getIdentifier: ", e);
            }
        }
        return identifier;
    }

    /**
     * Turns the id into an ARGB color, or returns 0 when no id is found. The log masks off alpha,
     * e.g. 0xFF3F51B5 is logged as #3F51B5.
     */
    private int getColor(String idName) {
        int color = 0;
        int id = getIdentifier(idName);
        if (id != 0) {
            color = mSystemResources.getColor(id, null);
            Log.d(TAG, "#" + String.format("%06X", (0xFFFFFF & color)));
        }
        return color;
    }

    public void updateStyle(AppCompatActivity activity, int type) {
        updateActionBarStyle(activity, type);
        updateComponents(activity);
    }


    public void updateActionBarStyle(AppCompatActivity activity, int type) {
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                updateActionBarStyle(activity, actionBar, type);
            }
        }
    }

    /**
     * The default type takes the app's own dark color resource, and any other type takes the
     * platform settings dark color; a 0 result leaves the window unchanged. The light status bar
     * flag is cleared for the default type and set otherwise, and the rest of the visibility mask
     * is kept by reading and rewriting the whole mask.
     */
    public void updateStatusBar(AppCompatActivity act, int type) {
        if (act == null) {
            return;
        }
        String statusBarColorName = (type == ACTION_BAR_DEFAULT) ? colorPrimaryDark : colorSettingsDark;
        int color = 0;
        if (type == ACTION_BAR_DEFAULT) {
            color = mContext.getColor(R.color.wiko_bleen_dark);
        } else {
            color = getColor(statusBarColorName);
        }
        if (color != 0) {
            Window window = act.getWindow();
            window.setStatusBarColor(color);
            boolean darkTextColor = (type == ACTION_BAR_DEFAULT);
            View view = window.getDecorView();
            int uiOptions = view.getSystemUiVisibility();

            if (darkTextColor) {
                uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            view.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Applies the palette in this order: background, status bar, title color, up arrow. The
     * display options read up front decide whether the title and the arrow are touched. Any
     * exception is logged, and steps already done stay applied.
     */
    private void updateActionBarStyle(AppCompatActivity activity,
                                      @NonNull ActionBar actionBar,
                                      int type) {
        try {
            String bgColorName = (type == ACTION_BAR_DEFAULT) ? colorPrimary : colorSettingsLight;
            String foreground = (type == ACTION_BAR_DEFAULT) ? foregroundMaterialDark : colorAccent;
            int foregroundColor = getColor(foreground);
            int opt = actionBar.getDisplayOptions();
            boolean homeAsUp = (opt & ActionBar.DISPLAY_HOME_AS_UP) != 0;
            boolean showTitle = (opt & ActionBar.DISPLAY_SHOW_TITLE) != 0;
            boolean useLogo = (opt & ActionBar.DISPLAY_USE_LOGO) != 0;


            int bgColor = getColor(bgColorName);
            if (bgColor != 0) {
                actionBar.setBackgroundDrawable(new ColorDrawable(bgColor));
            }
            updateStatusBar(activity, type);

            // Re-sets the title as HTML so it takes the foreground color, e.g. 0xFFFFFFFF gives
            // <font color='#FFFFFF'>Title</font>. Only String and SpannableStringBuilder titles
            // are handled; a null title or any other CharSequence type is left as is.
            if (showTitle && foregroundColor != 0) {
                String color = "#" + String.format("%06X", (0xFFFFFF & foregroundColor));
                String title = null;
                CharSequence titleChar = actionBar.getTitle();
                if (titleChar instanceof SpannableStringBuilder) {
                    title = titleChar.toString();
                } else if (titleChar instanceof String) {
                    title = (String) titleChar;
                }
                if (title != null) {
                    actionBar.setTitle(Html.fromHtml("<font color='" + color + "'>" + title + "</font>"));
                }
            }

            // Runs even when foregroundColor is 0, in which case the arrow gets a 0 colour filter.
            if (!useLogo && homeAsUp) {
                actionBar.setHomeAsUpIndicator(changeBackArrowColor(mContext, foregroundColor));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "updateActionBarStyle: ", e);
        }
    }

    /**
     * Tints the overflow, navigation and collapse icons; setIconColor leaves null icons alone and
     * does nothing when the color is 0.
     */
    public void updateToolbar(Toolbar toolbar, int type) {
        if (toolbar != null) {
            String foreground = (type == ACTION_BAR_DEFAULT) ? foregroundMaterialDark : colorAccent;
            int foregroundColor = getColor(foreground);
            setIconColor(toolbar.getOverflowIcon(), foregroundColor);
            setIconColor(toolbar.getNavigationIcon(), foregroundColor);
            setIconColor(toolbar.getCollapseIcon(), foregroundColor);
        }
    }

    /**
     * Only top-level items are visited; items inside submenus keep their icons.
     */
    public void updateMenu(Menu menu, int type) {
        if (menu != null) {
            String foreground = (type == ACTION_BAR_DEFAULT) ? foregroundMaterialDark : colorAccent;
            int foregroundColor = getColor(foreground);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                setIconColor(item.getIcon(), foregroundColor);
            }
        }
    }

    /**
     * mutate gives this drawable its own state, so the filter does not spread to other drawables
     * loaded from the same resource. SRC_IN keeps the icon's alpha shape and replaces its colors.
     */
    private static void setIconColor(Drawable drawable, int color) {
        if (drawable != null && color != 0) {
            drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Loads the AppCompat back arrow from the app's own package by name, choosing the name by API
     * level, and tints it with SRC_ATOP. A name that is not found gives id 0. getDrawable then
     * throws, and the calling updateActionBarStyle catches and logs it.
     */
    private static Drawable changeBackArrowColor(Context context, int color) {
        Resources res = context.getResources();
        String drawable = "abc_ic_ab_back_mtrl_am_alpha";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawable = "abc_ic_ab_back_material";
        }
        int resId = res.getIdentifier(drawable, "drawable", context.getPackageName());
        Drawable upArrow = context.getDrawable(resId);
        if (upArrow != null) {
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        return upArrow;
    }

    /**
     * Swaps the app accent for the platform accent on views under the content root, and does
     * nothing if the platform accent is 0. Each pass searches the tree again with findViews.
     * EditText and Switch extend TextView, so the TextView pass visits them too. An exception ends
     * the remaining passes and is logged.
     */
    public void updateComponents(AppCompatActivity activity) {
        try {
            int accentColor = getColor(colorAccent);
            if (accentColor == 0) {
                return;
            }
            ArrayList<View> views;

            views = findViews(activity.findViewById(android.R.id.content), EditText.class, null);
            for (View view : views) {
                EditText et = (EditText) view;
                et.setHighlightColor(accentColor);
                et.setLinkTextColor(accentColor);
                et.invalidate();
            }
            // TextInputLayout is not an EditText, so the first pass searched inside it and reached
            // its inner EditText. Here the layout itself matches, and its children are not
            // searched.
            views = findViews(activity.findViewById(android.R.id.content), TextInputLayout.class, null);
            for (View view : views) {
                TextInputLayout textInputLayout = (TextInputLayout) view;
                textInputLayout.setBoxStrokeColor(accentColor);
                textInputLayout.setHelperTextColor(ColorStateList.valueOf(accentColor));
                textInputLayout.invalidate();
            }

            views = findViews(activity.findViewById(android.R.id.content), TextView.class, null);
            for (View view : views) {
                TextView textView = (TextView) view;
                // Only text whose default color equals the app accent given to the constructor is
                // recolored; text in other colors is kept.
                if (textView.getTextColors().getDefaultColor() == mAppAccentColor) {
                    textView.setTextColor(accentColor);
                    textView.invalidate();
                }
            }

            views = findViews(activity.findViewById(android.R.id.content), Switch.class, null);
            for (View view : views) {
                Switch sw = (Switch) view;
                sw.setHighlightColor(accentColor);
                int[][] states =
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},  // unchecked
                                new int[]{android.R.attr.state_checked}  // checked
                        };
                int[] colors =
                        new int[]{
                                Color.LTGRAY,
                                accentColor
                        };
                sw.invalidate();
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "updateComponents: ", e);
        }
    }

    /**
     * Depth-first search that adds v and its matching descendants to result, or to a new list when
     * result is null. A matching view is added without searching its children, so matches nested
     * inside it are not returned. A null v gives an empty list, and on an exception the views
     * found so far are returned.
     */
    private ArrayList<View> findViews(View v, @SuppressWarnings("rawtypes") Class tClass, @Nullable ArrayList<View> result) {
        ArrayList<View> found = (result == null) ? new ArrayList<>() : result;
        try {
            if (tClass.isInstance(v)) {
                found.add(v);
            } else if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int x = 0; x < vg.getChildCount(); x++) {
                    View child = vg.getChildAt(x);
                    findViews(child, tClass, found);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "findViews: ", e);
        }
        return found;
    }

}
