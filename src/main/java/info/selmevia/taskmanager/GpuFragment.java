/*
 * Shows a list of GPU facts: clock rows read by GpuParser, followed by renderer, vendor and
 * version rows. When PrefsUtil has no cached GL strings, onCreateView adds a GLSurfaceView to a
 * placeholder layout. Its renderer queries the strings on the GL thread, saves them to
 * preferences, and swaps a new list into gpuDataList on the UI thread. Once the strings are
 * cached, later views build the same rows straight from preferences without a GL surface.
 * GpuListAdapter reads gpuDataList through the fragment on each call, so replacing the field and
 * calling notifyDataSetChanged is how the rows change.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GpuFragment extends Fragment {

    /**
     * Host activity, captured in onCreateView; the renderer also uses it from the GL thread for
     * strings and preferences.
     */
    private Context activity;
    private View rootView;
    private View headerView;
    private TextView emptyView;
    private ListView listView;
    private LinearLayout dummyLayout;
    private GpuListAdapter adapter;
    private GLSurfaceView glSurfaceView;
    /**
     * Rows in display order. The renderer path replaces the whole list instead of adding to the
     * list the adapter was built with.
     */
    private List<GpuData> gpuDataList = new ArrayList<>();

    public GpuFragment() {
        // Required empty public constructor
    }

    public static GpuFragment newInstance() {
        GpuFragment fragment = new GpuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        activity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_gpu, container, false);
        headerView = inflater.inflate(R.layout.gpu_list_row_header, null);
        dummyLayout = (LinearLayout) rootView.findViewById(R.id.dummyLayout);
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvGpu);
        // The empty view shows while getCount is 0, for example before the renderer has delivered
        // its first list.
        listView.setEmptyView(emptyView);
        listView.addHeaderView(headerView);
        View footerView = LayoutInflater.from(activity).inflate(R.layout.dummy_footer, null);
        // Passing false for isSelectable keeps the footer from reacting to taps.
        listView.addFooterView(footerView, null, false);

        adapter = new GpuListAdapter(activity, R.layout.gpu_list_row);
        listView.setAdapter(adapter);

        // The strings count as cached if any of the three is non-empty. For example, a cached
        // renderer with an empty vendor still takes the else branch and shows an empty vendor row.
        // Only when all three are empty is a GL context used to read them.
        if(PrefsUtil.gpuRenderer.equals("") && PrefsUtil.gpuVendor.equals("") && PrefsUtil.gpuVersion.equals("")){
            glSurfaceView = new GLSurfaceView(activity);
            glSurfaceView.setRenderer(new GpuRenderer());
            // Adding the view to the layout lets its surface be created, which is what triggers
            // the renderer's onSurfaceCreated and onSurfaceChanged.
            dummyLayout.addView(glSurfaceView);
        }else{
            // loadGPUDataList returns null on any failure, such as a non-numeric line; the GL rows
            // are then shown without the clock rows.
            this.gpuDataList = GpuParser.loadGPUDataList(activity, GpuParser.MAX_CLOCK_COMMAND, GpuParser.CLOCK_COMMAND);
            if (gpuDataList == null) {
                gpuDataList = new ArrayList<>();
            }

            GpuData rendererData = new GpuData();
            GpuData vendorData = new GpuData();
            GpuData versionData = new GpuData();
            rendererData.name = activity.getString(R.string.renderer);
            rendererData.desc = PrefsUtil.gpuRenderer;
            vendorData.name = activity.getString(R.string.vendor);
            vendorData.desc = PrefsUtil.gpuVendor;
            versionData.name = activity.getString(R.string.version);
            versionData.desc = PrefsUtil.gpuVersion;
            // The GL rows go after the clock rows, so the list reads: max clock rows, current
            // clock rows, then renderer, vendor and version.
            gpuDataList.add(rendererData);
            gpuDataList.add(vendorData);
            gpuDataList.add(versionData);

            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }

        return rootView;
    }


    /**
     * The list given to super is the one present at construction. getView and getCount are
     * overridden to read outer.gpuDataList, so a list swapped into the field later is the one
     * shown.
     */
    final class GpuListAdapter extends ArrayAdapter<GpuData> {

        private GpuFragment outer = GpuFragment.this;
        private int layoutResId = R.layout.gpu_list_row;

        public GpuListAdapter(Context context, int layoutResourceId) {
            super(context, R.layout.gpu_list_row, GpuFragment.this.gpuDataList);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            GpuRowHolder holder;

            // Each row view is inflated once and then recycled; GpuRowHolder is kept in the tag so
            // findViewById is not repeated.
            if (view == null) {
                view = View.inflate(this.getContext(), this.layoutResId, null);
                holder = new GpuRowHolder(view);
                view.setTag(holder);
            } else {
                holder = (GpuRowHolder) view.getTag();
            }

            // position is the adapter position; the ListView itself accounts for the header row.
            GpuData myData = outer.gpuDataList.get(position);
            holder.nameView.setText(myData.name);
            holder.descView.setText(myData.desc);

            return view;
        }

        @Override
        public final int getCount() {
            // Returns 0 for a null list instead of throwing.
            if (outer.gpuDataList == null) {
                return 0;
            } else {
                return outer.gpuDataList.size();
            }
        }
    }

    static final class GpuRowHolder {
        public TextView nameView;
        public TextView descView;

        public GpuRowHolder(View row) {
            this.nameView = (TextView) row.findViewById(R.id.tvName);
            this.descView = (TextView) row.findViewById(R.id.tvDescription);
        }
    }

    /**
     * Runs on the GLSurfaceView's own thread and only clears the surface each frame. The real work
     * is in updateGpuInfo, which runs on surface creation and on every size change. The clock
     * files are therefore usually read, and the preferences written, more than once per surface.
     */
    final class GpuRenderer implements GLSurfaceView.Renderer {
        private Random random = new Random();

        @Override
        public final void onDrawFrame(GL10 gl) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }

        @Override
        public final void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
            updateGpuInfo(gl);
        }

        @Override
        public final void onSurfaceChanged(final GL10 gl, final int width, final int height) {
            updateGpuInfo(gl);
        }

        private void updateGpuInfo(GL10 gl10) {
            try {
                // Sets the color that onDrawFrame clears with; the random values only change that
                // cleared color.
                gl10.glClearColor(random.nextFloat(), random.nextFloat(), random.nextFloat(), 1.0f);

                // The new list is filled here and put into the field on the UI thread, where the
                // adapter picks it up through outer; null (a non-numeric clock line) leaves the GL rows.
                ArrayList<GpuData> loaded = GpuParser.loadGPUDataList(activity, GpuParser.MAX_CLOCK_COMMAND, GpuParser.CLOCK_COMMAND);
                final List<GpuData> newList = loaded != null ? loaded : new ArrayList<GpuData>();

                GpuData rendererData = new GpuData();
                GpuData vendorData = new GpuData();
                GpuData versionData = new GpuData();
                rendererData.name = activity.getString(R.string.renderer);
                // glGetString relies on the GL context that is current on this thread inside these
                // callbacks.
                rendererData.desc = gl10.glGetString(GL10.GL_RENDERER);
                vendorData.name = activity.getString(R.string.vendor);
                vendorData.desc = gl10.glGetString(GL10.GL_VENDOR);
                versionData.name = activity.getString(R.string.version);
                versionData.desc = gl10.glGetString(GL10.GL_VERSION);
                newList.add(rendererData);
                newList.add(vendorData);
                newList.add(versionData);

                // Saving the strings makes the next onCreateView take the cached branch and skip
                // creating a GL surface.
                PrefsUtil.getDefault(activity).setGpuRenderer(rendererData.desc);
                PrefsUtil.getDefault(activity).setGpuVendor(vendorData.desc);
                PrefsUtil.getDefault(activity).setGpuVersion(versionData.desc);

                // If the fragment has been detached, getActivity is null and only the preferences
                // are updated; the displayed list stays as it was.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // Assigned on the UI thread because the adapter reads this field there
                            // while drawing rows.
                            GpuFragment.this.gpuDataList = newList;
                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception, such as a getString call once the activity is gone, is printed,
                // and the list field keeps its previous value.
                e.printStackTrace();
            }
        }
    }
}
