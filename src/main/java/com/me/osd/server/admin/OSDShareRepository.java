package com.me.osd.server.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.Hashtable;
import org.json.JSONObject;

public class OSDShareRepository {
    private static OSDShareRepository instance;

    public static synchronized OSDShareRepository getInstance() {
        if (instance == null) {
            instance = new OSDShareRepository();
        }
        return instance;
    }

    public void validateAllShareRepository() throws Exception {
        throw new UnsupportedOperationException();
    }

    public Hashtable<Long, Long> getShareRepositoryHash(Criteria criteria) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String getStorageLocation(Long shareRepositoryId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Hashtable<Long, ArrayList<String>> getShareRepositoryHashUI(Long remoteOfficeId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public JSONObject getShareFreeSpaceInfo(Long shareId, Boolean isImageRepo) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void deleteShareRepository(Long repositoryId, Long remoteOfficeId, boolean deleteImages) throws Exception {
        throw new UnsupportedOperationException();
    }

    public DataObject getShareRepositoryDO(Criteria criteria) throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean validateRemoteOfficeSharePath(String sharePath, Long remoteOfficeId, int storageType) throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean validateSharePathAI(String sharePath, int storageType, boolean isRemoteOfficeShare) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Long addShareRepository(String name, String path, Long credentialId, int storageType, Long remoteOfficeId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String getShareName(String sharePath, int storageType) throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean updateShareCredential(Long shareId, Long credentialId, boolean isShareAvailable, Long remoteOfficeId) throws Exception {
        throw new UnsupportedOperationException();
    }
}
