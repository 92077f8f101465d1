/*
 * Looks up replication policies and branch offices, and queues the image creator install on a
 * computer the agent manages. Reads go through the db() and eq helpers of OSDTaskConfigUtil.
 */
package com.me.osd.server.util;

import static com.me.osd.server.util.OSDTaskConfigUtil.db;
import static com.me.osd.server.util.OSDTaskConfigUtil.eq;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.agent.AgentTaskHandler;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCOSDUtil {
    private static DCOSDUtil instance;
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public static synchronized DCOSDUtil getInstance() {
        if (instance == null) {
            instance = new DCOSDUtil();
        }
        return instance;
    }

    /**
     * Copies every column of the first matching policy row. Null values become "" because a
     * Hashtable refuses null values. An unknown policy gives an empty table.
     */
    public Hashtable<String, Object> getReplicationPolicyDetails(Long policyId) throws Exception {
        Hashtable<String, Object> details = new Hashtable<>();
        Row row = db().get("OSDReplicationPolicy", eq("OSDReplicationPolicy", "POLICY_ID", policyId)).getFirstRow("OSDReplicationPolicy");
        if (row != null) {
            for (String column : row.getColumns()) {
                details.put(column, row.get(column) == null ? "" : row.get(column));
            }
        }
        return details;
    }

    public String getRemoteOfficeName(Long remoteOfficeId) throws Exception {
        // Matches on BRANCH_OFFICE_ID and takes the name of the first row found.
        Object name = getRemoteOfficeDetailsDO(eq("BranchOfficeDetails", "BRANCH_OFFICE_ID", remoteOfficeId)).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME");
        // ID 1 is the local office, which has no BranchOfficeDetails row.
        return name == null && Long.valueOf(1L).equals(remoteOfficeId) ? I18N.getMsg("osd.common.LOCAL_OFFICE") : (String) name;
    }

    public Long getDSResourceIDForRemoteOffice(Long remoteOfficeId) throws Exception {
        Object dsId = getRemoteOfficeDetailsDO(eq("BranchOfficeDetails", "BRANCH_OFFICE_ID", remoteOfficeId)).getFirstValue("BranchOfficeDetails", "DS_RESOURCE_ID");
        // -1 stands for no DS_RESOURCE_ID found, as for the local office, which has no
        // BranchOfficeDetails row.
        return dsId == null ? -1L : (Long) dsId;
    }

    public DataObject getRemoteOfficeDetailsDO(Criteria criteria) throws Exception {
        return db().get("BranchOfficeDetails", criteria);
    }

    public boolean installImageCreator(String computerName, String domainName) throws Exception {
        // Both the computer name and the NetBIOS domain name must match for a Resource row to be
        // found.
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), computerName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
        Long resourceId = (Long) ResourceDataProvider.getResourceDO(criteria).getFirstValue("Resource", "RESOURCE_ID");
        // A computer without a Resource row gets no install task, only an info log entry.
        if (resourceId == null) {
            osdLogger.log(Level.INFO, "{0} in {1} is not managed by the agent", new Object[] {computerName, domainName});
            return false;
        }
        // The zip is built anew on each call by createDynamicImageCreatorZip, and the result of
        // addInstallTask is returned as is.
        return AgentTaskHandler.addInstallTask(resourceId, "OSDImageCreator.zip", OSDUtil.getInstance().createDynamicImageCreatorZip());
    }
}
