package com.me.osd.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.util.Hashtable;

import org.json.JSONObject;

public class OSDTaskConfigUtil {
    private static OSDTaskConfigUtil instance;

    public static synchronized OSDTaskConfigUtil getInstance() {
        if (instance == null) {
            instance = new OSDTaskConfigUtil();
        }
        return instance;
    }

    public DataObject getTaskInfoDO(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getOSDTaskSettingsDetails(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getTaskSchedulerDetails(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject getTaskTargetJSON(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getTaskInfoDetails(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject getTaskNameDetails(String taskName) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isTaskRunning(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public Hashtable<String, Object> getSchedulerDetails(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject addOrUpdateIPAddress(Long macAddressId, String macAddress, String ipAddress, int osType) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getTaskTargetDetails(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject getAddTargetJSON(String taskId, String macAddress, String ipAddress, String description, String computerName) throws Exception { throw new UnsupportedOperationException(); }
    public Long getLatestTaskStatusID(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public void getPastMultiCastData() throws Exception { throw new UnsupportedOperationException(); }
    public Long getOSDTaskID(Long scheduleTaskId) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isTaskAvailable(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public Long addTaskStatus(Long taskId, String remarks) throws Exception { throw new UnsupportedOperationException(); }
    public void resetLastExecution(Long taskId, Long taskStatusId) throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject getTaskInfoJSON(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject getOSDTaskSettingsJson(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public void handleServerRestartTask() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isTaskCreatedCheck() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isTemplateCreatedCheck() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isAnyTaskWaitingForSchedule() throws Exception { throw new UnsupportedOperationException(); }
    public String generateAuthCode() throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject getTaskJSON(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isTaskInTimeOut(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getDeploymentTaskStatusDO(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isDeploymentInProgressForTask(Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public void deleteTask(String[] taskIds) throws Exception { throw new UnsupportedOperationException(); }
    public String getTemplateName(String taskName) throws Exception { throw new UnsupportedOperationException(); }
    public int getTaskCount() throws Exception { throw new UnsupportedOperationException(); }
}
