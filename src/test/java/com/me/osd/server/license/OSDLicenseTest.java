/*
 * Tests the trial licence: starting it from the home tab, its expiry by date, its single
 * extension, the refusal of targets over the licence limit, and the grading of a task's targets.
 * Before each test the web app is started and the three trial parameters are deleted, so no test
 * inherits a trial from another. add inserts one row from column/value pairs and returns the named
 * generated key. events counts EventLog rows for an event id. addTask chains an image, a template
 * and a task row.
 */
package com.me.osd.server.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.WebApp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import org.junit.Before;
import org.junit.Test;

public class OSDLicenseTest {
    private final OSDUtil util = OSDUtil.getInstance();

    @Before
    public void noTrial() throws Exception {
        WebApp.start();
        // Without this cleanup, a trial left by one test would change what the next test sees.
        for (String param : new String[]{OSDLicenseUtil.TRIAL_EXPIRY, OSDLicenseUtil.TRIAL_EXTENDED, OSDLicenseUtil.TRIAL_EXPIRED}) {
            util.deleteOSDParameter(param);
        }
    }

    private static Long add(String table, String key, Object... columnValues) throws Exception {
        Row row = new Row(table);
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException at i
        // + 1, and a non-String column name throws ClassCastException.
        for (int i = 0; i < columnValues.length; i += 2) {
            row.set((String) columnValues[i], columnValues[i + 1]);
        }
        DataObject dataObject = OSDUtil.getInstance().getPersistence().constructDataObject();
        dataObject.addRow(row);
        OSDUtil.getInstance().getPersistence().add(dataObject);
        return (Long) row.get(key);
    }

    private static int events(int eventId) throws Exception {
        DataObject events = OSDUtil.getInstance().getPersistence().get("EventLog", new Criteria(Column.getColumn("EventLog", "EVENT_ID"), eventId, 0));
        int count = 0;
        // The loop only advances the iterator to count rows and never reads them.
        for (java.util.Iterator<Row> it = events.getRows("EventLog"); it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }

    private static Long addTask(String capturedOs) throws Exception {
        Long imageId = add("ImageDetails", "IMAGE_ID", "IMAGE_NAME", "img", "CAPTURED_OS", capturedOs);
        Long templateId = add("DeploymentTemplate", "TEMPLATE_ID", "TEMPLATE_NAME", "tpl", "IMAGE_ID", imageId);
        // The nanoTime suffix keeps task names distinct when several tasks are added.
        return add("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID", "TASK_NAME", "task" + System.nanoTime(), "TEMPLATE_ID", templateId);
    }

    @Test
    public void trialSetFromHomeTabGivesItsLicenceMessage() throws Exception {
        String page = WebApp.get("admin", "/shareRepository.do?actionToCall=showShareRepository").body;
        // With no trial, the status is NOT_STARTED and the licence limit counts as reached.
        assertTrue(page, page.contains("<h1>showShareRepository</h1>") && page.contains("<td>trialStatus</td><td>NOT_STARTED</td>"));
        assertTrue(page.contains("<td>licenseLimitReached</td><td>true</td>"));
        assertTrue(page.contains("Start the OS deployment trial"));

        // Starting the trial logs event 10032 exactly once.
        assertEquals("true", WebApp.post("admin", "/osDeployerTab.do", "actionToCall", "setTrialLicense", "allowFollowUp", "true").body);
        assertEquals(1, events(10032));
        page = WebApp.get("admin", "/shareRepository.do?actionToCall=showShareRepository").body;
        assertTrue(page.contains("<td>trialStatus</td><td>IN_FORCE</td>"));
        // A trial started today expires at today plus 29 days and shows 30 days left, because the
        // expiry day counts: today through today+29 is 30 days.
        assertTrue(page.contains("in force until " + LocalDate.now().plusDays(29) + " (30 days left)"));
        assertTrue(page.contains("<td>licenseLimitReached</td><td>false</td>"));

        // A second start while the trial is in force does not answer "true" and leaves the expiry
        // date as it was.
        assertFalse("true".equals(WebApp.post("admin", "/osDeployerTab.do", "actionToCall", "setTrialLicense").body));
        assertEquals(LocalDate.now().plusDays(29).toString(), util.getOSDParameter(OSDLicenseUtil.TRIAL_EXPIRY));
    }

    @Test
    public void theTrialDateIsNoSetting() throws Exception {
        // The settings action does not store the trial expiry, so the parameter stays unset.
        WebApp.post("admin", "/osdSettings.do", "actionToCall", "changeOSDSetting", "settingType", OSDLicenseUtil.TRIAL_EXPIRY, "settingValue", "2999-01-01");
        assertEquals(null, util.getOSDParameter(OSDLicenseUtil.TRIAL_EXPIRY));
    }

    @Test
    public void taskTargetRefusedByLicenceLimit() throws Exception {
        Long taskId = addTask("Windows 10 Pro");
        // No trial is in force, so the target is refused and no target row is written.
        String reply = WebApp.post("admin", "/deploymentTask.do", "actionToCall", "addNewTarget", "taskID", taskId.toString(),
                "mac", "00:11:22:33:44:55", "ip", "127.0.0.5", "description", "", "computerName", "pc5").body;
        assertTrue(reply, reply.contains("\"status\":false") && reply.contains("License limit exceeded"));
        assertTrue(util.getPersistence().get("OSDTaskTargetMachines", new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskId, 0)).isEmpty());
    }

