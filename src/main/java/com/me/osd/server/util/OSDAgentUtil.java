/*
 * Exchanges JSON messages with the OSD agent on target machines through
 * ImageCreationClientManager. Each outgoing request first removes a per-resource cache key.
 * processAgentMessage later refills that key from the agent's OSDResponse, so the caller learns
 * the answer by polling the cache. Agent logs are queued for OSDLogProcessor and imaging traffic
 * goes to OSDImagingUtil. Disk-info failures are stored as AgentCommunicationError rows.
 */
package com.me.osd.server.util;

import static com.me.osd.server.util.OSDTaskConfigUtil.db;
import static com.me.osd.server.util.OSDTaskConfigUtil.eq;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.websocket.ImageCreationClientManager;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class OSDAgentUtil {
    /**
     * REQUEST_TYPE codes: request puts them into outgoing messages and processAgentMessage
     * switches on them; any other type in a reply goes to imaging.
     */
    public static final int VALIDATE = 5, INSTALL = 6, UNINSTALL = 7, DISK_INFO = 8, SHRINK_DATA = 9, DO_SHRINK = 10, DC_AGENT_TASK = 11;
    /**
     * AGENT_NOT_CONNECTED is reported when a send throws. REQUEST_REFUSED is sent back to the
     * agent when imaging rejects a request with IllegalStateException.
     */
    public static final int AGENT_NOT_CONNECTED = 80001, REQUEST_REFUSED = 80002;
    /**
     * OSDResource columns that updateResourceFacts copies from the agent's AgentInfo when present.
     */
    private static final String[] RESOURCE_FACTS = {"OSD_AGENT_VERSION", "OS_NAME", "OS_ARCHITECTURE", "RAM_SIZE", "PROCESSOR_NAME", "IP_ADDRESS", "MAC_ADDRESS", "SERIAL_NUMBER"};
    private static OSDAgentUtil instance;

    public static synchronized OSDAgentUtil getInstance() {
        if (instance == null) {
            instance = new OSDAgentUtil();
        }
        return instance;
    }

    /**
     * request(8, "DiskInfo", d) gives
     * {"OSDRequest":{"ACTIVE_APPLICATION":4,"REQUEST_TYPE":8,"DiskInfo":d}}. putOpt skips a null
     * key or value, so request(5, null, null) carries only the two fixed members.
     */
    static String request(int requestType, String key, Object value) {
        return new JSONObject().put("OSDRequest", new JSONObject().put("ACTIVE_APPLICATION", 4).put("REQUEST_TYPE", requestType).putOpt(key, value)).toString();
    }

    /**
     * Returns -1 when the log has no CLIENT_ID or no image matches. A CLIENT_ID that is not
     * numeric throws NumberFormatException.
     */
    public Long getOfflineImageID(Hashtable<?, ?> agentLogs) throws Exception {
        Object clientId = agentLogs.get("CLIENT_ID");
        if (clientId == null) {
            return -1L;
        }
        // The image is the one of IMAGE_TYPE 2 whose initiated time equals the CLIENT_ID as a
        // number.
        Criteria criteria = eq("ImageDetails", "IMAGE_TYPE", 2).and(eq("ImageDetails", "IMAGE_INITIATED_TIME", Long.valueOf(clientId.toString())));
        Object imageId = OSDImagingUtil.getInstance().getImageDO(criteria).getFirstValue("ImageDetails", "IMAGE_ID");
        return imageId == null ? -1L : (Long) imageId;
    }

    public Hashtable<String, Object> sendValidationRequest(Long osdResourceId) throws Exception {
        // The old answer is removed first so that a poller cannot read it; the VALIDATE case of
        // processAgentMessage puts the new one.
        ApiFactoryProvider.getCacheAccessAPI().removeCache(osdResourceId + "_OSD_AGENT_VALIDATION_CACHE");
        return sendRequest(osdResourceId, VALIDATE, "OSD_AGENT_VALIDATE_");
    }

    public Hashtable<String, Object> sendReInstallRequest(Long osdResourceId, boolean installAgent) throws Exception {
        // The cache key depends on the flag and matches the INSTALL or UNINSTALL case of
        // processAgentMessage; the result keys use the OSD_AGENT_INSTALL_ prefix either way.
        ApiFactoryProvider.getCacheAccessAPI().removeCache(osdResourceId + (installAgent ? "_OSD_AGENT_INSTALLATION_ERROR_CACHE" : "_OSD_AGENT_UNINSTALLATION_CACHE"));
        return sendRequest(osdResourceId, installAgent ? INSTALL : UNINSTALL, "OSD_AGENT_INSTALL_");
    }

    /**
     * The result tells only whether the send went out. On failure it holds STATUS false, CODE
     * 80001 and the not-connected text; the agent's real answer arrives later in the cache.
     */
    private Hashtable<String, Object> sendRequest(Long osdResourceId, int requestType, String prefix) {
        boolean sent = true;
        try {
            sendDataToAgent(osdResourceId, request(requestType, null, null));
        } catch (Exception e) {
            sent = false;
        }
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("OSD_AGENT_TYPE", 7);
        result.put(prefix + "STATUS", sent);
        result.put(prefix + "CODE", sent ? 0 : AGENT_NOT_CONNECTED);
        result.put(prefix + "REMARKS", I18N.getMsg(sent ? "osd.agent.REQUEST_SENT" : "osd.agent.NOT_CONNECTED"));
        return result;
    }

    public boolean copyErrorReport(Long osdResourceId, Long credentialId, String destFilePath) throws Exception {
        // The OSDResource row must exist and have a COMPUTER_NAME, or this throws
        // NullPointerException.
        Row resource = OSDUtil.getInstance().getOSDResourceDO(osdResourceId).getFirstRow("OSDResource");
        String[] credential = OSDUtil.getInstance().getCredentialDetails(credentialId);
        // credential[1] is decrypted using credential[2] parsed as an int. A missing domain is
        // passed as the text "null" because of String.valueOf.
        return OSDWinAccessProvider.getInstance().copyReport(resource.get("COMPUTER_NAME").toString(), destFilePath, credential[0], String.valueOf(resource.get("COMPUTER_DOMAIN_NAME")),
                ApiFactoryProvider.getCryptoAPI().decrypt(credential[1], Integer.parseInt(credential[2])));
    }

    public Hashtable<String, Object> getErrorHashFromFileWritten(String filePath) throws Exception {
        // The report is read whole as UTF-8 JSON. All three keys must be present, since
        // JSONObject.get throws on a missing key.
        JSONObject report = new JSONObject(FileUtils.readFileToString(new File(filePath), StandardCharsets.UTF_8));
        Hashtable<String, Object> errorHash = new Hashtable<>();
        for (String key : new String[] {"OSD_ERROR_CODE", "OSD_TASK_ID", "OSD_ERROR_MESSAGE"}) {
            errorHash.put(key, report.get(key));
        }
        return errorHash;
    }

    public void sendDiskInfoRequestDataToAgent(Long osdResourceId, JSONObject requestData) throws Exception {
        // The ready flag is cleared before asking; storePartitionDetails sets it to true when the
        // details arrive.
        ApiFactoryProvider.getCacheAccessAPI().removeCache(osdResourceId + "_PARTITION_DETAILS_CACHE");
        try {
            sendDataToAgent(osdResourceId, request(DISK_INFO, "DiskInfo", requestData));
        } catch (Exception e) {
            // A failed send becomes an AgentCommunicationError row with status 3 instead of an
            // exception to the caller.
            addCommunicationError(osdResourceId, 3, AGENT_NOT_CONNECTED, I18N.getMsg("osd.agent.NOT_CONNECTED"));
        }
    }

    /**
     * Adds a new row on every call; earlier errors for the resource are kept.
     */
    private void addCommunicationError(Long osdResourceId, int statusId, int errorCode, String message) throws Exception {
        Row error = new Row("AgentCommunicationError");
        error.set("OSD_RESOURCE_ID", osdResourceId);
        error.set("STATUS_ID", statusId);
        error.set("UPDATED_TIME", System.currentTimeMillis());
        error.set("ERROR_CODE", errorCode);
        error.set("ERROR_MESSAGE", message);
        DataObject errorDO = db().constructDataObject();
        errorDO.addRow(error);
        db().add(errorDO);
    }

    public boolean isAgentReachable(Long osdResourceId) throws Exception {
        return ImageCreationClientManager.isClientAvailable(osdResourceId);
    }

    public void sendDataToAgent(Long clientId, String requestJSON) throws Exception {
        ImageCreationClientManager.sendData(clientId, requestJSON);
    }

    /**
     * Routing order: AgentLog, then OSDRequest, and otherwise the message must hold OSDResponse,
     * or getJSONObject throws.
     */
    public void processAgentMessage(Long clientId, String message) throws Exception {
        JSONObject json = new JSONObject(message);
        if (json.has("AgentLog")) {
            // The file name is the client ID, "-", System.nanoTime() and ".json", which keeps the
            // files of messages from one client apart.
            OSDLogUtil.getInstance().addLogDataToQueue(message, clientId + "-" + System.nanoTime() + ".json");
            return;
        }
        if (json.has("OSDRequest")) {
            // A missing IMAGE_TYPE counts as 1. Only then is clientId passed as the first ID;
            // otherwise null is passed. The ImageCreation object must exist or this throws.
            boolean online = json.getJSONObject("OSDRequest").getJSONObject("ImageCreation").optInt("IMAGE_TYPE", 1) == 1;
            try {
                OSDImagingUtil.getInstance().processImageDetails(message, online ? clientId : null, clientId);
            } catch (IllegalStateException e) {
                sendDataToAgent(clientId, new JSONObject().put("OSDResponse", new JSONObject().put("REQUEST_TYPE", json.getJSONObject("OSDRequest").getInt("REQUEST_TYPE"))
                        .put("OSD_ERROR_CODE", REQUEST_REFUSED).put("OSD_ERROR_MESSAGE", e.getMessage())).toString());
            }
            return;
        }
        JSONObject response = json.getJSONObject("OSDResponse");
        // A missing error code reads as 0 and a missing message as "", so the answer table never
        // holds null.
        int errorCode = response.optInt("OSD_ERROR_CODE", 0);
        Hashtable<String, Object> answer = new Hashtable<>();
        answer.put("OSD_ERROR_CODE", errorCode);
        answer.put("OSD_ERROR_MESSAGE", response.optString("OSD_ERROR_MESSAGE", ""));
        ApiFactoryProvider.CacheAPI cache = ApiFactoryProvider.getCacheAccessAPI();
        // Each reply type fills the cache key that its send method removed.
        switch (response.getInt("REQUEST_TYPE")) {
            case VALIDATE:
                // A validation reply also refreshes the resource facts and the last contact time.
                updateResourceFacts(clientId, response.optJSONObject("AgentInfo"));
                cache.putCache(clientId + "_OSD_AGENT_VALIDATION_CACHE", answer);
                break;
            case INSTALL:
                cache.putCache(clientId + "_OSD_AGENT_INSTALLATION_ERROR_CACHE", answer);
                break;
            case UNINSTALL:
                cache.putCache(clientId + "_OSD_AGENT_UNINSTALLATION_CACHE", answer);
                break;
            case DC_AGENT_TASK:
                cache.putCache(clientId + "_DC_AGENT_TASK_CACHE", answer);
                break;
            case DISK_INFO:
                // A disk-info error is recorded, but any partition details in the reply are still
                // stored.
                if (errorCode != 0) {
                    addCommunicationError(clientId, 3, errorCode, answer.get("OSD_ERROR_MESSAGE").toString());
                }
                storePartitionDetails(clientId, response);
                break;
            case SHRINK_DATA:
            case DO_SHRINK:
                storePartitionDetails(clientId, response);
                // The shrink cache holds the whole response as JSON text.
                cache.putCache(clientId + "_SHRINK_PARTITION_CACHE", response.toString());
                break;
            default:
                OSDImagingUtil.getInstance().processImagingResponse(response);
        }
    }

    private void storePartitionDetails(Long osdResourceId, JSONObject response) {
        JSONObject partitionDetails = response.optJSONObject("PartitionDetails");
        // A reply without PartitionDetails leaves the table and the ready flag untouched.
        if (partitionDetails == null) {
            return;
        }
        ApiFactoryProvider.CacheAPI cache = ApiFactoryProvider.getCacheAccessAPI();
        // Holding the class lock keeps two replies from each creating a table and one overwriting
        // the other's entry.
        synchronized (OSDAgentUtil.class) {
            Hashtable<Long, String> partitions = (Hashtable<Long, String>) cache.getCache("PARTITION_DETAILS_HASHTABLE_CACHE");
            if (partitions == null) {
                partitions = new Hashtable<>();
                cache.putCache("PARTITION_DETAILS_HASHTABLE_CACHE", partitions);
            }
            partitions.put(osdResourceId, partitionDetails.toString());
        }
        // The ready flag is set after the details are in the table, so a poller that sees it finds
        // them.
        cache.putCache(osdResourceId + "_PARTITION_DETAILS_CACHE", true);
    }

    /**
     * LAST_CONTACT_TIME is updated even when facts is null; of RESOURCE_FACTS, just the columns
     * present in facts are copied.
     */
    void updateResourceFacts(Long osdResourceId, JSONObject facts) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("OSDResource");
        update.setUpdateColumn("LAST_CONTACT_TIME", System.currentTimeMillis());
        for (String column : RESOURCE_FACTS) {
            if (facts != null && facts.has(column)) {
                update.setUpdateColumn(column, facts.get(column));
            }
        }
        update.setCriteria(eq("OSDResource", "OSD_RESOURCE_ID", osdResourceId));
        db().update(update);
    }
}
