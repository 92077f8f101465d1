package com.me.osd.server.util;

import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDWebClientUtil {
    private static OSDWebClientUtil instance;

    public static synchronized OSDWebClientUtil getInstance() {
        if (instance == null) {
            instance = new OSDWebClientUtil();
        }
        return instance;
    }

    public void showFeatureRequestMsgBox(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void showDomainsWithoutCredentialMsgBox(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void showApacheServerRestartMsgBox(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void showOSDRemoteOfficeNotAvailMsg(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Long getOneLineMessageBoxViewTiming() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setAddToSoMDomainDetails(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setGettingStarted(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException();
    }

    public ActionForward showGettingStarted(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean getModuleGettingStartedStatus(String tableName) throws Exception {
        throw new UnsupportedOperationException();
    }

    public int getIteratorSize(Iterator iterator) {
        throw new UnsupportedOperationException();
    }

    public JSONObject getOSDRODetailsForModify(Long remoteOfficeId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public JSONArray getRepositoryFiles(Long shareRepositoryId) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setServerIPMediaVersionMessage(HttpServletRequest request, Long customerId) throws Exception {
        throw new UnsupportedOperationException();
    }
}
