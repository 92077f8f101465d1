/*
 * Runs a scheduled OSD housekeeping sweep: it first handles past multicast data and
 * post-deployment timeouts, then validates share repositories, images, driver repositories and AD
 * domain credentials in that order, logging the elapsed milliseconds of each, and finally records
 * whether any managed domain lacks credentials. One try block wraps the whole sequence, so an
 * exception in any step skips every later step, yet the completion message is still logged. Both
 * private helpers store their result as a "true"/"false" OSD parameter.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.server.util.SoMADUtil;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDglobalTask implements SchedulerExecutionInterface {
	
	private static Logger logger = Logger.getLogger("OSDLogger");

	@Override
	public void executeTask(Properties props) {
		logger.log(Level.INFO, "OSD Share validation Task started...");
		try {
			OSDTaskConfigUtil.getInstance().getPastMultiCastData();
			OSDDeploymentUtil.getInstance().checkAndUpdatePostDeploymentTimeOut();
			long startTime = System.currentTimeMillis();
			OSDShareRepository.getInstance().validateAllShareRepository();
			long endTime = System.currentTimeMillis();
			logger.log(Level.INFO, "Total Time Taken to validate Share Repositories : " + (endTime - startTime));
			startTime = System.currentTimeMillis();
			OSDImagingUtil.getInstance().validateAllImages();
			endTime = System.currentTimeMillis();
			logger.log(Level.INFO, "Total Time Taken to validate Images : " + (endTime - startTime));
			startTime = System.currentTimeMillis();
			OSDDriverRepository.getInstance().validateAllDriverRepository();
			endTime = System.currentTimeMillis();
			logger.log(Level.INFO, "Total Time Taken to validate Driver Repositories : " + (endTime - startTime));
			startTime = System.currentTimeMillis();
			validateADDomainCredentials();
			endTime = System.currentTimeMillis();
			logger.log(Level.INFO, "Total Time Taken to validate Domain credentials : " + (endTime - startTime));
			checkAndUpdateDomainWithoutCredential();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while validating OSD Share Task", e);
		}
		logger.log(Level.INFO, "Successfully executed OSD Share validation Task...");
	}
	
	private void validateADDomainCredentials(){
		try{
			// The boolean from the credential manager is stored as its string form, so a true
			// result saves "true" under DOMAIN_CREDENTIALS_NEEDS_TO_UPDATE.
			boolean isCredentialsChanged = new OSDCredentialManager().updateADDomainCredentialsStatus();
			OSDUtil.getInstance().updateOSDParameter("DOMAIN_CREDENTIALS_NEEDS_TO_UPDATE", String.valueOf(isCredentialsChanged));
		}catch(Exception ex){
			// Failures are logged and swallowed, so executeTask still goes on to the
			// domain-without-credential check and the parameter keeps its earlier value.
			logger.log(Level.WARNING,"Exception in checking credential status.. ",ex);
		}
	}
	private void checkAndUpdateDomainWithoutCredential()
    {
        try
        {
            // The customer ID from CustomerInfoUtil scopes the domain lookup.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            List domainWithOutCredential = SoMADUtil.getInstance().getManagedDomainNamesWithoutCredential(customerID);
			// Only emptiness matters: two domains without credentials give "true", an empty list
			// gives "false".
			OSDUtil.getInstance().updateOSDParameter("NO_CREDENTIAL_SPECIFIED", domainWithOutCredential.size() > 0 ? String.valueOf(true) : String.valueOf(false));
        }
        catch(SyMException ex)
        {
            logger.log(Level.SEVERE, "Exception checkAndUpdateDomainWithoutCredential() : ", ex);
        }
    }
}
