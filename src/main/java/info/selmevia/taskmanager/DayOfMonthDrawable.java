/*
 * Draws a background bitmap with a centred day-of-month number on top; setDayOfMonth changes the
 * number and triggers a redraw.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class DayOfMonthDrawable extends Drawable
{
    /**
     * The bitmap, text size and typeface are static, so each new instance reloads them and every
     * existing instance then draws with the latest values.
     */
    private static Bitmap backgroundBitmap;

    private static float textSize = 18f;
    private static Typeface typeface;

    private final Paint textPaint;
    private final Rect textBounds = new Rect();

    private String dayText = "1";

    public DayOfMonthDrawable(Context context)
    {
        textSize = context.getResources().getDimension(R.dimen.today_icon_text_size);
        textPaint = new Paint();

        textPaint.setAlpha(0xFF);
        textPaint.setColor(0xFF424242);

        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_cal_black);

    }

    @Override
    public void draw(Canvas canvas)
    {
        if (backgroundBitmap != null)
        {
            // The bitmap is drawn at the top edge, shifted left by a fixed fraction of its width.
            canvas.drawBitmap(backgroundBitmap, -backgroundBitmap.getWidth() / 2.51f, 0, textPaint);
        }

        // draw text
        textPaint.getTextBounds(dayText, 0, dayText.length(), textBounds);
        int textHeight = textBounds.bottom - textBounds.top;

        Rect bounds = getBounds();

        int xPos = bounds.right / 2;
        // Places the baseline so the text is centred vertically: with bounds.bottom at 48 and a
        // text height of 20, yPos is (20 + 48 + 1) / 2 = 34.5.
        float yPos = (textHeight + bounds.bottom + 1f) / 2f;

        canvas.drawText(dayText, xPos, yPos, textPaint);
    }

    @Override
    public void setAlpha(int alpha)
    {
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.UNKNOWN;
    }

    public void setDayOfMonth(int dayOfMonth)
    {
        dayText = Integer.toString(dayOfMonth);
        // invalidateSelf asks the attached callback to redraw using the new text.
        invalidateSelf();
    }
}
