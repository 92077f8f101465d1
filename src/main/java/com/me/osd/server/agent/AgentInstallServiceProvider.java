package com.me.osd.server.agent;

import java.util.Hashtable;

public class AgentInstallServiceProvider {
    public AgentInstallServiceProvider(Long osdResourceId, Long credentialId, String userName, String primaryIP, String secondaryIP, String fqdn) {
        throw new UnsupportedOperationException();
    }

    public Hashtable<String, Object> validateAgent(int installType) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Hashtable<String, Object> copyAgentFiles() throws Exception {
        throw new UnsupportedOperationException();
    }

    public Hashtable<String, Object> installOrUninstallAgent(int installType, boolean install) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Hashtable<String, Object> installAgent() throws Exception {
        throw new UnsupportedOperationException();
    }
}
