/*
 * Static bridge between an activity and EcManager for the car screen link. initActivity runs
 * one-time setup guarded by the static isInit flag, then always passes the launch intent to
 * AccessoryManager and starts a reconnect when needed. disableConnect tears the link down and
 * clears the flag, so the next initActivity repeats the setup. qCodeLink starts a connection from
 * a scanned URL and reports progress with toasts.
 */
package com.pelriria.sqzx;

import android.app.Activity;
import android.widget.Toast;

import com.amap.api.reflect.AMapReflectUtil;

import net.fennora.carman.AccessoryManager;
import net.fennora.carman.common.base.WifiDirectConnectHelper;
import net.fennora.carman.ec.EcManager;

public class JumpProxy {

    public  static void  jumpToEcActivity(Activity activity){

        // Passes the activity's own launch intent, so any data it carried reaches EcManager.
        EcManager.getManager().toEcActivity(activity,activity.getIntent());
    }

    public  static void  disableConnect(Activity activity){

        EcManager.getManager().disconnectEc(); // 断开连接
        EcManager.getManager().onDestroy();
        // Clearing the flag after onDestroy lets the next initActivity call EcManager.init again.
        isInit = false;
    }
    private static boolean isInit = false;

    public  static void initActivity(Activity activity){
        // 初始化隐私政策
        if (!isInit) {
            // The privacy shown and agreed flags reach AMap before EcManager.init runs.
            AMapReflectUtil.updatePrivacyShow(activity.getApplicationContext(),true,true);
            AMapReflectUtil.updatePrivacyAgree(activity.getApplicationContext(),true);
            EcManager.getManager().init(); // 初始化车机投屏服务，该方法只在第一次启动时执行且只执行一次
            WifiDirectConnectHelper.getInstance(activity.getApplicationContext()).onResume();
            isInit = true;
            try{
                // After first-time setup the calling thread pauses 800 ms before the launch intent
                // is handled; an interrupt is only printed.
                Thread.sleep(800L);
            }catch (InterruptedException ex){
                ex.printStackTrace();
            }
        }
        // 处理启动Intent
        AccessoryManager.getInstance().onReceiveIntent(activity, activity.getIntent(), true);

        boolean isPxcConnected =  EcManager.getManager().isPxcConnected();// 判断是否存在有效连接
        // A reconnect starts when EcManager reports status 2 or no valid connection, and its
        // result callback ignores the outcome.
        if (EcManager.getManager().getEcStatus() == 2
                || !isPxcConnected) {      // 如果必须重新连接
            EcManager.getManager().reconnectedEc(result -> {

            },60);
        }
    }

    public static  void  qCodeLink(String url, Activity activity){
        // Toasts use the application context. onError stays silent when a connection already
        // exists, and the listener answers false to the pair dialog query and true to the loading
        // dialog query.
        EcManager.getManager().connectDevice(url, new WifiDirectConnectHelper.OnQrConnectResultListener() {
            @Override
            public void onError(int code, String message) {
                // 已存在有效连接时不提示
                if(!EcManager.getManager().isPxcConnected()){
                    Toast.makeText(activity.getApplicationContext(),String.format("连接异常:%s。",message),Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onStart() {
                Toast.makeText(activity.getApplicationContext(),"开始链接车机投屏，请稍后...",Toast.LENGTH_LONG).show();
            }
            @Override
            public void onFindDevice(String deviceName) {
                Toast.makeText(activity.getApplicationContext(),"已经发现设备，准备链接...",Toast.LENGTH_LONG).show();
            }
            @Override
            public void onConnectSuccess() {
                Toast.makeText(activity.getApplicationContext(),"链接成功！！！",Toast.LENGTH_SHORT).show();
            }
            @Override
            public boolean showPairDialog() {
                return false;
            }
            @Override
            public boolean showLoadingDialog() {
                return true;
            }
        });
    }


}
