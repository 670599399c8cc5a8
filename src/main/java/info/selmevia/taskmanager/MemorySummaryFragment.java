/*
 * Builds a memory summary screen from ActivityManager.MemoryInfo and from a table of kB strings
 * that Util.execMemInfo returns. onCreateView fills three summary boxes and then picks one of two
 * bar views. If the table has more than five entries, showDetailedBars draws seventeen named
 * counters. Otherwise onCreateView adds MemoryInfo figures to the table and showMemoryBars draws
 * up to four rows. Both bar methods label and color each row while finding the largest value, then
 * size every bar against it. createBar and setMemoryValueText share the same parsing from kB text
 * to megabytes.
 */
package info.selmevia.taskmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.echo.holographlibrary.Bar;

import java.util.ArrayList;
import java.util.Hashtable;

public class MemorySummaryFragment extends Fragment {
  /**
   * Set from getActivity() in onCreateView and then used by the bar methods for resources, strings
   * and dp conversion, so those methods only work after onCreateView has run.
   */
  private Context context;

  /**
   * Inflated layout that every findViewById lookup in this class searches; the bar methods rely on
   * it being assigned before they are called.
   */
  private View rootView;

  /**
   * Summary box showing the available memory in whole megabytes.
   */
  private TextView appBoxView;
  /**
   * Shows the available memory above the low-memory threshold, replaced by the LowFree figure when
   * the table provides one.
   */
  private TextView sysBoxView;
  /**
   * Only gets text in the detailed branch, from the HighFree entry; otherwise its layout text is
   * left as is.
   */
  private TextView availableBoxView;
  /**
   * Row labels; row i shows the name at index i of the name list plus its megabyte value.
   */
  private TextView partNameLabel1, partNameLabel2, partNameLabel3, partNameLabel4, partNameLabel5,
      partNameLabel6, partNameLabel7, partNameLabel8, partNameLabel9, partNameLabel10,
      partNameLabel11, partNameLabel12, partNameLabel13, partNameLabel14, partNameLabel15,
      partNameLabel16, partNameLabel17, partNameLabel18;
  /**
   * Bar views whose background color and pixel width draw the value of the matching label row.
   */
  private TextView partBarValue1, partBarValue2, partBarValue3, partBarValue4, partBarValue5,
      partBarValue6, partBarValue7, partBarValue8, partBarValue9, partBarValue10, partBarValue11,
      partBarValue12, partBarValue13, partBarValue14, partBarValue15, partBarValue16, partBarValue17,
      partBarValue18;


  /**
   * Factory that attaches an empty argument bundle; no arguments are read back anywhere in this
   * class.
   */
  public static MemorySummaryFragment newInstance() {
    MemorySummaryFragment fragment = new MemorySummaryFragment();

    Bundle bundle = new Bundle();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
  }

