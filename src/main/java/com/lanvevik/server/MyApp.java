/*
 * Application singleton that publishes itself in onCreate, so getInstance and the static domain
 * helpers work only after onCreate has run. onCreate initialises, in order, xUtils, a shared image
 * option set that caches in memory and on disk, the default ImageLoader, JPush, and one location
 * client that startLocation later reuses. isOwnPage builds on getDomain to decide which https page
 * addresses count as the app's own.
 */
package com.lanvevik.server;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.xutils.x;

public class MyApp extends Application {
    private static MyApp instance;
    public static DisplayImageOptions optionsImage;
    public MainActivity mainActivity;
    public AMapLocationClient mLocationClient;

    public static MyApp getInstance() {
        return instance;
    }

    /** host[:port] of the web service, from res/values */
    public static String getDomain() {
        return instance.getString(R.string.domain);
    }

    /** host[:port] of the API (ad, pay), from res/values */
    public static String getApiDomain() {
        return instance.getString(R.string.api_domain);
    }

    /** whether a page address is one of the web service's own pages, which alone may use the bridges */
    public static boolean isOwnPage(String url) {
        return url != null && url.startsWith("https://" + getDomain() + "/");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
        optionsImage = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        JPushInterface.init(this);
        mLocationClient = new AMapLocationClient(this);
    }

    /**
     * Needs onCreate to have created mLocationClient first; the listener is set before starting so
     * the first fix is not missed.
     */
    public void startLocation(AMapLocationListener listener) {
        mLocationClient.setLocationListener(listener);
        mLocationClient.startLocation();
    }
}
