package coldfusion;

import coldfusion.featurerouter.handler.standard.StandardSecurityManager;
import coldfusion.license.LicenseManager;
import coldfusion.scheduling.CronServiceImpl;
import coldfusion.security.SecurityManager;
import coldfusion.server.DataSourceService;
import coldfusion.server.RuntimeService;
import coldfusion.server.SchedulerService;
import coldfusion.server.Service;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.j2ee.SecurityHelper;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The server's start: creates the server's services from the instance at coldfusion.home and
 * serves the instance's web root on this machine at the port coldfusion.port (8500 unless set).
 */
public class ColdFusion
{
    private final File home;
    private final Tomcat tomcat = new Tomcat();

    public ColdFusion(File home)
    {
        this.home = home;
    }

    public static void main(String[] args) throws Exception
    {
        // coldfusion.home defaults to the working directory; the canonical form makes the home
        // path absolute before it reaches Version and the security service.
        File home = new File(System.getProperty("coldfusion.home", ".")).getCanonicalFile();
        final ColdFusion server = new ColdFusion(home);
        server.start(Integer.getInteger("coldfusion.port", 8500));
        // The hook is added only after start returns, so a failed start leaves main by its
        // exception without running stop.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.tomcat.getServer().await();
    }

    public void start(int port) throws Exception
    {
        tomcat.setBaseDir(new File(home, "work").getPath());
        tomcat.setPort(port);
        // Binding to the loopback address means only connections from this machine are accepted,
        // whatever the port.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addWebapp("", new File(home, "wwwroot").getPath());
        // The web root's own WEB-INF holds its tag libraries: the server's class path is not scanned.
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        // The initializer runs inside tomcat.start(), so a service that fails to load fails the
        // context's start as a ServletException.
        context.addServletContainerInitializer((classes, servletContext) -> startServices(servletContext), null);
        tomcat.start();
        // getPort reads the port actually bound, so coldfusion.port=0 prints the port the system
        // chose.
        System.out.println(Version.getProductName() + " " + Version.getVersionString(home.getPath()) + " started on port " + getPort());
    }

    /**
     * Creates the services and registers them in ServiceFactory, before the web root's servlets
     * and filters start.
     */
    private void startServices(ServletContext context) throws ServletException
    {
        File lib = new File(home, "lib");
        try {
            ServiceFactory.setLicenseService(new LicenseManager());
            ServiceFactory.setSchedulerService(new SchedulerService());
            RuntimeService runtime = new RuntimeService(new File(lib, "runtime.xml"));
            // Each service loads its file before it is registered, so one whose file fails never
            // appears in ServiceFactory.
            runtime.load();
            ServiceFactory.setRuntimeService(runtime);
            DataSourceService datasources = new DataSourceService(new File(lib, "datasources.xml"));
            datasources.load();
            ServiceFactory.setDataSourceService(datasources);
            StandardSecurityManager security = new StandardSecurityManager(new File(lib, "security.xml"),
                    new File(lib, "password.properties"), new File(lib, SecurityManager.CUSTOM_ROLES_FILE),
                    home.getPath(), new SecurityHelper(context), context);
            security.load();
            ServiceFactory.setSecurityService(security);
            CronServiceImpl cron = new CronServiceImpl(new File(lib, "cron.xml"));
            // The cron service is registered before start, so a task that fires at once can
            // already find it through ServiceFactory.
            ServiceFactory.setCronService(cron);
            cron.start();
        } catch (ServiceException e) {
            throw new ServletException(e);
        }
    }

    public int getPort()
    {
        return tomcat.getConnector().getLocalPort();
    }

    public void stop()
    {
        try {
            ((Service) ServiceFactory.getCronService()).stop();
        } catch (Exception e) {
            // Each step has its own try, so a failure to stop the scheduler still lets Tomcat
            // stop.
            e.printStackTrace();
        }
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
