package com.me.osd.server.util;

import java.util.Hashtable;

import org.json.JSONObject;

public class OSDAgentUtil {
    private static OSDAgentUtil instance;

    public static synchronized OSDAgentUtil getInstance() {
        if (instance == null) {
            instance = new OSDAgentUtil();
        }
        return instance;
    }

    public Long getOfflineImageID(Hashtable<?, ?> agentLogs) throws Exception { throw new UnsupportedOperationException(); }
    public Hashtable<String, Object> sendValidationRequest(Long osdResourceId) throws Exception { throw new UnsupportedOperationException(); }
    public Hashtable<String, Object> sendReInstallRequest(Long osdResourceId, boolean installAgent) throws Exception { throw new UnsupportedOperationException(); }
    public boolean copyErrorReport(Long osdResourceId, Long credentialId, String destFilePath) throws Exception { throw new UnsupportedOperationException(); }
    public Hashtable<String, Object> getErrorHashFromFileWritten(String filePath) throws Exception { throw new UnsupportedOperationException(); }
    public void sendDiskInfoRequestDataToAgent(Long osdResourceId, JSONObject requestData) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isAgentReachable(Long osdResourceId) throws Exception { throw new UnsupportedOperationException(); }
    public void sendDataToAgent(Long clientId, String requestJSON) throws Exception { throw new UnsupportedOperationException(); }
}
