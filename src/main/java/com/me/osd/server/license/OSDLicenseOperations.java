/*
 * Sorts the target machines of a deployment task by licence outcome. getUnlicensedTargets keeps
 * the targets whose MAC has no deployment record or is marked not deployed. checkLicenseGrading
 * then hands out free licences of the task's OS type in target order. For a desktop task it next
 * uses free server licences as downgrades, and it lists whatever is left as over the limit.
 */
package com.me.osd.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class OSDLicenseOperations {
    private static OSDLicenseOperations instance;

    public static synchronized OSDLicenseOperations getInstance() {
        if (instance == null) {
            instance = new OSDLicenseOperations();
        }
        return instance;
    }

    // Targets not yet deployed need a licence of the task's OS type; a workstation target may take a
    // free server licence only as a downgrade that waits for approval; the rest exceed the limit.
    public Hashtable<String, ArrayList<Long>> checkLicenseGrading(Long osdTaskId) throws Exception {
        Hashtable<String, ArrayList<Long>> grading = new Hashtable<String, ArrayList<Long>>();
        ArrayList<Long> unlicensed = getUnlicensedTargets(osdTaskId);
        // An empty table means every target is already deployed, so no licence is needed.
        if (unlicensed.isEmpty()) {
            return grading;
        }
        int osType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(osdTaskId);
        OSDLicenseImpl license = new OSDLicenseImpl();
        long free = license.getFreeCount(osType);
        // Only desktop tasks may fall back on server licences; for a server task serverFree is 0,
        // so leftovers go straight to exceeded.
        long serverFree = osType == OSDConstants.DESKTOP_OS_STATUS ? license.getFreeCount(OSDConstants.SERVER_OS_STATUS) : 0L;
        ArrayList<Long> downgrade = new ArrayList<Long>();
        ArrayList<Long> exceeded = new ArrayList<Long>();
        // Example: free 1, serverFree 1 and targets A, B, C. A takes the task-type licence, B
        // takes a server licence and goes to downgrade, and C goes to exceeded.
        for (Long macAddressId : unlicensed) {
            if (free > 0) {
                free--;
            } else if (serverFree > 0) {
                serverFree--;
                downgrade.add(macAddressId);
            } else {
                exceeded.add(macAddressId);
            }
        }
        // Both keys are put together, even when one list is empty, so a non-empty result always
        // has both. The table stays empty when every target fits.
        if (!downgrade.isEmpty() || !exceeded.isEmpty()) {
            grading.put("LICENSE_DOWNGRADE_REQUEST", downgrade);
            grading.put("LICENSE_LIMIT_EXCEEDED", exceeded);
        }
        return grading;
    }

    private ArrayList<Long> getUnlicensedTargets(Long osdTaskId) throws Exception {
        ArrayList<Long> unlicensed = new ArrayList<Long>();
        DataObject targets = OSDUtil.getInstance().getPersistence().get("OSDTaskTargetMachines",
                new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), osdTaskId, 0));
        Iterator<Row> rows = targets.getRows("OSDTaskTargetMachines");
        while (rows.hasNext()) {
            Long macAddressId = (Long) rows.next().get("MAC_ADDRESS_ID");
            // One DeployedMACAddresses lookup is made per target row.
            DataObject deployed = OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses",
                    new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressId, 0));
            // A MAC with no DeployedMACAddresses row counts as never deployed, the same as
            // TARGET_NOT_DEPLOYED_STATUS.
            Object liveStatus = deployed.isEmpty() ? null : deployed.getFirstValue("DeployedMACAddresses", "LIVE_STATUS");
            // Any other live status leaves the target out, so it asks for no new licence.
            if (liveStatus == null || Integer.parseInt(liveStatus.toString()) == OSDConstants.TARGET_NOT_DEPLOYED_STATUS) {
                unlicensed.add(macAddressId);
            }
        }
        return unlicensed;
    }
}
