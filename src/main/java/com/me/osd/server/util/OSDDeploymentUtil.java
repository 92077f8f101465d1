package com.me.osd.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class OSDDeploymentUtil {
    private static OSDDeploymentUtil instance;

    public static synchronized OSDDeploymentUtil getInstance() {
        if (instance == null) {
            instance = new OSDDeploymentUtil();
        }
        return instance;
    }

    public DataObject getDeploymentDetailsDO(Long macAddressId, Long timestamp, Long deploymentId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getDeploymentDetailsDO(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
    public void updateDeployedMACAddressStatus(String macAddress, int status) throws Exception { throw new UnsupportedOperationException(); }
    public int getDeployedMACCount(int osType) throws Exception { throw new UnsupportedOperationException(); }
    public boolean spaceEnoughForTaskTargetSet(Long taskId, Long macAddressId) throws Exception { throw new UnsupportedOperationException(); }
    public boolean spaceEnoughForTaskTargetSet(Long taskId, String macAddress) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isMACAddressesRetired(String macAddress) throws Exception { throw new UnsupportedOperationException(); }
    public void addOrUpdateOSDCurrentDeploymentTargets(Row deploymentDetailsRow) throws Exception { throw new UnsupportedOperationException(); }
    public void checkAndUpdatePostDeploymentTimeOut() throws Exception { throw new UnsupportedOperationException(); }
    public void terminateNonResponsiveDeployments() throws Exception { throw new UnsupportedOperationException(); }
    public void updateFailedToConnectTask(boolean isServerStart) throws Exception { throw new UnsupportedOperationException(); }
    public void terminateNonResponsiveTargets(ArrayList<Long> deploymentIds) throws Exception { throw new UnsupportedOperationException(); }
    public ArrayList<String> getIPAddressesForAutoFilling(Long deploymentTaskId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getDeploymentTemplateDO(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
    public Long getImageIDForTemplateID(Long templateId) throws Exception { throw new UnsupportedOperationException(); }
    public boolean anyTaskAwaitingConn() throws Exception { throw new UnsupportedOperationException(); }
    public List<Properties> getTasksAssociatedRoDetails(String remoteOfficeName) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getAllDeploymentTemplates() throws Exception { throw new UnsupportedOperationException(); }
    public List<Properties> getDeploymentUsersDOProps() throws Exception { throw new UnsupportedOperationException(); }
    public boolean validateUserAccount(String userName, String groupName) throws Exception { throw new UnsupportedOperationException(); }
    public String addDeploymentUser(String userName, String password, String groupName, boolean isComplexPassword) throws Exception { throw new UnsupportedOperationException(); }
    public void deleteDeploymentUser(Long userId) throws Exception { throw new UnsupportedOperationException(); }
    public int getDeploymentTemplateCount() throws Exception { throw new UnsupportedOperationException(); }
    public Properties getTemplateCreatedCount(Long messageViewTiming, Long loginId) throws Exception { throw new UnsupportedOperationException(); }
    public List<Properties> getTemplatesAssociatedRoDetails(String remoteOfficeName) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getCompleteDeploymentTemplateDO(Long templateId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getDeploymentPartitionsDO(Long templateId) throws Exception { throw new UnsupportedOperationException(); }
    public void addOrModifyTemplate(String templateJSON, Long customerId, String userName, boolean isModify) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isTemplateNameExists(String templateName) throws Exception { throw new UnsupportedOperationException(); }
    public Hashtable<String, Object> getTemplateDetailsUI(Long templateId) throws Exception { throw new UnsupportedOperationException(); }
    public List<Long> getAllTemplateVersions(Long templateId) throws Exception { throw new UnsupportedOperationException(); }
    public int getTemplateConfiguredStatus(Long templateId, List<Long> templateVersions) throws Exception { throw new UnsupportedOperationException(); }
}
