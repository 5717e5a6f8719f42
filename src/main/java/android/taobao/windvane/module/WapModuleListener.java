package android.taobao.windvane.module;

public interface WapModuleListener {

	/**
	 * Success is 1 here, unlike WapModule's internal errorCode, where 0 means success.
	 */
	public static final int FAIL = 0; // 获取失败
	public static final int SUCCESS = 1; // 获取成功

	/**
	 * @param moduleName
	 *            组件名称
	 * @param url
	 *            获得的url
	 * @param postData
	 *            post数据
	 * @param status
	 *            状态码,FAIL or SUCCESS
	 * @param errDisc
	 *            错误描述
	 */
	public void callback(String moduleName, String url, byte[] postData, int status, String errDisc);
}
