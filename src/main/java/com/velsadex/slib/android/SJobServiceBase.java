/*
 * Schedules a periodic JobScheduler job and forwards its start and stop to one shared
 * EventHandler.
 */
package com.velsadex.slib.android;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * A periodic JobScheduler job that runs the EventHandler handed to schedule().
 */
public abstract class SJobServiceBase extends JobService {
    public interface EventHandler {
        void onStart(Context context);

        void onStop();
    }

    /**
     * 15 minutes is the shortest period JobScheduler allows for periodic jobs.
     */
    private static final long PERIOD = 15 * 60 * 1000L;
    /**
     * Static, so the handler is shared by every subclass, and the last schedule() call decides
     * which handler runs.
     */
    private static EventHandler sHandler;

    protected static boolean schedule(Context context, Class<? extends SJobServiceBase> serviceClass, int jobId, EventHandler handler) {
        sHandler = handler;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(jobId, new ComponentName(context, serviceClass))
                .setPeriodic(PERIOD)
                .build();
        // Scheduling a job id that already exists replaces the earlier job. A missing scheduler
        // service counts as failure.
        return scheduler != null && scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (sHandler != null) sHandler.onStart(this);
        // Returning false tells JobScheduler the work is already done, so the handler's onStart
        // must finish its work or hand it off itself.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (sHandler != null) sHandler.onStop();
        // Returning false asks JobScheduler not to retry this run. The periodic schedule still
        // continues.
        return false;
    }
}
