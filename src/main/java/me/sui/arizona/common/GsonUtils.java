/*
 * Holds one Gson instance with default settings and exposes it directly or through two thin
 * wrappers, one parsing JSON into a given class and one serializing an object back to JSON.
 */
package me.sui.arizona.common;

import com.google.gson.Gson;

/**
 * Json与实体类之间的转换，全程序共用一个Gson实例
 */
public class GsonUtils {

    /**
     * Gson instances keep no per-call state, so this single static instance can be used from any
     * thread.
     */
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    /**
     * json转为实体类；json为null时返回null
     */
    public static <T> T jsonToBean(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    /**
     * 实体类转为json，值为null的字段不输出
     */
    public static String bean2Json(Object bean) {
        return gson.toJson(bean);
    }
}
