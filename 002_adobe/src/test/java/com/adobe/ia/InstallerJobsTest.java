/*
 * Runs the installer's custom actions and its instance selection panel through InstallerHost, then
 * checks their effect on one shared variable map and on a temp copy of the server layout.
 * copyLayout builds that copy before each test and points HF_DIR and CFUSION_JAR_PATH at it. Every
 * test goes through the run, var, read and write helpers, and stopServer stops any copy that
 * startServer left running.
 */
package com.adobe.ia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.InstallerProxy;
import example.InstallerHost;

import java.awt.Container;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job runs through the example host, with the example's variables, on a copy of the server
 * instance layout and some hotfix data in a temp folder.
 */
class InstallerJobsTest {

	/**
	 * This path is resolved from the working folder, so the tests have to run from the module's
	 * folder. The jar is used as CFUSION_JAR_PATH, as the started server's class path and by the
	 * class loader in the XMLUpdate test.
	 */
	static final String JAR = Paths.get("../001_coldfusion/cfusion/lib/cfusion.jar").toAbsolutePath().normalize().toString();

	/**
	 * Each test gets a new folder, so files that one test changes never reach the next.
	 */
	@TempDir
	Path hf;
	/**
	 * Every proxy that run and var create shares this map, so whatever an action sets can be read
	 * back here. vars.get returns the raw value, which is needed where an action stores a Boolean,
	 * while var always returns a string.
	 */
	Map<String, Object> vars;

	@BeforeEach
	void copyLayout() throws Exception {
		copyInstance("cfusion");
		FileUtils.copyDirectory(new File("../001_coldfusion/config"), hf.resolve("config").toFile());
		FileUtils.copyFile(new File("example/updateitem.xml"), hf.resolve("hotfix/updateitem.xml").toFile());
		write("hotfix/updates/hf-10-00023.jar", "fix");
		write("hotfix/wwwroot/hf.txt", "page");
		write("hotfix/cfusion/lib/hf-lib.txt", "lib");
		vars = InstallerHost.load("example/hotfix.properties");
		// These puts come after loading, so they replace whatever the properties file gives for
		// the two names.
		vars.put("HF_DIR", hf.toString());
		vars.put("CFUSION_JAR_PATH", JAR);
	}

	@AfterEach
	void stopServer() throws Exception {
		// The logs folder is never copied, so only a started copy has a pid file. Stopping it with
		// its own script keeps a failed test from leaving a server running.
		if (Files.exists(hf.resolve("cfusion/logs/server.pid"))) {
			new ProcessBuilder(hf + "/cfusion/bin/coldfusion", "stop").start().waitFor();
		}
	}

	void copyInstance(String name) throws Exception {
		// Jars are skipped because startServer points the class path at JAR's folder instead.
		// Skipping logs and work means each copy starts with no server.log and no server.pid.
		FileUtils.copyDirectory(new File("../001_coldfusion/cfusion"), hf.resolve(name).toFile(),
				f -> !f.getName().endsWith(".jar") && !f.getName().equals("logs") && !f.getName().equals("work"));
	}

	/** Adds the instance inst2, copied from the layout, by its absolute directory. */
	void addInst2() throws Exception {
		copyInstance("inst2");
		write("config/instances.xml", read("config/instances.xml").replace("</servers>",
				"<server><name>inst2</name><directory>" + hf.resolve("inst2") + "</directory></server></servers>"));
	}

	void run(boolean uninstall, String... actions) throws Exception {
		// Each call makes fresh proxies on the same vars, so actions see the variables set by
		// earlier actions, within one call or across calls.
		InstallerHost.run(vars, uninstall, actions);
	}

	String var(String name) {
		// Substitution is recursive, and an unset variable gives "", so a check against "" covers
		// both an empty value and a missing one.
		return new InstallerProxy(vars, null).substitute("$" + name + "$");
	}

	String read(String path) throws Exception {
		return new String(Files.readAllBytes(hf.resolve(path)), StandardCharsets.UTF_8);
	}

	void write(String path, String text) throws Exception {
		FileUtils.writeStringToFile(hf.resolve(path).toFile(), text, StandardCharsets.UTF_8);
	}

