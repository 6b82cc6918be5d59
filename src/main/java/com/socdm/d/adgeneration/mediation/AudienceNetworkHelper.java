/*
 * Initializes the com.facebook.ads Audience Network SDK entirely through reflection. If
 * AudienceNetworkAds loads and isInitialized returns false, it may turn on the SDK debugger first.
 * It then builds init settings with a dynamic-proxy InitListener and calls initialize on them. If
 * any of those reflective steps fails, it falls back to the static initialize(Context).
 * Separately, when ADGSettings holds a child-directed value, it applies that value through
 * setMixedAudience, or through setIsChildDirected when the newer method is missing.
 */
package com.socdm.d.adgeneration.mediation;

import android.content.Context;

import com.socdm.d.adgeneration.ADGSettings;
import com.socdm.d.adgeneration.utils.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class AudienceNetworkHelper {

    static void initAudienceNetwork(Context context, boolean debug)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Class<?> audienceNetworkAdsClass = null;
        try {
            audienceNetworkAdsClass = Class.forName("com.facebook.ads.AudienceNetworkAds");
        } catch (ClassNotFoundException e) {
            LogUtils.w("Failed to initialize the audience network. If the version is " +
                    "lower than 5.3, please upgrade it.");
        }

        // The child-directed settings below are applied even when initialization is skipped
        if (audienceNetworkAdsClass != null) {
            try {
                Object isInitialized = audienceNetworkAdsClass
                        .getMethod("isInitialized", Context.class)
                        .invoke(null, context);
                // An SDK that is already initialized is left alone, so repeated calls reach only
                // the child-directed block.
                if (!(Boolean) isInitialized) {
                    if (debug) {
                        Class<?> adSettingsClass = Class.forName("com.facebook.ads.AdSettings");
                        adSettingsClass.getMethod("turnOnSDKDebugger", Context.class).invoke(null, context);
                        adSettingsClass.getMethod("setDebugBuild", boolean.class).invoke(null, true);
                    }

                    // InitListener is reachable only by name, so a Proxy backed by
                    // InitListenerHandler implements it at run time.
                    Class<?> initListenerClass = Class.forName("com.facebook.ads.AudienceNetworkAds$InitListener");
                    InvocationHandler handler = new InitListenerHandler();
                    Object initListener = Proxy.newProxyInstance(
                            initListenerClass.getClassLoader(),
                            new Class[]{initListenerClass},
                            handler);
                    Object initSettings = audienceNetworkAdsClass
                            .getMethod("buildInitSettings", Context.class)
                            .invoke(null, context);
                    // The builder's type is known only at run time, so its methods are looked up
                    // through getClass(). withInitListener returns the object on which initialize
                    // is then called.
                    Object settingsWithListener = initSettings
                            .getClass()
                            .getMethod("withInitListener", initListenerClass)
                            .invoke(initSettings, initListener);
                    settingsWithListener
                            .getClass()
                            .getMethod("initialize")
                            .invoke(settingsWithListener);
                }
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException |
                    NoSuchMethodException e) {
                // Any reflective failure in the builder path, including a missing class or method,
                // falls back to the static initialize(Context). A failure there is only printed.
                try {
                    audienceNetworkAdsClass.getMethod("initialize", Context.class).invoke(null, context);
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e2) {
                    e2.printStackTrace();
                }
            }
        }

        // Runs only when a child-directed value has been set. A missing AdSettings class here
        // propagates ClassNotFoundException to the caller.
        if (ADGSettings.isSetChildDirected()) {
            Class<?> adSettingsClass = Class.forName("com.facebook.ads.AdSettings");
            try {
                adSettingsClass
                        .getMethod("setMixedAudience", boolean.class)
                        .invoke(null, ADGSettings.isChildDirectedEnabled());
                Object flag = adSettingsClass
                        .getMethod("isMixedAudience")
                        .invoke(null);
                LogUtils.d("AdSettings.isMixedAudience = " + flag);
            } catch (NoSuchMethodException ex) {
                // When setMixedAudience is absent, the setIsChildDirected and isChildDirected pair
                // is used instead. A NoSuchMethodException from this pair propagates out of the
                // method.
                adSettingsClass
                        .getMethod("setIsChildDirected", boolean.class)
                        .invoke(null, ADGSettings.isChildDirectedEnabled());
                Object flag = adSettingsClass
                        .getMethod("isChildDirected")
                        .invoke(null);
                LogUtils.d("AdSettings.isChildDirected() = " + flag);
            }
        }
    }

    /**
     * Single handler for every InitListener method call. It logs the method name and, for
     * onInitialized, logs the getMessage text of each argument. It returns null in all cases.
     */
    private static class InitListenerHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                String methodName = method.getName();
                LogUtils.d(String.format("%s called.", methodName));

                if (methodName.equals("onInitialized")) {
                    // Each argument is treated as an InitResult. Reflection errors are printed and
                    // swallowed so they do not propagate into the SDK callback.
                    for (Object initResult : args) {
                        Object message =
                                Class.forName("com.facebook.ads.AudienceNetworkAds$InitResult")
                                        .getMethod("getMessage")
                                        .invoke(initResult);
                        LogUtils.d((String) message);
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException |
                    InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
