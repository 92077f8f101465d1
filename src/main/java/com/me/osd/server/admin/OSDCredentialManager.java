/*
 * Works with stored credentials in two ways. It checks each AD domain's root credential against
 * the directory, and it lists the current customer's credentials without their secrets. The domain
 * check finds the root credential through getRootCredential, decrypts the password with the stored
 * encryption type and validates it through ADAccessProvider; it only logs the failures it finds.
 * Both listing methods go through getCredentialProps, which filters by customer and, when types
 * are given, by credential type, and strips the password and encryption-type fields.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OSDCredentialManager extends CredentialManager {
    private static final Logger LOGGER = Logger.getLogger("OSDLogger");

    /**
     * Returns true when at least one AD domain's root credential fails validation. Stored rows are
     * not changed here. Domains without a root credential or without a stored password are skipped
     * and never count.
     */
    public boolean updateADDomainCredentialsStatus() throws Exception {
        boolean changed = false;
        Iterator<Row> domains = SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), true, QueryConstants.EQUAL)).getRows("Resource");
        while (domains.hasNext()) {
            String domainName = (String) domains.next().get("NAME");
            Row root = getRootCredential(domainName);
            if (root == null || root.get("CRD_PASSWORD") == null) {
                continue;
            }
            Properties info = SoMADUtil.getInstance().getManagedDomainInfo(domainName);
            // CRD_ENC_TYPE selects the decryption scheme that matches how CRD_PASSWORD was stored.
            String password = ApiFactoryProvider.getCryptoAPI().decrypt(root.get("CRD_PASSWORD").toString(), ((Number) root.get("CRD_ENC_TYPE")).intValue());
            int errorCode = ADAccessProvider.getInstance().validatePasswordWithErrorCode(domainName, info.getProperty("AD_DOMAIN_NAME"), info.getProperty("DC_NAME"),
                    (String) root.get("CRD_USERNAME"), password, (Boolean) info.get("USE_SSL"), (Integer) info.get("PORT_NO"));
            // Any nonzero code counts as invalid; the code itself only appears in the log.
            if (errorCode != 0) {
                LOGGER.log(Level.WARNING, "The credential {0} of domain {1} is no longer valid (error {2})", new Object[]{root.get("CREDENTIAL_NAME"), domainName, errorCode});
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Resolves the domain name to its ManagedDomain resource ID, then the relation row with
     * IS_ROOT = 1, then that credential's Credential row. Returns null when no root relation
     * exists; if several exist, the first one is used.
     */
    public Row getRootCredential(String domainName) throws Exception {
        DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false));
        Object domainId = domainDO.getFirstValue("ManagedDomain", "RESOURCE_ID");
        Criteria rel = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), domainId, QueryConstants.EQUAL)
                .and(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), 1, QueryConstants.EQUAL);
        Object credentialId = OSDUtil.getInstance().getPersistence().get("ManagedDomainCredentialRel", rel).getFirstValue("ManagedDomainCredentialRel", "CREDENTIAL_ID");
        return credentialId == null ? null : getCredentialDO(new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL)).getFirstRow("Credential");
    }

    /**
     * Limited to the current customer. A null types array means every credential type, and
     * otherwise the types are matched with IN. CRD_PASSWORD and CRD_ENC_TYPE are removed from each
     * Properties before it is returned, so callers never receive them.
     */
    private List<Properties> getCredentialProps(int[] types) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Credential", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
        if (types != null) {
            criteria = criteria.and(Column.getColumn("Credential", "CREDENTIAL_TYPE"), types, QueryConstants.IN);
        }
        List<Properties> list = new ArrayList<>();
        Iterator<Row> rows = getCredentialDO(criteria).getRows("Credential");
        while (rows.hasNext()) {
            Properties props = SyMUtil.getRowAsProp(rows.next());
            props.remove("CRD_PASSWORD");
            props.remove("CRD_ENC_TYPE");
            list.add(props);
        }
        return list;
    }

    /**
     * Keys each credential's Properties by its CREDENTIAL_ID text and wraps them as a nested
     * JSONObject, for example "12" → {CREDENTIAL_ID: 12, …}.
     */
    public JSONObject getDomainUserCredentialDOJSON(Long loginId) throws Exception {
        JSONObject json = new JSONObject();
        for (Properties props : getDomainUserCredentialDOProps(loginId)) {
            json.put(props.get("CREDENTIAL_ID").toString(), new JSONObject(props));
        }
        return json;
    }

    /**
     * Credentials of types 301 and 302 for the current customer.
     */
    public List<Properties> getDomainUserCredentialDOProps(Long loginId) throws Exception {
        return getCredentialProps(new int[]{301, 302});
    }

    /**
     * Every credential of the current customer, whatever its type.
     */
    public List<Properties> getCredentialDOProps() throws Exception {
        return getCredentialProps(null);
    }
}
