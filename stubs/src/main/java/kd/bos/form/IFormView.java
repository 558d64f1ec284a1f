// Stand-in for the host platform's form view.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.operate.OperationResult;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    /** The control, field editor or entry grid of that key; null when the form has none. */
    <T extends Control> T getControl(String key);

    Map<String, String> getPageCache();

    void cacheFormShowParameter();

    void setStatus(OperationStatus status);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void showTipNotification(String text);

    void showTipNotification(String text, Integer millis);

    void showSuccessNotification(String text);

    void showSuccessNotification(String text, int millis);

    void showErrorNotification(String text);

    void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();
}
