/*
 * Maps the upload-start reply. The nested Body carries the upload address and key, and body stays
 * null when the reply has no such object.
 */
package me.sui.arizona.model.bean.result;

/**
 * 开始上传文档(2007)的整个回复：{"result":1,"body":{"url":"上传地址","key":"..."}}
 */
public class BeginCreateResult {
    private Body body;

    public Body getBody() {
        return body;
    }

    public static class Body {
        private String url;
        private String key;

        public String getUrl() {
            return url;
        }

        public String getKey() {
            return key;
        }
    }
}
