/*
 * Shared server helpers for the OSD module. Most database reads go through the private get, which
 * queries getPersistence. Named settings are string rows in OSDParams, read by getParam and
 * written by setParam under a class lock. Flags such as PXE_SERVER_RUNNING_STATE,
 * SERVER_TIME_UPDATED and SECURE_COMMUNICATION are stored as "true" or "false" and read with
 * Boolean.parseBoolean, so a missing row means false. Firewall, PXE service and Windows service
 * actions run host programs through runHost, and the callers compare its trimmed output with fixed
 * words. The banner methods set a request attribute through showMsg only when their condition
 * holds. The server info row feeds both the JSON file and the image creator zip.
 */
package com.me.osd.server.util;

import static com.me.osd.server.util.OSDTaskConfigUtil.eq;
import static com.me.osd.server.util.OSDTaskConfigUtil.json;
import static com.me.osd.server.util.OSDTaskConfigUtil.values;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.constants.OSDConstants;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDUtil {
    /**
     * SERVER_INFO_JSON names both the file written to the client data folder and the entry
     * appended to the image creator zip.
     */
    private static final String PARAMS = "OSDParams", RES = "OSDResource", MACS = "DeployedMACAddresses", SERVER_INFO_JSON = "serverinfo.json";
    private static final String PXE_SERVICE = "OSDeployer PXE Server";
    /**
     * 69 is the standard TFTP port. It is used both for the firewall query and for the local bind
     * probe.
     */
    private static final int TFTP_PORT = 69;
    private static OSDUtil instance;

    public static synchronized OSDUtil getInstance() {
        if (instance == null) {
            instance = new OSDUtil();
        }
        return instance;
    }

    public Persistence getPersistence() throws DataAccessException {
        return SyMUtil.getPersistence();
    }

    public String getServerInstallationPath() {
        // Uses the server.home property, or else the process working directory.
        return System.getProperty("server.home", System.getProperty("user.dir"));
    }

    /**
     * Consumes the enumeration as it searches, so a second call on the same enumeration only sees
     * the names after the match.
     */
    public boolean requestContains(Enumeration<String> paramNames, String name) {
        while (paramNames.hasMoreElements()) {
            if (paramNames.nextElement().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public void licenseCheck(HttpServletRequest request, Long customerId) throws Exception {
        com.me.osd.server.license.OSDLicenseUtil.getInstance().licenseCheck(request, customerId);
    }

    public void trialLicenseMsg(HttpServletRequest request, Long customerId) throws Exception {
        com.me.osd.server.license.OSDLicenseUtil.getInstance().trialLicenseMsg(request, customerId);
    }

    public void enableDisableAddRepositoryMsg(HttpServletRequest request, Long customerId) throws Exception {
        // The message is shown only when no repository of the share storage type exists.
        showMsg(request, "OSD_ADD_REPOSITORY", "OSD_ADD_REPOSITORY", get("ShareRepository", eq("ShareRepository", "STORAGE_TYPE", OSDConstants.STORAGE_TYPE_SHARE)).isEmpty());
    }

    public void enableDisableNoImageCreatedMsg(HttpServletRequest request, Long customerId) throws Exception {
        showMsg(request, "OSD_NO_IMAGE_CREATED", "OSD_NO_IMAGE_CREATED", get("ImageDetails", null).isEmpty());
    }

    public void enableDisableNoSuccessfulImageMsg(HttpServletRequest request, Long customerId) throws Exception {
        // Needs two reads: the message appears only when images exist but none has IMAGE_SUCCESS,
        // so it never shows together with OSD_NO_IMAGE_CREATED.
        showMsg(request, "OSD_NO_SUCCESSFUL_IMAGE", "OSD_NO_SUCCESSFUL_IMAGE", !get("ImageDetails", null).isEmpty() && get("ImageDetails", eq("ImageDetails", "IMAGE_STATUS", OSDImagingUtil.IMAGE_SUCCESS)).isEmpty());
    }

    public void enableDisableNoTemplateCreatedMsg(HttpServletRequest request, Long customerId) throws Exception {
        showMsg(request, "OSD_NO_TEMPLATE_CREATED", "OSD_NO_TEMPLATE_CREATED", get("DeploymentTemplate", eq("DeploymentTemplate", "STATUS", 1)).isEmpty());
    }

    public void enableDisableCreateMediaMsg(HttpServletRequest request, Long customerId) throws Exception {
        // Shown when some template has STATUS 1 but no media has been created successfully.
        showMsg(request, "OSD_CREATE_MEDIA", "OSD_CREATE_MEDIA", !get("DeploymentTemplate", eq("DeploymentTemplate", "STATUS", 1)).isEmpty()
                && OSDPEMediaUtil.getInstance().getMediaSuccessCount() == 0);
    }

    public void enableDisableCreateTaskMsg(HttpServletRequest request, Long customerId) throws Exception {
        // Shown when some template has STATUS 1 but no deployment task exists yet.
        showMsg(request, "OSD_CREATE_TASK", "OSD_CREATE_TASK", !get("DeploymentTemplate", eq("DeploymentTemplate", "STATUS", 1)).isEmpty()
                && get("OSDDeploymentTaskInfo", null).isEmpty());
    }

    public void enableDisableWebSocketPortBlockedMsg(HttpServletRequest request, Long customerId) throws Exception {
        // The attribute is named WS_PORT_BLOCKED while the message text comes from the key
        // returned by withRole, and the HTTP port is passed as its argument. Each isPortOpen call
        // runs a host program, and a failure of that program throws out of this method.
        showMsg(request, "WS_PORT_BLOCKED", OSDWebClientUtil.getInstance().withRole("WS_PORT_BLOCKED"), !isPortOpen(httpPort()), httpPort());
    }

    public void enableDisableTFTPBlockedMsg(HttpServletRequest request, Long customerId) throws Exception {
        // The && short-circuits, so no firewall query runs while the OSD module is disabled.
        showMsg(request, "TFTP_PORT_BLOCKED", OSDWebClientUtil.getInstance().withRole("TFTP_PORT_BLOCKED"), DMModuleHandler.isOSDEnabled() && !isPortOpen(TFTP_PORT), TFTP_PORT);
    }

    public void enableDisableTFTPUSEMsg(HttpServletRequest request, Long customerId) throws Exception {
        boolean inUse = false;
        // The port is probed only when the PXE service is not running, because a running service
        // would hold the port itself.
        if (!checkWindowsServiceState(PXE_SERVICE)) {
            // A successful bind means the port is free. Try-with-resources closes the socket at
            // once so that the probe does not keep the port.
            try (DatagramSocket probe = new DatagramSocket(TFTP_PORT)) {
                inUse = !probe.isBound();
            } catch (BindException e) {
                // A bind error whose message mentions "in use" counts as a conflict; any other
                // bind error leaves inUse false. String.valueOf covers a null message. Other
                // socket errors propagate to the caller.
                inUse = String.valueOf(e.getMessage()).contains("in use");
            }
        }
        showMsg(request, "TFTP_PORT_IN_USE", "TFTP_PORT_IN_USE", inUse, TFTP_PORT);
    }

    public void mediaCreatedCheck(HttpServletRequest request, Long customerId) throws Exception {
        request.setAttribute("mediaCreated", OSDPEMediaUtil.getInstance().getMediaSuccessCount() > 0);
    }

    public void addOrUpdatePageClickCount(String module, String page) throws Exception {
        // The counter key joins module and page with an underscore, so ("osd", "home") counts
        // under "osd_home".
        OSDMETrackUtil.getInstance().increment(module + "_" + page);
    }

    /**
     * Reads the whole table and refreshes its first row, creating that row when the table is
     * empty. HTTPS_PORT is null when jetty.https.port is unset or not a number.
     */
    public DataObject updateServerInfo(String tableName) throws Exception {
        DataObject info = get(tableName, null);
        Row row = info.getFirstRow(tableName);
        if (row == null) {
            row = new Row(tableName);
            info.addRow(row);
        }
        InetAddress host = InetAddress.getLocalHost();
        row.set("SERVER_NAME", host.getHostName());
        row.set("SERVER_IP_ADDRESS", host.getHostAddress());
        row.set("HTTP_PORT", httpPort());
        row.set("HTTPS_PORT", Integer.getInteger("jetty.https.port"));
        row.set("SERVER_HOME", getServerInstallationPath());
        row.set("LAST_STARTED_TIME", System.currentTimeMillis());
        getPersistence().update(info);
        return info;
    }

    public void addOrUpdateServerInfoJSON(DataObject serverInfoDO) throws Exception {
        // serverInfoJson reads the OSDServerInfo row, so the file holds data only when given a
        // data object of that table; otherwise it is "{}". Files.write replaces any existing file.
        Files.write(Paths.get(OSDImagingUtil.getInstance().getOSDClientDataDir(), SERVER_INFO_JSON), serverInfoJson(serverInfoDO));
    }

    public void updateServerTimeBool(boolean value) throws Exception {
        updateOSDParameter("SERVER_TIME_UPDATED", String.valueOf(value));
    }

    public void updateServerInstallTime() throws Exception {
        // Runs its body only once: the flag is set to true even when INSTALLED_TIME already had a
        // value, and an existing value is never overwritten.
        if (!Boolean.parseBoolean(getOSDParameter("SERVER_TIME_UPDATED"))) {
            DataObject info = get("OSDServerInfo", null);
            if (info.getFirstValue("OSDServerInfo", "INSTALLED_TIME") == null) {
                info.set("OSDServerInfo", "INSTALLED_TIME", System.currentTimeMillis());
                getPersistence().update(info);
            }
            updateServerTimeBool(true);
        }
    }

    public void addToCache(String cacheName, Object value) throws Exception {
        ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, value);
    }

    public void changeOSDSetting(String settingType, String settingValue, boolean flag) throws Exception {
        // Rejects any key starting with OSD_TRIAL_ in any letter case, so the trial state cannot
        // be changed through this path.
        if (settingType.toUpperCase().startsWith("OSD_TRIAL_")) {
            throw new IllegalArgumentException("The trial state is no setting: " + settingType);
        }
        // The parameter is stored before the service command runs, so a failing command still
        // leaves the new value stored.
        updateOSDParameter(settingType, settingValue);
        if (flag && "PXE_SERVER_RUNNING_STATE".equals(settingType)) {
            // "true" sends -t and any other value sends -p. tftpBatCmd trims the leading space
            // before passing the argument.
            tftpBatCmd(Boolean.parseBoolean(settingValue) ? " -t" : " -p");
        }
    }

    public boolean isPXEServerInRunningState() throws Exception {
        return Boolean.parseBoolean(getOSDParameter("PXE_SERVER_RUNNING_STATE"));
    }

    public boolean checkWindowsServiceState(String serviceName) throws Exception {
        // True only when the trimmed output is exactly RUNNING. A non-zero exit of the program
        // throws instead of returning false.
        return "RUNNING".equals(runHost("osd-service-manager", "query", serviceName));
    }

    public void tftpBatCmd(String arg) throws Exception {
        runHost("osd-pxe-service", arg.trim());
    }

    public byte[] createDynamicImageCreatorZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Path folder = Paths.get(OSDImagingUtil.getInstance().getOSDClientDataDir(), "imageCreator");
            if (Files.isDirectory(folder)) {
                try (Stream<Path> files = Files.walk(folder)) {
                    // Files are added in sorted path order, with names relative to imageCreator
                    // using forward slashes, so imageCreator/bin/a.exe becomes bin/a.exe. With no
                    // such folder, the zip holds only the server info entry.
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                        zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                        Files.copy(file, zip);
                        zip.closeEntry();
                    }
                }
            }
            // The server info entry is always last and is built from the current OSDServerInfo
            // row, or "{}" when there is none.
            zip.putNextEntry(new ZipEntry(SERVER_INFO_JSON));
            zip.write(serverInfoJson(get("OSDServerInfo", null)));
            zip.closeEntry();
        }
        // The bytes are read only after the try block closes the zip stream, because closing
        // writes the end of the archive.
        return bytes.toByteArray();
    }

    public void deleteMST() throws Exception {
        try (Stream<Path> files = Files.walk(Paths.get(OSDImagingUtil.getInstance().getOSDClientDataDir()))) {
            // Walks the whole client data folder recursively and deletes every path ending in
            // .mst, ignoring case. The first failed delete throws and stops the remaining deletes.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().toLowerCase().endsWith(".mst"))::iterator) {
                Files.delete(file);
            }
        }
    }

    public void deleteScannedDriversFolder() throws Exception {
        // Deletes the folder with all its contents; when the folder does not exist, commons-io
        // returns without error.
        FileUtils.deleteDirectory(new File(OSDImagingUtil.getInstance().getOSDClientDataDir(), "scannedDrivers"));
    }

    public String getOSDParameter(String key) throws Exception {
        // Returns null when no row has this name.
        return getParam(PARAMS, key);
    }

    public void updateOSDParameter(String key, String value) throws SyMException {
        try {
            setParam(PARAMS, key, value);
        } catch (DataAccessException e) {
            // Only database errors can come from setParam, and they are wrapped with code 1 and
            // the key name.
            throw new SyMException(1, "Could not store the OSD parameter " + key, e);
        }
    }

    public void deleteOSDParameter(String key) throws Exception {
        // Removes every OSDParams row with this name.
        getPersistence().delete(eq(PARAMS, "PARAM_NAME", key));
    }

    public String[] getCredentialDetails(Long credentialId) throws Exception {
        Row row = get("Credential", eq("Credential", "CREDENTIAL_ID", credentialId)).getFirstRow("Credential");
        // With no matching credential, row is null and building the array throws
        // NullPointerException. The array order is username, password, then the encryption type as
        // text.
        return new String[]{(String) row.get("CRD_USERNAME"), (String) row.get("CRD_PASSWORD"), String.valueOf(row.get("CRD_ENC_TYPE"))};
    }

    public String getDateString(Long timeMillis) throws Exception {
        return Utils.getEventTime(timeMillis);
    }

    public DataObject getDiskDriveType(Long diskDriveTypeId) throws Exception {
        return get("DiskDriveType", eq("DiskDriveType", "DISK_DRIVE_TYPE_ID", diskDriveTypeId));
    }

    public DataObject getMACAddrToIPAddr(Criteria criteria) throws Exception {
        return get("MACAddressToIPAddress", criteria);
    }

    public String getMACAddressFromId(Long macAddressId) throws Exception {
        Object mac = get(MACS, eq(MACS, "MAC_ADDRESS_ID", macAddressId)).getFirstValue(MACS, "MAC_ADDRESS");
        // Returns null when the ID has no row.
        return mac == null ? null : mac.toString();
    }

    public Long getMACAddressID(String macAddress) throws Exception {
        // The address is trimmed before the lookup; the ID is the first matching row's value.
        return (Long) checkLicenseMacAddresses(macAddress.trim()).getFirstValue(MACS, "MAC_ADDRESS_ID");
    }

    public DataObject checkLicenseMacAddresses(String macAddress) throws Exception {
        return get(MACS, new Criteria(Column.getColumn(MACS, "MAC_ADDRESS"), macAddress, 0, false));
    }

    public DataObject checkMACAddressDeployed(Long macAddressId) throws Exception {
        return get(MACS, eq(MACS, "MAC_ADDRESS_ID", macAddressId).and(Column.getColumn(MACS, "LIVE_STATUS"), null, 1));
    }

    public List<Properties> getManagedDomainDOProps() throws Exception {
        List<Properties> domains = new ArrayList<>();
        DataObject dobj = SoMADUtil.getInstance().getManagedDomainsDO(null);
        for (Iterator<Row> rows = dobj.getRows("ManagedDomain"); rows.hasNext();) {
            Row domain = rows.next();
            // Resource values are merged over the ManagedDomain properties, so a key present in
            // both tables takes the Resource value.
            Properties props = SyMUtil.getRowAsProp(domain);
            props.putAll(SyMUtil.getRowAsProp(dobj.getRow("Resource", domain)));
            // isADDomain is "true" only for a Boolean TRUE, so a null column gives "false".
            props.put("isADDomain", String.valueOf(Boolean.TRUE.equals(domain.get("IS_AD_DOMAIN"))));
            domains.add(props);
        }
        return domains;
    }

    public JSONArray getManagedDomainJson(Criteria criteria) throws Exception {
        JSONArray domains = new JSONArray();
        DataObject dobj = SoMADUtil.getInstance().getManagedDomainsDO(criteria);
        for (Iterator<Row> rows = dobj.getRows("Resource"); rows.hasNext();) {
            Row resource = rows.next();
            // Each Resource row is paired with its ManagedDomain row from the same data object
            // before the four fields are copied.
            Row domain = dobj.getRow("ManagedDomain", resource);
            domains.put(new JSONObject().put("RESOURCE_ID", resource.get("RESOURCE_ID")).put("NAME", resource.get("NAME"))
                    .put("IS_AD_DOMAIN", domain.get("IS_AD_DOMAIN")).put("DOMAIN_NETBIOS_NAME", domain.get("DOMAIN_NETBIOS_NAME")));
        }
        return domains;
    }

    public Row getOSDResourceRow(String computerName, String domainName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(RES, "COMPUTER_NAME"), computerName, QueryConstants.EQUAL, false)
                .and(Column.getColumn(RES, "COMPUTER_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
        // Get-or-create: when no resource matches the name and domain, a new row is added and
        // returned, and the row added is the one returned.
        DataObject dobj = get(RES, criteria);
        if (dobj.isEmpty()) {
            Row row = new Row(RES);
            row.set("COMPUTER_NAME", computerName);
            row.set("COMPUTER_DOMAIN_NAME", domainName);
            dobj.addRow(row);
            getPersistence().add(dobj);
        }
        return dobj.getFirstRow(RES);
    }

    public DataObject getOSDResourceDO(Long osdResourceId) throws Exception {
        return get(RES, eq(RES, "OSD_RESOURCE_ID", osdResourceId));
    }

    public DataObject getOSDresourceDO(Criteria criteria) throws Exception {
        return get(RES, criteria);
    }

    public List<Properties> getOSDResourceDOProps() throws Exception {
        List<Properties> computers = new ArrayList<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable(RES));
        // Sorted by COMPUTER_NAME in ascending order.
        query.addSortColumn(new SortColumn(RES, "COMPUTER_NAME", true));
        for (Iterator<Row> rows = getPersistence().get(query).getRows(RES); rows.hasNext();) {
            computers.add(SyMUtil.getRowAsProp(rows.next()));
        }
        return computers;
    }

    public JSONObject getOSDResourceJSONForImage(Long imageId) throws Exception {
        Object resourceId = get("ImageDetails", eq("ImageDetails", "IMAGE_ID", imageId)).getFirstValue("ImageDetails", "OSD_RESOURCE_ID");
        // Both lookups must succeed; a missing image or resource gives an empty JSON object.
        Row row = resourceId == null ? null : get(RES, eq(RES, "OSD_RESOURCE_ID", resourceId)).getFirstRow(RES);
        return row == null ? new JSONObject() : json(row);
    }

    public String getReadKBForErrorCode(int errorCode) throws Exception {
        String key = "osd.kb." + errorCode;
        String kb = I18N.getMsg(key);
        // An answer equal to the key counts as no article and gives "". Otherwise the text gets a
        // leading space so that callers can append it, e.g. error 12 looks up osd.kb.12.
        return kb.equals(key) ? "" : " " + kb;
    }

    public JSONObject getRootCredentialDetailsForDomain(String domainName) throws Exception {
        JSONObject json = new JSONObject();
        Row row = new OSDCredentialManager().getRootCredential(domainName);
        // An empty JSON object is returned when the domain has no root credential.
        if (row != null) {
            json.put("CREDENTIAL_ID", row.get("CREDENTIAL_ID")).put("CREDENTIAL_NAME", row.get("CREDENTIAL_NAME")).put("USER_NAME", row.get("CRD_USERNAME"))
                    .put("DOMAIN_NAME", domainName);
        }
        return json;
    }

    public boolean getSecureCommunicationStatus() throws Exception {
        return Boolean.parseBoolean(getOSDParameter("SECURE_COMMUNICATION"));
    }

    public String getServerCurrentTime(String pattern) throws Exception {
        // A new formatter is made on each call, as SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public boolean openFirewallPort(int port) throws Exception {
        runHost("osd-firewall", "open", String.valueOf(port));
        // The result comes from a fresh firewall query, not from the open command. The open
        // command throws if it exits non-zero.
        return isPortOpen(port);
    }

    public boolean openWebSocketPort() throws Exception {
        return openFirewallPort(httpPort());
    }

    public boolean removeDomainFromOSD(String domainName) throws Exception {
        Set<Object> ids = values(SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false)),
                "ManagedDomain", "RESOURCE_ID");
        if (!ids.isEmpty()) {
            // Deletes the Resource rows of every managed domain found under the name; the result
            // tells whether any was found.
            getPersistence().delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), ids.toArray(), QueryConstants.IN));
        }
        return !ids.isEmpty();
    }

    public void updateAgentInstallUninstallSuccess(boolean install, Long osdResourceId, String message) throws Exception {
        UpdateQuery query = new UpdateQueryImpl(RES);
        // An install sets status 1 and keeps the version. An uninstall sets 0 and resets
        // OSD_AGENT_VERSION to "--". Both store the message in REMARKS.
        query.setUpdateColumn("AGENT_INSTALLATION_STATUS", install ? 1 : 0);
        query.setUpdateColumn("REMARKS", message);
        if (!install) {
            query.setUpdateColumn("OSD_AGENT_VERSION", "--");
        }
        query.setCriteria(eq(RES, "OSD_RESOURCE_ID", osdResourceId));
        getPersistence().update(query);
    }

    public void updateOSDModuleState(boolean enable) throws Exception {
        DMModuleHandler.setOSDEnabled(enable);
        // Only the stored PXE state changes; unlike changeOSDSetting, no service command is run
        // here.
        updateOSDParameter("PXE_SERVER_RUNNING_STATE", String.valueOf(enable));
    }

    public void updateResourceToCredentialMapping(Long osdResourceId, Long credentialId) throws Exception {
        DataObject dobj = get("OSDResourceToCredentialRel", eq("OSDResourceToCredentialRel", "OSD_RESOURCE_ID", osdResourceId));
        // Keeps one credential mapping per resource by updating the first row or adding a new one.
        Row row = dobj.getFirstRow("OSDResourceToCredentialRel");
        if (row == null) {
            row = new Row("OSDResourceToCredentialRel");
            row.set("OSD_RESOURCE_ID", osdResourceId);
            dobj.addRow(row);
        }
        row.set("CREDENTIAL_ID", credentialId);
        getPersistence().update(dobj);
    }

    private DataObject get(String table, Criteria criteria) throws DataAccessException {
        // A null criteria reads the whole table, which the banner checks and updateServerInfo rely
        // on.
        return getPersistence().get(table, criteria);
    }

    String getParam(String table, String name) throws DataAccessException {
        Object value = get(table, eq(table, "PARAM_NAME", name)).getFirstValue(table, "PARAM_VALUE");
        return value == null ? null : value.toString();
    }

    void setParam(String table, String name, String value) throws DataAccessException {
        // The class lock makes the read, insert-or-change and write one step within this server,
        // so two first writes of the same name cannot both add a row.
        synchronized (OSDUtil.class) {
            DataObject dobj = get(table, eq(table, "PARAM_NAME", name));
            Row row = dobj.getFirstRow(table);
            if (row == null) {
                row = new Row(table);
                row.set("PARAM_NAME", name);
                dobj.addRow(row);
            }
            row.set("PARAM_VALUE", value);
            getPersistence().update(dobj);
        }
    }

    private static void showMsg(HttpServletRequest request, String name, String key, boolean show, Object... args) {
        if (show) {
            // Each argument is converted to text for the message. When show is false, the
            // attribute is left untouched.
            request.setAttribute(name, I18N.getMsg(key, Arrays.stream(args).map(String::valueOf).toArray()));
        }
    }

    private static int httpPort() {
        // Falls back to 8080 when jetty.http.port is unset or not an integer.
        return Integer.getInteger("jetty.http.port", 8080);
    }

    private boolean isPortOpen(int port) throws Exception {
        // The port counts as open only when the trimmed output is exactly OPEN.
        return "OPEN".equals(runHost("osd-firewall", "query", String.valueOf(port)));
    }

    // Runs a host program (setting osd.bin.dir, default the stand-ins in stubs/bin) and answers its output.
    String runHost(String program, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("sh", new File(System.getProperty("osd.bin.dir",
                System.getProperty("user.dir") + "/stubs/bin"), program).getPath()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts error text in the output that the IOException reports.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // The program receives the installation path as SERVER_HOME.
        builder.environment().put("SERVER_HOME", getServerInstallationPath());
        Process process = builder.start();
        // All output is read before waitFor, so a program that writes a lot cannot stall on a full
        // pipe. Trimming turns "OPEN\n" into "OPEN" for the callers' comparisons.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (process.waitFor() != 0) {
            throw new IOException(program + " " + String.join(" ", args) + " failed: " + output);
        }
        return output;
    }

    private static byte[] serverInfoJson(DataObject serverInfoDO) {
        Row row = serverInfoDO.getFirstRow("OSDServerInfo");
        // With no OSDServerInfo row the bytes are "{}".
        return (row == null ? new JSONObject() : json(row)).toString().getBytes(StandardCharsets.UTF_8);
    }
}
