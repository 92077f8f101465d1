// Stand-in for the host framework's API factory: auth (signed-in user of the current request), in-memory cache, crypto, scheduler.
// Crypto: encType 1 = AES-128/CBC/PKCS5Padding with a random IV, stored as Base64(IV + cipher text); the key is
// one random installation key kept in FrameworkParams (CRYPTO_KEY). No other encType is known.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.util.FrameworkDB;
import com.me.devicemanagement.framework.webclient.common.SignedInUserFilter;
import com.me.devicemanagement.onpremise.server.scheduler.SchedulerProviderImpl;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

public class ApiFactoryProvider {
	private static final AuthAPI AUTH = new AuthAPI();
	private static final CacheAPI CACHE = new CacheAPI();
	private static final CryptoAPI CRYPTO = new CryptoAPI();
	private static final SchedulerProviderImpl SCHEDULER = new SchedulerProviderImpl();

	public static AuthAPI getAuthUtilAccessAPI() {
		return AUTH;
	}

	public static CacheAPI getCacheAccessAPI() {
		return CACHE;
	}

	public static CryptoAPI getCryptoAPI() {
		return CRYPTO;
	}

	public static SchedulerProviderImpl getSchedulerAPI() {
		return SCHEDULER;
	}

	/** The login ID of a user name is created on first sight (UserLogin); the user ID is the same number. */
	public static class AuthAPI {
		public Long getLoginID() {
			String name = getLoginName();
			return name == null ? null : loginIdOf(name);
		}

		public Long getUserID() {
			return getLoginID();
		}

		public String getLoginName() {
			HttpServletRequest request = SignedInUserFilter.getCurrentRequest();
			return request == null ? null : request.getRemoteUser();
		}

		public String getSystemUserName() {
			return "system";
		}

		private static synchronized Long loginIdOf(String name) {
			Object id = FrameworkDB.value("SELECT LOGIN_ID FROM UserLogin WHERE LOGIN_NAME = ?", name);
			return id != null ? (Long) id : FrameworkDB.insert("INSERT INTO UserLogin (LOGIN_NAME) VALUES (?)", name);
		}
	}

	public static class CacheAPI {
		private final Map<String, Object> cache = new ConcurrentHashMap<>();

		public Object getCache(String name) {
			return cache.get(name);
		}

		public void putCache(String name, Object value) {
			if (value == null) {
				cache.remove(name);
			} else {
				cache.put(name, value);
			}
		}

		public void removeCache(String name) {
			cache.remove(name);
		}
	}

	public static class CryptoAPI {
		public static final int AES_ENC_TYPE = 1;
		private byte[] key;

		public String encrypt(String plain) {
			try {
				byte[] iv = new byte[16];
				new SecureRandom().nextBytes(iv);
				byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
				byte[] out = Arrays.copyOf(iv, iv.length + cipherText.length);
				System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
				return Base64.getEncoder().encodeToString(out);
			} catch (Exception e) {
				throw new IllegalStateException("Encryption failed", e);
			}
		}

		public String decrypt(String cipherText, int encType) {
			if (encType != AES_ENC_TYPE) {
				throw new IllegalArgumentException("Unknown encryption type " + encType);
			}
			try {
				byte[] in = Base64.getDecoder().decode(cipherText);
				byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
				return new String(plain, StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new IllegalStateException("Decryption failed", e);
			}
		}

		private Cipher cipher(int mode, byte[] iv) throws Exception {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(installationKey(), "AES"), new IvParameterSpec(iv));
			return cipher;
		}

		private synchronized byte[] installationKey() {
			if (key == null) {
				Object stored = FrameworkDB.value("SELECT PARAM_VALUE FROM FrameworkParams WHERE PARAM_NAME = ?", "CRYPTO_KEY");
				if (stored == null) {
					byte[] fresh = new byte[16];
					new SecureRandom().nextBytes(fresh);
					stored = Base64.getEncoder().encodeToString(fresh);
					FrameworkDB.update("INSERT INTO FrameworkParams (PARAM_NAME, PARAM_VALUE) VALUES (?, ?)", "CRYPTO_KEY", stored);
				}
				key = Base64.getDecoder().decode(stored.toString());
			}
			return key;
		}
	}
}
