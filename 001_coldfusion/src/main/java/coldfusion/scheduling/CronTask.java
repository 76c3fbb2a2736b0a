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

public class CronTask implements org.quartz.Job {
    private CFCProxy proxy;

    @Override
    public void execute(org.quartz.JobExecutionContext arg) throws org.quartz.JobExecutionException {
        ScheduleTagData metadata = (ScheduleTagData) arg.getMergedJobDataMap().get("metadata");

        CFLogs.SCHEDULER_LOG.info("Task " + metadata.getGroup() +
                "." + metadata.getTask() + " triggered.");

        PrintWriter out = null;
        metadata.setLastfire(arg.getFireTime());

        try {
            ((CronServiceImpl) ServiceFactory.getCronService()).updateAndStore(metadata);
        } catch (Throwable e) {
            CFLogs.SCHEDULER_LOG.error(e);
        }

        try {
            HttpTag http = metadata.getHttpTag();
            if (null != http) {
                if (metadata.isPublish()) {
                    String filename = metadata.getFile();
                    boolean overwrite = metadata.getOverwrite();
                    if (!overwrite) {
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
                    http.setThrowonerror(true);
                    http.runCall().getFilecontent();
                }
            } else {
                invokeHandler(arg, null, "execute");
            }

            // Job is executed successfully
            onCompleteTask(metadata, arg);
        } catch (Throwable e) {
            CFLogs.SCHEDULER_LOG.error(e);
            throw handleException(arg, e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private void onCompleteTask(ScheduleTagData metadata, org.quartz.JobExecutionContext arg) {

        // Executing listener's onTaskEnd method
        try {
            invokeHandler(arg, null, "ontaskend");
        } catch (Throwable e) {
            CFLogs.SCHEDULER_LOG.error(e);
        }

        String tasks = metadata.getChianedtasks();
        if (CronUtil.stringNullCheck(tasks)) {
            return;
        }

        // parsing tasks specified in chainedtasks attribute
        String[] tokens = tasks.split(",");
        for (String task : tokens) {
            String[] split = task.split(":");
            String taskname = split[0];
            String group = "";
            String mode = "";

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
                ScheduleTagData chainedtaskdata = null;
                if (mode.equals("server")) {
                    chainedtaskdata = ServiceFactory.getCronService().findTask(taskname, group, mode);
                } else {
                    chainedtaskdata = ServiceFactory.getCronService().findTask(taskname, group, mode, metadata.getAppname());
                }

                CronServiceImpl.getSchedulerInstance(chainedtaskdata.isClustered()).triggerJob(JobKey.jobKey(CronUtil.getJobname(taskname), chainedtaskdata.getFullGroupName()));
            } catch (SchedulerException e) {
                CFLogs.SCHEDULER_LOG.error(e);
            } catch (Throwable e) {
                CFLogs.SCHEDULER_LOG.error(new Exception("Task " + taskname + " could not be chained"));
            }
        }

    }

    private JobExecutionException handleException(org.quartz.JobExecutionContext arg, Throwable e) {
        JobExecutionException jee = new JobExecutionException(e);
        ScheduleTagData metadata = (ScheduleTagData) arg.getMergedJobDataMap().get("metadata");

        String onexception = metadata.getOnexception();

        if ("refire".equalsIgnoreCase(onexception)) // refire
        {
            int retrycount = arg.getRefireCount();
            if (retrycount != Integer.parseInt(metadata.getRetrycount())) {
                jee.setRefireImmediately(true);
            }
        } else if ("unscheduleall".equalsIgnoreCase(onexception)) // unscheduleall
        {
            jee.setUnscheduleAllTriggers(true);
        } else if ("pause".equalsIgnoreCase(onexception)) // pause
        {
            pauseTask(arg);
        } else if ("invokehandler".equalsIgnoreCase(onexception)) // invokeHandler
        {
            try {
                invokeHandler(arg, e, "onerror");
            } catch (Throwable e1) {
                CFLogs.SCHEDULER_LOG.error(e1);
            }
        }

        return jee;
    }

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

    private void invokeHandler(org.quartz.JobExecutionContext arg, Throwable e, String methodname) throws Throwable {
        ScheduleTagData metadata = (ScheduleTagData) arg.getMergedJobDataMap().get("metadata");
        String cfclistener = metadata.getEventhandler();

        Struct struct = new Struct();
        struct.put("task", metadata.getTask());
        struct.put("group", metadata.getGroupName());
        struct.put("mode", metadata.getMode());
        if (null != e) {
            struct.put("exceptionmessage", e.getLocalizedMessage());
        }
        invokeMethod(cfclistener, struct, methodname);
    }

    private void pauseTask(org.quartz.JobExecutionContext arg) {
        try {
            ScheduleTagData metadata = (ScheduleTagData) arg.getMergedJobDataMap().get("metadata");
            ServiceFactory.getCronService().pauseTask(metadata.getTask(), metadata.getGroup(), metadata.getMode());
        } catch (Exception ex) {
            CFLogs.SCHEDULER_LOG.error(ex);
        }
    }
}
