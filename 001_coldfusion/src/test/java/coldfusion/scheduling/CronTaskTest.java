/*
 * Starts a local HTTP server that counts hits per path and answers 500 for paths starting with
 * /fail. Each test then writes tasks into a server copy's lib/cron.xml, starts the server and
 * polls for the effects: published files, chained calls, the stored last fire time and each
 * onexception mode. Each test gets a fresh web server and ColdFusion instance, and both are
 * stopped afterwards.
 */
package coldfusion.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.ColdFusion;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;

/**
 * Scheduled tasks fire on the running server against a small HTTP server of the test.
 */
class CronTaskTest {

    @TempDir
    Path dir;

    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpServer web;
    private ColdFusion server;

    @BeforeEach
    void startWeb() throws Exception {
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // computeIfAbsent makes one counter per path even when requests arrive at the same
            // time.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = ("page " + path).getBytes(StandardCharsets.UTF_8);
            // Failing paths still send a body, but with status 500, which is what the failing
            // tasks see.
            exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
        web.stop(0);
    }

    private void start(String tasks) throws Exception {
        Path home = dir.resolve("cfusion");
        FileUtils.copyDirectory(new File("cfusion"), home.toFile(), file -> !file.getName().endsWith(".jar"));
        // The placeholders URL and PATH in the task text become the web server's address and the
        // temporary directory before the file is written.
        Files.write(home.resolve("lib/cron.xml"), ("<tasks>" + tasks.replace("URL", "http://127.0.0.1:" + web.getAddress().getPort())
                .replace("PATH", dir.toString()) + "</tasks>").getBytes(StandardCharsets.UTF_8));
        server = new ColdFusion(home.toFile());
        server.start(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Judged once a round: a later look may catch a new file while it is being written.
        boolean met = condition.getAsBoolean();
        // Up to 100 more checks, 100 ms apart, about ten seconds in all, before the assertion
        // fails.
        for (int i = 0; i < 100 && !met; i++) {
            Thread.sleep(100);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    private String[] published(String prefix) {
        // Lists names in the temporary directory itself, not in the server copy, that start with
        // the prefix.
        return dir.toFile().list((d, name) -> name.startsWith(prefix));
    }

    private String read(String name) {
        try {
            return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            // A missing or unreadable file reads as null, so the condition just fails that round
            // instead of throwing.
            return null;
        }
    }

    @Test
    void taskCallsUrlPublishesToNewFilesChainsTaskAndIsStoredAgain() throws Exception {
        // The task fires every second. With overwrite false, each run publishes to a new name
        // starting with report_ instead of report.txt. chainedtasks names After while the task is
        // called after, so chaining matches names regardless of case.
        start("<task task='Report' crontime='* * * * * ?' url='URL/report' publish='true' path='PATH' file='report.txt'"
                + " overwrite='false' chainedtasks='After'/>"
                + "<task task='after' url='URL/after' publish='true' path='PATH' file='after.txt'/>");

        await(() -> published("report_").length >= 2 && "page /after".equals(read("after.txt"))
                && Stream.of(published("report_")).allMatch(name -> "page /report".equals(read(name))));
        // The plain file name is never written while overwriting is off.
        assertEquals(0, published("report.txt").length);
        // After firing, the task list is written back with a last fire time.
        assertTrue(read("cfusion/lib/cron.xml").contains("lastfire="));
    }

    @Test
    void eachOnexceptionModeActsWhenTheCallFails() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        java.util.logging.Logger schedulerLog = java.util.logging.Logger.getLogger("coldfusion.scheduler");
        schedulerLog.addHandler(handler);
        try {
            // refire has no crontime and runs only when triggered below; the other three fire
            // every second and fail each time.
            start("<task task='refire' url='URL/fail-refire' onexception='refire' retrycount='2'/>"
                    + "<task task='pause' group='g' crontime='* * * * * ?' url='URL/fail-pause' onexception='pause'/>"
                    + "<task task='unschedule' crontime='* * * * * ?' url='URL/fail-unschedule' onexception='unscheduleall'/>"
                    + "<task task='handler' crontime='* * * * * ?' url='URL/fail-handler' onexception='invokehandler'"
                    + " eventhandler='tasks.Listener'/>");
            Scheduler scheduler = CronServiceImpl.getSchedulerInstance(false);
            scheduler.triggerJob(JobKey.jobKey("refire", "DEFAULT"));

            // retrycount 2 means the first call plus two retries, three hits in all.
            await(() -> hits.containsKey("/fail-refire") && hits.get("/fail-refire").get() == 3);
            // onexception pause leaves the job's trigger paused, and unscheduleall leaves it
            // complete.
            await(() -> state(scheduler, JobKey.jobKey("pause", "g")) == Trigger.TriggerState.PAUSED);
            await(() -> state(scheduler, JobKey.jobKey("unschedule", "DEFAULT")) == Trigger.TriggerState.COMPLETE);
            // invokehandler shows in the scheduler log with the handler name, the onerror event
            // and the failing URL in the exception message.
            await(() -> log.stream().anyMatch(m -> m.contains("tasks.Listener") && m.contains("onerror")
                    && m.contains("exceptionmessage=http://")));
            // Waits a little longer to confirm that no fourth refire happens.
            Thread.sleep(300);
            assertEquals(3, hits.get("/fail-refire").get());
        } finally {
            schedulerLog.removeHandler(handler);
        }
    }

    private static Trigger.TriggerState state(Scheduler scheduler, JobKey job) {
        try {
            // Looks only at the job's first trigger; a job with none throws, which ends the wait
            // with an error.
            return scheduler.getTriggerState(scheduler.getTriggersOfJob(job).get(0).getKey());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
