/*
 * Single callback that hands back a NavigatePreferenceDialog together with an integer choice.
 */
package cn.garredex.driver.listeners;

import cn.garredex.driver.views.NavigatePreferenceDialog;

public interface NavigatePreferenceListener {
    void ChoiceNavigatePreference(NavigatePreferenceDialog dialog, int choice);
}
