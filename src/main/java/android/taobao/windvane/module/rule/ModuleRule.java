/*
 * Serves module rule data to callers by combining a cached lookup with background downloads.
 * getRuleInfo returns the rule that WapRuleParser has cached or stored. When the parser reports
 * that rule due for refresh, it also starts a silent RuleDownloader. getRuleInfoAync starts a
 * downloader whose result reaches the listener. Each downloader calls callback on a pool thread,
 * which saves the body through the parser and frees the module name in mLoadingModules. Unless the
 * run was silent, callback then posts a status message that handleMessage turns into a listener
 * call on the main thread.
 */
package android.taobao.windvane.module.rule;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.windvane.connect.WebListener;
import android.taobao.windvane.thread.WVThreadPool;
import android.taobao.windvane.util.TaoLog;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class ModuleRule implements WebListener, Handler.Callback {

	private static final String TAG = "ModuleRule";
	
	/** 成功 */
	public static final int RULE_SUCCESS = 0;
	/** 未知异常 */
	public static final int RULE_ERROR_UNKNOW = 1;
	/** 校验出错 */
	public static final int RULE_ERROR_TOKEN = 2;
	
	/** module数据中的模块名字段 */
	public static final String MODULE_NAME = "moduleName";
	
	/** 机制实现类 */
	private WapRuleParser mParser = new WapRuleParser();
	/** 保存正在加载module的模块名集合 */
	private Set<String> mLoadingModules = Collections.synchronizedSet(new HashSet<String>());
	/** 监听接口 */
	private RuleInfoListener mListener;
	/** 消息处理类 */
	private Handler mHandler = new Handler(Looper.getMainLooper(), this);
	
	public ModuleRule(Application context) {
	}
	
	/**
	 * @param moduleName
	 * @return
	 *        返回RuleInfo<br>
	 * 		        如果module还没有被下载下来，则返回null
	 */
	public RuleInfo getRuleInfo(String moduleName) {
		if (moduleName == null) {
			return null;
		}
		
		RuleInfo ruleInfo = mParser.getRule(moduleName);
		
		// A cached rule is returned at once even when stale. The refresh runs with token 5, which
		// callback treats as silent, so no listener is told. A module with no rule at all is not
		// downloaded here.
		if (ruleInfo != null && mParser.isRuleNeedUpdate(moduleName)){
			WVThreadPool.getInstance().execute(new RuleDownloader(moduleName, this, 5));
		}
		
		return ruleInfo;
	}
	
	/**
	 *  异步获取rule
	 * 
	 * @param moduleName
	 * @param listener
	 */
	public void getRuleInfoAync(String moduleName, RuleInfoListener listener) {
		
		// add() tests and marks in one step, so two callers cannot both start a download.
		if (mLoadingModules.add(moduleName)) {
			WVThreadPool.getInstance().execute(new RuleDownloader(moduleName, this, 4));
		} else {
			if (TaoLog.getLogStatus()) {
				TaoLog.d(TAG, "getRuleInfoAync-" + moduleName + " thread is running");
			}
		}
		
		// Only one listener is held: the one passed last receives the results of every later
		// non-silent download, for any module.
		mListener = listener;
	}
	
	/**
	 * 释放资源
	 */
	public void destroy() {
		if (mParser != null) {
			mParser.destroy();
		}
		
		if (mLoadingModules != null) {
			mLoadingModules.clear();
		}
	}
	
	@Override
	public void callback(byte[] data, Map<String, String> header, int silent) {
		Message msg = Message.obtain();
		// Starts as the unknown-error code, so any path that does not reach a successful save
		// reports failure.
		msg.what = RULE_ERROR_UNKNOW;
		// The module name comes from the header that RuleDownloader adds. It is read before
		// decoding so the finally block can release it even when decoding fails.
		String module = header != null ? header.get(MODULE_NAME) : null;
		try {
			if (data != null && header != null) {
				String content = new String(data, "UTF-8");
				
				if (TaoLog.getLogStatus()) {
					TaoLog.d(TAG, "callback. content=" + content + ";silent" + silent);
				}
				
				RuleInfo info = null;
				if (mParser != null) {
					try {
						module = header.get(MODULE_NAME);
						info = mParser.saveRule(module, content);
						// saveRule can return null for an empty or unsuccessful body, which still
						// sets success here; handleMessage then reports a system error because obj
						// is null.
						msg.what = RULE_SUCCESS;
						msg.obj = info;
					} catch (JSONException e) {
						TaoLog.e(TAG, "callback error. JSONException: module=" + module + ";content=" + content);
						msg.what = RULE_ERROR_UNKNOW;
					} catch (RuleTokenException e) {
						TaoLog.e(TAG, "callback error. RuleTokenException: module=" + module + ";content=" + content);
						msg.what = RULE_ERROR_TOKEN;
					}
				}
			} else {
				msg.what = RULE_ERROR_UNKNOW;
			}
		} catch (UnsupportedEncodingException e) {
			msg.what = RULE_ERROR_UNKNOW;
		} finally {
			if (mLoadingModules != null) {
				// Frees the name so a later getRuleInfoAync can start a new download; silent
				// refreshes also pass through here.
				mLoadingModules.remove(module);
			}			
			
			// Token 5 marks the refresh started by getRuleInfo; its result is only saved, never
			// delivered to the listener.
			if (silent != 5) {
				mHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the main looper. Returning true marks the message handled, while an unknown code
		// returns false and leaves it to the Handler.
		switch (msg.what) {
		case RULE_SUCCESS:
			if (mListener != null) {
				Object infoObj = msg.obj;
				if (infoObj != null) {
					RuleInfo info = (RuleInfo) infoObj;
					mListener.onRuleGetResult(RULE_SUCCESS, "SUCCESS", info.module, info);
				} else {
					mListener.onRuleGetResult(RULE_ERROR_UNKNOW, "系统错误", "", null);
				}
			}
			return true;
		case RULE_ERROR_UNKNOW:
			if (mListener != null) {
				mListener.onRuleGetResult(RULE_ERROR_UNKNOW, "未知错误", "", null);
			}
			return true;
		case RULE_ERROR_TOKEN:
			if (mListener != null) {
				mListener.onRuleGetResult(RULE_ERROR_TOKEN, "数据校验出错", "", null);
			}
			return true;
		default:
			return false;
		}
	}
}