	/** Starts the copy's server with its start script and waits until it serves. */
	long startServer() throws Exception {
		// Points the copy at the running JVM and at JAR's folder, since no jars were copied, and
		// replaces port 8500 with 0.
		write("cfusion/bin/jvm.config", read("cfusion/bin/jvm.config")
				.replace("java.home=", "java.home=" + System.getProperty("java.home"))
				.replace("java.class.path={application.home}/lib", "java.class.path=" + new File(JAR).getParent())
				.replace("-Dcoldfusion.port=8500", "-Dcoldfusion.port=0"));
		new ProcessBuilder(hf + "/cfusion/bin/coldfusion", "start").start().waitFor();
		Path log = hf.resolve("cfusion/logs/server.log");
		// Polls every 100 ms for at most 600 rounds, about a minute. If the log never reports the
		// start, the assert below fails the test.
		for (int i = 0; i < 600 && !(Files.exists(log) && read("cfusion/logs/server.log").contains("started on port")); i++) {
			Thread.sleep(100);
		}
		assertTrue(read("cfusion/logs/server.log").contains("started on port"));
		return Long.parseLong(read("cfusion/logs/server.pid").trim());
	}

	@Test
	void installDateTimeSetsBothTimeVariables() throws Exception {
		run(false, "com.adobe.utils.InstallDateTime");
		assertTrue(var("INSTALL_TIMEDATE_2").matches("\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d"));
		assertTrue(var("INSTALL_TIMEDATE").matches("\\S+, \\d\\d \\S+ \\d{4} \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}"));
	}

	@Test
	void docRootValidateStripsQuotes() throws Exception {
		// Both values carry quotes, and the instance root comes out as the copy's cfusion folder.
		vars.put("DOC_ROOT", "\"" + hf + "/cfusion/wwwroot\"");
		vars.put("INSTANCE_LIST", "\"cfusion\"");
		run(false, "com.adobe.ia.customrule.DocRootValidate");
		assertEquals(hf + "/cfusion/wwwroot", vars.get("DOC_ROOT"));
		assertEquals("cfusion", vars.get("INSTANCE_LIST"));
		assertEquals(hf + "/cfusion", vars.get("CF_INSTANCE_ROOT"));
	}

	@Test
	void loggableInstanceNormalizesListAndPrefersDefault() throws Exception {
		vars.put("INSTANCE_LIST", " inst2 , cfusion,inst3 ");
		run(false, "com.adobe.ia.action.LoggableInstance");
		// Names are trimmed and their order kept, and CF_INSTANCE_NAME is cfusion even though
		// inst2 comes first.
		assertEquals("inst2,cfusion,inst3", var("INSTANCE_LIST"));
		assertEquals("cfusion", var("CF_INSTANCE_NAME"));
	}

	@Test
	void consoleSelectionOfAnUpdatedInstanceIsFlagged() throws Exception {
		addInst2();
		// inst2 already records level 23, so choosing it in the console list names it in
		// INVALID_INST and marks the whole list invalid.
		write("inst2/hf-updates/updates.xml", "<updates><item><cfhf_id>hf</cfhf_id><cfhf_updatelevel>23</cfhf_updatelevel></item></updates>");
		vars.put("INSTANCE_LIST", "cfusion,inst2");
		run(false, "com.adobe.ia.action.UpdatableInstances", "com.adobe.ia.action.ConsoleSelectInstValidation");
		assertEquals("inst2", var("INVALID_INST"));
		assertEquals(false, vars.get("IS_VALID_LIST"));
	}

