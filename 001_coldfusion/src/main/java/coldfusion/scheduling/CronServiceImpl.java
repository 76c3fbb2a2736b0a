package coldfusion.scheduling;

import coldfusion.server.Service;
import coldfusion.server.ServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The scheduled tasks service: reads the tasks from its file, a tasks element with one task
 * element a task whose attributes are the task's settings, and schedules each with Quartz, with
 * CronTask as the job and the task's ScheduleTagData under "metadata". A task with a crontime
 * (a Quartz cron expression) fires on it; one without runs when another task chains it.
 */
public class CronServiceImpl implements Service, CronService
{
    private static Scheduler scheduler;

    private final File file;
    private final List<ScheduleTagData> tasks = new ArrayList<ScheduleTagData>();

    public CronServiceImpl(File file)
    {
        this.file = file;
    }

    /**
     * The Quartz scheduler of the tasks. The server runs no database for a clustered job store,
     * so clustered tasks run on this server's scheduler too.
     */
    public static Scheduler getSchedulerInstance(boolean clustered)
    {
        return scheduler;
    }

    public void start() throws ServiceException
    {
        try {
            Properties props = new Properties();
            props.setProperty("org.quartz.scheduler.instanceName", "CronService");
            props.setProperty("org.quartz.threadPool.threadCount", "10");
            props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
            scheduler = new StdSchedulerFactory(props).getScheduler();
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("task");
            for (int i = 0; i < list.getLength(); i++) {
                ScheduleTagData task = new ScheduleTagData();
                NamedNodeMap attributes = list.item(i).getAttributes();
                for (int j = 0; j < attributes.getLength(); j++) {
                    task.getAttributes().put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                }
                tasks.add(task);
                schedule(task);
            }
            scheduler.start();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    private void schedule(ScheduleTagData task) throws SchedulerException
    {
        JobKey key = JobKey.jobKey(CronUtil.getJobname(task.getTask()), task.getFullGroupName());
        JobDetail job = JobBuilder.newJob(CronTask.class).withIdentity(key).storeDurably().build();
        job.getJobDataMap().put("metadata", task);
        scheduler.addJob(job, true);
        if (!CronUtil.stringNullCheck(task.getCrontime())) {
            scheduler.scheduleJob(TriggerBuilder.newTrigger().withIdentity(key.getName(), key.getGroup()).forJob(key)
                    .withSchedule(CronScheduleBuilder.cronSchedule(task.getCrontime())).build());
        }
    }

    public void stop() throws ServiceException
    {
        try {
            scheduler.shutdown(true);
        } catch (SchedulerException e) {
            throw new ServiceException(e);
        }
    }

    public ScheduleTagData findTask(String task, String group, String mode)
    {
        return findTask(task, group, mode, null);
    }

    /**
     * A null application name matches a task of any application.
     */
    public synchronized ScheduleTagData findTask(String task, String group, String mode, String appname)
    {
        for (ScheduleTagData data : tasks) {
            if (CronUtil.getJobname(data.getTask()).equals(CronUtil.getJobname(task)) && data.getGroup().equalsIgnoreCase(group)
                    && data.getMode().equalsIgnoreCase(mode) && (appname == null || appname.equalsIgnoreCase(data.getAppname()))) {
                return data;
            }
        }
        return null;
    }

    public void pauseTask(String task, String group, String mode) throws SchedulerException
    {
        ScheduleTagData data = findTask(task, group, mode);
        scheduler.pauseJob(JobKey.jobKey(CronUtil.getJobname(data.getTask()), data.getFullGroupName()));
    }

    /**
     * Puts the task's data in place of the stored task of the same name, group, mode and
     * application, and writes all tasks to the file.
     */
    public synchronized void updateAndStore(ScheduleTagData task) throws Exception
    {
        tasks.set(tasks.indexOf(findTask(task.getTask(), task.getGroup(), task.getMode(), task.getAppname())), task);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("tasks");
        doc.appendChild(root);
        for (ScheduleTagData data : tasks) {
            Element element = doc.createElement("task");
            for (Map.Entry<String, String> attribute : data.getAttributes().entrySet()) {
                element.setAttribute(attribute.getKey(), attribute.getValue());
            }
            root.appendChild(element);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }
}
