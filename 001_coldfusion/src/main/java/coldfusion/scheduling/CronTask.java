/*
 * Runs one scheduled task when Quartz fires it: execute reads the task's ScheduleTagData stored
 * under "metadata" in the merged job data map, records the fire time, then either performs the
 * task's HTTP call (optionally saving the body to a file) or calls the event handler component's
 * execute method. On success onCompleteTask calls the handler's ontaskend and triggers any chained
 * tasks. On failure handleException turns the error into a JobExecutionException flagged per the
 * task's onexception setting. Every handler call goes through invokeHandler and invokeMethod,
 * which share the CFCProxy cached in the proxy field.
 */
package coldfusion.scheduling;

import coldfusion.cfc.CFCProxy;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.HttpTag;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.SchedulerException;

public class CronTask implements Job {
    /**
     * Created on the first handler call from the handler name seen then, and reused by this object
     * afterwards; it stays null if creation failed, so a later call tries again.
     */
    private CFCProxy proxy;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        ScheduleTagData metadata = (ScheduleTagData) context.getMergedJobDataMap().get("metadata");

        CFLogs.SCHEDULER_LOG.info("Task " + metadata.getGroup() +
                "." + metadata.getTask() + " triggered.");

        PrintWriter out = null;
        // The fire time is stored before the work runs, and a failed store is only logged, so the
        // task still executes.
        metadata.setLastfire(context.getFireTime());

        try {
            ((CronServiceImpl) ServiceFactory.getCronService()).updateAndStore(metadata);
        } catch (Throwable e) {
            CFLogs.SCHEDULER_LOG.error(e);
        }

