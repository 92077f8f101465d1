package com.me.osd.server.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class OSDTaskProcessUtil {
    private static OSDTaskProcessUtil instance;

    public static synchronized OSDTaskProcessUtil getInstance() {
        if (instance == null) {
            instance = new OSDTaskProcessUtil();
        }
        return instance;
    }

    public int getOSTypeForTask(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public List<Long> getDeploymentIdsForTask(Long taskStatusId) throws Exception { throw new UnsupportedOperationException(); }
    public void updateFailedToConnectTargets(Long taskId, ArrayList<Long> deploymentIds) throws Exception { throw new UnsupportedOperationException(); }
    public void updateTaskRemarks(Long taskStatusId, String remarks) throws Exception { throw new UnsupportedOperationException(); }
    public void updateTaskCompletionTime(Long taskStatusId, long completionTime) throws Exception { throw new UnsupportedOperationException(); }
    public void addUpdatePausedTimeOutValues(Long taskId, long value, int type) throws Exception { throw new UnsupportedOperationException(); }
    public String getMulticastIP(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public ArrayList<Long> addDeploymentTargets(Long taskId, Long taskStatusId, Long templateId) throws Exception { throw new UnsupportedOperationException(); }
    public String startMulticastTransfer(Long taskStatusId, Long templateId, String multicastIP, long bandwidth) throws Exception { throw new UnsupportedOperationException(); }
    public void resetMulticastIPUsage(Long taskId, String multicastIP) throws Exception { throw new UnsupportedOperationException(); }
    public void removeAndAddMulticastIP() throws Exception { throw new UnsupportedOperationException(); }
    public String getTimePauseParamValue(Long taskId, String paramName) throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject getCurrentTargetStatuses(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject pauseResumeTaskTimeout(HttpServletRequest request) throws Exception { throw new UnsupportedOperationException(); }
}
