package com.me.osd.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.util.Hashtable;

public class DCOSDUtil {
    private static DCOSDUtil instance;

    public static synchronized DCOSDUtil getInstance() {
        if (instance == null) {
            instance = new DCOSDUtil();
        }
        return instance;
    }

    public Hashtable<String, Object> getReplicationPolicyDetails(Long policyId) throws Exception { throw new UnsupportedOperationException(); }
    public String getRemoteOfficeName(Long remoteOfficeId) throws Exception { throw new UnsupportedOperationException(); }
    public Long getDSResourceIDForRemoteOffice(Long remoteOfficeId) throws Exception { throw new UnsupportedOperationException(); }
    public DataObject getRemoteOfficeDetailsDO(Criteria criteria) throws Exception { throw new UnsupportedOperationException(); }
    public boolean installImageCreator(String computerName, String domainName) throws Exception { throw new UnsupportedOperationException(); }
}
