// Stand-in for the directory server (Active Directory) behind the host framework's directory access: it keeps its own accounts in
// stubs/ad-accounts, one a line as "<domain> <user> <password>", the domain by its NetBIOS or its AD name.
package com.me.devicemanagement.onpremise.winaccess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ADAccessProvider {
	private static final ADAccessProvider INSTANCE = new ADAccessProvider();

	public static ADAccessProvider getInstance() {
		return INSTANCE;
	}

	/** 0 when valid, 1 when the directory has no such user in that domain or the password is wrong. */
	public int validatePasswordWithErrorCode(String domainName, String adDomainName, String dcName, String userName, String password, Boolean ssl, Integer port) throws IOException {
		for (String line : Files.readAllLines(Paths.get(System.getProperty("user.dir"), "stubs", "ad-accounts"))) {
			String[] account = line.trim().split("\\s+", 3);
			if (account.length == 3 && (account[0].equalsIgnoreCase(domainName) || account[0].equalsIgnoreCase(adDomainName)) && account[1].equalsIgnoreCase(userName)) {
				return account[2].equals(password) ? 0 : 1;
			}
		}
		return 1;
	}
}
