/*
 * Keeps a stack of map-layer drivers whose views sit in one host container, and moves each driver
 * through attach, create, resume, pause and destroy as drivers are added, replaced, cleared or
 * popped. add, replace and startForResult run on the main thread and wait until the container has
 * a nonzero size. They then inflate the driver's view, push the driver and add the view. The
 * hand-over runs once that view is attached to the window, after any enter animation: the old top
 * is hidden and paused, or destroyed, and the new driver is resumed. Popping reverses this: the
 * driver below is shown again, the exit animation runs, and onDriverExited delivers any result and
 * resumes the new top or the host. A requestCode of Integer.MAX_VALUE marks a driver from which no
 * result is expected.
 */
package net.fennora.carman.navi.layer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.Stack;

import net.fennora.carman.common.base.mirror.LayerManager;
import net.fennora.carman.common.base.mirror.anim.Anim;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.layer.helper.MirrorImHelper;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.utils.L;

public class MirrorMapDriverManager {
    /**
     * Supplies the container, the inflater context and the IM helper, and receives the layer
     * result and onResume once the stack becomes empty.
     */
    MirrorMapDriverHost host;

    /**
     * The top entry is the driver whose view is in front; a new driver is pushed before its view
     * is added, so the attach listener runs with it already on top.
     */
    Stack<MirrorBaseDriver> driverStack;
    /**
     * Used to post calls made off the main thread; onDestroy sets it to null, after which such
     * calls are dropped.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    MirrorMapDriverManager(MirrorMapDriverHost host) {
        this.host = host;
        driverStack = new Stack<>();
    }

    public void add(MirrorBaseDriver driver) {
        add(driver, new Bundle());
    }

    public int getDriverCount() {
        return driverStack.size();
    }

    /**
     * Returns null on an empty stack instead of letting peek throw EmptyStackException.
     */
    public MirrorBaseDriver getTop() {
        if (driverStack.size() > 0) {
            return driverStack.peek();
        } else {
            return null;
        }
    }

