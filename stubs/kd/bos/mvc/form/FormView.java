// Stand-in for the host platform's form view: holds its show parameter and records the
// notifications and the pages it was asked to show.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The notifications shown so far, each as "kind: message". */
    public List<String> getNotifications() {
        return notifications;
    }

    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    /** The pages asked to be shown so far, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }
}
