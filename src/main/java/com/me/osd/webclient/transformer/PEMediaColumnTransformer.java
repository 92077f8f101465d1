/*
 * Renders the cells and headers of a media table for the web client. Each row's raw values become
 * localized labels, status icons, links, checkboxes and action menus, or plain text when the
 * request asks for an export. renderCell first lets the parent transformer fill the rendered
 * attributes. It then reads the row's media id, type and status, and overwrites the VALUE
 * attribute according to the column being drawn. Status decides icons, links and whether selection
 * and actions are enabled, and type decides the path column and the PXE hosted marker.
 * checkIfColumnRendererable drops the checkbox and Action columns on export, and the two private
 * helpers escape row text before it is placed into HTML or JavaScript.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PEMediaColumnTransformer extends DefaultTransformer {
	static Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Key under which every branch stores the cell's or header's final markup or text in the
	 * rendered attributes map.
	 */
	public static final String VALUE = "VALUE";
	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			// The parent renders first, so any branch that stores no VALUE (an unknown type, a
			// created time of -1) keeps the parent's output for that cell.
			super.renderCell(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			// A missing parameter or "false" means interactive HTML output; "true" means export,
			// where most branches emit plain text.
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tableContext.getRenderedAttributes();

			String columnName = tableContext.getPropertyName();
			// These three row values are read for every column; if one is null or not numeric, the
			// cast, toString or parse throws, and the catch below logs it, leaving the parent's
			// rendering in place.
			Long peMediaId = (Long) tableContext.getAssociatedPropertyValue("PeMediaDetails.PE_MEDIA_ID");
			Long peMediaType = Long.parseLong(tableContext.getAssociatedPropertyValue("PeMediaDetails.PE_MEDIA_TYPE").toString());
			int peMediaStatus = Integer.parseInt(tableContext.getAssociatedPropertyValue("PeMediaDetails.MEDIA_STATUS").toString());
			if (columnName.equalsIgnoreCase("PeMediaDetails.PE_MEDIA_NAME")) {
				String value = tableContext.getAssociatedPropertyValue(columnName).toString();
				// Any isExport value other than null or "false" stores the raw name without
				// escaping or markup.
				if((isExport == null) || isExport.equals("false")){
					String url = "/peMedias.do?actionToCall=showMediaDetails&MEDIA_ID=" + peMediaId;
					// Escaping happens before the name is wrapped in tags, so characters in the
					// stored name cannot become markup of their own.
					value = escapeHtml(value);
					// These four statuses show an alert icon and no link to the details page;
					// every other status gets the link.
					if(peMediaStatus == -1 || peMediaStatus == 7 || peMediaStatus == 8 || peMediaStatus == -2){
						value = "<img src=\"/images/alerts.png\" height=\"21\" width=\"22\" border=\"0\" align=\"absmiddle\" style=\"position:relative;top:-2px;margin-right:4px;\"> " + value;
					}else{
						value = "<a href=\""+url+"\" >" + value + "</a>";
					}

					// The star is drawn only for type 1 rows whose IS_HOSTED text parses as true;
					// Boolean.parseBoolean yields false for anything but "true" in any case.
					if(peMediaType == OSDConstants.LONG_ONE && Boolean.parseBoolean(tableContext.getAssociatedPropertyValue("PXEPEMedia.IS_HOSTED").toString())){
						// Fav Star Hosted
						if(peMediaStatus != 2 && peMediaStatus != 9 && peMediaStatus != 5){
							value = value + "<span onmouseover=\"javascript:showCustomMessage('"+I18N.getMsg("osd.media.common.TO_HOST_PE_MEDIA")+"', this, 'pxeHosted')\" onmouseout=\"hideCustomMessage()\">"
									+ "<img src=\"/images/fav_selected.png\" height=\"10\" width=\"13\" border=\"0\" class='favMedia'  align=\"absmiddle\"></span> ";
						}else {
							value = value + "<span onmouseover=\"javascript:showCustomMessage('"+I18N.getMsg("osd.media.common.HOSTED_PE_MEDIA")+"', this, 'pxeHosted')\" onmouseout=\"hideCustomMessage()\">"
									+ "<img src=\"/images/osdeployer/fav.png\" height=\"10\" width=\"13\" border=\"0\" class='favMedia'  align=\"absmiddle\"></span> ";
						}
					}
				}
				columnProperties.put(VALUE, value);
			}

			else if (columnName.equalsIgnoreCase("PeMediaDetails.PE_MEDIA_ID")) {
				Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				String checkBox = "";
				//checkbox is left empty in export or without write privilege
				if((isExport == null) && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))){
					// Hosted type 1 media and status 1 rows get a disabled box, so they cannot be
					// picked for the bulk selection.
					if ((peMediaType == OSDConstants.LONG_ONE && Boolean.parseBoolean(tableContext.getAssociatedPropertyValue("PXEPEMedia.IS_HOSTED").toString())) || peMediaStatus == 1) {
						checkBox = "<input type=\"checkbox\" disabled value=\"" + peMediaId +"\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\" style='margin: 0px 0px 0px 9px;'>";
					} else {
						checkBox = "<input type=\"checkbox\" value=\"" + peMediaId +"\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\" style='margin: 0px 0px 0px 9px;'>";
					}
				}
				columnProperties.put(VALUE, checkBox);
			}
			else if (columnName.equalsIgnoreCase("PeMediaDetails.PE_MEDIA_FOR")) {
				// Value 1 gives the image-creation label, 2 the deployment label, and anything
				// else stays "--".
				Long peMediaProcessID = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
				String peMediaProcess = "--";
				if (peMediaProcessID == OSDConstants.LONG_ONE) {
					peMediaProcess = I18N.getMsg("osd.media.common.IMAGE_CREATION");
				} else if (peMediaProcessID == OSDConstants.LONG_TWO) {
					peMediaProcess = I18N.getMsg("osd.common.DEPLOYMENT");
				}
				columnProperties.put(VALUE,peMediaProcess);
			}
			else if (columnName.equalsIgnoreCase("PeMediaDetails.PE_MEDIA_ARCHITECTURE")) {
				Long peMediaArchID = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
				String peMediaArchitecture = "--";
				if (peMediaArchID == OSDConstants.LONG_ONE) {
					peMediaArchitecture = I18N.getMsg("osd.media.common.X_86");
				} else if (peMediaArchID == OSDConstants.LONG_TWO) {
					peMediaArchitecture = I18N.getMsg("osd.media.common.AMD_64");
				}
				columnProperties.put(VALUE,peMediaArchitecture);
			}
			else if (columnName.equalsIgnoreCase("PeMediaDetails.CREATED_TIME")) {
				Long createdTime = (Long) tableContext.getAssociatedPropertyValue(columnName);
				// A stored -1 keeps the parent's value; a null value throws while unboxing and is
				// caught below.
				if(createdTime != -1) {
					columnProperties.put(VALUE,OSDUtil.getInstance().getDateString(createdTime));
				}
			}
			else if (columnName.equalsIgnoreCase("PeMediaDetails.LOGIN_ID")) {
				Long loginId = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
				// The numeric login id is replaced by the user name that DMUserHandler returns for
				// it.
				columnProperties.put(VALUE,DMUserHandler.getDCUser(loginId));
			}
			else if (columnName.equalsIgnoreCase("DESTINATION_PATH")) {
				String value ="--";
				// Media type picks the source column, e.g. type 3 shows ISOPEMedia.ISO_FULL_PATH;
				// other types keep "--".
				if (peMediaType == OSDConstants.LONG_ONE) {
					value = tableContext.getAssociatedPropertyValue("PXEPEMedia.PXE_SERVER_NAME").toString();
				} else if (peMediaType == OSDConstants.LONG_TWO) {
					value = tableContext.getAssociatedPropertyValue("USBPEMedia.DESTINATION_PATH").toString();
				} else if (peMediaType == OSDConstants.LONG_THREE) {
					value = tableContext.getAssociatedPropertyValue("ISOPEMedia.ISO_FULL_PATH").toString();
				}
				if ((isExport == null) || isExport.equals("false")) {
					value = escapeHtml(value);
				}
				columnProperties.put(VALUE,value);
			}
			else if (columnName.equalsIgnoreCase("PeMediaDetails.PE_MEDIA_TYPE")) {
				// Types other than 1, 2 and 3 store nothing, so the parent's value stays.
				if (peMediaType == OSDConstants.LONG_ONE) {
					columnProperties.put(VALUE, I18N.getMsg("osd.media.common.PXE"));
				} else if (peMediaType == OSDConstants.LONG_TWO) {
					columnProperties.put(VALUE,I18N.getMsg("osd.media.common.USB"));
				} else if (peMediaType == OSDConstants.LONG_THREE) {
					columnProperties.put(VALUE,I18N.getMsg("osd.media.common.ISO"));
				}
			}
			else if (columnName.equals("Action")){
				boolean isPXEHosted = false;
				String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
				if(peMediaType == OSDConstants.LONG_ONE && Boolean.parseBoolean(tableContext.getAssociatedPropertyValue("PXEPEMedia.IS_HOSTED").toString())) {
					isPXEHosted = true;
				}
				// Five values are quoted into the JavaScript call, e.g. id 5, type 2, not hosted,
				// status 9 gives peMediaAction('5','2','false','<trackingcode>','9').
				String actionStr = "<div style=\"padding-left:10px\"><a href=\"javascript:peMediaAction('"+peMediaId+"','"+peMediaType+"','"+isPXEHosted+"','"+trackingCode+"','"+peMediaStatus+"')\">"
						+ "<img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
				// For these statuses the clickable menu is replaced by the same icon with no
				// handler.
				if(peMediaStatus == 1 || peMediaStatus == 4 || peMediaStatus == 7){
					actionStr = "<div style=\"padding-left:10px;cursor: not-allowed;\"><a class=\"disableTable\">"
							+ "<img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";			
				}
				columnProperties.put(VALUE,actionStr);
			}
			else if (columnName.equalsIgnoreCase("PeMediaDetails.MEDIA_STATUS")) {
				String value = "";
				if ((isExport == null) || isExport.equals("false")) {
					// Statuses that no case lists leave value as "", so the cell shows blank.
					switch (peMediaStatus) {
					case -2 :
					case -1 :
						value = "<img src=\"/images/alerts.png\" height=\"21\" width=\"22\" align=\"absmiddle\" style=\"position:relative;top:-2px;\">&nbsp;"+I18N.getMsg("osd.common.UPDATE");
						break;
					case 1 :
					case 4 :
					case 7 :
						value = "<img src=\"/images/s_progressbar.gif\" height=\"15\" width=\"14\" align=\"absmiddle\" style=\"position:relative;top:-2px;\">&nbsp;&nbsp;"+I18N.getMsg("osd.common.IN_PROGRESS");
						break;
					case 2 :
					case 5 :
					case 9 :
						value = "&nbsp;<img src=\"/images/sdp-blue/success.png\" height=\"14\" width=\"15\" align=\"absmiddle\" style=\"position:relative;top:-2px;\">&nbsp;&nbsp;&nbsp;"+I18N.getMsg("osd.common.SUCCESS");
						break;
					case 3 :
					case 6 :
					case 8 :
						value = "<img src=\"/images/failed.png\" height=\"15\" width=\"14\" align=\"absmiddle\" style=\"position:relative;top:-2px;\">&nbsp;"+I18N.getMsg("osd.common.FAILED");
						break;
					case 12 :
						String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
						String onclick = "";
						// Only types 2 and 3 get a click handler; for any other type the span is
						// written with an empty onclick string and does nothing.
						if (peMediaType == OSDConstants.LONG_TWO) { // USB Media
							onclick = "onclick='downloadUSBMedia("+peMediaId+", "+peMediaType+", \""+trackingCode+"\", true)'";
						} else if (peMediaType == OSDConstants.LONG_THREE) { // ISO Media
							onclick = "onclick='downloadISOMedia("+peMediaId+", "+peMediaType+", true)'";
						}
						value = "<span class='cursorPointer' "+onclick+"><img src=\"/images/download_this.gif\" height=\"15\" width=\"14\" align=\"absmiddle\" style=\"position:relative;top:-2px;\">&nbsp;&nbsp;"+I18N.getMsg("osd.media.usb.DOWNLOAD")+"</span>";
						break;
					case 13 :
					case 14 :
						value = "<img src=\"/images/s_progressbar.gif\" height=\"15\" width=\"14\" align=\"absmiddle\" style=\"position:relative;top:-2px;\">&nbsp;&nbsp;"+I18N.getMsg("osd.ro.pxemedia.CREATING_ZIP");
						break;
					}
				} else {
					// plain text for export
					switch (peMediaStatus) {
					case -2 :
					case -1 :
						value = I18N.getMsg("osd.common.UPDATE");
						break;
					case 1 :
					case 4 :
					case 7 :
						value = I18N.getMsg("osd.common.IN_PROGRESS");
						break;
					case 2 :
					case 5 :
					case 9 :
						value = I18N.getMsg("osd.common.SUCCESS");
						break;
					case 3 :
					case 6 :
					case 8 :
						value = I18N.getMsg("osd.common.FAILED");
						break;
					case 12 :
						value = I18N.getMsg("osd.media.usb.DOWNLOAD");
						break;
					case 13 :
					case 14 :
						value = I18N.getMsg("osd.ro.media.MODIFYING_FOR_RO");
						break;
					}
				}

				columnProperties.put(VALUE,value);
			}
			else if (columnName.equalsIgnoreCase("PeMediaDetails.REMARKS")) {
				// Remarks longer than 30 characters show their first 30 plus "..." and the full
				// escaped text in a hover message, e.g. a 45-character remark shows characters 0
				// to 29.
				String value = tableContext.getAssociatedPropertyValue("PeMediaDetails.REMARKS").toString();
				if ((isExport == null) || isExport.equals("false")) {
					switch(peMediaStatus) {
					case -2 :
					case -1 :
						// The cut is made before escaping, so an entity such as &amp; is never
						// split; the hover text is HTML-escaped and then JavaScript-escaped to fit
						// inside the quoted argument.
						if(value.length()>30)
							value = "<span class='bodyboldred' onmouseover=\"javascript:showCustomMessage('"+escapeJsString(escapeHtml(value))+"', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\"> " + escapeHtml(value.substring(0,30)) +"..."+"</span>";
						else
							value = "<span class='bodyboldred' >"+escapeHtml(value)+"</span>";
						break;
					case 1 :
					case 4 :
					case 7 :
						if(value.length()>30)
							value = "<span class='bodytext' onmouseover=\"javascript:showCustomMessage('"+escapeJsString(escapeHtml(value))+"', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\"> " + escapeHtml(value.substring(0,30)) +"..."+"</span>";
						else
						value = "<span class='bodytext'> " + escapeHtml(value) +"</span>";
						break;
					case 2 :
					case 5 :
					case 9 :
					case 12 :
					case 13 :
					case 14 :
						if(value.length()>30)
							value = "<span class='bodytext' onmouseover=\"javascript:showCustomMessage('"+escapeJsString(escapeHtml(value))+"', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\"> " + escapeHtml(value.substring(0,30)) +"..."+"</span>";
						else
							value = "<span class='bodytext' >"+escapeHtml(value)+"</span>";
						break;
					// Statuses 3 and 6 add a link to the modify page with Er=1 so the media can be
					// recreated; status 8 shows the same red text without it.
					case 3 :
					case 6 :
						if(value.length()>30)
							value = "<span class='bodyboldred' onmouseover=\"javascript:showCustomMessage('"+escapeJsString(escapeHtml(value))+"', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\"> " + escapeHtml(value.substring(0,30)) +"..."+"<a href='/peMedias.do?actionToCall=showModifyMedia&Er=1&MEDIA_ID="+peMediaId+"'>"+I18N.getMsg("osd.common.RECREATEMEDIA")+"</a></span>";
						else
							value = "<span class='bodyboldred'>"+escapeHtml(value)+"<a href='/peMedias.do?actionToCall=showModifyMedia&Er=1&MEDIA_ID="+peMediaId+"'>"+I18N.getMsg("osd.common.RECREATEMEDIA")+"</a></span>";
						break;
					case 8 :
						if(value.length()>30)
							value = "<span class='bodyboldred' onmouseover=\"javascript:showCustomMessage('"+escapeJsString(escapeHtml(value))+"', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\"> " + escapeHtml(value.substring(0,30)) +"..."+"</span>";
						else
							value = "<span class='bodyboldred' >"+escapeHtml(value)+"</span>";
						break;
					// Covers all other statuses, for example 10, with the normal text style.
					default:
						if(value.length()>30)
						value = "<span class='bodytext' onmouseover=\"javascript:showCustomMessage('"+escapeJsString(escapeHtml(value))+"', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\"> " + escapeHtml(value.substring(0,30)) +"..."+"</span>";
					else
						value = "<span class='bodytext'> " + escapeHtml(value) +"</span>";
					}
				}
				columnProperties.put(VALUE,value);	
			}
		} catch (Exception e) {
			// Any failure is logged with its stack trace and not rethrown, so one bad row cannot
			// stop the rest of the table from rendering.
			osdLogger.log(Level.WARNING,"Exception in PEMediaColumnTransformer : renderCell",e);
		}
	}

	/**
	 * Replaces the five HTML special characters with entities and copies the rest, e.g. a"b
	 * becomes a&quot;b; a null argument throws at text.length().
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJsString(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Puts a select-all checkbox into the checkbox column's header, under the same export and role
	 * rules as the row checkboxes; failures are logged at WARNING and not rethrown despite the
	 * throws clause.
	 */
	@Override
	public void renderHeader(TransformerContext tableContext) throws Exception {
		try {
			super.renderHeader(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap headerProperties = tableContext.getRenderedAttributes();
			String displayName = tableContext.getDisplayName();
			// The header is identified by its localized display name, so this only matches when
			// that label equals the CHECKBOX_COLUMN message.
			if(displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))){
				String checkAll="";
				Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				if((isExport == null) && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))){
					checkAll = "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjects(this.checked)\" style='margin: 0px 0px 0px 9px;' >" ;	
				}
				headerProperties.put(VALUE,checkAll);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception in PEMediaColumnTransformer : renderHeader");
		}
	}
	
	/**
	 * Decides whether a column is drawn at all: on export (isExport "true" in any case) the Action
	 * and checkbox columns are dropped.
	 */
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
			throws Exception {
		String columnAlias = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getRequest();
		String isExport = request.getParameter("isExport");
		if(isExport!=null && isExport.equalsIgnoreCase("true") &&(columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("PeMediaDetails.PE_MEDIA_ID"))){
			return false;
		}
		else if(columnAlias.equalsIgnoreCase("Action")){
			// Outside export, the Action column depends on the servlet container's roles for the
			// request, while the cell checkboxes check the login id through DMUserHandler.
			return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
		}
		else{
			return super.checkIfColumnRendererable(tableContext);
		}
	}
}
