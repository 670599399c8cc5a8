package info.selmevia.taskmanager;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RegularJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // The job only enqueues a check with CheckOsIntentService; that work runs outside this
        // job.
        Intent intent = new Intent();
        intent.setClass(this, CheckOsIntentService.class);
        CheckOsIntentService.enqueueCheck(this, intent);

        // Return false to signify that the job has completed and does not need to be
        // rescheduled.
        return false;
    }

    /**
     * Returning false means a stop by the system does not ask for the job to be rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Do nothing
        return false;
    }

}
