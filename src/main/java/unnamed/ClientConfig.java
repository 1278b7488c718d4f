/*
 * Client settings kept as public mutable fields, mostly string-coded, with defaults; other code
 * reads and fills them.
 */
package unnamed;

/**
 * 客户端配置
 */
final public class ClientConfig {
	public String appKey = "YOUR_APP_KEY";
	
	public String catalogTimestamp;

	public boolean loginTips = true;
	public String fontSize = "0";
	public String readingMode = "0";
	public String interactionTips = "1";
	public String sound = "0";
	public String vibration = "0";
	public String updateType = "3";
	public String updateVersion;
	public String updateUrl;
	
	public boolean mustUpdate = false;
	
	public String updateMessage;
}
