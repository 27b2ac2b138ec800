/*
 * Immutable outcome of a control request: a success flag and a message, both fixed at
 * construction.
 */
package kd.epm.eb.control.impl;

import kd.epm.eb.control.face.IControlResult;

/**
 * 控制请求的结果
 */
public class ControlResult implements IControlResult {

    private final boolean success;
    private final String message;

    public ControlResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
