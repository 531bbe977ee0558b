/*
 * Wraps one AsyncHttpClient so that callers send GET, POST, PUT or DELETE requests and get the
 * outcome through a CallBack. Each call to request builds a JSON response handler that turns the
 * library's success and failure callbacks into CallBack.callBack or CallBack.onError. The caller's
 * extraData object is passed back unchanged in every outcome, so one CallBack can tell apart
 * several requests that are in flight.
 */
package com.lanvevik.server;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class BaseRequest {
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_FAILED = 0;
    public static final int CODE_NO_NET = -1;
    public static final int CODE_404 = 404;
    public static enum RequestType {Get,Post,Put,Delete}

    /**
     * One client per BaseRequest instance, shared by every request call made through it.
     */
    AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    /**
     * @param url 请求地址
     * @param requestParams 可以传递一个RequestParms对象
     * @param callBack 结果回调
     * */
    public void request(final Context context, final Object extraData, final String url, RequestType requestType, final CallBack callBack, Object... requestParams){
        // Built fresh for each call so that it captures this call's callBack and extraData.
        JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                if (response != null) {
                    // optString returns "" when "status" or "data" is missing, so callers get
                    // empty strings rather than null; the full JSONObject is passed too for other
                    // fields.
                    callBack.callBack(statusCode, response, response.optString("status"), response.optString("data"), extraData);
                } else {
                    // A success with no JSON body is reported as a failure, with throwable and
                    // body both null, so onError receives "" for both the message and the
                    // response.
                    this.onFailure(statusCode,headers,null,response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callBack.onError(statusCode, (throwable == null) ? "" : throwable.getMessage(), (errorResponse == null) ? "" : errorResponse.toString(), extraData);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callBack.onError(statusCode, (throwable == null) ? "" : throwable.getMessage(), responseString, extraData);
            }
        };
        // GET and DELETE ignore requestParams. POST and PUT use only the first element, which must
        // be a RequestParams or the cast throws ClassCastException; with no element they send no
        // body.
        switch (requestType){
            case Get:
                asyncHttpClient.get(context,url,jsonHttpResponseHandler);
                break;
            case Post:
                if(requestParams!=null&&requestParams.length>0){
                    RequestParams rp = (RequestParams) requestParams[0];
                    asyncHttpClient.post(url,rp,jsonHttpResponseHandler);
                }else{
                    asyncHttpClient.post(url,jsonHttpResponseHandler);
                }
                break;
            case Put:
                if(requestParams!=null&&requestParams.length>0){
                    asyncHttpClient.put(url,(RequestParams) requestParams[0],jsonHttpResponseHandler);
                }else{
                    asyncHttpClient.put(url,jsonHttpResponseHandler);
                }
                break;
            case Delete:
                asyncHttpClient.delete(url,jsonHttpResponseHandler);
                break;
        }
    }


}
