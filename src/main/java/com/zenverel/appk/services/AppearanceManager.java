/*
 * Keeps one activity's appearance settings and paints its shared screen chrome, and also offers
 * static helpers for unit conversion, HTML, labels and rating icons. The constructor reads the
 * signed-in Firebase user, loads bundled fonts and pulls theme, result count, font size,
 * fullscreen and language from the "user_settings" preferences. After that, the setters change
 * only the in-memory values and never write back to preferences. applyThemeBackground paints the
 * animated background and the light-mode bar colors. applyPageLayout shows one header and
 * highlights one bottom icon for the chosen page, and it remembers that page in currentScreen so
 * the next call can tell whether search was already showing.
 */
package com.zenverel.appk.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zenverel.appk.LayoutManager;
import com.zenverel.appk.R;
import com.zenverel.appk.BaseActivity;
import com.zenverel.appk.common.PageType;
import com.github.mmin18.widget.RealtimeBlurView;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Locale;

public class AppearanceManager {

    /**
     * Holds a single cached instance, and getInstance replaces it whenever a different activity
     * asks for it.
     */
    private static AppearanceManager instance;
    /**
     * Stays null when no Firebase user was signed in at construction time, and so does userEmail.
     */
    private String userId;
    private String userEmail;
    /**
     * Theme index from preferences: 0 and 1 count as light, and getThemeResId maps 0–5 to styles.
     */
    private int theme;
    private int maxResults;
    /**
     * After construction this is always "cs" or "en", because resolveLanguageName rewrites any
     * other value to "en".
     */
    private String languageCode;
    private String languageName;
    private int fontSize;
    private boolean transparentMode;
    private Typeface flashbackFont, condensedBoldFont, rollingBackFont;
    private boolean fullscreen;



    private BaseActivity activity;
    /**
     * The page passed to the last applyPageLayout call, or null before the first call. The SEARCH
     * branch reads it before it is overwritten.
     */
    private PageType currentScreen;

    private AppearanceManager(BaseActivity activity) {
        this.activity = activity;

        // The current user is checked for null first, so an app with no one signed in still builds
        // an instance.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            this.userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            this.userEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        }

        final SharedPreferences userSettings = activity.getSharedPreferences("user_settings", Context.MODE_PRIVATE);

        // When no language was saved, the device locale's language code is used.
        // resolveLanguageName below then narrows it.
        languageCode = userSettings.getString("language", Locale.getDefault().getLanguage());
        rollingBackFont = Typeface.createFromAsset(activity.getAssets(), "fonts/rolling_back.ttf");
        flashbackFont = Typeface.createFromAsset(activity.getAssets(), "fonts/flashback.ttf");
        Typeface.createFromAsset(activity.getAssets(), "fonts/alegreyasans_lightitalic.ttf");
        condensedBoldFont = Typeface.createFromAsset(activity.getAssets(), "fonts/OpenSansCondensed-Bold.ttf");
        // Missing preferences fall back to theme 0 (light), 11 max results, font size 16 and not
        // fullscreen.
        setTheme( userSettings.getInt("theme", 0));
        setMaxResults( userSettings.getInt("maxResults", 11 ));

        setFontSize(  userSettings.getInt("fontSize", 16 ));
        setFullscreen( userSettings.getBoolean("isFullscreen", false ));



        // Must run after languageCode is read, because it may overwrite the code itself.
        resolveLanguageName();
    }


    /**
     * The cast truncates rather than rounds. For example, 13sp at a scaled density of 1.5 gives
     * 19.5 and returns 19.
     */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Rounds toward negative infinity, where Java's / rounds toward zero. For example,
     * floorDiv(-7, 2): r = -3, the signs differ and -3*2 = -6 ≠ -7, so it returns -4. A y of 0
     * throws ArithmeticException from the division.
     */
    public static int floorDiv (int x, int y) {
        int r = x / y;
        // if the signs are different and modulo not zero, round down
        if ((x ^ y) < 0 && (r * y != x)) {
            r--;
        }
        return r;
    }

