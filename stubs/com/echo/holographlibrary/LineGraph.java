/*
 * Stand-in for HoloGraphLibrary's LineGraph (com.echo.holographlibrary, not served): a view that
 * draws its lines from the smallest to the largest X of their points across its width, with Y
 * mapped into the range set by setRangeY, and fills the area under the line chosen by
 * setLineToFill in the colour of setColorToFill.
 */
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class LineGraph extends View {
    private final ArrayList<Line> lines = new ArrayList<Line>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float minY = 0;
    private float maxY = 0;
    private boolean rangeYSet = false;
    private int lineToFill = -1;
    private int fillColor = Color.BLACK;

    public LineGraph(Context context) {
        super(context);
    }

    public LineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrayList<Line> getLines() {
        return lines;
    }

    /** A line already in the graph is not added a second time. */
    public void addLine(Line line) {
        if (!lines.contains(line)) {
            lines.add(line);
        }
        postInvalidate();
    }

    public void removeAllLines() {
        lines.clear();
        postInvalidate();
    }

    public void setRangeY(float min, float max) {
        minY = min;
        maxY = max;
        rangeYSet = true;
        postInvalidate();
    }

    public void setLineToFill(int index) {
        lineToFill = index;
        postInvalidate();
    }

    public void setColorToFill(int color) {
        fillColor = color;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float lowY = Float.MAX_VALUE, highY = -Float.MAX_VALUE;
        for (Line line : lines) {
            for (LinePoint p : line.getPoints()) {
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                lowY = Math.min(lowY, p.getY());
                highY = Math.max(highY, p.getY());
            }
        }
        if (minX > maxX) return;
        if (rangeYSet) {
            lowY = minY;
            highY = maxY;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float spanX = maxX > minX ? maxX - minX : 1;
        float spanY = highY > lowY ? highY - lowY : 1;
        float bottom = getPaddingTop() + height;

        for (int i = 0; i < lines.size(); i++) {
            ArrayList<LinePoint> points = lines.get(i).getPoints();
            if (points.isEmpty()) continue;
            path.reset();
            float firstX = 0, lastX = 0;
            for (int j = 0; j < points.size(); j++) {
                LinePoint p = points.get(j);
                float y = Math.max(lowY, Math.min(highY, p.getY()));
                float px = getPaddingLeft() + (p.getX() - minX) / spanX * width;
                float py = bottom - (y - lowY) / spanY * height;
                if (j == 0) {
                    path.moveTo(px, py);
                    firstX = px;
                } else {
                    path.lineTo(px, py);
                }
                lastX = px;
            }
            if (i == lineToFill) {
                Path fill = new Path(path);
                fill.lineTo(lastX, bottom);
                fill.lineTo(firstX, bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                paint.setAlpha(60);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            paint.setColor(lines.get(i).getColor());
            canvas.drawPath(path, paint);
            if (lines.get(i).isShowingPoints()) {
                paint.setStyle(Paint.Style.FILL);
                for (LinePoint p : points) {
                    float y = Math.max(lowY, Math.min(highY, p.getY()));
                    canvas.drawCircle(getPaddingLeft() + (p.getX() - minX) / spanX * width,
                            bottom - (y - lowY) / spanY * height, 3 * getResources().getDisplayMetrics().density, paint);
                }
            }
        }
    }
}
