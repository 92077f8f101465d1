// Stand-in for remote agent installation (validating a computer, copying the imaging agent to it and
// installing or uninstalling it through WMI or PAExec): it commands no other machine, answers each step as
// done and logs it through OSDLogUtil's one-line loggers.
package com.me.osd.server.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Hashtable;

public class AgentInstallServiceProvider {
    private final Long osdResourceId;
    private final String userName;
    private String computerName = "--";
    private String domainName = "--";

    public AgentInstallServiceProvider(Long osdResourceId, Long credentialId, String userName, String primaryIP, String secondaryIP, String fqdn) throws Exception {
        this.osdResourceId = osdResourceId;
        this.userName = userName;
        Row resource = OSDUtil.getInstance().getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), osdResourceId, 0)).getFirstRow("OSDResource");
        if (resource != null) {
            computerName = String.valueOf(resource.get("COMPUTER_NAME"));
            domainName = String.valueOf(resource.get("COMPUTER_DOMAIN_NAME"));
        }
    }

    private Hashtable<String, Object> answer(String prefix, int agentType, String remarksKey) {
        Hashtable<String, Object> result = new Hashtable<>();
        result.put(prefix + "CODE", 0);
        result.put(prefix + "STATUS", true);
        result.put(prefix + "REMARKS", I18N.getMsg(remarksKey));
        result.put("OSD_AGENT_TYPE", agentType);
        result.put("OSD_TASK_ID", 1);
        return result;
    }

    public Hashtable<String, Object> validateAgent(int installType) throws Exception {
        OSDLogUtil.getInstance().logValidateAgent(osdResourceId, computerName, domainName, userName, userName, System.currentTimeMillis(), "SUCCESS", null);
        return answer("OSD_AGENT_VALIDATE_", installType, "osd.agent.install.AGENT_VALIDATION_SUCCESS");
    }

    public Hashtable<String, Object> copyAgentFiles() throws Exception {
        OSDLogUtil.getInstance().logCopyAgent(osdResourceId, computerName, domainName, userName, userName, System.currentTimeMillis(), "SUCCESS", null);
        return answer("OSD_AGENT_COPY_", 1, "osd.agent.install.AGENT_COPY_SUCCESS");
    }

    public Hashtable<String, Object> installOrUninstallAgent(int installType, boolean install) throws Exception {
        OSDLogUtil.getInstance().logInstallOrUninstallAgent(install, osdResourceId, computerName, domainName, userName, userName, System.currentTimeMillis(), "SUCCESS", null);
        return answer("OSD_AGENT_INSTALL_", installType, install ? "osd.agent.install.AGENT_INSTALL_SUCCESS" : "osd.agent.install.AGENT_UNINSTALL_SUCCESS");
    }

    public Hashtable<String, Object> installAgent() throws Exception {
        return installOrUninstallAgent(1, true);
    }
}
