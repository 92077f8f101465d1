/*
 * Renders the cells of a remote office table for OS deployment image replication. Each cell is
 * HTML for on-screen display, or plain text when the request's isExport parameter is set to
 * anything other than "false". renderCell lets the superclass render first, then overwrites the
 * VALUE attribute for the columns it recognises. Whether the row has a replication policy id
 * decides the configured status, the remarks text, the action flag and the schedule shown.
 * Exceptions are logged rather than thrown, and the Action column is shown only to users in a
 * write role and never on export.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class OSDRemoteOfficeColumnTransformer extends DefaultTransformer {
	static Logger osdLogger = Logger.getLogger("OSDLogger");
	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			String osdReplicationPolicyIdColumn = "OSDPolicyToBranchOfficeRel.POLICY_ID";
			String remoteOfficeIdColumn = "BranchOfficeDetails.BRANCH_OFFICE_ID";
			String osdDsRemarksColumn = "OSDDSDetails.REMARKS";
			String remoteOfficeNameColumn = "BranchOfficeDetails.BRANCH_OFFICE_NAME";
			String imageReplicationStatus = "ImageReplicationStatus";
			String nextReplicationSchedule = "nextReplicationSchedule";
			String columnName = tableContext.getPropertyName();
			// A missing parameter or "false" in any case selects HTML output; any other value,
			// such as "true", selects plain text.
			String isExport = request.getParameter("isExport");
			// The placeholder survives only in the schedule column, when the row has no policy.
			String value = "--";
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Long remoteOfficeId = (Long) tableContext.getAssociatedPropertyValue(remoteOfficeIdColumn);
			// Kept as Object because most code checks only whether it is null; the schedule branch
			// casts it to Long.
			Object osdReplicationPolicyId = tableContext.getAssociatedPropertyValue(osdReplicationPolicyIdColumn);
			// Property names are compared case-insensitively, and a column matching none of these
			// branches keeps the superclass output.
			if(columnName.equalsIgnoreCase(osdReplicationPolicyIdColumn)){
				columnProperties.put("VALUE", getOSDEnabledStatus(isExport,osdReplicationPolicyId));
			} else if (columnName.equalsIgnoreCase(osdDsRemarksColumn)){
				if(osdReplicationPolicyId == null){
					value = I18N.getMsg("osd.ro.settings.YET_TO_ENABLE_OSD");	
				} else {
					// A null remark throws here, and the outer catch logs it, leaving the
					// superclass value in place.
					value = tableContext.getAssociatedPropertyValue(columnName).toString();
					// In HTML, remarks over 29 characters show only their first 29 plus "...", with
					// the full text in a hover message. For example, a 40-character remark shows 29
					// characters. JSONObject.quote makes it a script string literal, which is then
					// HTML-encoded because it sits inside an attribute. Export keeps the plain remark.
					if((isExport == null || isExport.equalsIgnoreCase("false")) && value.length() >29){
						value = "<span class='bodytext' onmouseover=\"javascript:showCustomMessage("+ DMIAMEncoder.encodeHTML(JSONObject.quote(value)) +", this, 'roRemarks')\" onmouseout=\"hideCustomMessage()\"> " + DMIAMEncoder.encodeHTML(value.substring(0, 29)) + "..." + "</span>";
					} else if(isExport == null || isExport.equalsIgnoreCase("false")){
						// Remarks of 29 characters or fewer are HTML-encoded in full, with no
						// hover message.
						value = DMIAMEncoder.encodeHTML(value);
					}
				}
				columnProperties.put("VALUE", value);
			}else if(columnName.equalsIgnoreCase(imageReplicationStatus)){
				columnProperties.put("VALUE", getImageReplicationStatus(remoteOfficeId,isExport));
			}else if(columnName.equalsIgnoreCase(remoteOfficeNameColumn)){
				value = tableContext.getAssociatedPropertyValue(columnName).toString();
				if(isExport == null || isExport.equalsIgnoreCase("false")){
					// The office id goes unencoded into the click handler; the visible name is
					// HTML-encoded.
					value = "<span class='blueTxt cursorPointer osdRoNameMC' "
							+ "onClick='showRODetails("+remoteOfficeId+")' style='padding-left:10px'>"+
							DMIAMEncoder.encodeHTML(value)+"</span>";
				}
				columnProperties.put("VALUE", value);
			}else if(columnName.equalsIgnoreCase("Action")){
				String actionStr = "<div style=\"padding-left:10px\"><a href=\"<JS_ACTION_CALL>\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
				// The second script argument is true or false, telling the action menu whether a
				// replication policy exists.
				actionStr = actionStr.replace("<JS_ACTION_CALL>", "javascript:osdRoAction("+remoteOfficeId+","+(osdReplicationPolicyId != null)+" )");
				columnProperties.put("VALUE", actionStr);
			}else if (columnName.equalsIgnoreCase(nextReplicationSchedule)){
				if(osdReplicationPolicyId != null){
					// Policy details are fetched once per rendered row. The days, start time and
					// end time keys must be present, or toString throws.
					Hashtable<String,Object> replicationPolicyHash = DCOSDUtil.getInstance().getReplicationPolicyDetails((Long)osdReplicationPolicyId);
					// Inside the open window the cell says so; otherwise it shows the next period,
					// computed from the days and start time only.
					if(OSDRemoteOfficeUtil.getInstance().isReplicationPolicyWindowOpen(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(), replicationPolicyHash.get("REP_WINDOW_START_TIME").toString(), replicationPolicyHash.get("REP_WINDOW_END_TIME").toString())){
						value = I18N.getMsg("osd.ro.common.REPLICATION_WINDOW_OPEN");	
					}else{
						value = OSDRemoteOfficeUtil.getInstance().getNextReplicationPeriod(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(),replicationPolicyHash.get("REP_WINDOW_START_TIME").toString());
					}
				}
				columnProperties.put("VALUE", value);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in OSDRemoteOfficeColumnTransformer : renderCell",e);
		}
	}

	/**
	 * The replication counts JSON drives both the status code and the hover content. In display
	 * mode, code -1 and any unknown code both show the yet-to-start icon and text. On export,
	 * unknown codes return an empty string, and so does any exception.
	 */
	private Object getImageReplicationStatus(Long remoteOfficeId, String isExport) {
		String value = "";
		try{
			JSONObject popOverDetails = OSDRemoteOfficeUtil.getInstance().getImageReplicationCount(remoteOfficeId);
			// status codes: -1 yet to start, 0 completed, 2 in progress, 3 stopped
			int imageReplicationStatus = OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(popOverDetails);
			if(isExport == null || isExport.equalsIgnoreCase("false")){
				switch(imageReplicationStatus){
				case 0:
					// Display mode uses the cycle-completed message key, while export uses a plain
					// completed key.
					value = "<img src='/images/sdp-blue/success.png' width='14' height='14' align='absmiddle' />&nbsp;&nbsp;"+I18N.getMsg("osd.ro.imagereplication.REPLICATION_CYCLE_COMPLETED");
					break;
				case 2:
					value = "<img src='/images/s_progressbar.gif' width='14' height='14' align='absmiddle' />&nbsp;&nbsp;"+I18N.getMsg("osd.ro.imagereplication.INPROGRESS");
					break;
				case 3:
					value = "<img src='/images/call_error.png' width='14' height='14' align='absmiddle' />&nbsp;&nbsp;"+I18N.getMsg("osd.ro.imagereplication.STOPPED");
					break;
				default:
					value = "<img src='/images/alert-small.gif' width='14' height='14' align='absmiddle' />&nbsp;&nbsp;"+I18N.getMsg("osd.ro.imagereplication.YET_TO_START");
					break;
				}
				String progressPopOver = "";
				// The popover is added only when the counts object has at least one key. It is
				// serialised and HTML-encoded into a single-quoted script argument.
				if(popOverDetails.length()>0){
					progressPopOver = "onmouseover=\"javascript:showPopOverMsg('"+DMIAMEncoder.encodeHTML(popOverDetails.toString())+"', this, 'osdPopOver')\" onmouseout='hideCustomMessage()'";
				}
				// The whole status label opens the office details on click, the same as the office
				// name column.
				value = "<span class='blueTxt cursorPointer popOverlabel' " +
						progressPopOver +
				" onClick='showRODetails("+remoteOfficeId+")'>"+
				value+"</span>";
			}else{
				switch(imageReplicationStatus){
				case -1:
					value = I18N.getMsg("osd.ro.imagereplication.YET_TO_START");
					break;
				case 0:
					value = I18N.getMsg("osd.ro.imagereplication.COMPLETED");
					break;
				case 2:
					value = I18N.getMsg("osd.ro.imagereplication.INPROGRESS");
					break;
				case 3:
					value = I18N.getMsg("osd.ro.imagereplication.STOPPED");
					break;
				default:
					break;
				}
			}
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception in OSDRemoteOfficeColumnTransformer : getImageReplicationStatus", e);
		}
		return value;
	}

	@Override
	public void renderHeader(TransformerContext tableContext) throws Exception {
		try {
			super.renderHeader(tableContext);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in OSDRemoteOfficeColumnTransformer : renderHeader",e);
		}
	}
	@Override
	protected boolean checkIfColumnRendererable(
		TransformerContext tableContext) throws Exception {
		try{
			String columnAlias = tableContext.getPropertyName();
			HttpServletRequest request = tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			if(isExport != null && isExport.equalsIgnoreCase("true") && columnAlias.equalsIgnoreCase("Action")){
				return false;
			}else if(columnAlias.equalsIgnoreCase("Action")){
				return request.isUserInRole("OSD_Deployment_Write");
			}
		}catch(Exception ex){
			osdLogger.log(Level.WARNING, "Exception in OSDRemoteOfficeColumnTransformer : checkIfColumnRendererable ", ex);
		}
		return super.checkIfColumnRendererable(tableContext);
	}
	
	/**
	 * Returns the configured or not-configured message, with a status icon in front in display
	 * mode. The "--" default remains only if the message lookup throws.
	 */
	private String getOSDEnabledStatus(String isExport,Object replicationPolicyId){
		String value = "--";
		try{
			value = replicationPolicyId != null ? I18N.getMsg("osd.common.CONFIGURED") :I18N.getMsg("osd.common.NOT_CONFIGURED");
			if(isExport == null || isExport.equalsIgnoreCase("false")){
				if(replicationPolicyId != null){
					value = "<img src='/images/success.gif' align='absmiddle' />&nbsp;&nbsp;" + value;
				}else {
					value = "<img src='/images/blacklist_app_disabled.png' align='absmiddle' />&nbsp;&nbsp;"+value;
				}
			}
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception in OSDRemoteOfficeColumnTransformer : getOSDEnabledStatus ", e);
		}
		return value;
	}
}
