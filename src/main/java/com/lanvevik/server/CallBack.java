/*
 * Receives BaseRequest outcomes: callBack with parsed status and data on success, onError
 * otherwise.
 */
package com.lanvevik.server;

import org.json.JSONObject;

/**
 * 网络请求结果回调接口
 */
public interface CallBack {
    void callBack(int status ,JSONObject originalRes,String resStatus, String resData,Object extraData);
    void onError(int status, String errorMessage, String response, Object extraData);
}