	@Test
	void updatableInstancesAreThoseBelowTheHotfixLevel() throws Exception {
		addInst2();
		write("inst2/hf-updates/updates.xml", "<updates><item><cfhf_id>a</cfhf_id><cfhf_updatelevel> 9 </cfhf_updatelevel></item>"
				+ "<item><cfhf_id>b</cfhf_id><cfhf_updatelevel>30</cfhf_updatelevel></item></updates>");
		run(false, "com.adobe.ia.action.UpdatableInstances");
		// Levels are trimmed, and the highest one, 30 over 9, becomes INSTALLED_UPDATE_LEVEL.
		// inst2, at 30, drops out of UPDABLE_INSTANCES, which leaves only cfusion.
		assertEquals("cfusion", var("UPDABLE_INSTANCES"));
		assertEquals("30", var("INSTALLED_UPDATE_LEVEL"));
		assertEquals("", var("UPDATED_ALREADY"));

		// With a hotfix level of 0, UPDATED_ALREADY comes out as a Boolean, hence vars.get below.
		vars.put("HOTFIX_UPDATELEVEL", "0");
		run(false, "com.adobe.ia.action.UpdatableInstances");
		assertEquals(true, vars.get("UPDATED_ALREADY"));
	}

	@Test
	void instanceSelectionPanelDrivesListAndNext() throws Exception {
		vars.put("INSTANCE_LIST", "");
		// With an empty INSTANCE_LIST, the panel starts with every updatable instance ticked,
		// joined in list order.
		vars.put("UPDABLE_INSTANCES", "cfusion,inst2");
		JButton next = new JButton("Next");
		CustomCodePanel panel = InstallerHost.panel("com.adobe.ia.panel.ServerInstanceSelectPanel", vars, next);
		assertEquals("Server Instances", panel.getTitle());
		assertEquals("cfusion,inst2", var("INSTANCE_LIST"));
		assertTrue(next.isEnabled());
		Container boxes = (Container) panel.getComponent(1);
		JCheckBox cfusion = (JCheckBox) boxes.getComponent(0);
		JCheckBox inst2 = (JCheckBox) boxes.getComponent(1);
		// Trace: unticking cfusion leaves inst2. Unticking inst2 empties the list and disables
		// Next through GUIAccess. Ticking cfusion again enables Next.
		cfusion.doClick();
		assertEquals("inst2", var("INSTANCE_LIST"));
		assertTrue(next.isEnabled());
		inst2.doClick();
		assertEquals("", var("INSTANCE_LIST"));
		assertFalse(next.isEnabled());
		cfusion.doClick();
		assertEquals("cfusion", var("INSTANCE_LIST"));
		assertTrue(next.isEnabled());
	}

	@Test
	void versionCheckReadsTheServersVersionFromItsJar() throws Exception {
		run(false, "com.adobe.ia.action.VersionCheck");
		assertEquals("10.0", var("CF_VERSION_RUNTIME"));

		vars.put("CFUSION_JAR_PATH", hf + "/missing.jar");
		run(false, "com.adobe.ia.action.VersionCheck");
		// A path with no file gives "Invalid" rather than failing the run.
		assertEquals("Invalid", var("CF_VERSION_RUNTIME"));
	}

	@Test
	void cfHomeFindsTheRunningServerAndLoadsItsHotfixProperties() throws Exception {
		// Entries are joined by "@". BROKEN has no "=" and is passed over, and the UI value comes
		// back upper-cased.
		write("cfusion/hf-updates/hf-10-00023.properties", "INSTALLER_UI=silent@RESTART_JETTY=false@BROKEN\n");
		long pid = startServer();
		vars.put("JAVA_HOME", System.getProperty("java.home"));
		run(false, "com.adobe.ia.action.CFhome");
		assertEquals("SILENT", var("INSTALLER_UI"));
		assertEquals("false", var("RESTART_JETTY"));
		// A silent install stops the server through the start script's copy.
		run(false, "com.adobe.ia.action.UpdateCFStartScript", "com.adobe.ia.action.ServersStartStopAction");
		// ProcessHandle.of is empty once the process is gone, and orElse(false) counts that as
		// stopped.
		assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
	}

	@Test
	void serversStartStopActionStopsEachSelectedInstance() throws Exception {
		long pid = startServer();
		run(false, "com.adobe.ia.action.ServersStartStopAction");
		assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
		assertFalse(Files.exists(hf.resolve("cfusion/logs/server.pid")));

		// A stop script that writes more than a pipe holds, to either stream, does not hang the action.
		write("cfusion/bin/coldfusion", "#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\0' x\nhead -c 200000 /dev/zero | tr '\\0' y >&2\n");
		hf.resolve("cfusion/bin/coldfusion").toFile().setExecutable(true);
		// Each stream gets 200000 bytes. An action that drained only one stream, or neither, would
		// leave the script blocked and fail on the 30-second limit.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run(false, "com.adobe.ia.action.ServersStartStopAction"));
	}