    /**
     * Truncates like spToPx. For example, 25dp at density 1.5 is 37.5 and returns 37.
     */
    public static int dpToPx(int dp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Gives a usable content height even before layout has happened, when getHeight() is still 0.
     */
    public static int getContentHeight(LayoutManager layoutManager) {
        ConstraintLayout parent = layoutManager.findViewById(R.id.layout_manager_parent);
        // Both specs of 0 mean UNSPECIFIED with size 0, so the view measures at its natural size
        // and getMeasuredHeight becomes meaningful.
        parent.measure(0,0);
        int height = parent.getHeight();

        if (height == 0) {
            height = parent.getMeasuredHeight();
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        layoutManager.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int heightPixels = displayMetrics.heightPixels;

        // A height under half the screen is treated as not yet laid out, so the full display
        // height is used instead. For example, on a 2000px screen 900 returns 2000 and 1200
        // returns 1200.
        return  height >= heightPixels/2 ? height : heightPixels;
    }

    public static long floorDiv (long x, long y) {
        long r = x / y;
        // if the signs are different and modulo not zero, round down
        if ((x ^ y) < 0 && (r * y != x)) {
            r--;
        }
        return r;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtmlCompat(CharSequence source) {
        int sdk = Build.VERSION.SDK_INT;
        String text = source.toString();
        // The flag-taking overload only exists from API 24 (N). Older devices fall back to the
        // one-argument form, which the deprecation suppression covers.
        if (sdk >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }  else {
            return Html.fromHtml(text);
        }
    }
    /**
     * Only the end of the animation is reported. A null callback is allowed and simply does
     * nothing.
     */
    public static Animation.AnimationListener createAnimationListener(Callback callback) {
        return new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        };
    }

    @FunctionalInterface
    public interface Callback {
        void onComplete();
    }

    /**
     * Keeps one instance per activity. Passing a different activity rebuilds it, re-reading
     * preferences and fonts; the instance holds on to the last activity it was given until that
     * activity is destroyed.
     */
    public static AppearanceManager getInstance(BaseActivity activity) {
        // Compares by reference, so a new instance of the same activity class still triggers a
        // rebuild.
        if (instance == null || instance.activity != activity) {
            instance = new AppearanceManager(activity);
        }
        return instance;
    }

    /** Lets go of a destroyed activity, so its view tree is not kept in memory. */
    public static void release(BaseActivity activity) {
        if (instance != null && instance.activity == activity) instance = null;
    }


    /**
     * Static so a theme index can be tested before any instance exists; every value other than 0
     * and 1 counts as dark.
     */
    public static boolean isLightTheme(int theme) {
        return theme == 0 || theme == 1;
    }

    private void setTheme(int theme){
        this.theme = theme;
    }

    private void setFontSize(int fontSize){
        this.fontSize = fontSize;
    }

    /**
     * Maps only Czech explicitly. Any other code, such as "de", is forced to "en"/"english", so
     * the language name and code always agree.
     */
    private void resolveLanguageName(){
        if (languageCode.equals("cs")) {
            languageName = "czech";
        } else {
            languageCode = "en";
            languageName = "english";
        }
    }

    /**
     * Resolves references through the current activity theme and returns the raw data word,
     * usually a color. If the attribute isn't in the theme, data keeps the TypedValue default of
     * 0.
     */
    public int resolveThemeAttribute(int resid) {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(resid, typedValue, true);
        return typedValue.data;
    }

    public void applyThemeBackground() {
        // In dark mode the parent's existing background must already be an AnimationDrawable,
        // otherwise the cast throws ClassCastException.
        if (!isLightMode()) {
            AnimationDrawable animationDrawable = (AnimationDrawable) activity.findViewById(R.id.layout_manager_parent).getBackground();
            // Each frame cross-fades in and out over 3000 ms.
            animationDrawable.setEnterFadeDuration(3000);
            animationDrawable.setExitFadeDuration(3000);
            animationDrawable.start();
        } else {
            // The light drawable replaces the background first, so the cast on the next line
            // targets the new drawable, which must also be an AnimationDrawable.
            activity.findViewById(R.id.layout_manager_parent).setBackground(activity.getDrawable(R.drawable.menu_button_bg_final_white));
            AnimationDrawable animationDrawable = (AnimationDrawable) activity.findViewById(R.id.layout_manager_parent).getBackground();
            animationDrawable.setEnterFadeDuration(3000);
            animationDrawable.setExitFadeDuration(3000);
            animationDrawable.start();

            // The leading B3 is the alpha byte, so the light bars stay partly see-through over the
            // content and the blur views.
            activity.findViewById(R.id.detail_menu_bar2).setBackgroundColor(Color.parseColor("#B3f7f7f7"));

            activity.findViewById(R.id.main_top_bar).setBackgroundColor(Color.parseColor("#B3f7f7f7"));
            ((RealtimeBlurView)activity.findViewById(R.id.main_top_bar_blur)).setOverlayColor(Color.parseColor("#B3f7f7f7"));
            ((RealtimeBlurView)activity.findViewById(R.id.main_bottom_bar_blur)).setOverlayColor(Color.parseColor("#B3f7f7f7"));
            ((RealtimeBlurView)activity.findViewById(R.id.timer_widget_blur)).setOverlayColor(Color.parseColor("#B3f7f7f7"));

            ((TextView)activity.findViewById(R.id.menu_btn)).setTextColor(Color.BLACK);
            ((TextView)activity.findViewById(R.id.settings_btn)).setTextColor(Color.BLACK);

            activity.findViewById(R.id.main_search_header).setBackgroundColor(Color.parseColor("#f7f7f7"));
            activity.findViewById(R.id.timer_added_layout).setBackgroundColor(Color.parseColor("#f7f7f7"));
        }
    }


    /**
     * Resets every header to GONE and then shows the one that belongs to chosenType. It also swaps
     * the five bottom icons so only the chosen page's icon uses its highlighted variant, and in
     * dark mode it recolors their labels.
     */
    public void applyPageLayout(LayoutManager layoutManager, PageType chosenType) {


        LinearLayout topBar = activity.findViewById(R.id.layout_manager_top_bar);
        ConstraintLayout search = activity.findViewById(R.id.main_search_header);
        LinearLayout tabs = activity.findViewById(R.id.main_tabs_header);
        LinearLayout cart = activity.findViewById(R.id.main_cart_header);

        // Hiding all four headers first means only the switch below decides which one shows.
        // COOKING and any other type end up with none.
        search.setVisibility(View.GONE);
        tabs.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);
        cart.setVisibility(View.GONE);

        ImageView imgBook = activity.findViewById(R.id.book);
        ImageView imgList = activity.findViewById(R.id.list);
        ImageView imgPan = activity.findViewById(R.id.pan);
        ImageView imgZoom = activity.findViewById(R.id.search);
        ImageView imgShop = activity.findViewById(R.id.cart);

        TextView textBook = activity.findViewById(R.id.book_text);
        TextView textList = activity.findViewById(R.id.list_text);
        TextView textPan = activity.findViewById(R.id.pan_text);
        TextView textZoom = activity.findViewById(R.id.search_text);
        TextView textShop = activity.findViewById(R.id.cart_text);

        activity.findViewById(R.id.detail_menu_bar2).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.main_book_parent).setVisibility(View.VISIBLE);

        switch (chosenType) {
            case COOKBOOKS:
                topBar.setVisibility(View.VISIBLE);
                break;
            case SAVED:
                tabs.setVisibility(View.VISIBLE);
                break;
            case SEARCH:
                search.setVisibility(View.VISIBLE);
                break;
            case CART:
                cart.setVisibility(View.VISIBLE);
                break;
        }

        // The bitmaps are decoded again on every call. The WR set holds the highlighted variants,
        // and some of them decode the same resource as the plain set and differ only by the filter
        // or tint applied below.
        BitmapDrawable libraryDrawable = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), R.mipmap.library));
        BitmapDrawable listDrawable = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), R.mipmap.list));
        BitmapDrawable panDrawable = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), R.mipmap.pan));
        BitmapDrawable zoomDrawable = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), R.mipmap.zoom));
        BitmapDrawable shopDrawable = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), R.mipmap.shop));

        BitmapDrawable libraryDrawableWR = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), R.mipmap.library_reversed));
        BitmapDrawable listDrawableWR = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), R.mipmap.list_reversed));
        BitmapDrawable panDrawableWR = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), R.mipmap.pan));
        BitmapDrawable zoomDrawableWR = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), R.mipmap.search_reversed));
        BitmapDrawable shopDrawableWR = new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), R.mipmap.shop));

        // A 4x5 color matrix that turns each RGB channel c into 255 - c and keeps alpha, so a
        // black pixel (0,0,0) becomes white (255,255,255).
        float[] matrix = {
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0
        };

        // Shown for every page here, so the COOKING branch below has to run after this line to
        // hide it again.
        layoutManager.findViewById(R.id.main_top_bar).setVisibility(View.VISIBLE);

        // Dark mode inverts only the pan and shop highlights, while light mode tints four
        // highlights with colorPrimaryDark5. The library highlight is left as decoded in both
        // modes.
        if (!isLightMode()) {
            panDrawableWR.setColorFilter(new ColorMatrixColorFilter(matrix));
            shopDrawableWR.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            DrawableCompat.setTint(DrawableCompat.wrap(panDrawableWR), ContextCompat.getColor(activity, R.color.colorPrimaryDark5));
            DrawableCompat.setTint(DrawableCompat.wrap(listDrawableWR), ContextCompat.getColor(activity, R.color.colorPrimaryDark5));
            DrawableCompat.setTint(DrawableCompat.wrap(shopDrawableWR), ContextCompat.getColor(activity, R.color.colorPrimaryDark5));
            DrawableCompat.setTint(DrawableCompat.wrap(zoomDrawableWR), ContextCompat.getColor(activity, R.color.colorPrimaryDark5));
        }


        switch (chosenType) {
            case COOKBOOKS:
                imgBook.setBackground(libraryDrawableWR);
                imgZoom.setBackground(zoomDrawable);
                imgList.setBackground(listDrawable);
                imgPan.setBackground(panDrawable);
                imgShop.setBackground(shopDrawable);
                // Label colors are set only in dark mode, with white for the chosen page and grey
                // for the rest. In light mode the labels keep whatever color they already had.
                if (!isLightMode()) {
                    textBook.setTextColor(Color.WHITE);
                    textZoom.setTextColor(Color.GRAY);
                    textList.setTextColor(Color.GRAY);
                    textPan.setTextColor(Color.GRAY);
                    textShop.setTextColor(Color.GRAY);
                }
                break;
            case SEARCH:
                imgBook.setBackground(libraryDrawable);
                imgZoom.setBackground(zoomDrawableWR);
                imgList.setBackground(listDrawable);
                imgPan.setBackground(panDrawable);
                imgShop.setBackground(shopDrawable);
                if (!isLightMode()) {
                    textBook.setTextColor(Color.GRAY);
                    textZoom.setTextColor(Color.WHITE);
                    textList.setTextColor(Color.GRAY);
                    textPan.setTextColor(Color.GRAY);
                    textShop.setTextColor(Color.GRAY);
                }
                // tells whether search was already the shown page
                layoutManager.getPageNavigator().setHeaderExpanded(currentScreen == PageType.SEARCH);
                break;
            case SAVED:
                imgBook.setBackground(libraryDrawable);
                imgZoom.setBackground(zoomDrawable);
                imgList.setBackground(listDrawableWR);
                imgPan.setBackground(panDrawable);
                imgShop.setBackground(shopDrawable);
                if (!isLightMode()) {
                    textBook.setTextColor(Color.GRAY);
                    textZoom.setTextColor(Color.GRAY);
                    textList.setTextColor(Color.WHITE);
                    textPan.setTextColor(Color.GRAY);
                    textShop.setTextColor(Color.GRAY);
                }
                break;
            case CART:
                imgBook.setBackground(libraryDrawable);
                imgZoom.setBackground(zoomDrawable);
                imgList.setBackground(listDrawable);
                imgPan.setBackground(panDrawable);
                imgShop.setBackground(shopDrawableWR);
                if (!isLightMode()) {
                    textBook.setTextColor(Color.GRAY);
                    textZoom.setTextColor(Color.GRAY);
                    textList.setTextColor(Color.GRAY);
                    textPan.setTextColor(Color.GRAY);
                    textShop.setTextColor(Color.WHITE);
                }
                break;
            case COOKING:
                imgBook.setBackground(libraryDrawable);
                imgZoom.setBackground(zoomDrawable);
                imgList.setBackground(listDrawable);
                imgPan.setBackground(panDrawableWR);
                imgShop.setBackground(shopDrawable);
                layoutManager.findViewById(R.id.main_top_bar).setVisibility(View.GONE);
                if (!isLightMode()) {
                    textBook.setTextColor(Color.GRAY);
                    textZoom.setTextColor(Color.GRAY);
                    textList.setTextColor(Color.GRAY);
                    textPan.setTextColor(Color.WHITE);
                    textShop.setTextColor(Color.GRAY);
                }
                break;
            // Covers any PageType without its own case: no icon is highlighted and, in dark mode,
            // every label turns grey.
            default:
                imgBook.setBackground(libraryDrawable);
                imgZoom.setBackground(zoomDrawable);
                imgList.setBackground(listDrawable);
                imgPan.setBackground(panDrawable);
                imgShop.setBackground(shopDrawable);
                if (!isLightMode()) {
                    textBook.setTextColor(Color.GRAY);
                    textZoom.setTextColor(Color.GRAY);
                    textList.setTextColor(Color.GRAY);
                    textPan.setTextColor(Color.GRAY);
                    textShop.setTextColor(Color.GRAY);
                }
                break;
        }

        // Must come after the switch, because the SEARCH case needs the previous page still stored
        // here.
        currentScreen = chosenType;
    }

    /**
     * Stored only in memory. It isn't read from or written to preferences.
     */
    public void setTransparentMode(boolean transparentMode) {
        this.transparentMode = transparentMode;
    }

    /**
     * Out-of-range indexes, such as -1 or 6, fall through to the base AppTheme, the same style as
     * index 0.
     */
    public int getThemeResId() {
        switch (getTheme()) {
            case 1:
                return R.style.AppTheme2;
            case 2:
                return R.style.AppTheme3;
            case 3:
                return R.style.AppTheme4;
            case 4:
                return R.style.AppTheme5;
            case 5:
                return R.style.AppTheme6;
            case 0:
            default:
                return R.style.AppTheme;

        }
    }

    /**
     * Changes only the in-memory value; the saved preference stays as it was.
     */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;

    }

    public int getTheme() {
        return theme;
    }

    public Typeface getFlashbackFont() {
        return flashbackFont;
    }

    public int getFontSize() {
        return fontSize;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getLanguageName() {
        return languageName;
    }

    public int getMaxResults() {
        return maxResults;
    }

    /**
     * Builds a lookup key from the resolved language, giving either "name_czech" or
     * "name_english".
     */
    public String getLocalizedNameKey() {
        return "name_" + getLanguageName();
    }

    public Typeface getCondensedBoldFont(){
        return condensedBoldFont;
    }

    public Typeface getRollingBackFont(){
        return rollingBackFont;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public boolean isTransparentMode() {
        return transparentMode;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isLightMode() {
        return isLightTheme(theme);
    }

    /**
     * Needs the activity's view tree to contain appk_header, otherwise setTypeface is called on
     * null.
     */
    public void applyHeaderFont(){
        TextView header = activity.findViewById(R.id.appk_header);
        header.setTypeface(rollingBackFont);
    }

    /**
     * Hours come first and minutes get a leading space. So hr=0, min=45 gives " 45 " plus the
     * minutes string, and zero or negative values for both give "". The unit strings are used
     * as-is for any count, including 1.
     */
    public static String formatDuration(int hr, int min, LayoutManager layoutManager) {
        String result = "";
        if (hr > 0) {
            result += hr + " " + layoutManager.getString(R.string.hours);
        }
        if (min > 0) {
            result += " " + min + " " + layoutManager.getString(R.string.minutes);
        }
        return result;
    }

    public static String getActionLabel(String actionName, Context context) {
        int stringResId;
        // Switching on a String throws NullPointerException for a null actionName. Any
        // unrecognized name, including "", falls back to the custom-timer label.
        switch (actionName) {
            case "baking":
                stringResId = R.string.action_baking;
                break;
            case "searing":
                stringResId = R.string.action_searing;
                break;
            case "frying":
                stringResId = R.string.action_frying;
                break;
            case "cooking":
                stringResId = R.string.action_cooking;
                break;
            case "stewing":
                stringResId = R.string.action_stewing;
                break;
            case "roasting":
                stringResId = R.string.action_roasting;
                break;
            case "slow_cooking":
                stringResId = R.string.action_slow_cooking;
                break;
            default:
                stringResId = R.string.custom_timer;
                break;
        }
        return context.getString(stringResId);
    }

    /**
     * Always draws out of five, so rating 3 gives three normal knives followed by two grey ones. A
     * rating above 5 draws that many knives with no grey ones.
     */
    public static void drawKnifeRating(int rating, LinearLayout linearLayout, Context context) {
        // Clearing first lets the same row be redrawn on rebinding without the icons piling up.
        linearLayout.removeAllViews();
        for (int i = 0; i < rating; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.mipmap.knife);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(25, context), dpToPx(25, context)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            linearLayout.addView(imageView);
        }
        // The grey knives use the same image dimmed by an LTGRAY color filter. For a negative
        // rating the first loop adds nothing and this loop adds 5 - rating grey knives, for
        // example six for -1.
        if (rating < 5) {
            for (int i = 0; i < 5 - rating; i++) {
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.mipmap.knife);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(25, context), dpToPx(25, context)));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setColorFilter(Color.LTGRAY);
                linearLayout.addView(imageView);
            }
        }
    }

}