    @Test
    public void trialExpiresByDateAndExtendsOnce() throws Exception {
        OSDLicenseImpl license = new OSDLicenseImpl();
        // An expiry of today still counts as in force, so the count is unlimited.
        util.updateOSDParameter(OSDLicenseUtil.TRIAL_EXPIRY, LocalDate.now().toString());
        assertEquals("unlimited", license.getLicensedMachineCount(OSDConstants.SERVER_OS_STATUS));
        assertFalse(license.isLicenseLimitReachedOrExceeded());

        // An expiry of yesterday means expired: the count is "0" and the limit is reached.
        util.updateOSDParameter(OSDLicenseUtil.TRIAL_EXPIRY, LocalDate.now().minusDays(1).toString());
        assertEquals("0", license.getLicensedMachineCount(OSDConstants.DESKTOP_OS_STATUS));
        assertTrue(license.isLicenseLimitReachedOrExceeded());
        int expiredEvents = events(10031);
        // Called twice, the extended-trial update logs the expiry event 10031 only once.
        OSDExtendedTrial.getInstance().updateExtendedTrialLicense();
        OSDExtendedTrial.getInstance().updateExtendedTrialLicense();
        assertEquals(expiredEvents + 1, events(10031));

        OSDLicenseUtil.getInstance().setTrialLicense();
        // The extension runs 15 days from today.
        assertEquals(LocalDate.now().plusDays(15).toString(), util.getOSDParameter(OSDLicenseUtil.TRIAL_EXPIRY));
        assertEquals("unlimited", license.getLicensedMachineCount(OSDConstants.DESKTOP_OS_STATUS));

        util.updateOSDParameter(OSDLicenseUtil.TRIAL_EXPIRY, LocalDate.now().minusDays(1).toString());
        try {
            // Once the extension has also expired, asking again throws IllegalStateException.
            OSDLicenseUtil.getInstance().setTrialLicense();
            fail("a second extension was granted");
        } catch (IllegalStateException expected) {
        }
        assertEquals("0", license.getLicensedMachineCount(OSDConstants.SERVER_OS_STATUS));
    }

    @Test
    public void gradingGivesBothKeysForTargetsWithoutLicence() throws Exception {
        Long taskId = addTask("Windows Server 2019");
        // Three targets: a live deployed server-OS machine, a not-deployed machine, and MAC id
        // 999, which has no DeployedMACAddresses row.
        Long deployed = add("DeployedMACAddresses", "MAC_ADDRESS_ID", "MAC_ADDRESS", "AA:00:00:00:00:01", "LIVE_STATUS", 1, "OS_TYPE", OSDConstants.SERVER_OS_STATUS);
        Long notDeployed = add("DeployedMACAddresses", "MAC_ADDRESS_ID", "MAC_ADDRESS", "AA:00:00:00:00:02", "LIVE_STATUS", OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
        for (Long mac : new Long[]{deployed, notDeployed, 999L}) {
            add("OSDTaskTargetMachines", "TARGET_MACHINE_ID", "DEPLOYMENT_TASK_ID", taskId, "MAC_ADDRESS_ID", mac);
        }
        Hashtable<String, ArrayList<Long>> grading = OSDLicenseOperations.getInstance().checkLicenseGrading(taskId);
        assertEquals(new ArrayList<Long>(), grading.get("LICENSE_DOWNGRADE_REQUEST"));
        // Without a trial, the not-deployed and unknown targets exceed the limit in insertion
        // order. The deployed target is in neither list, and the downgrade list is present but
        // empty.
        assertEquals(Arrays.asList(notDeployed, 999L), grading.get("LICENSE_LIMIT_EXCEEDED"));

        util.updateOSDParameter(OSDLicenseUtil.TRIAL_EXPIRY, LocalDate.now().plusDays(3).toString());
        // With a trial in force, the grading table comes back empty.
        assertTrue(OSDLicenseOperations.getInstance().checkLicenseGrading(taskId).isEmpty());
    }
}
