<% response.sendRedirect(request.getContextPath() + "/osDeployerTab.do?actionToCall=showOSDeployerTab"); %>
