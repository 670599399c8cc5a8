package info.selmevia.taskmanager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class WakelockFragment$1 implements Runnable {
    final WakelockFragment fragment;

    WakelockFragment$1(WakelockFragment wakelockfragment) {
        super();
        this.fragment = wakelockfragment;
    }

    @Override public final void run() {
        // Bails out if the screen is already gone, since parsing needs a live context.
        if ((fragment.getActivity() == null) || (fragment.getActivity().isFinishing())) {
            return;
        }

        // A new list, parsed and sorted here and put into the fragment on the UI thread; the
        // adapter reads it through the fragment.
        final List<WakelockData> wakelockList = WakeupSourceParser.parseActiveWakelockData(fragment.context);
        if (wakelockList.size()>0) {
            try {
                // Stronger lock types first, then ascending by totalTime
                Collections.sort(wakelockList, new Comparator<WakelockData>() {
                    @Override
                    public int compare(WakelockData s1, WakelockData s2) {
                        // Names outside the four known types keep priority 0 and sort after all
                        // known types.
                        int s1Prio = 0;
                        int s2Prio = 0;
                        if (s1.name.equals("PARTIAL_WAKE_LOCK")) {
                            s1Prio = 1;
                        }else if (s1.name.equals("SCREEN_DIM_WAKE_LOCK")) {
                            s1Prio = 2;
                        }else if (s1.name.equals("SCREEN_BRIGHT_WAKE_LOCK")) {
                            s1Prio = 3;
                        }else if (s1.name.equals("FULL_WAKE_LOCK")) {
                            s1Prio = 4;
                        }

                        if (s2.name.equals("PARTIAL_WAKE_LOCK")) {
                            s2Prio = 1;
                        }else if (s2.name.equals("SCREEN_DIM_WAKE_LOCK")) {
                            s2Prio = 2;
                        }else if (s2.name.equals("SCREEN_BRIGHT_WAKE_LOCK")) {
                            s2Prio = 3;
                        }else if (s2.name.equals("FULL_WAKE_LOCK")) {
                            s2Prio = 4;
                        }

                        if (s1Prio > s2Prio) {
                            return -1;
                        }else if (s1Prio < s2Prio) {
                            return 1;
                        }

                        if (s1.totalTime > s2.totalTime) {
                            return 1;
                        }else if (s1.totalTime < s2.totalTime) {
                            return -1;
                        }

                        // Collections.sort is stable, so equal entries keep the parser's order.
                        return 0;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Checked again because the activity may have finished while parsing and sorting ran.
        if ((fragment.getActivity() == null) || (fragment.getActivity().isFinishing())) {
            return;
        }

        try {
            // The swap and notifyDataSetChanged run on the UI thread, which owns the ListView, so
            // the adapter's count never changes unseen by it.
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.wakelockList = wakelockList;
                    if (fragment.adapter != null) {
                        fragment.adapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