	@Test
	void serviceStopCheckIsSkippedOffWindows() throws Exception {
		run(false, "com.adobe.ia.action.ServiceStopCheck");
		assertFalse(vars.containsKey("IS_ADMIN"));
	}

	@Test
	void startScriptCopyRunsWithoutSuAndRecordsTheUser() throws Exception {
		// The script's RUNTIME_USER is set to nobody, so the action has a user to record.
		write("cfusion/bin/coldfusion", read("cfusion/bin/coldfusion").replace("RUNTIME_USER=\"\"", "RUNTIME_USER=\"nobody\""));
		run(false, "com.adobe.ia.action.UpdateCFStartScript");
		assertEquals("nobody", var("SERVER_RUNTIME_USER"));
		String script = read("cfusion/bin/coldfusion_hf");
		assertFalse(script.contains("su $RUNTIME_USER -c") || script.contains("You must be root"));
		// The copy runs as the test's own user, and the bounded waitFor keeps a hung script from
		// stalling the suite.
		Process status = new ProcessBuilder(hf + "/cfusion/bin/coldfusion_hf", "status").start();
		assertTrue(status.waitFor(30, TimeUnit.SECONDS));
		assertEquals("The server is not running.", new String(status.getInputStream().readAllBytes()).trim());
	}

	@Test
	void updateConfigsBacksUpAndEditsStartScriptAndWebXml() throws Exception {
		String script = read("cfusion/bin/coldfusion");
		String webXml = read("cfusion/wwwroot/WEB-INF/web.xml");
		run(false, "com.adobe.ia.action.UpdateConfigs");
		// Backups keep each file's path within the instance, under the hotfix's folder in
		// hf-updates.
		String backup = "cfusion/hf-updates/hf-10-00023/backup/";
		assertEquals(script, read(backup + "bin/coldfusion"));
		assertEquals(webXml, read(backup + "wwwroot/WEB-INF/web.xml"));
		assertEquals(script.replace("CFSTATUS='su ", "CFSTATUS='$SUCMDFILE -s /bin/sh "), read("cfusion/bin/coldfusion"));
		String edited = read("cfusion/wwwroot/WEB-INF/web.xml");
		assertTrue(edited.contains("CFUriConnegFilter;com.sun.jersey.api.container.filter.GZIPContentEncodingFilter;coldfusion.rest.servlet.CFRequestFilter<"));
		assertTrue(edited.contains(">coldfusion.rest.servlet.CFResponseFilter;com.sun.jersey.api.container.filter.GZIPContentEncodingFilter<"));
		// A second run leaves web.xml unchanged, so the filters are never added twice.
		run(false, "com.adobe.ia.action.UpdateConfigs");
		assertEquals(edited, read("cfusion/wwwroot/WEB-INF/web.xml"));
	}

	@Test
	void updateConfigsUninstallPutsTheInstanceNameInItsJvmConfig() throws Exception {
		addInst2();
		write("inst2/bin/jvm.config", "java.args=-Dlog.dir=/opt/cfusion/logs\n");
		vars.put("INSTANCE_LIST", "cfusion,inst2");
		run(true, "com.adobe.ia.action.UpdateConfigs");
		// Uninstall rewrites the cfusion part of inst2's log path as inst2, while cfusion's
		// jvm.config stays equal to the source layout's.
		assertEquals("java.args=-Dlog.dir=/opt/inst2/logs\n", read("inst2/bin/jvm.config"));
		assertEquals(FileUtils.readFileToString(new File("../001_coldfusion/cfusion/bin/jvm.config"), StandardCharsets.UTF_8),
				read("cfusion/bin/jvm.config"));
	}

