/*
 * Static app configuration read by resource name from the package's string and array resources.
 * One boot mode is then selected, and it supplies the game server, sandbox flag and CDN root. init
 * must run before any getter, and setBootMode must succeed before the server, URL, sandbox and CDN
 * getters, which throw IllegalStateException until then. Boot modes are built from parallel arrays
 * read position by position.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {

	/**
	 * Filled by init from parallel resource arrays, where index i of each array describes the same
	 * mode.
	 */
	private static BootMode[] bootModes;
	public static class BootMode {
		public String name;
		public String server;
		public String cdnRoot;
		public boolean isSandbox;
	}
	public enum ConfigKey {
		AUTHORIZE_API_PATH,
		SESSION_API_PATH,
		START_PAGE_PATH,
		API_ENDPOINT,
		COOKIENAME_OF_TUTORIAL_END,
		CLIENT_CONTENT_DIRECTORY_PATH,
		SERVER_STATIC_CONTENT_URL,
		FACEBOOK_APP_ID
	}
	
	private static BootMode bootMode;
	private static Map<ConfigKey, String> sConfigMap;
	
	private AppConfig(){
	}
	
	/**
	 * A required name that is missing gives identifier 0, and getString(0) throws
	 * NotFoundException. The handler logs it and finishes the activity, leaving sConfigMap partly
	 * filled and bootModes as it was before.
	 */
	public static void init(Activity activity){
		try {
			Resources res = activity.getResources();
			String pkg = activity.getPackageName();

			sConfigMap = new HashMap<ConfigKey, String>();
			
			sConfigMap.put(ConfigKey.AUTHORIZE_API_PATH, res.getString(res.getIdentifier("authorizeAPIPath", "string", pkg)));
			sConfigMap.put(ConfigKey.SESSION_API_PATH, res.getString(res.getIdentifier("sessionAPIPath", "string", pkg)));
			sConfigMap.put(ConfigKey.START_PAGE_PATH, res.getString(res.getIdentifier("startPagePath", "string", pkg)));
			sConfigMap.put(ConfigKey.API_ENDPOINT, res.getString(res.getIdentifier("apiEndpoint", "string", pkg)));
			sConfigMap.put(ConfigKey.COOKIENAME_OF_TUTORIAL_END, res.getString(res.getIdentifier("cookieNameOfTutorialEnd", "string", pkg)));
			sConfigMap.put(ConfigKey.CLIENT_CONTENT_DIRECTORY_PATH, res.getString(res.getIdentifier("clientContentDirectoryPath", "string", pkg)));
			sConfigMap.put(ConfigKey.SERVER_STATIC_CONTENT_URL, res.getString(res.getIdentifier("serverStaticContentUrl", "string", pkg)));
			
			{
				int id = res.getIdentifier("facebookApplicationId", "string", pkg);
				// The Facebook id is optional; a missing resource stores null instead of throwing.
				sConfigMap.put(ConfigKey.FACEBOOK_APP_ID, (id == 0) ? null : res.getString(id));
			}
			
			String[] bootModeNames = res.getStringArray(res.getIdentifier("bootModes", "array", pkg));
			String[] bootModeServers = res.getStringArray(res.getIdentifier("bootModeGameServers", "array", pkg));
			String[] bootModeIsSandboxes = res.getStringArray(res.getIdentifier("bootModeIsRalnevanSandbox", "array", pkg));

			// bootModeCDNRoot is optional.
			String[] bootModeCDNRoots;
			{
				int id = res.getIdentifier("bootModeCDNRoot", "array", pkg);
				// If the CDN array is missing, every mode gets an empty cdnRoot; if it is shorter
				// than the names, the trailing modes get an empty string.
				bootModeCDNRoots = (id == 0) ? new String[0] : res.getStringArray(res.getIdentifier("bootModeCDNRoot", "array", pkg));
			}
			
			// The count comes from the names array, so the server and sandbox arrays must be at
			// least as long or indexing throws, outside the caught exception.
			bootModes = new BootMode[bootModeNames.length];
			for (int i = 0; i < bootModeNames.length; i++) {
				BootMode m = new BootMode();
				m.name = bootModeNames[i];
				m.server = bootModeServers[i];
				m.cdnRoot = ((i < bootModeCDNRoots.length) ? bootModeCDNRoots[i] : "");
				// Only the exact lowercase string "true" marks a sandbox; "TRUE" or "1" yields
				// false.
				m.isSandbox = bootModeIsSandboxes[i].equals("true");
				bootModes[i] = m;
			}
			
			// Re-running init clears any earlier selection, so setBootMode must be called again.
			bootMode = null;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			activity.finish();
		}
	}
	
	public static BootMode[] getBootModes() {return AppConfig.bootModes;}
	public static void setBootMode(String bootModeName) {
		Log.i("AppConfig", "_____________ BOOT MODE: " + bootModeName + " _____________" );
		
		bootMode = null;
		// The first mode whose name matches exactly wins; an unknown name throws and leaves no
		// mode selected.
		for (BootMode m : bootModes) {
			if (bootModeName.equals(m.name)) {
				bootMode = m;
				break;
			}
		}
		
		if (bootMode == null) {
			throw new IllegalArgumentException("bootMode: " + bootModeName + " is unknown mode.");
		}
	}
	/**
	 * Unlike the other getters, this returns null before a mode is chosen instead of throwing.
	 */
	public static String getBootMode() {return (bootMode != null) ? bootMode.name : null;}
	
	public static String makeGameServerURL(String path_without_slash) {
		// Always uses http and inserts exactly one slash, so the path must not start with one.
		return "http://" + getGameServer() + "/" + path_without_slash;
	}
	
	public static String getStartPageURL() {
		return makeGameServerURL(sConfigMap.get(ConfigKey.START_PAGE_PATH));
	}
	
	public static String getGameServer() {
		if (bootMode == null) {
			throw new IllegalStateException("bootMode is not set yet.");
		}
		
		return AppConfig.bootMode.server;
	}
	
	public static String getGameServerDomain() {
		String s = getGameServer();
		
		int pos;
		// Keeps everything before the first slash, port included; for example "host:8080/app"
		// gives "host:8080".
		if ((pos = s.indexOf("/")) != -1) {
			s = s.substring(0, pos);
		}
		
		return s;
	}
	
	public static String getRequestTokenURL() {
		return makeGameServerURL(sConfigMap.get(ConfigKey.AUTHORIZE_API_PATH));
	}
	
	public static String getCreateSessionURL() {
		return makeGameServerURL(sConfigMap.get(ConfigKey.SESSION_API_PATH));
	}
	
	public static boolean isRalnevanSandbox() {
		if (bootMode == null) {
			throw new IllegalStateException("Boot mode is not set yet.");
		}
		
		return bootMode.isSandbox;
	}
	
	public static String getCDNRoot() {
		if (bootMode == null) {
			throw new IllegalStateException("Boot mode is not set yet.");
		}

		return bootMode.cdnRoot;
	}
	
	public static String getApiEndpoint() {
		// No slash is inserted here, so the apiEndpoint resource needs its own leading slash.
		return "http://" + AppConfig.getGameServer() + sConfigMap.get(ConfigKey.API_ENDPOINT);
	}
	
	public static String getCookieNameOfTutorialEnd() {
		return sConfigMap.get(ConfigKey.COOKIENAME_OF_TUTORIAL_END);
	}
	
	public static String getClientContentDirectoryPath() {
		return sConfigMap.get(ConfigKey.CLIENT_CONTENT_DIRECTORY_PATH);
	}
	
	public static String getServerStaticContentUrl() {
		return sConfigMap.get(ConfigKey.SERVER_STATIC_CONTENT_URL);
	}
	
	public static String getFacebookAppId() {
		return sConfigMap.get(ConfigKey.FACEBOOK_APP_ID);
	}

}
