/*
 * Shows a one-slide onboarding screen built on AppIntro2 and then hands over to MainActivity. Skip
 * and Done both finish this activity and start MainActivity, but only Done records in PrefsUtil
 * that the intro has been shown.
 */
package info.selmevia.taskmanager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.AppIntro2;

public class IntroActivity extends AppIntro2
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String appName1 = getString(R.string.app_name);
        String appName2 = getString(R.string.app_name);

        int color1 = Color.parseColor("#37474f");

        addSlide(IntroSlide.newInstance(R.layout.app_intro_slide));
        showSkipButton(true);
        setProgressButtonEnabled(true);
        setSlideOverAnimation();

        // Clearing the translucent flag draws the status bar opaque rather than over the content.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Do something when users tap on Skip button.
        finish();

        startMainActivity();
    }

    public void startMainActivity()
    {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Do something when users tap on Done button.
        finish();

        // Saved before MainActivity starts; finish() above only schedules this activity's
        // teardown, so the calls after it still run.
        PrefsUtil.getDefault(this).setAppIntroShowed(true);
        startMainActivity();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
