/*
 * Runs HTTP requests through one shared OkHttp client on AsyncTask background threads, showing a
 * shared loading dialog before each request and closing it when the request ends. Most methods map
 * an action code to a URL through UrlUtils, add the stored token header when it is non-empty,
 * execute the call synchronously in doInBackground, and wrap the parsed body in a ResultMsg. Back
 * on the main thread, onPostExecute either toasts the error text or hands the result to the
 * caller's NetCompleteCallBack along with the action code. Because the dialog is held in a static
 * field, overlapping requests share one dialog, and the first request to finish closes it for all
 * of them.
 */
package me.sui.arizona.model.net;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import me.sui.arizona.R;
import me.sui.arizona.common.UrlUtils;
import me.sui.arizona.model.bean.result.ResultMsg;
import me.sui.arizona.utils.L;
import me.sui.arizona.utils.MToast;
import me.sui.arizona.utils.PreferencesUtils;
import me.sui.arizona.utils.StringUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils {

	/**
	 * Replaced by showDialog only when it is absent or hidden, so concurrent requests reuse the
	 * visible one instead of each getting their own.
	 */
	private static Dialog dialog;
	/**
	 * One client is reused by every method, so all requests share its connection pool and default
	 * settings.
	 */
	public static OkHttpClient client = new OkHttpClient();
	/**
	 * Content type for the JSON bodies sent by both post overloads.
	 */
	public static final MediaType JSON = MediaType
			.parse("application/json; charset=utf-8");

	/**
	 * 显示加载图标
	 * 
	 * @param context
	 */
	public static void showDialog(Context context) {
		// Any failure while building or showing the dialog is swallowed, so the request still runs
		// without the spinner. This covers a context that cannot host a window, or a background
		// that is not an AnimationDrawable.
		try {
			// This guard keeps a second request from stacking another dialog on top of one that is
			// already showing.
			if (dialog == null || !dialog.isShowing()) {
				dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				View v = LayoutInflater.from(context).inflate(
						R.layout.dialog_animation, null);

				dialog.setContentView(v);
				dialog.show();
				ImageView im = (ImageView) v
						.findViewById(R.id.imageview_animation);

				// 获取图片动画，开始运动动画效果
				AnimationDrawable d = (AnimationDrawable) im.getBackground();
				d.start();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 关闭加载图标
	 * 
	 * @return void
	 */
	public static void closeDialog() {
		// Does nothing when no dialog exists or it was already dismissed, so every finished
		// request can call it unconditionally.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Called on the main thread from onPostExecute only when a request produced no error text.
	 * actionName echoes the request's action code, or is -1 for uploads.
	 */
	public interface NetCompleteCallBack {
		public void onNetCompleted(int actionName, ResultMsg resultMsg);
	}

	/**
	 * 此方法适用于以get请求方式访问服务器
	 * 
	 * @param action
	 *            请求码
	 * @param parameter
	 *            请求参数，可以为null
	 * @param callBack
	 * @param context
	 */
	public static void get(final int action, final Map<String, String> parameter,
						   final NetCompleteCallBack callBack,
						   final Context context) {
		// The caller returns at once and learns the outcome only through a toast or the callback.
		// execute must therefore be called from the main thread, where onPreExecute and
		// onPostExecute run.
		new AsyncTask<Void, Object, ResultMsg>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(context);
			}

			@Override
			protected ResultMsg doInBackground(Void... params) {
				L.e(NetUtils.class, "方式：get");
				String urlPrefix = UrlUtils.getUrlByAction(action);
				// An action with no mapped URL returns null, and onPostExecute turns that null
				// into the server-error toast without calling back.
				if (urlPrefix == null) {
					L.e(NetUtils.class, "action在urlUtils里没有对应的地址");
					return null;
				} else {
					StringBuilder urlBuilder = new StringBuilder(urlPrefix);
					// Each pair is followed by '&', including the last, and values are percent-encoded.
					// For example, {a=1} gives url?a=1&, and {q=a&b} gives url?q=a%26b&.
					if (parameter != null) {
						urlBuilder.append("?");
						// Pairs follow the map's key iteration order. Keys are appended as they
						// are, and only values go through Uri.encode.
						for (String key : parameter.keySet()) {
							String value = parameter.get(key);
							urlBuilder.append(key).append("=").append(Uri.encode(value))
									.append("&");
						}
					}
					L.e(NetUtils.class, "URL：" + urlBuilder.toString());
					ResultMsg resultMsg = new ResultMsg();
					try {
						Request.Builder builder = new Request.Builder();
						// The token is read from preferences with an empty default and is sent
						// only when non-empty, so with no stored token the header is omitted.
						String token = PreferencesUtils.getString(context,
								"token", "");
						if (token.length() > 0) {
							builder.header("token", token);
						}
						Request request = builder.url(urlBuilder.toString())
								.build();
						// execute blocks this background thread until the reply arrives. Any
						// status code, including error codes, falls through to body parsing,
						// because only an IOException is treated as failure.
						Response response = client.newCall(request).execute();
						// string() reads the whole body and closes it, so the response needs no
						// separate close.
						String body = response.body().string();
						L.e(NetUtils.class, "返回结果：" + body);
						// An empty body is reported as a network fault rather than a server fault.
						if (StringUtils.isEmpty(body)) {
							resultMsg.errorMsg = "网络异常";
							return resultMsg;
						} else {
							// Unparseable JSON, such as an HTML error page, is shown as a server
							// error instead of reaching the callback.
							try {
								JSONObject jsonObject = new JSONObject(body);
								resultMsg.jsonObject = jsonObject;
							} catch (JSONException e) {
								e.printStackTrace();
								resultMsg.errorMsg = "服务器出错";
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						resultMsg.errorMsg = "网络异常";
						return resultMsg;
					}
					// Reached after a parse attempt: on success only jsonObject is set, and on
					// failure only errorMsg is set.
					return resultMsg;
				}
			}

			@Override
			protected void onPostExecute(ResultMsg result) {
				super.onPostExecute(result);
				closeDialog();
				// A null result comes only from an unmapped action.
				if (result == null) {
					MToast.show(context, "服务器出错");
					return;
				}
				// Error text takes precedence, so the callback runs only when the body parsed into
				// JSON.
				if (result.errorMsg != null) {
					MToast.show(context, result.errorMsg);
				} else {
					callBack.onNetCompleted(action, result);
				}
			}

		}.execute();
	}

	/**
	 * 此方法适用于以get请求方式访问服务器
	 * 
	 * @param action
	 *            请求码
	 * @param parameter
	 *            请求参数，可以为null
	 * @param callBack
	 * @param context
	 * @param item
	 */
	public static void get(final int action, final Map<String, String> parameter,
						   final NetCompleteCallBack callBack,
						   final Context context, final String item) {
		// Follows the same flow as the map-based get, except that item is added as a path segment
		// before the query string.
		new AsyncTask<Void, Object, ResultMsg>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(context);
			}

			@Override
			protected ResultMsg doInBackground(Void... params) {
				L.e(NetUtils.class, "方式：get");
				String urlPrefix = UrlUtils.getUrlByAction(action);
				if (urlPrefix == null) {
					L.e(NetUtils.class, "action在urlUtils里没有对应的地址");
					return null;
				} else {
					// item is appended without encoding. For example, item 7 with {a=1} turns
					// prefix P into P/7?a=1&, and a null item becomes the text null.
					StringBuilder urlBuilder = new StringBuilder(urlPrefix).append("/").append(item);
					if (parameter != null) {
						urlBuilder.append("?");
						for (String key : parameter.keySet()) {
							String value = parameter.get(key);
							urlBuilder.append(key).append("=").append(Uri.encode(value))
									.append("&");
						}
					}
					L.e(NetUtils.class, "URL：" + urlBuilder.toString());
					ResultMsg resultMsg = new ResultMsg();
					try {
						Request.Builder builder = new Request.Builder();
						String token = PreferencesUtils.getString(context,
								"token", "");
						if (token.length() > 0) {
							builder.header("token", token);
						}
						Request request = builder.url(urlBuilder.toString())
								.build();
						Response response = client.newCall(request).execute();
						String body = response.body().string();
						L.e(NetUtils.class, "返回结果：" + body);
						if (StringUtils.isEmpty(body)) {
							resultMsg.errorMsg = "网络异常";
							return resultMsg;
						} else {
							try {
								JSONObject jsonObject = new JSONObject(body);
								resultMsg.jsonObject = jsonObject;
							} catch (JSONException e) {
								e.printStackTrace();
								resultMsg.errorMsg = "服务器出错";
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						resultMsg.errorMsg = "网络异常";
						return resultMsg;
					}
					return resultMsg;
				}
			}

			@Override
			protected void onPostExecute(ResultMsg result) {
				super.onPostExecute(result);
				closeDialog();
				if (result == null) {
					MToast.show(context, "服务器出错");
					return;
				}
				if (result.errorMsg != null) {
					MToast.show(context, result.errorMsg);
				} else {
					callBack.onNetCompleted(action, result);
				}
			}

		}.execute();
	}

	/**
	 * rest-ful风格get请求，在rest风格中，get请求就剩原本的地址+字符串参数
	 * 
	 * @param action
	 *            请求码
	 * @param parameter
	 *            请求参数，可以为null
	 * @param callBack
	 * @param context
	 */
	public static void getRest(final int action, final String parameter,
			final NetCompleteCallBack callBack, final Context context) {
		// Like get, but the single string parameter becomes a path segment instead of a query
		// string.
		new AsyncTask<Void, Object, ResultMsg>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(context);
			}

			@Override
			protected ResultMsg doInBackground(Void... params) {
				L.e(NetUtils.class, "方式：get");
				String urlPrefix = UrlUtils.getUrlByAction(action);
				if (urlPrefix == null) {
					L.e(NetUtils.class, "action再urlUtils里没有对应的地址");
					return null;
				} else {
					StringBuilder urlBuilder = new StringBuilder(urlPrefix);
					// A null or empty parameter leaves the prefix unchanged. Otherwise the
					// parameter is appended unencoded after a slash, so "5" turns P into P/5.
					if (parameter != null && parameter.length() > 0) {
						urlBuilder.append("/");
						urlBuilder.append(parameter);
					}
					L.e(NetUtils.class, "URL：" + urlBuilder.toString());
					ResultMsg resultMsg = new ResultMsg();
					try {
						Request.Builder builder = new Request.Builder();
						String token = PreferencesUtils.getString(context,
								"token", "");
						if (token.length() > 0) {
							builder.header("token", token);
						}
						Request request = builder.url(urlBuilder.toString())
								.build();
						Response response = client.newCall(request).execute();
						String body = response.body().string();
						L.e(NetUtils.class, "返回结果：" + body);
						if (StringUtils.isEmpty(body)) {
							resultMsg.errorMsg = "网络异常";
							return resultMsg;
						} else {
							try {
								JSONObject jsonObject = new JSONObject(body);
								resultMsg.jsonObject = jsonObject;
							} catch (JSONException e) {
								e.printStackTrace();
								resultMsg.errorMsg = "服务器出错";
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						resultMsg.errorMsg = "网络异常";
						return resultMsg;
					}
					return resultMsg;
				}
			}

			@Override
			protected void onPostExecute(ResultMsg result) {
				super.onPostExecute(result);
				closeDialog();
				if (result == null) {
					MToast.show(context, "服务器出错");
					return;
				}
				if (result.errorMsg != null) {
					MToast.show(context, result.errorMsg);
				} else {
					callBack.onNetCompleted(action, result);
				}
			}

		}.execute();
	}

	/**
	 * 此方法以post请求方式向服务器发送数据
	 * 
	 * @param action
	 *            请求码
	 * @param json
	 *            json形式的数据
	 * @param callBack
	 * @param context
	 */
	public static void post(final int action, final String json,
			final NetCompleteCallBack callBack, final Context context) {
		// The payload is logged on the calling thread, before the task is queued.
		L.e(NetUtils.class, "方式：post");
		L.e(NetUtils.class, "请求数据：" + json);
		new AsyncTask<Void, Object, ResultMsg>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(context);
			}

			@Override
			protected ResultMsg doInBackground(Void... params) {
				ResultMsg resultMsg = new ResultMsg();
				try {
					// Unlike the get variants, this method has no branch for an unmapped action.
					String urlStr = UrlUtils.getUrlByAction(action);
					L.e(NetUtils.class, "请求url：" + urlStr);
					// json is sent verbatim as a UTF-8 JSON body and is not validated here.
					RequestBody body = RequestBody.create(JSON, json);
					Request.Builder builder = new Request.Builder();
					String token = PreferencesUtils.getString(context, "token",
							"");
					if (token.length() > 0) {
						builder.header("token", token);
					}
					Request request = builder.url(urlStr).post(body).build();
					// As in get, a non-2xx status is not checked; the body is still parsed, and
					// only an empty or non-JSON body becomes an error.
					Response response = client.newCall(request).execute();
					String result = response.body().string();
					L.e(NetUtils.class, "返回结果:" + result);
					if (StringUtils.isEmpty(result)) {
						resultMsg.errorMsg = "网络异常";
						return resultMsg;
					} else {
						try {
							JSONObject jsonObject = new JSONObject(result);
							resultMsg.jsonObject = jsonObject;
						} catch (JSONException e) {
							e.printStackTrace();
							resultMsg.errorMsg = "服务器出错";
						}
					}
				} catch (IOException e) {
					resultMsg.errorMsg = "网络异常";
					e.printStackTrace();
				}

				// Every path returns this object and never null, which is why this onPostExecute
				// has no null check.
				return resultMsg;
			}

			@Override
			protected void onPostExecute(ResultMsg result) {
				super.onPostExecute(result);
				closeDialog();
				// The callback runs only when the reply parsed into JSON; an empty body, bad JSON
				// or an IOException each end in a toast instead.
				if (result.errorMsg != null) {
					MToast.show(context, result.errorMsg);
				} else {
					callBack.onNetCompleted(action, result);
				}
			}
		}.execute();

	}

	/**
	 * 此方法以post请求方式向服务器发送数据
	 * 
	 * @param action
	 *            请求码
	 * @param json
	 *            json形式的数据
	 * @param callBack
	 * @param context
	 * @param item
	 */
	public static void post(final int action, final String json,
			final NetCompleteCallBack callBack, final Context context,
			final String item) {
		L.e(NetUtils.class, "方式：post");
		L.e(NetUtils.class, "请求数据：" + json);
		new AsyncTask<Void, Object, ResultMsg>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(context);
			}

			@Override
			protected ResultMsg doInBackground(Void... params) {
				ResultMsg resultMsg = new ResultMsg();
				try {
					// The path is the action URL, a slash and item joined as strings, so P and 12
					// give P/12.
					String urlStr = UrlUtils.getUrlByAction(action) + "/"
							+ item;
					L.e(NetUtils.class, "请求url：" + urlStr);
					RequestBody body = RequestBody.create(JSON, json);
					Request.Builder builder = new Request.Builder();
					String token = PreferencesUtils.getString(context, "token",
							"");
					if (token.length() > 0) {
						builder.header("token", token);
					}
					// Sends the same token header and JSON body as the other post, differing only
					// in the item path segment.
					Request request = builder.url(urlStr).post(body).build();
					Response response = client.newCall(request).execute();
					String result = response.body().string();
					L.e(NetUtils.class, "返回结果:" + result);
					if (StringUtils.isEmpty(result)) {
						resultMsg.errorMsg = "网络异常";
						return resultMsg;
					} else {
						try {
							JSONObject jsonObject = new JSONObject(result);
							resultMsg.jsonObject = jsonObject;
						} catch (JSONException e) {
							e.printStackTrace();
							resultMsg.errorMsg = "服务器出错";
						}
					}
				} catch (IOException e) {
					resultMsg.errorMsg = "网络异常";
					e.printStackTrace();
				}

				return resultMsg;
			}

			@Override
			protected void onPostExecute(ResultMsg result) {
				super.onPostExecute(result);
				closeDialog();
				// As in the other post, either a toast or the callback fires, never both.
				if (result.errorMsg != null) {
					MToast.show(context, result.errorMsg);
				} else {
					callBack.onNetCompleted(action, result);
				}
			}
		}.execute();

	}

	/**
	 * 上传文件，使用put请求
	 * 
	 * @param url
	 * @param filePath
	 * @param callBack
	 * @param context
	 */
	public static void put(final String url, final String filePath,
			final NetCompleteCallBack callBack, final Context context) {
		// The upload target is a full URL passed in by the caller, not an action code looked up in
		// UrlUtils.
		L.e(NetUtils.class, "方式：put--上传文档");
		L.e(NetUtils.class, "请求数据：" + filePath);
		new AsyncTask<Void, Object, ResultMsg>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(context);
			}

			@Override
			protected ResultMsg doInBackground(Void... params) {
				ResultMsg resultMsg = new ResultMsg();
				try {
					L.e(NetUtils.class, "请求url：" + url);
					// A missing file is reported as an error before any network call, so no
					// request is made.
					File file = new File(filePath);
					if (file == null || !file.exists()) {
						resultMsg.errorMsg = "您上传的文件不存在";
						return resultMsg;
					}
					// The file is sent as raw bytes with an explicit octet-stream content type,
					// and unlike the other methods no token header is added.
					RequestBody body = RequestBody.create(
							MediaType.parse("application/octet-stream"), file);
					Request.Builder builder = new Request.Builder();
					builder.header("Content-type", "application/octet-stream");
					Request request = builder.url(url).put(body).build();
					Response response = client.newCall(request).execute();
					// Only status 200 counts as success. The body is not read but closed, so the
					// connection is freed and the callback gets a ResultMsg with both fields null.
					response.close();
					if (response == null || response.code() != 200) {
						resultMsg.errorMsg = "上传失败，请检查您的网络";
						return resultMsg;
					}

				} catch (IOException e) {
					// An IOException from the call leaves errorMsg set here, so the status check
					// below is not reached.
					resultMsg.errorMsg = "网络异常";
					e.printStackTrace();
				}

				return resultMsg;
			}

			@Override
			protected void onPostExecute(ResultMsg result) {
				super.onPostExecute(result);
				closeDialog();
				if (result.errorMsg != null) {
					MToast.show(context, result.errorMsg);
				} else {
					// Uploads are not tied to an action code, so the callback receives -1 in its
					// place.
					callBack.onNetCompleted(-1, result);
				}
			}
		}.execute();

	}

	/**
	 * 此方法以delete请求方式，向服务器发送删除指令
	 * 
	 * @param action
	 *            请求码
	 * @param item
	 *            请求后缀，直接拼接在请求地址之后
	 * @param callBack
	 * @param context
	 */
	public static void httpDelete(final int action, final String item,
			final NetCompleteCallBack callBack, final Context context) {
		// Uses the same token header and JSON parsing as get, but with a DELETE request.
		L.e(NetUtils.class, "方式：delete");
		new AsyncTask<Void, Object, ResultMsg>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(context);
			}

			@Override
			protected ResultMsg doInBackground(Void... params) {
				ResultMsg resultMsg = new ResultMsg();
				try {
					// item is joined directly to the action URL with no separator, so any slash
					// must be part of item; P and /3 give P/3.
					String urlStr = UrlUtils.getUrlByAction(action) + item;
					L.e(NetUtils.class, "请求url：" + urlStr);
					Request.Builder builder = new Request.Builder();
					String token = PreferencesUtils.getString(context, "token",
							"");
					if (token.length() > 0) {
						builder.header("token", token);
					}
					// The argument-free delete() sends a DELETE request with an empty body.
					Request request = builder.url(urlStr).delete().build();
					Response response = client.newCall(request).execute();
					String result = response.body().string();
					L.e(NetUtils.class, "返回结果:" + result);
					// An empty reply, such as one from a server that answers a delete with no
					// content, becomes a network-error toast instead of a callback.
					if (StringUtils.isEmpty(result)) {
						resultMsg.errorMsg = "网络异常";
						return resultMsg;
					} else {
						try {
							JSONObject jsonObject = new JSONObject(result);
							resultMsg.jsonObject = jsonObject;
						} catch (JSONException e) {
							e.printStackTrace();
							resultMsg.errorMsg = "服务器出错";
						}
					}
				} catch (IOException e) {
					resultMsg.errorMsg = "网络异常";
					e.printStackTrace();
				}

				return resultMsg;
			}

			@Override
			protected void onPostExecute(ResultMsg result) {
				super.onPostExecute(result);
				closeDialog();
				// Like post, the result here is never null, so no null check comes first.
				if (result.errorMsg != null) {
					MToast.show(context, result.errorMsg);
				} else {
					callBack.onNetCompleted(action, result);
				}
			}
		}.execute();

	}

}
