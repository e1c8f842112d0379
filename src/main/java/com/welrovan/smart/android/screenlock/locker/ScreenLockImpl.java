/*
 * Shows the lock screen as a window added through the WindowManager, and removes it again. onStart
 * builds the ServiceLayout once through LockScreenViewController, binds the notification
 * controller to it, then adds it through LockOverlay. hide removes the window but keeps the
 * layout. onStop(true) also unregisters both controllers, drops the layout so that the next start
 * rebuilds it, and calls the service's onUnlock. The shared state is lockView and serviceLayout.
 * The notification, pending-intent and layout-param calls do nothing while lockView is null.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.app.PendingIntent;
import android.app.Service;
import android.view.WindowManager;

import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.screenlock.ILockerService;
import com.welrovan.smart.android.screenlock.INotificationService;
import com.welrovan.smart.android.screenlock.LockService;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.screenlock.NTBean;
import com.welrovan.smart.android.screenlock.ui.BaseLockUi;
import com.welrovan.smart.android.screenlock.ui.LockOverlay;
import com.welrovan.smart.android.search.utils.FlashlightController;

/**
 * The lock screen host of the legacy service (LockService, API 21 and below): it adds the lock
 * window through the window manager and removes it on unlock. LockService.isStarted follows
 * whether the window is shown.
 */
public class ScreenLockImpl implements ScreenLock {

    private final ILockerService lockService;
    private final Service service;
    private final WindowManager windowManager;
    private final LockScreenViewController lockUIController = new LockScreenViewController();
    private FlashlightController flashCntrl;
    private BaseLockUi lockView;
    private ServiceLayout serviceLayout;

    /**
     * The notification service given here may be null while the listener is disconnected, so
     * getService() asks NLService each time instead.
     */
    public ScreenLockImpl(ILockerService lockService, INotificationService notificationService) {
        this.lockService = lockService;
        this.service = lockService.getContainerService();
        this.windowManager = (WindowManager) service.getSystemService(Service.WINDOW_SERVICE);
    }

    @Override
    public void onStart(LockInterface lockInterface) {
        // Already attached, so a repeated show or start adds no second window.
        if (isAdded()) return;
        // The layout is reused across hide and show. Only onStop(true) or reset clears it, so that
        // a fresh view tree is built.
        if (serviceLayout == null) {
            serviceLayout = (ServiceLayout) lockUIController.initView(service, this, lockInterface, lockService.notificationController());
        }
        // Runs on every start, including when the layout is reused.
        lockService.notificationController().init(service, serviceLayout, this, lockUIController);
        lockView = LockOverlay.INSTANCE.addViewToScreen(service, serviceLayout, windowManager);
        // addViewToScreen can return null, and then the lock does not count as started.
        LockService.isStarted = lockView != null;
    }

    @Override
    public void onStop(boolean destroy) {
        // The flashlight is switched off on every stop, including a plain hide that keeps the
        // layout.
        getFlashlightController().toggleFlashlight(false);
        hide();
        if (destroy) {
            lockService.notificationController().unregister();
            lockUIController.unregister();
            serviceLayout = null;
            // The music overlay is released only on Lollipop and above, and only when the service
            // has one.
            if (Utilities.ATLEAST_L && lockService.getMusicOverlay() != null) lockService.getMusicOverlay().release();
            lockService.onUnlock();
        }
    }

    /** Accepts a null theme: the lock then shows without one. */
    @Override
    public void show(LockInterface lockInterface) {
        if (!isAdded()) onStart(lockInterface);
    }

    @Override
    public void hide() {
        if (lockView != null) LockOverlay.INSTANCE.removeViewFromScreen(windowManager, lockView);
        lockView = null;
        LockService.isStarted = false;
    }

    @Override
    public boolean isAdded() {
        // A lockView whose view has lost its parent counts as not added, so show() adds it again.
        return lockView != null && lockView.getView().getParent() != null;
    }

    @Override
    public boolean isNull() {
        return windowManager == null || lockView == null;
    }

    @Override
    public void setNotificationBean(NTBean bean) {
        if (bean != null && lockView != null) lockView.setNotificationClick(bean);
    }

    @Override
    public FlashlightController getFlashlightController() {
        // Created on first use. A stop that comes before any flashlight use therefore still builds
        // a controller to switch off.
        if (flashCntrl == null) flashCntrl = new FlashlightController(service);
        return flashCntrl;
    }

    @Override
    public void setPendingIntent(PendingIntent pendingIntent) {
        if (lockView != null) lockView.setPendingIntent(pendingIntent);
    }

    @Override
    public void reset(LockInterface lockInterface) {
        hide();
        // With the layout cleared, the next onStart builds a new one with the theme it is passed.
        serviceLayout = null;
    }

    @Override
    public void onScreenOn() {
        lockUIController.onScreenOn();
    }

    @Override
    public void onScreenOff() {
        lockUIController.onScreenOff();
    }

    @Override
    public INotificationService getService() {
        return NLService.getService();
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return LockOverlay.INSTANCE.getLayoutParam();
    }

    public void updateLayoutParam(WindowManager.LayoutParams lp) {
        if (lockView == null || windowManager == null) return;
        try {
            // Any exception here, such as the view no longer being attached, is ignored, and the
            // window keeps its old parameters.
            windowManager.updateViewLayout(lockView.getView(), lp);
        } catch (Exception ignore) {
        }
    }
}
