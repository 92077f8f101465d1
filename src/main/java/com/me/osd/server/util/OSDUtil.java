package com.me.osd.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDUtil {
    private static OSDUtil instance;

    public OSDUtil() {
    }

    public static synchronized OSDUtil getInstance() {
        if (instance == null) {
            instance = new OSDUtil();
        }
        return instance;
    }

    public Persistence getPersistence() throws DataAccessException {
        return SyMUtil.getPersistence();
    }

    public String getServerInstallationPath() {
        return System.getProperty("server.home", System.getProperty("user.dir"));
    }

    public boolean requestContains(Enumeration<String> paramNames, String name) {
        throw new UnsupportedOperationException();
    }

    public void licenseCheck(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void trialLicenseMsg(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void enableDisableAddRepositoryMsg(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void enableDisableNoImageCreatedMsg(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void enableDisableNoSuccessfulImageMsg(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void enableDisableNoTemplateCreatedMsg(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void enableDisableCreateMediaMsg(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void enableDisableCreateTaskMsg(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void enableDisableWebSocketPortBlockedMsg(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void enableDisableTFTPBlockedMsg(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void enableDisableTFTPUSEMsg(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void mediaCreatedCheck(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void addOrUpdatePageClickCount(String module, String page) throws Exception {
        throw new UnsupportedOperationException();
    }

    public DataObject updateServerInfo(String tableName) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void addOrUpdateServerInfoJSON(DataObject serverInfoDO) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void updateServerTimeBool(boolean value) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void updateServerInstallTime() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void addToCache(String cacheName, Object value) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void changeOSDSetting(String settingType, String settingValue, boolean flag) throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean isPXEServerInRunningState() throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean checkWindowsServiceState(String serviceName) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void tftpBatCmd(String arg) throws Exception {
        throw new UnsupportedOperationException();
    }

    public byte[] createDynamicImageCreatorZip() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void deleteMST() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void deleteScannedDriversFolder() throws Exception {
        throw new UnsupportedOperationException();
    }

    public String getOSDParameter(String key) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void updateOSDParameter(String key, String value) throws SyMException {
        throw new UnsupportedOperationException();
    }

    public void deleteOSDParameter(String key) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String[] getCredentialDetails(Long credentialId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String getDateString(Long timeMillis) throws Exception {
        throw new UnsupportedOperationException();
    }

    public DataObject getDiskDriveType(Long diskDriveTypeId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public DataObject getMACAddrToIPAddr(Criteria criteria) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String getMACAddressFromId(Long macAddressId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Long getMACAddressID(String macAddress) throws Exception {
        throw new UnsupportedOperationException();
    }

    public DataObject checkLicenseMacAddresses(String macAddress) throws Exception {
        throw new UnsupportedOperationException();
    }

    public DataObject checkMACAddressDeployed(Long macAddressId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public List<Properties> getManagedDomainDOProps() throws Exception {
        throw new UnsupportedOperationException();
    }

    public JSONArray getManagedDomainJson(Criteria criteria) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Row getOSDResourceRow(String computerName, String domainName) throws Exception {
        throw new UnsupportedOperationException();
    }

    public DataObject getOSDResourceDO(Long osdResourceId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public DataObject getOSDresourceDO(Criteria criteria) throws Exception {
        throw new UnsupportedOperationException();
    }

    public List<Properties> getOSDResourceDOProps() throws Exception {
        throw new UnsupportedOperationException();
    }

    public JSONObject getOSDResourceJSONForImage(Long imageId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String getReadKBForErrorCode(int errorCode) throws Exception {
        throw new UnsupportedOperationException();
    }

    public JSONObject getRootCredentialDetailsForDomain(String domainName) throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean getSecureCommunicationStatus() throws Exception {
        throw new UnsupportedOperationException();
    }

    public String getServerCurrentTime(String pattern) throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean openFirewallPort(int port) throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean openWebSocketPort() throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean removeDomainFromOSD(String domainName) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void updateAgentInstallUninstallSuccess(boolean install, Long osdResourceId, String message) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void updateOSDModuleState(boolean enable) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void updateResourceToCredentialMapping(Long osdResourceId, Long credentialId) throws Exception {
        throw new UnsupportedOperationException();
    }
}
