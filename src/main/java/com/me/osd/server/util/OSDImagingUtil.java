package com.me.osd.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDImagingUtil {
    private static OSDImagingUtil instance;

    public static synchronized OSDImagingUtil getInstance() {
        if (instance == null) {
            instance = new OSDImagingUtil();
        }
        return instance;
    }

    public String getOSDClientDataDir() throws Exception { throw new UnsupportedOperationException(); }
    public void validateAllImages() throws Exception { throw new UnsupportedOperationException(); }
    public void checkForUnprocessedImages() throws Exception { throw new UnsupportedOperationException(); }
    public boolean getImageAvailableStatus(Long imageId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getImageStorageDO(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
    public String getImageName(Long imageId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getImageDO(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getImageDO(Long imageId) throws Exception { throw new UnsupportedOperationException(); }
    public JSONArray getImages(Long remoteOfficeId, String imageName) throws Exception { throw new UnsupportedOperationException(); }
    public List<String> getOSList() throws Exception { throw new UnsupportedOperationException(); }
    public List<Properties> getImagedRoList(String remoteOfficeName) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isImageCreationInProgress() throws Exception { throw new UnsupportedOperationException(); }
    public boolean validateImageName(String imageName, Long excludeImageId) throws Exception { throw new UnsupportedOperationException(); }
    public void sendGetShrinkDataRequest(Long osdResourceId, JSONObject shrinkDetails) throws Exception { throw new UnsupportedOperationException(); }
    public void sendDoShrinkRequest(Long osdResourceId, JSONObject shrinkDetails) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getCompleteImageDO(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject validateImageRepository(Long imageId, Long shareRepositoryId) throws Exception { throw new UnsupportedOperationException(); }
    public void deleteImageFromShare(Long imageId) throws Exception { throw new UnsupportedOperationException(); }
    public void deleteImageFromDB(String[] imageIds) throws Exception { throw new UnsupportedOperationException(); }
    public void processImageDetails(String requestJSON, Long osdResourceId, Long clientId) throws Exception { throw new UnsupportedOperationException(); }
    public void updateImageStatusForRequestSent(Long imageId, int requestType) throws Exception { throw new UnsupportedOperationException(); }
    public void updateImageReCreationFailed(Long imageId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getReCreateImageDO(Long imageId) throws Exception { throw new UnsupportedOperationException(); }
    public JSONObject getImageReCreationJSON(DataObject reCreateImageDO) throws Exception { throw new UnsupportedOperationException(); }
    public int getImageSuccessCount() throws Exception { throw new UnsupportedOperationException(); }
    public Hashtable<Long, String> getImageHash() throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getImagePartitionDO(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
}
