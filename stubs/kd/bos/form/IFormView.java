// Stand-in for the host platform's form view.
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showForm(FormShowParameter parameter);
}
