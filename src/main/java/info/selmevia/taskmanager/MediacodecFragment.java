/*
 * Lists the device's media codecs. Each onCreateView refills codecList from MediaCodecList and
 * gives the list view a header, a footer and a MediacodecAdapter. The adapter is built on that
 * same list and binds each codec through a view holder kept in the row's tag. codecList is the one
 * piece of state the fragment and adapter share.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's media codecs from MediaCodecList, each with its name, whether it encodes or
 * decodes, and the media types it supports.
 */
public class MediacodecFragment extends Fragment {

    private Context context;
    private View rootView;
    private ListView listView;
    private TextView emptyView;
    private View headerView;
    private MediacodecAdapter adapter;
    private List<MediaCodecInfo> codecList = new ArrayList<MediaCodecInfo>();

    public static MediacodecFragment newInstance() {
        MediacodecFragment fragment = new MediacodecFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_mediacodec, container, false);
        // The header sits above the codec rows. The list view wraps the adapter, so header and
        // footer are not counted in the adapter's positions.
        headerView = inflater.inflate(R.layout.mediacodec_list_row_header, null);

        // Cleared first, because the fragment object can outlive its view, and a second
        // onCreateView would otherwise duplicate every codec.
        codecList.clear();
        for (int i = 0; i != MediaCodecList.getCodecCount(); i++) {
            codecList.add(MediaCodecList.getCodecInfoAt(i));
        }

        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvMediacodec);
        // The empty view appears only when no codec is listed; the header and footer do not count
        // toward that check.
        listView.setEmptyView(emptyView);
        // The header and footer are added before setAdapter, which older platform versions
        // require.
        listView.addHeaderView(headerView);
        View footerView = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
        // Passing false makes the footer unselectable, so tapping it does nothing.
        listView.addFooterView(footerView, null, false);

        adapter = new MediacodecAdapter(context);
        listView.setAdapter(adapter);

        return rootView;
    }

    final class MediacodecAdapter extends ArrayAdapter<MediaCodecInfo> {

        public MediacodecAdapter(Context context) {
            // The adapter is given codecList itself, so it sees whatever the fragment puts into
            // that list.
            super(context, R.layout.mediacodec_list_row, codecList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediacodecViewHolder holder;
            // A fresh row gets a holder stored in its tag. A recycled row reuses its holder and
            // skips the findViewById lookups.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.mediacodec_list_row, null);
                holder = new MediacodecViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MediacodecViewHolder) convertView.getTag();
            }

            MediaCodecInfo info = codecList.get(position);
            holder.nameView.setText(info.getName());
            // A codec is either an encoder or a decoder, so one of the two strings is chosen.
            holder.typeView.setText(context.getString(info.isEncoder() ? R.string.encoder : R.string.decoder));
            // The supported media types are joined with ", ", e.g. "video/avc, video/hevc".
            holder.descriptionView.setText(TextUtils.join(", ", info.getSupportedTypes()));

            return convertView;
        }

        @Override
        public int getCount() {
            // The count is read straight from the shared list, so it matches codecList.get in
            // getView.
            return codecList.size();
        }
    }

    static final class MediacodecViewHolder {
        public TextView nameView;
        public TextView typeView;
        public TextView descriptionView;

        public MediacodecViewHolder(View row) {
            nameView = (TextView) row.findViewById(R.id.tvName);
            typeView = (TextView) row.findViewById(R.id.tvType);
            descriptionView = (TextView) row.findViewById(R.id.tvDescription);
        }
    }
}
