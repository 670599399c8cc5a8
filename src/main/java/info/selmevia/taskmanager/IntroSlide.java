/*
 * Fragment that inflates a caller-chosen layout as an intro slide and turns its privacy policy
 * text into an underlined link. The layout id travels in the fragment arguments under the key
 * "app_intro_slide", so it is still available when the system re-creates the fragment.
 */
package info.selmevia.taskmanager;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IntroSlide extends Fragment
{
    private int layoutId;

    public static IntroSlide newInstance(int layoutId) {
        IntroSlide sampleSlide = new IntroSlide();

        Bundle args = new Bundle();
        args.putInt("app_intro_slide", layoutId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("app_intro_slide")) {
            layoutId = getArguments().getInt("app_intro_slide");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // layoutId is set only from the arguments that newInstance stores, and the inflated layout
        // must contain a TextView with id tvPrivacyPolicy.
        View view = inflater.inflate(layoutId, container, false);

        TextView tvPrivacyPolicy = (TextView)view.findViewById(R.id.tvPrivacyPolicy);

        Util.setUnderlineLink(tvPrivacyPolicy, "https://privacy.example/policy", getActivity());

        return view;
    }
}
