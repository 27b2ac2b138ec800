package kd.epm.eb.control.face;

/**
 * 预算控制请求的结果
 */
public interface IControlResult {

    /**
     * 是否通过（未超出可用余额）
     */
    boolean isSuccess();

    /**
     * 未通过时的提示
     */
    String getMessage();
}
