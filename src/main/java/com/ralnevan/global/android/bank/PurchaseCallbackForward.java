/*
 * Connects the billing outcomes of one purchase to the caller's two-method PurchaseListener.
 * Success, error, credit failure and cancel each cancel the coordinator's delayed message alarm,
 * when one exists, before notifying the listener. Every outcome except success reaches the
 * listener as onError.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;

final class PurchaseCallbackForward implements CreditPurchaseCoordinator.PurchaseCallback {
    final CreditPurchaseCoordinator coordinator;
    final ICreditPurchaseCoordinator.PurchaseListener listener;

    PurchaseCallbackForward(CreditPurchaseCoordinator coordinator, ICreditPurchaseCoordinator.PurchaseListener listener) {
        this.coordinator = coordinator;
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        Logger.debug(CreditPurchaseCoordinator.logTag, "invokeIAB called onSuccess");
        if (coordinator.bankDelayedMessager != null) {
            coordinator.bankDelayedMessager.cancelAlarm(coordinator.context);
        }
        listener.onSuccess();
    }

    @Override
    public void onError() {
        Logger.warn(CreditPurchaseCoordinator.logTag, "invokeIAB called onError");
        if (coordinator.bankDelayedMessager != null) {
            coordinator.bankDelayedMessager.cancelAlarm(coordinator.context);
        }
        // Builds an Error for the purchase-failure code before notifying the listener.
        new com.ralnevan.global.android.lang.Error(ErrorMap.BANK_ERROR_PURCHASE_FAIL);
        listener.onError();
    }

    @Override
    public void onCreditFail() {
        Logger.warn(CreditPurchaseCoordinator.logTag, "invokeIAB called onCreditFail");
        if (coordinator.bankDelayedMessager != null) {
            coordinator.bankDelayedMessager.cancelAlarm(coordinator.context);
        }
        new com.ralnevan.global.android.lang.Error(ErrorMap.BANK_ERROR_CREDIT_FAIL);
        listener.onError();
    }

    /**
     * A user cancel is reported to the listener as onError, since the listener has no cancel
     * method.
     */
    @Override
    public void onCancel() {
        Logger.debug(CreditPurchaseCoordinator.logTag, "invokeIAB called onCancel");
        if (coordinator.bankDelayedMessager != null) {
            coordinator.bankDelayedMessager.cancelAlarm(coordinator.context);
        }
        listener.onError();
    }

    /**
     * Only logs. The alarm and the listener are left untouched, so the purchase stays open.
     */
    @Override
    public void onRetry() {
        Logger.debug(CreditPurchaseCoordinator.logTag, "invokeIAB called onRetry");
    }
}
