/*
 * Carries a network reply's parsed JSON or a message for the user.
 */
package me.sui.arizona.model.bean.result;

import org.json.JSONObject;

/**
 * 网络请求回返回后的结果，统一使用此类
 * errorMsg是程序根据网络请求的结果在提示界面的提示信息，如网络异常、服务器出错等等
 *
 */
public class ResultMsg {
	public JSONObject jsonObject;
	public String errorMsg;

}
