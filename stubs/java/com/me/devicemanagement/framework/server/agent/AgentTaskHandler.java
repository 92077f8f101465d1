// Stand-in for the host product's agent on managed computers: an install task is left as a package file under <server.home>/agent-tasks/<resourceId>/, where that computer's agent would fetch and install it.
package com.me.devicemanagement.framework.server.agent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class AgentTaskHandler {

	public static boolean addInstallTask(Long resourceId, String packageName, byte[] content) throws IOException {
		File dir = new File(System.getProperty("server.home", System.getProperty("user.dir")), "agent-tasks/" + resourceId);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		Files.write(new File(dir, packageName).toPath(), content);
		return true;
	}
}
