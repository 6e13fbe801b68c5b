/*
 * Callback pair through which an AddDriverHomeAddressDialog reports cancel or confirm, passing
 * itself back.
 */
package cn.garredex.driver.listeners;

import cn.garredex.driver.dialog.AddDriverHomeAddressDialog;

public interface AddAddressListener {
    void onCancelAddAddress(AddDriverHomeAddressDialog dialog);
    void onSureAddAddress(AddDriverHomeAddressDialog dialog);
}