    /**
     * With a single driver the driver alone decides and the manager never pops it; with two or
     * more, a driver that does not consume back is popped and true is returned anyway. The cast
     * means every stacked driver must be a MirrorMapDriver.
     */
    public synchronized boolean onBackPressed() {
        int size = driverStack.size();
        if (size > 0) {
            MirrorMapDriver driver = (MirrorMapDriver) getTop();
            if (driver != null) {
                if (size == 1) {
                    return driver.onBackPressed();
                } else {
                    boolean handled = driver.onBackPressed();
                    if (!handled) {
                        popDriver();
                    }
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Destroys drivers from bottom to top, since a Stack iterates in insertion order; they are not
     * paused and their views stay in the container. Clearing pending posts and dropping the
     * handler makes later off-main-thread calls no-ops.
     */
    public void onDestroy() {
        if (driverStack.size() > 0) {
            for (MirrorBaseDriver driver : driverStack) {
                driver.onDestroy();
            }

            driverStack.clear();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void replace(MirrorBaseDriver driver) {
        replace(driver, new Bundle());
    }

    public void replaceAll(MirrorBaseDriver driver) {
        replaceAll(driver, new Bundle());
    }

    public void startForResult(MirrorBaseDriver driver, int requestCode) {
        startForResult(driver, new Bundle(), requestCode);
    }


    /**
     * Pops first so getTop yields the driver below, which is made visible again because add and
     * startForResult set it to GONE.
     */
    private void removeTopDriver() {
        MirrorBaseDriver driver = getTop();
        if (driver != null) {
            driverStack.pop();
            MirrorBaseDriver base = getTop();
            if (base != null) {
                base.view.setVisibility(View.VISIBLE);
            }
            Anim exit = driver.getExitAnim();
            Runnable action = () -> onDriverExited(exit, driver);

            // With no exit animation the view is removed at once and the exit is finished on the
            // spot.
            if (exit == null) {
                if (driver.container != null) {
                    driver.container.removeView(driver.view);
                }
                action.run();
            } else {
                // startViewTransition keeps the view drawn while it animates even though
                // removeView runs right after; onDriverExited ends the transition.
                if(driver.container!=null)
                    driver.container.startViewTransition(driver.view);
                exit.start(driver.view, action);
                driver.container.removeView(driver.view);
            }
        }

    }


    /**
     * The current top is captured before the push so the later swap hides and pauses the driver
     * that was in front. Integer.MAX_VALUE as requestCode means no result is delivered when this
     * driver is popped.
     */
    public void add(MirrorBaseDriver driver, Bundle bundle) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MirrorBaseDriver top = getTop();
                ((MirrorMapDriver) driver).manager = MirrorMapDriverManager.this;
                ((MirrorMapDriver) driver).hostRef = new WeakReference<>(host);
                driver.container = host.getContainer(R.id.fl_map_view);

                // The attach listener is registered before addView so that attaching the view
                // triggers the swap; onViewCreate runs after the push and before the view is
                // attached.
                Runnable runnable = () -> {
                    driver.onAttach();
                    driver.arguments = bundle;
                    driver.requestCode = Integer.MAX_VALUE;
                    driver.view = driver.onCreateView(LayoutInflater.from(host.getContext()), driver.container);
                    driver.view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                        private void swapDrivers(MirrorBaseDriver top, MirrorBaseDriver now) {
                            if (top != null) {
                                top.view.setVisibility(View.GONE);
                                top.onPause();
                            }
                            now.onResume();
                        }

                        @Override
                        public void onViewAttachedToWindow(View v) {
                            L.d("MirrorMapDriverManager", driver.getClass().getSimpleName() + " onViewAttachedToWindow() ->> ");
                            // Removing the listener makes the swap run only once, even if the view
                            // is detached and attached again.
                            driver.view.removeOnAttachStateChangeListener(this);
                            MirrorImHelper helper = host.getImHelper();
                            if (helper != null) {
                                helper.setCurrentDriver(driver);
                            }
                            // Passed to the enter animation as its end action, so the previous top
                            // stays visible and resumed until the animation finishes.
                            Runnable swapDrivers = () -> swapDrivers(top, driver);
                            Anim anim = driver.getEnterAnim();
                            if (anim == null) {
                                swapDrivers.run();
                            } else {
                                anim.start(driver.view, swapDrivers);
                            }
                        }
                    });
                    driverStack.push(driver);
                    driver.onViewCreate(driver.view);
                    driver.container.addView(driver.view);
                };
                // A container without a measured size yet defers the work to the next layout pass.
                if (driver.container.getWidth() > 0 && driver.container.getHeight() > 0) {
                    runnable.run();
                } else {
                    // delay to frameLayout has size
                    L.d("MirrorMapDriverManager", "waitAttach()");
                    driver.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first so later layout passes do not
                            // build the driver again.
                            driver.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            runnable.run();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs the removal on the main thread, posting it when called from elsewhere.
     */
    void popDriver() {
        runOnMainThread(() -> removeTopDriver());
    }

    /**
     * With an empty stack this is the same as add. Otherwise the new driver is pushed above the
     * current top, and after attach and animation the old top is removed from the layout and the
     * stack, then paused and destroyed.
     */
    public void replace(MirrorBaseDriver driver, Bundle bundle) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MirrorBaseDriver top = getTop();
                if (top == null) {
                    add(driver, bundle);
                } else {
                    ((MirrorMapDriver) driver).manager = MirrorMapDriverManager.this;
                    ((MirrorMapDriver) driver).hostRef = new WeakReference<>(host);
                    driver.container = host.getContainer(R.id.fl_map_view);

                    Runnable runnable = () -> attachDriver(driver, bundle, top);

                    if (driver.container.getWidth() > 0 && driver.container.getHeight() > 0) {
                        runnable.run();
                    } else {
                        // delay to frameLayout has size
                        L.d("MirrorMapDriverManager", "waitAttach()");
                        driver.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                driver.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                runnable.run();
                            }
                        });
                    }
                }
            }

            private void attachDriver(MirrorBaseDriver driver, Bundle bundle, MirrorBaseDriver top) {
                driver.onAttach();
                driver.arguments = bundle;
                driver.view = driver.onCreateView(LayoutInflater.from(host.getContext()), driver.container);
                driver.view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                    // the replaced driver is removed from the layout and the stack
                    private void swapDrivers(MirrorBaseDriver top, MirrorBaseDriver now) {
                        // remove(top) is used rather than pop because the new driver already sits
                        // above it.
                        if (top.container != null) top.container.removeView(top.view);
                        driverStack.remove(top);
                        top.onPause();
                        top.onDestroy();
                        now.onResume();
                    }

                    @Override
                    public void onViewAttachedToWindow(View v) {
                        L.d("MirrorMapDriverManager", driver.getClass().getSimpleName() + " onViewAttachedToWindow() ->> ");
                        driver.view.removeOnAttachStateChangeListener(this);
                        MirrorImHelper helper = host.getImHelper();
                        if (helper != null) {
                            helper.setCurrentDriver(driver);
                        }
                        Runnable swapDrivers = () -> swapDrivers(top, driver);
                        Anim anim = driver.getEnterAnim();
                        if (anim == null) {
                            swapDrivers.run();
                        } else {
                            anim.start(driver.view, swapDrivers);
                        }
                    }
                });
                driverStack.push(driver);
                driver.onViewCreate(driver.view);
                driver.container.addView(driver.view);
            }
        });
    }

    /**
     * Unlike add and replace, it does not wait for the container to have a size. It holds the
     * LayerManager class lock while it builds the driver, and any exception is logged and
     * swallowed.
     */
    public void replaceAll(MirrorBaseDriver driver, Bundle bundle) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (LayerManager.class) {
                    try {
                        // The snapshot holds only the drivers present before the push, so the new
                        // driver survives the clean-up.
                        Stack<MirrorBaseDriver> oldStack = new Stack<>();
                        oldStack.addAll(driverStack);
                        L.d("MirrorMapDriverManager", "[replaceAll] driver：" + driver.TAG() + " mHost:" + host);
                        ((MirrorMapDriver) driver).manager = MirrorMapDriverManager.this;
                        ((MirrorMapDriver) driver).hostRef = new WeakReference<>(host);
                        driver.container = host.getContainer(R.id.fl_map_view);
                        driver.onAttach();
                        driver.arguments = bundle;
                        driver.view = driver.onCreateView(LayoutInflater.from(host.getContext()), driver.container);
                        driver.view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                            // Drains the snapshot from its top down, removing each old driver's
                            // view, taking it out of the live stack, pausing and destroying it,
                            // and only then resumes the new driver.
                            private void popAndResume(Stack<MirrorBaseDriver> oldStack, MirrorBaseDriver now) {
                                while (oldStack.size() > 0) {
                                    MirrorBaseDriver oldDriver = oldStack.pop();
                                    oldDriver.container.removeView(oldDriver.view);
                                    driverStack.remove(oldDriver);
                                    oldDriver.onPause();
                                    oldDriver.onDestroy();
                                }
                                now.onResume();
                            }

                            @Override
                            public void onViewAttachedToWindow(View v) {
                                driver.view.removeOnAttachStateChangeListener(this);
                                MirrorImHelper helper = host.getImHelper();
                                if (helper != null) {
                                    helper.setCurrentDriver(driver);
                                }
                                Runnable popAndResume = () -> popAndResume(oldStack, driver);
                                Anim anim = driver.getEnterAnim();
                                if (anim == null) {
                                    popAndResume.run();
                                } else {
                                    anim.start(driver.view, popAndResume);
                                }
                            }
                        });
                        driverStack.push(driver);
                        driver.onViewCreate(driver.view);
                        driver.container.addView(driver.view);
                    } catch (Exception e) {
                        L.e("MirrorMapDriverManager", e);
                    }
                }
            }
        });
    }

    /**
     * Integer.MAX_VALUE is rejected before anything is scheduled because it is the marker for no
     * result. Otherwise this behaves like add, with the request code stored so that popping the
     * driver hands its result to the driver below, or to the host.
     */
    public void startForResult(MirrorBaseDriver driver, Bundle bundle, int requestCode) {
        if (requestCode == Integer.MAX_VALUE) {
            throw new RuntimeException("not use Integer.MAX_VAULE to requestCode");
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MirrorBaseDriver top = getTop();
                ((MirrorMapDriver) driver).manager = MirrorMapDriverManager.this;
                ((MirrorMapDriver) driver).hostRef = new WeakReference<>(host);
                driver.container = host.getContainer(R.id.fl_map_view);

                Runnable runnable = () -> attachDriver(driver, bundle, requestCode, top);
                if (driver.container.getWidth() > 0 && driver.container.getHeight() > 0) {
                    runnable.run();
                } else {
                    // delay to frameLayout has size
                    L.d("MirrorMapDriverManager", "waitAttach()");
                    driver.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            driver.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            runnable.run();
                        }
                    });
                }
            }

            private void attachDriver(MirrorBaseDriver driver, Bundle bundle, int requestCode, MirrorBaseDriver top) {
                driver.onAttach();
                driver.arguments = bundle;
                driver.requestCode = requestCode;
                driver.view = driver.onCreateView(LayoutInflater.from(host.getContext()), driver.container);
                driver.view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                    private void swapDrivers(MirrorBaseDriver top, MirrorBaseDriver now) {
                        if (top != null) {
                            top.view.setVisibility(View.GONE);
                            top.onPause();
                        }
                        now.onResume();
                    }

                    @Override
                    public void onViewAttachedToWindow(View v) {
                        L.d("MirrorMapDriverManager", driver.getClass().getSimpleName() + " onViewAttachedToWindow() ->> ");
                        driver.view.removeOnAttachStateChangeListener(this);
                        MirrorImHelper helper = host.getImHelper();
                        if (helper != null) {
                            helper.setCurrentDriver(driver);
                        }
                        Runnable swapDrivers = () -> swapDrivers(top, driver);
                        Anim anim = driver.getEnterAnim();
                        if (anim == null) {
                            swapDrivers.run();
                        } else {
                            anim.start(driver.view, swapDrivers);
                        }
                    }
                });
                driverStack.push(driver);
                driver.onViewCreate(driver.view);
                driver.container.addView(driver.view);
            }
        });
    }


    /**
     * Adapter with empty callbacks so the anonymous listeners above override only the attach
     * callback.
     */
    public static class OnAttachStateChangeListener implements View.OnAttachStateChangeListener {

        @Override
        public void onViewAttachedToWindow(View v) {

        }

        @Override
        public void onViewDetachedFromWindow(View v) {

        }
    }

    /**
     * Finishes the removal of a driver: delivers its result and resumes the driver below or the host.
     *
     * @param anim
     * @param driver
     */
    private void onDriverExited(Anim anim, MirrorBaseDriver driver) {
        // Ends the view transition only when an exit animation started one in removeTopDriver.
        if (anim != null) {
            if (driver.container != null) {
                driver.container.endViewTransition(driver.view);
            }
        }
        // The result fields are read before onPause and onDestroy run on the leaving driver.
        int requestCode = driver.requestCode;
        int resultCode = driver.resultCode;
        Bundle bundle = driver.resultData;
        driver.onPause();
        driver.onDestroy();
        MirrorBaseDriver top = getTop();
        // When the stack is now empty, the host receives the result (if one was requested) and is
        // always resumed.
        if (top == null) {
            if (requestCode != Integer.MAX_VALUE) {
                host.onLayerResult(requestCode, resultCode, bundle);
            }
            host.onResume();
        } else {
            MirrorImHelper helper = host.getImHelper();
            if (helper != null) {
                helper.setCurrentDriver(top);
            }
            boolean resume = true;
            // A top that consumes the result skips its onResume; e.g. requestCode 5 with
            // top.onLayerResult returning true leaves resume false, while requestCode
            // Integer.MAX_VALUE never asks the top at all and always resumes it.
            if (requestCode != Integer.MAX_VALUE && top.onLayerResult(requestCode, resultCode, bundle)) {
                resume = false;
                L.w("MirrorMapDriverManager", "skip " + top.TAG() + " onResume()");
            }
            if (resume) {
                top.onResume();
            }
        }
    }


    /**
     * Runs inline when already on the main thread; otherwise it posts to the handler, and the work
     * is silently dropped once onDestroy has cleared it.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            if (handler != null) {
                handler.post(runnable);
            }
        }
    }

    /**
     * Every stacked driver is notified, bottom to top, including those hidden below the top.
     */
    void dispatchThemeChanged(Theme theme) {
        if (driverStack.size() > 0) {
            for (MirrorBaseDriver driver : driverStack) {
                driver.onThemeChanged(theme);
            }
        }
    }

}
