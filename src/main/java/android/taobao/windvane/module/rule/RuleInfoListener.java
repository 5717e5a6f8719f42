/*
 * Callback that reports a module's rule result, with an error code and a description.
 */
package android.taobao.windvane.module.rule;

public interface RuleInfoListener {

    /**
     * @param errorCode 0：成功；1：未知错误；2：校验出错
     */
    public void onRuleGetResult(int errorCode, String errDisc, String module, RuleInfo info);
}
