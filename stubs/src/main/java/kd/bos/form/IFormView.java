/*
 * Stand-in for the host platform's form view: what a person sees of an open form.
 */
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    void showTipNotification(String msg);

    void showTipNotification(String msg, int duration);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showMessage(String msg);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void updateView();

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void updateView(String key, int row);

    OperationResult invokeOperation(String key);

    OperationResult invokeOperation(String key, OperateOption option);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    String getEntityId();

    <T> T getService(Class<T> type);
}