  /**
   * Reads MemoryInfo once, fills the summary boxes, then decides between the detailed and the
   * short bar view based on how many entries the memory table holds.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    context = getActivity();
    String packageName = context.getPackageName();

    rootView = inflater.inflate(R.layout.fragment_memory_summary, container, false);

    appBoxView = (TextView) rootView.findViewById(R.id.tvAppBox);
    sysBoxView = (TextView) rootView.findViewById(R.id.tvSysBox);
    availableBoxView = (TextView) rootView.findViewById(R.id.tvAvailableBox);

    ActivityManager activityManager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    // getMemoryInfo fills the fields of mi in place, so mi must be created before this call.
    activityManager.getMemoryInfo(mi);

    // Low memory threshold
    double lowMemThreshold = mi.threshold;
    double memAvail = mi.availMem; // bytes
    // For example, 1536MB available minus a 128MB threshold leaves 1408MB; the result goes
    // negative when available memory is below the threshold.
    double freeAboveThresholdBytes = memAvail - lowMemThreshold;

    // Divides bytes by 1024 twice to get megabytes, and %.0f rounds the result to a whole number.
    sysBoxView.setText(String.format("%.0fMB", freeAboveThresholdBytes / 1024 / 1024));

    // Whole megabytes (integer division) before formatting
    appBoxView.setText(String.format("%.0fMB", (double) (mi.availMem / 1024L / 1024L)));

    // Values are kB text such as "66748kB"; createBar and setMemoryValueText strip the suffix
    // before parsing.
    Hashtable<String, String> meminfoTable = Util.execMemInfo(Util.MEMINFO_CMD);

    ArrayList<String> partNameList = new ArrayList<String>();

    // More than five entries is taken to mean a full table; otherwise only a few MemoryInfo
    // figures are shown.
    if (meminfoTable.size() > 5) {
      // Each call changes its box only when the key exists, so without LowFree the sysBox keeps
      // the threshold-based value set above.
      setMemoryValueText(meminfoTable, "HighFree", availableBoxView);

      setMemoryValueText(meminfoTable, "LowFree", sysBoxView);
      // The order of these seventeen names must match the key order in showDetailedBars, because
      // row i pairs partNameList.get(i) with usePartList.get(i).
      partNameList.add(context.getString(R.string.memtotal));
      partNameList.add(context.getString(R.string.memfree));
      partNameList.add(context.getString(R.string.buffer));
      partNameList.add(context.getString(R.string.cached));
      partNameList.add(context.getString(R.string.active));
      partNameList.add(context.getString(R.string.inactive));
      partNameList.add(context.getString(R.string.hightotal));
      partNameList.add(context.getString(R.string.highfree));
      partNameList.add(context.getString(R.string.lowtotal));
      partNameList.add(context.getString(R.string.lowfree));
      partNameList.add(context.getString(R.string.mapped));
      partNameList.add(context.getString(R.string.shmem));
      partNameList.add(context.getString(R.string.slab));
      partNameList.add(context.getString(R.string.sreclaimable));
      partNameList.add(context.getString(R.string.sunreclaim));
      partNameList.add(context.getString(R.string.kernelstack));
      partNameList.add(context.getString(R.string.pagetables));
      this.showDetailedBars(meminfoTable, partNameList);
    } else {

      // totalMem exists only from JELLY_BEAN on, so older devices get no MemTotal row.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        meminfoTable.put("MemTotal", "" + mi.totalMem / 1024);
      }
      // Stored as plain kB digits so createBar parses these entries like the table's own; for
      // example 1,610,612,736 bytes becomes "1572864".
      meminfoTable.put("MemAvail", "" + mi.availMem / 1024);
      // The cast to long happens before the division, so the byte count is truncated and then
      // divided as an integer; a negative difference stays negative.
      meminfoTable.put("MemFree", "" + (long) freeAboveThresholdBytes / 1024);
      meminfoTable.put("Threshold", "" + mi.threshold / 1024);


      // Same version check as the MemTotal entry above, so names and keys stay aligned by index in
      // showMemoryBars.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        partNameList.add(context.getString(R.string.memtotal));
      }
      // These three display names are paired by index with the MemAvail, MemFree and Threshold
      // keys.
      partNameList.add(context.getString(R.string.avail_ram));
      partNameList.add(context.getString(R.string.free_above_threshold));
      partNameList.add(context.getString(R.string.low_memory_threshold));

      this.showMemoryBars(meminfoTable, partNameList);
    }


    return rootView;
  }

  /**
   * Returns a Bar named after the key with its value in megabytes, or null when the key is absent
   * or its text does not parse. The red color is always replaced by the caller's theme color.
   */
  private Bar createBar(Hashtable<String, String> hashtable, String key) {
    try {
      if (hashtable.containsKey(key)) {
        // Removes the "kB" suffix and surrounding spaces; anything left that is not a whole number
        // makes Long.parseLong throw, which the catch below turns into null.
        String valueAsKB = hashtable.get(key).replace("kB", "").trim();// e.g. 66748kB
        long valueAsKBLong = Long.parseLong(valueAsKB);
        // For example 66748 kB / 1024 gives about 65.18MB, which later prints as "65MB".
        double valueAsMB = (double) valueAsKBLong / 1024;

        Bar bar = new Bar();
        bar.setColor(Color.RED);
        bar.setName(key);
        bar.setValue((float) valueAsMB);
        return bar;
      } else {
        return null;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Draws the short bar view for MemTotal (JELLY_BEAN and later), MemAvail, MemFree and Threshold.
   * The first pass sets labels and colors and finds the largest value; the second sets each bar's
   * width in proportion to it.
   */
  private void showMemoryBars(Hashtable<String, String> meminfoTable, ArrayList<String> partNameList) {
    ArrayList<TextView> labelList = new ArrayList<TextView>();
    ArrayList<TextView> barList = new ArrayList<TextView>();


    // All eighteen rows are looked up again on each call and stored in the fields before being
    // gathered into index-ordered lists.
    this.partNameLabel1 = (TextView) rootView.findViewById(R.id.tvPartName1);
    this.partNameLabel2 = (TextView) rootView.findViewById(R.id.tvPartName2);
    this.partNameLabel3 = (TextView) rootView.findViewById(R.id.tvPartName3);
    this.partNameLabel4 = (TextView) rootView.findViewById(R.id.tvPartName4);
    this.partNameLabel5 = (TextView) rootView.findViewById(R.id.tvPartName5);
    this.partNameLabel6 = (TextView) rootView.findViewById(R.id.tvPartName6);
    this.partNameLabel7 = (TextView) rootView.findViewById(R.id.tvPartName7);
    this.partNameLabel8 = (TextView) rootView.findViewById(R.id.tvPartName8);

    this.partNameLabel9 = (TextView) rootView.findViewById(R.id.tvPartName9);
    this.partNameLabel10 = (TextView) rootView.findViewById(R.id.tvPartName10);
    this.partNameLabel11 = (TextView) rootView.findViewById(R.id.tvPartName11);
    this.partNameLabel12 = (TextView) rootView.findViewById(R.id.tvPartName12);
    this.partNameLabel13 = (TextView) rootView.findViewById(R.id.tvPartName13);
    this.partNameLabel14 = (TextView) rootView.findViewById(R.id.tvPartName14);
    this.partNameLabel15 = (TextView) rootView.findViewById(R.id.tvPartName15);
    this.partNameLabel16 = (TextView) rootView.findViewById(R.id.tvPartName16);
    this.partNameLabel17 = (TextView) rootView.findViewById(R.id.tvPartName17);
    this.partNameLabel18 = (TextView) rootView.findViewById(R.id.tvPartName18);

    this.partBarValue1 = (TextView) rootView.findViewById(R.id.tvPartBar1);
    this.partBarValue2 = (TextView) rootView.findViewById(R.id.tvPartBar2);
    this.partBarValue3 = (TextView) rootView.findViewById(R.id.tvPartBar3);
    this.partBarValue4 = (TextView) rootView.findViewById(R.id.tvPartBar4);

    this.partBarValue5 = (TextView) rootView.findViewById(R.id.tvPartBar5);
    this.partBarValue6 = (TextView) rootView.findViewById(R.id.tvPartBar6);
    this.partBarValue7 = (TextView) rootView.findViewById(R.id.tvPartBar7);
    this.partBarValue8 = (TextView) rootView.findViewById(R.id.tvPartBar8);

    this.partBarValue9 = (TextView) rootView.findViewById(R.id.tvPartBar9);
    this.partBarValue10 = (TextView) rootView.findViewById(R.id.tvPartBar10);
    this.partBarValue11 = (TextView) rootView.findViewById(R.id.tvPartBar11);
    this.partBarValue12 = (TextView) rootView.findViewById(R.id.tvPartBar12);

    this.partBarValue13 = (TextView) rootView.findViewById(R.id.tvPartBar13);
    this.partBarValue14 = (TextView) rootView.findViewById(R.id.tvPartBar14);
    this.partBarValue15 = (TextView) rootView.findViewById(R.id.tvPartBar15);
    this.partBarValue16 = (TextView) rootView.findViewById(R.id.tvPartBar16);
    this.partBarValue17 = (TextView) rootView.findViewById(R.id.tvPartBar17);
    this.partBarValue18 = (TextView) rootView.findViewById(R.id.tvPartBar18);

    // List position is the row index used by both passes below.
    labelList.add(this.partNameLabel1);
    labelList.add(this.partNameLabel2);
    labelList.add(this.partNameLabel3);
    labelList.add(this.partNameLabel4);
    labelList.add(this.partNameLabel5);
    labelList.add(this.partNameLabel6);
    labelList.add(this.partNameLabel7);
    labelList.add(this.partNameLabel8);

    labelList.add(this.partNameLabel9);
    labelList.add(this.partNameLabel10);
    labelList.add(this.partNameLabel11);
    labelList.add(this.partNameLabel12);
    labelList.add(this.partNameLabel13);
    labelList.add(this.partNameLabel14);
    labelList.add(this.partNameLabel15);
    labelList.add(this.partNameLabel16);
    labelList.add(this.partNameLabel17);
    labelList.add(this.partNameLabel18);

    barList.add(this.partBarValue1);
    barList.add(this.partBarValue2);
    barList.add(this.partBarValue3);
    barList.add(this.partBarValue4);

    barList.add(this.partBarValue5);
    barList.add(this.partBarValue6);
    barList.add(this.partBarValue7);
    barList.add(this.partBarValue8);

    barList.add(this.partBarValue9);
    barList.add(this.partBarValue10);
    barList.add(this.partBarValue11);
    barList.add(this.partBarValue12);

    barList.add(this.partBarValue13);
    barList.add(this.partBarValue14);
    barList.add(this.partBarValue15);
    barList.add(this.partBarValue16);
    barList.add(this.partBarValue17);
    barList.add(this.partBarValue18);

    ArrayList<Bar> bars = new ArrayList<Bar>();
    ArrayList<String> usePartList = new ArrayList<String>();

    // These keys must match the entries onCreateView put into the table and follow the same order
    // as partNameList.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      usePartList.add("MemTotal");
    }
    usePartList.add("MemAvail");
    usePartList.add("MemFree");
    usePartList.add("Threshold");

    // Loads the theme colors into a static field on Util once, then reuses them for later calls
    // from either bar method.
    if (Util.themeBgColorArray == null) {
      Util.themeBgColorArray = context.getResources().getStringArray(R.array.themeBgColorArray);
    }

    double maxPartValue = 0;
    // First pass: each row's label and bar get the same color, and maxPartValue ends as the
    // largest parsed value.
    for (int i = 0; i != usePartList.size(); i++) {
      Bar bar = this.createBar(meminfoTable, usePartList.get(i));
      TextView bar_i = barList.get(i);
      TextView labelTV = labelList.get(i);

      // Gives each label and bar a minimum height of 25dp so rows keep their size even when a bar
      // is empty.
      labelTV.setMinHeight((int) (Util.dp2Pixel(context, 25)));
      bar_i.setMinHeight((int) (Util.dp2Pixel(context, 25)));

      // Cycles through the color list by index; with five colors, row index 5 uses the first color
      // again.
      int barColor = Color.parseColor(Util.themeBgColorArray[i % Util.themeBgColorArray.length]);
      labelTV.setTextSize(14);
      labelTV.setTextColor(barColor);

      if (bar != null) {
        bar.setColor(barColor);
        bars.add(bar);

        float value = bar.getValue();
        // Produces a label such as "Avail RAM - 1536MB", using the display name at the same index.
        String textString = partNameList.get(i) + " - " + String.format("%.0fMB", value);
        labelTV.setText(textString);

        bar_i.setBackgroundColor(barColor);
        bar_i.setTextSize(14);

        if (value > maxPartValue)
          maxPartValue = value;

        // A nonzero value gets a single space as text, while a zero value leaves the bar's text
        // unchanged.
        if (value != 0) {
          bar_i.setText(" ");
        }
      } else {
        // A missing or unparsable key still gets a colored row with the not-available text; its
        // width is set to 0 in the second pass.
        String textString = partNameList.get(i) + " - " + context.getString(R.string.na);
        labelTV.setText(textString);

        bar_i.setBackgroundColor(barColor);
        bar_i.setText("");
      }
    }

    // Takes the screen width in portrait and the screen height in landscape as the base length for
    // the longest bar.
    float screenMaxWidthDp;
    if (Util.IsPortraitMode(context)) {
      int screenWidthDp = Util.getScreenWidthDp(context);
      screenMaxWidthDp = (float) screenWidthDp;
    } else {
      int screenHeightDp = Util.getScreenHeightDp(context);
      screenMaxWidthDp = (float) screenHeightDp;
    }

    // Set own layout
    screenMaxWidthDp *= 0.50f; // 50%
    // The longest bar spans half of that base length, converted to pixels.
    float barMaxPx = Util.dp2Pixel(context, screenMaxWidthDp);

    // Second pass: createBar parses each key again rather than reusing the first pass's bars, so
    // rows missing in the first pass are missing here too.
    for (int i = 0; i != usePartList.size(); i++) {
      Bar bar = this.createBar(meminfoTable, usePartList.get(i));
      if (bar != null) {
        float value = bar.getValue();


        // Scales linearly against the largest value; for example, with a maximum of 1536MB and
        // barMaxPx of 540, a 768MB row is 270px wide. If every value is zero, 0/0 gives NaN, which
        // the int cast below turns into 0.
        float valueWidthPx = (value * barMaxPx) / (float) maxPartValue;

        TextView bar_i = barList.get(i);
        // The int cast truncates the fraction of a pixel.
        bar_i.setWidth((int) valueWidthPx);
      } else {
        TextView bar_i = barList.get(i);
        bar_i.setWidth(0);
      }
    }
  }

  /**
   * Works like showMemoryBars but for seventeen named counters from the table, with a 23dp row
   * height and no version check on any key.
   */
  private void showDetailedBars(Hashtable<String, String> meminfoTable, ArrayList<String> partNameList) {
    ArrayList<TextView> labelList = new ArrayList<TextView>();
    ArrayList<TextView> barList = new ArrayList<TextView>();


    this.partNameLabel1 = (TextView) rootView.findViewById(R.id.tvPartName1);
    this.partNameLabel2 = (TextView) rootView.findViewById(R.id.tvPartName2);
    this.partNameLabel3 = (TextView) rootView.findViewById(R.id.tvPartName3);
    this.partNameLabel4 = (TextView) rootView.findViewById(R.id.tvPartName4);
    this.partNameLabel5 = (TextView) rootView.findViewById(R.id.tvPartName5);
    this.partNameLabel6 = (TextView) rootView.findViewById(R.id.tvPartName6);
    this.partNameLabel7 = (TextView) rootView.findViewById(R.id.tvPartName7);
    this.partNameLabel8 = (TextView) rootView.findViewById(R.id.tvPartName8);

    this.partNameLabel9 = (TextView) rootView.findViewById(R.id.tvPartName9);
    this.partNameLabel10 = (TextView) rootView.findViewById(R.id.tvPartName10);
    this.partNameLabel11 = (TextView) rootView.findViewById(R.id.tvPartName11);
    this.partNameLabel12 = (TextView) rootView.findViewById(R.id.tvPartName12);
    this.partNameLabel13 = (TextView) rootView.findViewById(R.id.tvPartName13);
    this.partNameLabel14 = (TextView) rootView.findViewById(R.id.tvPartName14);
    this.partNameLabel15 = (TextView) rootView.findViewById(R.id.tvPartName15);
    this.partNameLabel16 = (TextView) rootView.findViewById(R.id.tvPartName16);
    this.partNameLabel17 = (TextView) rootView.findViewById(R.id.tvPartName17);
    this.partNameLabel18 = (TextView) rootView.findViewById(R.id.tvPartName18);

    this.partBarValue1 = (TextView) rootView.findViewById(R.id.tvPartBar1);
    this.partBarValue2 = (TextView) rootView.findViewById(R.id.tvPartBar2);
    this.partBarValue3 = (TextView) rootView.findViewById(R.id.tvPartBar3);
    this.partBarValue4 = (TextView) rootView.findViewById(R.id.tvPartBar4);

    this.partBarValue5 = (TextView) rootView.findViewById(R.id.tvPartBar5);
    this.partBarValue6 = (TextView) rootView.findViewById(R.id.tvPartBar6);
    this.partBarValue7 = (TextView) rootView.findViewById(R.id.tvPartBar7);
    this.partBarValue8 = (TextView) rootView.findViewById(R.id.tvPartBar8);

    this.partBarValue9 = (TextView) rootView.findViewById(R.id.tvPartBar9);
    this.partBarValue10 = (TextView) rootView.findViewById(R.id.tvPartBar10);
    this.partBarValue11 = (TextView) rootView.findViewById(R.id.tvPartBar11);
    this.partBarValue12 = (TextView) rootView.findViewById(R.id.tvPartBar12);

    this.partBarValue13 = (TextView) rootView.findViewById(R.id.tvPartBar13);
    this.partBarValue14 = (TextView) rootView.findViewById(R.id.tvPartBar14);
    this.partBarValue15 = (TextView) rootView.findViewById(R.id.tvPartBar15);
    this.partBarValue16 = (TextView) rootView.findViewById(R.id.tvPartBar16);
    this.partBarValue17 = (TextView) rootView.findViewById(R.id.tvPartBar17);
    this.partBarValue18 = (TextView) rootView.findViewById(R.id.tvPartBar18);

    labelList.add(this.partNameLabel1);
    labelList.add(this.partNameLabel2);
    labelList.add(this.partNameLabel3);
    labelList.add(this.partNameLabel4);
    labelList.add(this.partNameLabel5);
    labelList.add(this.partNameLabel6);
    labelList.add(this.partNameLabel7);
    labelList.add(this.partNameLabel8);

    labelList.add(this.partNameLabel9);
    labelList.add(this.partNameLabel10);
    labelList.add(this.partNameLabel11);
    labelList.add(this.partNameLabel12);
    labelList.add(this.partNameLabel13);
    labelList.add(this.partNameLabel14);
    labelList.add(this.partNameLabel15);
    labelList.add(this.partNameLabel16);
    labelList.add(this.partNameLabel17);
    labelList.add(this.partNameLabel18);

    barList.add(this.partBarValue1);
    barList.add(this.partBarValue2);
    barList.add(this.partBarValue3);
    barList.add(this.partBarValue4);

    barList.add(this.partBarValue5);
    barList.add(this.partBarValue6);
    barList.add(this.partBarValue7);
    barList.add(this.partBarValue8);

    barList.add(this.partBarValue9);
    barList.add(this.partBarValue10);
    barList.add(this.partBarValue11);
    barList.add(this.partBarValue12);

    barList.add(this.partBarValue13);
    barList.add(this.partBarValue14);
    barList.add(this.partBarValue15);
    barList.add(this.partBarValue16);
    barList.add(this.partBarValue17);
    barList.add(this.partBarValue18);

    ArrayList<Bar> bars = new ArrayList<Bar>();
    ArrayList<String> usePartList = new ArrayList<String>();

    // These keys are looked up directly in the table from Util.execMemInfo; each position must
    // match the display name at the same index in partNameList.
    usePartList.add("MemTotal");
    usePartList.add("MemFree");
    usePartList.add("Buffers");
    usePartList.add("Cached");
    usePartList.add("Active");
    usePartList.add("Inactive");
    usePartList.add("HighTotal");
    usePartList.add("HighFree");
    usePartList.add("LowTotal");
    usePartList.add("LowFree");
    usePartList.add("Mapped");
    usePartList.add("Shmem");
    usePartList.add("Slab");
    usePartList.add("SReclaimable");
    usePartList.add("SUnreclaim");
    usePartList.add("KernelStack");
    usePartList.add("PageTables");


    // Shares the lazily loaded static color array with showMemoryBars, so whichever method runs
    // first loads it.
    if (Util.themeBgColorArray == null) {
      Util.themeBgColorArray = context.getResources().getStringArray(R.array.themeBgColorArray);
    }

    double maxPartValue = 0;
    // Same first pass as in showMemoryBars: label, color and tracking of the largest value, here
    // for seventeen rows.
    for (int i = 0; i != usePartList.size(); i++) {
      Bar bar = this.createBar(meminfoTable, usePartList.get(i));
      TextView bar_i = barList.get(i);
      TextView labelTV = labelList.get(i);

      // Rows here use a 23dp minimum height rather than the 25dp of the short view.
      labelTV.setMinHeight((int) (Util.dp2Pixel(context, 23)));
      bar_i.setMinHeight((int) (Util.dp2Pixel(context, 23)));

      // Same cycling as the short view; row i always gets color i modulo the array length, so a
      // row's color depends only on its position.
      int barColor = Color.parseColor(Util.themeBgColorArray[i % Util.themeBgColorArray.length]);
      labelTV.setTextSize(14);
      labelTV.setTextColor(barColor);

      if (bar != null) {
        bar.setColor(barColor);
        bars.add(bar);

        float value = bar.getValue();
        String textString = partNameList.get(i) + " - " + String.format("%.0fMB", value);
        labelTV.setText(textString);

        bar_i.setBackgroundColor(barColor);
        bar_i.setTextSize(14);

        // The largest value among all found counters sets the scale, so one large counter makes
        // the smaller bars narrow.
        if (value > maxPartValue)
          maxPartValue = value;

        if (value != 0) {
          bar_i.setText(" ");
        }
      } else {
        // A key missing from the table, or one that fails to parse, shows the not-available text
        // and gets a zero-width bar below.
        String textString = partNameList.get(i) + " - " + context.getString(R.string.na);
        labelTV.setText(textString);

        bar_i.setBackgroundColor(barColor);
        bar_i.setText("");
      }
    }

    // Same base length rule as the short view: width in portrait, height in landscape.
    float screenMaxWidthDp;
    if (Util.IsPortraitMode(context)) {
      int screenWidthDp = Util.getScreenWidthDp(context);
      screenMaxWidthDp = (float) screenWidthDp;
    } else {
      int screenHeightDp = Util.getScreenHeightDp(context);
      screenMaxWidthDp = (float) screenHeightDp;
    }

    // Set own layout
    screenMaxWidthDp *= 0.50f; // 50%
    // Half the base length in pixels is the width given to the row with the largest value.
    float barMaxPx = Util.dp2Pixel(context, screenMaxWidthDp);

    // Re-parses each key with createBar to compute its width from the same maxPartValue found in
    // the first pass.
    for (int i = 0; i != usePartList.size(); i++) {
      Bar bar = this.createBar(meminfoTable, usePartList.get(i));
      if (bar != null) {
        float value = bar.getValue();


        // For example, if the largest counter is 2048MB, barMaxPx is 600 and Cached is 512MB, the
        // Cached bar is 150px wide.
        float valueWidthPx = (value * barMaxPx) / (float) maxPartValue;

        TextView bar_i = barList.get(i);
        bar_i.setWidth((int) valueWidthPx);
      } else {
        TextView bar_i = barList.get(i);
        bar_i.setWidth(0);
      }
    }
  }

  /**
   * Writes text such as "HighFree: 65MB" into the given view, and leaves it untouched when the key
   * is absent. Unlike createBar it catches nothing, so text that fails Long.parseLong throws a
   * NumberFormatException out of onCreateView.
   */
  private static void setMemoryValueText(Hashtable<String, String> meminfoTable, String key, TextView tv) {
    if (meminfoTable.containsKey(key)) {
      String valueAsKB = meminfoTable.get(key).replace("kB", "").trim();// e.g. 66748kB
      long valueAsKBLong = Long.parseLong(valueAsKB);
      double valueAsMB = (double) valueAsKBLong / 1024;
      // The key becomes part of the format string itself, and %.0f rounds the megabyte value to a
      // whole number.
      tv.setText(String.format(key + ": %.0fMB", valueAsMB));
    }
  }
}
