// Stand-in for the host platform's close callback, made from the plug-in and action to call back.
package kd.bos.form;

public class CloseCallBack {

    public CloseCallBack(String className, String actionId) {
    }
}
