package com.me.osd.server.admin;

import com.me.devicemanagement.framework.server.admin.CredentialManager;
import java.util.List;
import java.util.Properties;
import org.json.JSONObject;

public class OSDCredentialManager extends CredentialManager {
    public OSDCredentialManager() {
    }

    public boolean updateADDomainCredentialsStatus() throws Exception {
        throw new UnsupportedOperationException();
    }

    public JSONObject getDomainUserCredentialDOJSON(Long loginId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public List<Properties> getDomainUserCredentialDOProps(Long loginId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public List<Properties> getCredentialDOProps() throws Exception {
        throw new UnsupportedOperationException();
    }
}
