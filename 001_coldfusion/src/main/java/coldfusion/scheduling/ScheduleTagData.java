package coldfusion.scheduling;

import coldfusion.tagext.net.HttpTag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of one scheduled task, by attribute name as the tasks file holds them: task,
 * group, mode (server or application), appname, url, crontime, publish, path, file, overwrite,
 * chainedtasks, onexception, retrycount, eventhandler, clustered, and lastfire, which the task
 * sets when it fires.
 */
public class ScheduleTagData
{
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    public String getTask()
    {
        return attributes.get("task");
    }

    public String getGroup()
    {
        String group = attributes.get("group");
        return CronUtil.stringNullCheck(group) ? "DEFAULT" : group;
    }

    public String getGroupName()
    {
        return getGroup();
    }

    public String getMode()
    {
        String mode = attributes.get("mode");
        return CronUtil.stringNullCheck(mode) ? "server" : mode;
    }

    public String getAppname()
    {
        return attributes.get("appname");
    }

    /**
     * The Quartz group of the task's job: the group, led by the application's name for a task
     * of an application.
     */
    public String getFullGroupName()
    {
        return "server".equals(getMode()) ? getGroup() : getAppname() + "." + getGroup();
    }

    public String getCrontime()
    {
        return attributes.get("crontime");
    }

    public boolean isPublish()
    {
        return Boolean.parseBoolean(attributes.get("publish"));
    }

    public String getPath()
    {
        return attributes.get("path");
    }

    public String getFile()
    {
        return attributes.get("file");
    }

    /** True unless the task says overwrite="false". */
    public boolean getOverwrite()
    {
        return !"false".equalsIgnoreCase(attributes.get("overwrite"));
    }

    public String getChianedtasks()
    {
        return attributes.get("chainedtasks");
    }

    public String getOnexception()
    {
        return attributes.get("onexception");
    }

    public String getRetrycount()
    {
        return attributes.get("retrycount");
    }

    public String getEventhandler()
    {
        return attributes.get("eventhandler");
    }

    public boolean isClustered()
    {
        return Boolean.parseBoolean(attributes.get("clustered"));
    }

    public void setLastfire(Date lastfire)
    {
        attributes.put("lastfire", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastfire));
    }

    /**
     * The request to the task's URL, or null for a task that runs its event handler instead.
     */
    public HttpTag getHttpTag()
    {
        String url = attributes.get("url");
        if (CronUtil.stringNullCheck(url)) {
            return null;
        }
        HttpTag http = new HttpTag();
        http.setUrl(url);
        return http;
    }
}
