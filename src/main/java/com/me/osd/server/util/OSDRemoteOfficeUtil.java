package com.me.osd.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil {
    private static OSDRemoteOfficeUtil instance;

    public static synchronized OSDRemoteOfficeUtil getInstance() {
        if (instance == null) {
            instance = new OSDRemoteOfficeUtil();
        }
        return instance;
    }

    public void addOrUpdateTaskToRoMapping(Long deploymentTaskId, JSONArray remoteOffices) throws Exception { throw new UnsupportedOperationException(); }
    public void processRemoteOfficeStatusJSON(String statusJSON) throws Exception { throw new UnsupportedOperationException(); }
    public void checkForUnprocessedImageReplications() throws Exception { throw new UnsupportedOperationException(); }
    public void generatePXEServerZip() throws Exception { throw new UnsupportedOperationException(); }
    public void markRestartRequiredShareRepositories(String[] notReachableRepoNames) throws Exception { throw new UnsupportedOperationException(); }
    public void generateRestartMarkedImageReplicationJSON(String[] notReachableRepoNames) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isReplicationPolicyWindowOpen(String repDaysOfWeek, String repWindowStart, String repWindowEnd) throws Exception { throw new UnsupportedOperationException(); }
    public String getNextReplicationPeriod(String repDaysOfWeek, String repWindowStart) throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject getImageReplicationCount(Long remoteOfficeId) throws Exception { throw new UnsupportedOperationException(); }
    public int getImageReplicationStatus(JSONObject replicationCount) throws Exception { throw new UnsupportedOperationException(); }
    public JSONArray getImageReplicationStatus(Long imageId, Long remoteOfficeId, Criteria replicationStatusCrit) throws Exception { throw new UnsupportedOperationException(); }
    public JSONArray getAllRemoteOffices() throws Exception { throw new UnsupportedOperationException(); }
    public JSONArray getRemoteOfficeDetails(Long remoteOfficeId, Long imageId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getDSDO(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
    public JSONArray getRemoteOfficeDetailsJSON(String remoteOfficeName) throws Exception { throw new UnsupportedOperationException(); }
    public void addImageReplicationDetails(JSONArray remoteOffices, Long userId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getRoPXEMediaDO(Long remoteOfficeId) throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject getOSDDsStatus(Long remoteOfficeId) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isReplicatedImageUsedForDeployment(Long remoteOfficeId, Long replicationId) throws Exception { throw new UnsupportedOperationException(); }
    public void deleteImageReplication(Long remoteOfficeId, Long replicationId) throws Exception { throw new UnsupportedOperationException(); }
    public void stopImageReplication(Long remoteOfficeId, Long replicationId) throws Exception { throw new UnsupportedOperationException(); }
    public void pauseImageReplication(Long remoteOfficeId, Long replicationId) throws Exception { throw new UnsupportedOperationException(); }
    public void resumeImageReplication(Long remoteOfficeId, Long replicationId) throws Exception { throw new UnsupportedOperationException(); }
    public void invokeOnDemandImageReplication(Long remoteOfficeId, Long replicationId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getImageReplicationDO(Long replicationId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getImageReplicationDO(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getROPolicyDO(Long remoteOfficeId) throws Exception { throw new UnsupportedOperationException(); }
    public List<Properties> getPeMediaForRO(Long remoteOfficeId) throws Exception { throw new UnsupportedOperationException(); }
    public JSONArray getRoDetailsForSearch(Long imageId, String remoteOfficeName) throws Exception { throw new UnsupportedOperationException(); }
    public JSONArray getTaskRemoteOfficeDetails(Long imageId, Long taskId) throws Exception { throw new UnsupportedOperationException(); }
    public void deleteReplicatedImages(String[] imageIds) throws Exception { throw new UnsupportedOperationException(); }
    public void addRepositoryToRO(String shareName, String sharePath, Long credentialId, int storageType, Long remoteOfficeId) throws Exception { throw new UnsupportedOperationException(); }
}
