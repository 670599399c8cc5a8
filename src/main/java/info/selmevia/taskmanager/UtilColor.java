/*
 * Supplies color values for drawing. Some are fixed and some are chosen by indexes stored in
 * PrefsUtil. Helpers change a color's alpha or brightness or format it as hex. The red and green
 * shades are parsed on first use and kept in static fields. Pale colors are stored in a shared
 * Hashtable keyed by the input color.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import java.util.Hashtable;

public class UtilColor
{
    /**
     * Zero means the color has not been parsed yet. The parsed colors are opaque, so they never
     * equal zero.
     */
    private static int greenColor = 0;
    private static int redColor = 0;
    private static Hashtable<Integer, Integer> paletteCache = new Hashtable<>();

    public static int getNewCandoBarPastColor()
    {
        return Color.parseColor("#eeeeee");
    }

    public static int getNewCandoBarFutureColor()
    {
        return Color.WHITE;
    }

    public static int getUnimportantLunarColor()
    {
        return Color.parseColor("#bdbdbd");
    }

    public static int getNeturalColor()
    {
        return Color.BLACK;
    }

    public static int getGreenColor()
    {
        if (greenColor == 0)
            greenColor = Color.parseColor("#2E7D32");

        return greenColor;
    }
    public static int getRedColor()
    {
        if (redColor == 0)
            redColor = Color.parseColor("#D50000");

        return redColor;
    }

    /**
     * Scheme index 0 gives red here and green from getCRColor; any other index swaps the two.
     */
    public static int getDRColor()
    {
        if (PrefsUtil.colorSchemeIndex == 0)
        {
            return getRedColor();
        }
        else
        {
            return getGreenColor();
        }
    }

    public static int getCRColor()
    {
        if (PrefsUtil.colorSchemeIndex == 0)
        {
            return getGreenColor();
        }
        else
        {
            return getRedColor();
        }
    }

    /**
     * Indexes 0 to 6 pick a preset, and any other value falls back to red.
     */
    public static int getSundayColor()
    {
        switch (PrefsUtil.sundayColorIndex)
        {
            case 0:
                return Color.RED;
            case 1:
                return Color.argb(255, 255, 136, 0);
            case 2:
                return Color.argb(255, 211, 211, 41);
            case 3:
                return Color.argb(255, 82, 167, 82);
            case 4:
                return Color.argb(255, 5, 180, 250);
            case 5:
                return Color.argb(255, 128, 0, 255);
            case 6:
                return Color.BLACK;
        }

        return Color.RED;
    }

    /**
     * An out-of-range index falls back to the same light green as index 4.
     */
    public static int getTodayColor() {
        switch (PrefsUtil.todayColorIndex) {
            case 0:
                return Color.RED;
            case 1:
                return Color.argb(255, 255, 136, 0);
            case 2:
                return Color.argb(255, 211, 211, 41);
            case 3:
                return Color.argb(255, 82, 167, 82);
            case 4:
                return Color.parseColor("#a2f78d");
            case 5:
                return Color.argb(255, 128, 0, 255);
            case 6:
                return Color.BLACK;
        }

        return Color.parseColor("#a2f78d");
    }
    /**
     * An out-of-range index falls back to the green of index 3.
     */
    public static int getSatColor() {
        switch (PrefsUtil.satColorIndex) {
            case 0:
                return Color.RED;
            case 1:
                return Color.argb(255, 255, 136, 0);
            case 2:
                return Color.argb(255, 211, 211, 41);
            case 3:
                return Color.argb(255, 82, 167, 82);
            case 4:
                return Color.argb(255, 5, 180, 250);
            case 5:
                return Color.argb(255, 128, 0, 255);
            case 6:
                return Color.BLACK;
        }

        return Color.argb(255, 82, 167, 82);
    }
    public static int getThisMonthColor()
    {
        return Color.BLUE;
    }

    public static int getRegularMonthColor()
    {
        return Color.RED;
    }

    public static int getDayNotThisMonthColor()
    {
        return Color.LTGRAY;
    }

    public static int getUnimportantLunarColorNotThisMonth()
    {
        return Color.LTGRAY;
    }

    public static int getTodayHeaderColor()
    {
        return Color.BLUE;
    }

    /**
     * Uses the same hue choices as getSundayColor, mostly at alpha 80, for days outside the
     * current month. An out-of-range index gives a translucent red.
     */
    public static int getSundayColorNotThisMonth()
    {
        switch (PrefsUtil.sundayColorIndex)
        {
            case 0:
                return Color.argb(80, 255, 0, 0);
            case 1:
                return Color.argb(80, 255, 136, 0);
            case 2:
                return Color.argb(80, 211, 211, 41);
            case 3:
                return Color.argb(80, 82, 167, 82);
            case 4:
                return Color.argb(255, 5, 180, 250);
            case 5:
                return Color.argb(80, 128, 0, 255);
            case 6:
                return Color.argb(80, 0, 0, 0);
        }

        return Color.argb(80, 255, 0, 0);
    }

    public static int getDayTextDimColor4Big() {
        return Color.BLACK;
    }

    public static  int getCompletedColor()
    {
        return Color.GRAY;
    }


    /**
     * Drops the alpha byte and prints six upper-case hex digits; for example, 0xFFD50000 gives
     * "#D50000".
     */
    public static String ColorToHex(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Keeps the RGB channels and sets alpha to 168, so 0xFF2E7D32 becomes 0xA82E7D32. Each result
     * is stored in paletteCache under the input color and returned from there on later calls while
     * its alpha is still 168; the other overload stores other alphas under the same key.
     */
    public static int getPaleColor(int color)
    {
        if (paletteCache.containsKey(color) && Color.alpha(paletteCache.get(color)) == 168)
            return paletteCache.get(color).intValue();
        else
        {
            int c = Color.argb(168, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
            paletteCache.put(color, c);
            return c;
        }
    }

    /**
     * Takes the channels the same way as the one-argument overload, with the alpha supplied by the
     * caller; a cached color is returned only when it has that alpha.
     */
    public static int getPaleColor(int color, int alpha)
    {
        if (paletteCache.containsKey(color) && Color.alpha(paletteCache.get(color)) == alpha)
            return paletteCache.get(color).intValue();
        else
        {

            int c = Color.argb(alpha, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
            paletteCache.put(color, c);
            return c;
        }
    }

    /**
     * Adds the same amount, 255 times percentage, to each channel and clamps at 255. The result is
     * always opaque. For example, a percentage of 0.2 adds 51, so a red of 200 becomes 251 and 220
     * clamps to 255.
     */
    public static int getLighterColor(int color, double percentage) {
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;

        double val = 255 * percentage;
        red = (int) Math.min(255, red + val);
        green = (int) Math.min(255, green + val);
        blue = (int) Math.min(255, blue + val);
        return Color.argb(255, red, green, blue);
    }

    /**
     * True for both large and extra-large screen layouts, because the extra-large size value is
     * greater than the large one.
     */
    public static boolean isLargeScreenDevice(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getDarkenColor(int color) {
        return Util.getDisplayColorFromColor(color);
    }

    public static String getHexByInt(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Keeps the RGB channels and replaces the alpha; for example, alpha 128 on opaque red gives
     * 0x80FF0000.
     */
    public static int getTransColor(int color, int alpha)
    {
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        return Color.argb(alpha, red, green, blue);
    }
}
