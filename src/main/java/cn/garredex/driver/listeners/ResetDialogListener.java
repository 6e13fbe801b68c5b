/*
 * Callback pair letting a ResetDialog report a reset or a cancel.
 */
package cn.garredex.driver.listeners;

import cn.garredex.driver.views.ResetDialog;

public interface ResetDialogListener {
    void resetMessageListener(ResetDialog dialog);
    void cancelDialogListener(ResetDialog dialog);
}