        try {
            HttpTag http = metadata.getHttpTag();
            if (null != http) {
                // Publishing writes the response body to a file under the task's path; otherwise
                // the body is discarded.
                if (metadata.isPublish()) {
                    String filename = metadata.getFile();
                    boolean overwrite = metadata.getOverwrite();
                    if (!overwrite) {
                        // Without overwrite, the target name is replaced by the one
                        // CronUtil.getOverwriteFilename returns.
                        filename = CronUtil.getOverwriteFilename(filename);
                    }
                    File file = new File(metadata.getPath() + "/" + filename);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file))));
                    out.println(http.runCall().getFilecontent());
                    out.close();
                } else {
                    // Asks the HTTP call to throw on error, so a failed request reaches the catch
                    // below and handleException.
                    http.setThrowonerror(true);
                    http.runCall().getFilecontent();
                }
            } else {
                // With no HTTP call, the handler's execute method is the task; a blank
                // eventhandler makes this a no-op that still counts as success.
                invokeHandler(context, null, "execute");
            }

            // Job is executed successfully
            onCompleteTask(metadata, context);
        } catch (Throwable e) {
            CFLogs.SCHEDULER_LOG.error(e);
            throw handleException(context, e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Runs only after a successful execution. Each step's failure is logged and swallowed, so a
     * bad ontaskend handler or one unfindable chained task does not stop the remaining chained
     * tasks.
     */
    private void onCompleteTask(ScheduleTagData metadata, JobExecutionContext context) {

        // Executing listener's onTaskEnd method
        try {
            invokeHandler(context, null, "ontaskend");
        } catch (Throwable e) {
            CFLogs.SCHEDULER_LOG.error(e);
        }

        // When CronUtil.stringNullCheck reports the value empty, nothing is chained.
        String tasks = metadata.getChianedtasks();
        if (CronUtil.stringNullCheck(tasks)) {
            return;
        }

        // parsing tasks specified in chainedtasks attribute
        String[] tokens = tasks.split(",");
        // Each comma-separated entry is name[:group[:mode]], e.g. "a:g1:app,b" chains a in group
        // g1 with mode app and b in group DEFAULT with mode server; entries are not trimmed.
        for (String task : tokens) {
            String[] split = task.split(":");
            String taskname = split[0];
            String group;
            String mode;

            if (split.length >= 2) {
                group = split[1];
            } else {
                group = "DEFAULT";
            }
            if (split.length == 3) {
                mode = split[2];
            } else {
                mode = "server";
            }

            try {
                ScheduleTagData chainedtaskdata;
                if (mode.equals("server")) {
                    chainedtaskdata = ServiceFactory.getCronService().findTask(taskname, group, mode);
                } else {
                    chainedtaskdata = ServiceFactory.getCronService().findTask(taskname, group, mode, metadata.getAppname());
                }

                // Triggers the chained task's job on the clustered or local scheduler, chosen by
                // that task's own clustered flag.
                CronServiceImpl.getSchedulerInstance(chainedtaskdata.isClustered()).triggerJob(JobKey.jobKey(CronUtil.getJobname(taskname), chainedtaskdata.getFullGroupName()));
            } catch (SchedulerException e) {
                CFLogs.SCHEDULER_LOG.error(e);
            } catch (Throwable e) {
                // Any other failure, such as a lookup returning null, is logged with a generic
                // message.
                CFLogs.SCHEDULER_LOG.error(new Exception("Task " + taskname + " could not be chained"));
            }
        }

    }

    /**
     * Builds the exception returned to Quartz and applies the onexception policy; an unknown or
     * empty policy returns it with no flags set.
     */
    private JobExecutionException handleException(JobExecutionContext context, Throwable e) {
        JobExecutionException jee = new JobExecutionException(e);
        ScheduleTagData metadata = (ScheduleTagData) context.getMergedJobDataMap().get("metadata");

        String onexception = metadata.getOnexception();

        if ("refire".equalsIgnoreCase(onexception)) // refire
        {
            int retrycount = context.getRefireCount();
            // Refires until the refire count equals the retry count: with "3", failures at counts
            // 0, 1 and 2 refire and the one at 3 stops.
            if (retrycount != Integer.parseInt(metadata.getRetrycount())) {
                jee.setRefireImmediately(true);
            }
        } else if ("unscheduleall".equalsIgnoreCase(onexception)) // unscheduleall
        {
            jee.setUnscheduleAllTriggers(true);
        } else if ("pause".equalsIgnoreCase(onexception)) // pause
        {
            pauseTask(context);
        } else if ("invokehandler".equalsIgnoreCase(onexception)) // invokeHandler
        {
            try {
                invokeHandler(context, e, "onerror");
            } catch (Throwable e1) {
                CFLogs.SCHEDULER_LOG.error(e1);
            }
        }

        return jee;
    }

    /**
     * Calls the method on the handler component with the event struct as its only argument; a
     * blank handler name or a failed proxy creation returns null without calling anything.
     */
    private Object invokeMethod(String cfclistener, Struct struct, String method) throws Throwable {
        if (CronUtil.stringNullCheck(cfclistener)) {
            return null;
        }
        Object result = null;
        CFCProxy proxy = getCFCProxy(cfclistener);
        if (null != proxy) {
            proxy.setSchedulerEvent(true);
            result = proxy.invoke(method, new Object[]{struct});
        }
        return result;
    }

    private CFCProxy getCFCProxy(String cfclistener) {
        if (proxy == null) {
            try {
                proxy = new CFCProxy(cfclistener, false);
            } catch (Throwable e) {
                CFLogs.SCHEDULER_LOG.error(e);
            }
        }
        return proxy;
    }

    private void invokeHandler(JobExecutionContext context, Throwable e, String methodname) throws Throwable {
        ScheduleTagData metadata = (ScheduleTagData) context.getMergedJobDataMap().get("metadata");
        String cfclistener = metadata.getEventhandler();

        // Handlers receive task, group and mode, plus exceptionmessage only when an error is
        // passed.
        Struct struct = new Struct();
        struct.put("task", metadata.getTask());
        struct.put("group", metadata.getGroupName());
        struct.put("mode", metadata.getMode());
        if (null != e) {
            struct.put("exceptionmessage", e.getLocalizedMessage());
        }
        invokeMethod(cfclistener, struct, methodname);
    }

    private void pauseTask(JobExecutionContext context) {
        try {
            ScheduleTagData metadata = (ScheduleTagData) context.getMergedJobDataMap().get("metadata");
            ServiceFactory.getCronService().pauseTask(metadata.getTask(), metadata.getGroup(), metadata.getMode());
        } catch (Exception ex) {
            CFLogs.SCHEDULER_LOG.error(ex);
        }
    }
}
