/*
 * A checked exception, so callers must catch or declare it; it carries only a message.
 */
package android.taobao.windvane.module.rule;

/**
 * 规则的校验token不正确
 */
public class RuleTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public RuleTokenException(String message) {
        super(message);
    }
}