	@Test
	void installDataCopiesHotfixFilesAndUninstallRestores() throws Exception {
		addInst2();
		vars.put("INSTANCE_LIST", "cfusion, inst2");
		String updates = read("inst2/hf-updates/updates.xml");
		run(false, "com.adobe.ia.action.InstallData");
		for (String inst : new String[] { "cfusion", "inst2" }) {
			assertEquals("fix", read(inst + "/lib/updates/hf-10-00023.jar"));
			assertEquals("page", read(inst + "/wwwroot/hf.txt"));
			assertEquals("lib", read(inst + "/lib/hf-lib.txt"));
			assertEquals(updates, read(inst + "/hf-updates/hf-10-00023/backup/hf-updates/updates.xml"));
		}
		write("inst2/hf-updates/updates.xml", "<updates>changed</updates>");
		// Uninstall restores the backed-up updates.xml over the changed one and removes the copied
		// jar.
		run(true, "com.adobe.ia.action.InstallData");
		assertEquals(updates, read("inst2/hf-updates/updates.xml"));
		assertFalse(Files.exists(hf.resolve("inst2/lib/updates/hf-10-00023.jar")));
	}

	@Test
	void filesOnlyModeMovesTheDataUnderItsFolder() throws Exception {
		run(false, "com.adobe.ia.action.InstallFiles");
		assertEquals("lib", read("files-only/cfusion/lib/hf-lib.txt"));
		assertEquals("fix", read("files-only/cfusion/lib/updates/hf-10-00023.jar"));
		assertEquals("page", read("files-only/cfusion/wwwroot/hf.txt"));
		// The data is moved, not copied, so hotfix/cfusion no longer exists.
		assertFalse(Files.exists(hf.resolve("hotfix/cfusion")));
	}

	@Test
	void xmlUpdateAddsAndRemovesTheHotfixItem() throws Exception {
		String original = read("cfusion/hf-updates/updates.xml");
		// InstallDateTime runs first to set INSTALL_TIMEDATE, which the new item records.
		// XMLUpdate runs twice to show that the second run adds no second item.
		run(false, "com.adobe.utils.InstallDateTime", "com.adobe.utils.XMLUpdate", "com.adobe.utils.XMLUpdate");
		String updated = read("cfusion/hf-updates/updates.xml");
		// Counting by split works here: one occurrence gives two pieces, and 2 - 1 = 1. It holds
		// because the id is never at the very end of the text.
		assertEquals(1, updated.split("<cfhf_id>hf-10-00023</cfhf_id>").length - 1);
		assertTrue(updated.contains("<cfhf_installdate>" + var("INSTALL_TIMEDATE") + "<"));
		assertTrue(updated.contains("<cfhf_logdir>" + hf + "/cfusion/hf-updates/hf-10-00023<"));
		// The server reads the level that the item carries.
		try (URLClassLoader server = new URLClassLoader(new URL[] { new File(JAR).toURI().toURL() })) {
			Method level = server.loadClass("coldfusion.Version").getMethod("getUpdateLevel", String.class);
			assertEquals("23", level.invoke(null, hf + "/cfusion"));
		}
		run(true, "com.adobe.utils.XMLUpdate");
		assertFalse(read("cfusion/hf-updates/updates.xml").contains("hf-10-00023"));

		write("cfusion/hf-updates/updates.xml", original);
		// After a failed install, XMLUpdate leaves the file exactly as it was.
		vars.put("INSTALL_SUCCESS", "FATAL_ERROR");
		run(false, "com.adobe.utils.XMLUpdate");
		assertEquals(original, read("cfusion/hf-updates/updates.xml"));
	}

	@Test
	void vcRuntimeActionRecordsARestart() throws Exception {
		// The property is set only for this run and cleared in finally, so later tests in the same
		// JVM don't see it.
		System.setProperty("cfinstall.tempdir", hf.toString());
		try {
			run(false, "com.adobe.ia.action.InstallVCRuntimeAction");
		} finally {
			System.clearProperty("cfinstall.tempdir");
		}
		assertEquals("true", var("VC_RESTART_REQUIRED"));
		assertEquals("true", var("INSTALL_VC_STATUS"));
	}
}
