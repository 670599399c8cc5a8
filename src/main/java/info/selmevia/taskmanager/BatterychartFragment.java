/*
 * Shows the battery page: onCreateView inflates the layout, keeps its text views, and adds a
 * LevelChartView built in code to chartLayout. Each onResume reads the battery's last sticky
 * broadcast into the text rows and reloads the chart's levels from the usage records, so both
 * refresh whenever the page comes back into view. The fields hold only views and the activity
 * context set in onCreateView, which the framework calls before onResume, so onResume can use
 * them.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The battery page: the battery's state from the sticky ACTION_BATTERY_CHANGED broadcast, and a
 * chart of its level over the stored usage records.
 */
public class BatterychartFragment extends Fragment {
    /** The number of latest usage records that the chart draws. */
    static final int CHART_RECORDS = 100;

    /**
     * The hosting activity, captured in onCreateView; the battery query goes through its
     * application context.
     */
    private Context context;
    private View rootView;
    private TextView levelView, healthView, temperatureView, voltageView, statusView, plugView,
            technologyView, emptyChartView;
    private LevelChartView chartView;

    /**
     * The arguments bundle is empty; the page needs no parameters.
     */
    public static BatterychartFragment newInstance() {
        BatterychartFragment fragment = new BatterychartFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /** BatteryManager.EXTRA_HEALTH as a text. */
    public static String getBatteryHealthDesc(Context context, int health) {
        // Any value not listed, including the -1 passed when the extra is missing, falls to the
        // unknown text.
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return context.getString(R.string.battery_health_good);
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return context.getString(R.string.battery_health_overheat);
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return context.getString(R.string.battery_health_dead);
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return context.getString(R.string.battery_health_over_voltage);
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return context.getString(R.string.battery_health_failure);
            case BatteryManager.BATTERY_HEALTH_COLD:
                return context.getString(R.string.battery_health_cold);
            default:
                return context.getString(R.string.unknown);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_batterychart, container, false);
        levelView = rootView.findViewById(R.id.tvBatteryLevel);
        healthView = rootView.findViewById(R.id.tvBatteryHealth);
        temperatureView = rootView.findViewById(R.id.tvBatteryTemperature);
        voltageView = rootView.findViewById(R.id.tvBatteryVoltage);
        statusView = rootView.findViewById(R.id.tvBatteryStatus);
        plugView = rootView.findViewById(R.id.tvBatteryPlug);
        technologyView = rootView.findViewById(R.id.tvBatteryTechnology);
        emptyChartView = rootView.findViewById(R.id.tvChartEmpty);
        // Built in code rather than in the layout, and added with MATCH_PARENT in both directions
        // so it fills chartLayout.
        chartView = new LevelChartView(context);
        ((ViewGroup) rootView.findViewById(R.id.chartLayout)).addView(chartView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null receiver registers nothing: the call only returns the current sticky
        // ACTION_BATTERY_CHANGED intent, or null when there is none.
        showBatteryState(context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        showLevelChart();
    }

    private void showBatteryState(Intent battery) {
        // With no broadcast, the rows keep whatever text they already show.
        if (battery == null) return;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The percentage is level * 100 / scale in integer arithmetic, e.g. level 45 and scale 50
        // give 90%. A scale of 0 or less would divide by zero, so the raw level is shown instead,
        // and a missing level shows as -1%.
        show(levelView, R.string.battery_level_label,
                (scale > 0 ? level * 100 / scale : level) + "%");
        show(healthView, R.string.battery_health_label,
                getBatteryHealthDesc(context, battery.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)));

        // EXTRA_TEMPERATURE is in tenths of a degree Celsius.
        float celsius = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
        // PrefsUtil.bTempC picks the unit. For example, 315 becomes 31.5 °C, or 31.5 * 9 / 5 + 32
        // = 88.7 °F.
        String temperature = PrefsUtil.bTempC
                ? String.format(Locale.getDefault(), "%.1f %sC", celsius, getString(R.string.degree_symbol))
                : String.format(Locale.getDefault(), "%.1f %sF", celsius * 9 / 5 + 32, getString(R.string.degree_symbol));
        show(temperatureView, R.string.battery_temperature_label, temperature);
        // The value is shown as the broadcast gives it, in millivolts, and a missing extra shows 0
        // mV.
        show(voltageView, R.string.battery_voltage_label,
                battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) + " mV");

        int statusRes;
        // A missing status arrives as -1 and maps to the unknown text, like any other value not
        // listed.
        switch (battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            case BatteryManager.BATTERY_STATUS_CHARGING: statusRes = R.string.battery_status_charging; break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING: statusRes = R.string.battery_status_discharging; break;
            case BatteryManager.BATTERY_STATUS_FULL: statusRes = R.string.battery_status_full; break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: statusRes = R.string.battery_status_not_charging; break;
            default: statusRes = R.string.unknown; break;
        }
        show(statusView, R.string.battery_status_label, getString(statusRes));

        int plugRes;
        // A missing extra arrives as 0. That value, and any other not listed, shows as not
        // plugged.
        switch (battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
            case BatteryManager.BATTERY_PLUGGED_AC: plugRes = R.string.battery_plug_ac; break;
            case BatteryManager.BATTERY_PLUGGED_USB: plugRes = R.string.battery_plug_usb; break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS: plugRes = R.string.battery_plug_wireless; break;
            default: plugRes = R.string.battery_plug_none; break;
        }
        show(plugView, R.string.battery_plug_label, getString(plugRes));

        // The technology can be absent or blank, and both show the unknown text.
        String technology = battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        show(technologyView, R.string.battery_technology_label,
                technology == null || technology.isEmpty() ? getString(R.string.unknown) : technology);
    }

