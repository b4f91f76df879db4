/*
 * Starts a document upload by posting a begin-create request and reading the reply asynchronously
 * in a callback.
 */
package me.sui.arizona.utils;

import android.content.Context;

import java.io.File;

import me.sui.arizona.common.Api;
import me.sui.arizona.common.GsonUtils;
import me.sui.arizona.model.bean.result.BeginCreateResult;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.model.net.NetUtils;

import org.json.JSONException;

public class UploadUtils {
    /**
     * Returns immediately, and any failure is reported only through a toast on the given context.
     */
    public static void putFile(File file, final Context context){
        //step1 获取上传所需参数
        NetUtils.post(Api.ACTION.BEGIN_CREATE,null,new NetUtils.NetCompleteCallBack(){
            @Override
            public void onNetCompleted(int action, ResultMsg msg) {
                // A null reply, a null JSON body, a result other than 1 or a JSONException all end
                // in the failure toast.
                if(msg!= null && msg.jsonObject!=null){
                    try {
                        // getInt throws JSONException when result is absent or not numeric; that
                        // exception is caught and also leads to the toast.
                        int result = msg.jsonObject.getInt("result");
                        if(result == 1){
                            String json = msg.jsonObject.toString();

                            BeginCreateResult putFileParam = GsonUtils.jsonToBean(json,BeginCreateResult.class);
                            String url = putFileParam.getBody().getUrl();
                            String key = putFileParam.getBody().getKey();
                            // Only a reply whose result is not 1 falls through to the failure toast.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                MToast.show(context,"文档上传失败");
            }
        },context);
    }

    private static void beginCreate() {

    }
}
