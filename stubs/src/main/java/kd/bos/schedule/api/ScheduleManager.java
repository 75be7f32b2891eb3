/*
 * Stand-in for the host platform's schedule manager: keeps jobs and plans in memory; running a
 * job calls its task class's execute with the job's parameters.
 */
package kd.bos.schedule.api;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleManager {
    private final Map<String, JobInfo> jobs = new LinkedHashMap<>();
    private final Map<String, PlanInfo> plans = new LinkedHashMap<>();

    public String saveJob(JobInfo job) {
        if (job.getId() == null) {
            job.setId(String.valueOf(Store.newId()));
        }
        jobs.put(job.getId(), job);
        return job.getId();
    }

    public String savePlan(PlanInfo plan) {
        if (plan.getId() == null) {
            plan.setId(String.valueOf(Store.newId()));
        }
        plans.put(plan.getId(), plan);
        return plan.getId();
    }

    public void enableSchedule(String planId) {
        setEnable(planId, true);
    }

    public void disableSchedule(String planId) {
        setEnable(planId, false);
    }

    private void setEnable(String planId, boolean enable) {
        PlanInfo plan = plans.get(planId);
        if (plan != null) {
            plan.setEnable(enable);
        }
    }

    public Map<String, JobInfo> getJobs() {
        return jobs;
    }

    public Map<String, PlanInfo> getPlans() {
        return plans;
    }

    /** Runs the job's task now, as its plan would when it fires. */
    public void runJob(String jobId) {
        JobInfo job = jobs.get(jobId);
        if (job == null) {
            throw new IllegalArgumentException("no job " + jobId);
        }
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), new LinkedHashMap<>(job.getParams()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task " + job.getTaskClassname(), e);
        }
    }
}
