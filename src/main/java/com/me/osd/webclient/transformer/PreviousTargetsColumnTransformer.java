/*
 * Renders a table of earlier deployment targets, adding a selection checkbox per row and a
 * select-all box in the header, and filling blank description and IP cells with "--". renderCell
 * lets the parent render first, then overwrites or fills the VALUE attribute for three columns.
 * Checkboxes appear only when no isExport parameter is present and the current login holds a write
 * role. checkIfColumnRendererable drops the Action and checkbox columns on export and shows Action
 * only to write-role users.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PreviousTargetsColumnTransformer extends DefaultTransformer {
	static Logger osdLogger = Logger.getLogger("OSDLogger");
	
	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tableContext.getRenderedAttributes();
			
			String columnName = tableContext.getPropertyName();
			Long targetID = (Long) tableContext.getAssociatedPropertyValue("OSDTaskTargetMachines.TARGET_MACHINE_ID");
			// Objects.toString turns missing addresses into "", so the checkbox value below is
			// still built when the IP or MAC is absent.
			String ipAddress = Objects.toString(tableContext.getAssociatedPropertyValue("MACAddressToIPAddress.IP_ADDRESS"), "");
			String macAddress = Objects.toString(tableContext.getAssociatedPropertyValue("DeployedMACAddresses.MAC_ADDRESS"), "");
			if(columnName.equals("OSDTaskTargetMachines.TARGET_MACHINE_ID")){
				Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				if((isExport == null) && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))){
					String checkBox = "";
					checkBox = "<input type=\"checkbox\" value=\""+macAddress+"_"+ipAddress+"\" name=\"target_list\" onclick=\"javascript:selectDeselectGlobalCheckForPrevious(this)\">";	
					columnProperties.put("VALUE",checkBox);
				}
				else{
					columnProperties.put("VALUE",""); //Column value is replaced with blank value in export or if user does not have required privilege
				}
			}
			else if(columnName.equals("OSDTaskTargetMachines.DESCRIPTION")){
				// Only a null or empty parent value is replaced; any text the parent produced is
				// kept as it is.
				if(columnProperties.get("VALUE") == null || columnProperties.get("VALUE").toString().equals("")){
					columnProperties.put("VALUE","--");
				}
			}
			else if(columnName.equals("OSDTaskTargetMachines.IP_ADDRESS")){
				Object value = columnProperties.get("VALUE");
				if(columnProperties.get("VALUE") == null || columnProperties.get("VALUE").toString().equals("")){
					columnProperties.put("VALUE","--");
				}
			}
		} catch (Exception e) {
			// Exceptions are logged with their stack trace and swallowed, so the cell keeps
			// whatever the parent rendered.
			osdLogger.log(Level.WARNING,"Exception in PreviousTargetsColumnTransformer : renderCell",e);
		}
	}

	@Override
	public void renderHeader(TransformerContext tableContext) throws Exception {
		try {
			super.renderHeader(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap headerProperties = tableContext.getRenderedAttributes();
			String displayName = tableContext.getDisplayName();
			// The checkbox header is found by its localized label; other headers keep the parent's
			// output.
			if(displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))){
				String checkAll="";
				Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				if((isExport == null) && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))){
					checkAll = "<input type=\"checkbox\" id=\"selectAllPrevious\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjectsPrevious(this.checked)\">" ;	
				}
				headerProperties.put("VALUE",checkAll);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception in PreviousTargetsColumnTransformer : renderHeader");
		}
	}
	
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
			throws Exception {
		String columnAlias = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getRequest();
		String isExport = request.getParameter("isExport");
		// The export test ignores case, so isExport=TRUE also hides these columns, while the
		// checkbox cells above blank out for any isExport value at all.
		if(isExport!=null && isExport.equalsIgnoreCase("true") &&(columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("OSDTaskTargetMachines.TARGET_MACHINE_ID"))){
			return false;
		}
		else if(columnAlias.equalsIgnoreCase("Action")){
			return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
		}
		else{
			return super.checkIfColumnRendererable(tableContext);
		}
	}
}