    private void show(TextView view, int labelRes, String value) {
        // Every row reads "<label>: <value>", with the label taken from resources.
        view.setText(getString(labelRes) + ": " + value);
    }

    /** The levels of the latest usage records, oldest first. */
    private void showLevelChart() {
        // Fetches at most CHART_RECORDS records. Fewer come back when fewer are stored.
        List<DataOs> records = new DBHelperOs(context).getLastXOs(CHART_RECORDS);
        // Reversing the fetched list gives the chart's left-to-right order.
        Collections.reverse(records);
        List<Long> levels = new ArrayList<>();
        for (DataOs record : records) {
            levels.add(record.getBatterylevelnum());
        }
        // The view's list is replaced directly, so invalidate is needed to redraw it; without it
        // the old line stays until something else triggers a redraw.
        chartView.levels = levels;
        chartView.invalidate();
        // The empty text covers the case of no records, while the chart still draws its grid
        // beneath it.
        emptyChartView.setVisibility(levels.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** A line of the levels (0 to 100 %) from left to right over a grid of quarters. */
    static final class LevelChartView extends View {
        /**
         * Starts empty, so a draw before the first showLevelChart shows only the grid.
         */
        List<Long> levels = new ArrayList<>();
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gridPaint = new Paint();

        LevelChartView(Context context) {
            super(context);
            // The line uses the theme color and a 2 dp stroke converted to pixels, so it has the
            // same thickness on every screen density.
            linePaint.setColor(Util.getThemeColor(context));
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(Util.dp2Pixel(context, 2));
            gridPaint.setColor(0xFFCCCCCC);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            // Draws five lines at 0, 25, 50, 75 and 100 %. With a height of 101 they fall at y =
            // 100, 75, 50, 25 and 0, and the height - 1 keeps the bottom line inside the view.
            for (int i = 0; i <= 4; i++) {
                float y = height - 1 - (height - 1) * i / 4f;
                canvas.drawLine(0, y, width, y, gridPaint);
            }
            // Stops after the grid when there is no data, so an empty Path is never drawn.
            if (levels.isEmpty()) return;
            Path path = new Path();
            for (int i = 0; i < levels.size(); i++) {
                // Points spread evenly from 0 to width - 1. For example, a width of 201 and three
                // levels give x = 0, 100 and 200. A single level sits at the horizontal center,
                // which also avoids dividing by zero.
                float x = levels.size() == 1 ? width / 2f : (width - 1) * i / (float) (levels.size() - 1);
                // Levels are clamped to 0..100 before scaling, so a stray 120 draws at the top.
                // For example, with a height of 101, level 75 gives y = 100 * 0.25 = 25.
                float y = (height - 1) * (1 - Math.max(0, Math.min(100, levels.get(i))) / 100f);
                // The first point starts the path and each later one extends it, so the line forms
                // a single connected stroke.
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            canvas.drawPath(path, linePaint);
        }
    }
}
