/*
 * Callback pair through which an AddProcessDialog reports confirm or decline, passing itself back.
 */
package cn.garredex.driver.listeners;

import cn.garredex.driver.views.AddProcessDialog;

public interface AddProcessListener {
    void confirmAddProcess(AddProcessDialog addProcessDialog);
    void unConfirmAddProcess(AddProcessDialog addProcessDialog);
}
