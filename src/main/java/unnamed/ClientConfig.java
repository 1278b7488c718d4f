package unnamed;

/**
 * 客户端配置
 */
final public class ClientConfig {
	/**
	 * Most of these settings are kept as strings of digits.
	 */
	public String appKey = "YOUR_APP_KEY";
	
	public String token;

	public boolean enabled = true;
	public String mode = "0";
	public String status = "0";
	public String pageStyle = "1";
	public String flagA = "0";
	public String flagB = "0";
	public String level = "3";
	public String userName;
	public String sessionKey;
	
	public boolean loggedIn = false;
	
	public String extra;
}
