/*
 * Gson skips JSON keys that have no matching field, so only body is kept here and the result code
 * is dropped while parsing. The nested static classes mirror the nested JSON objects one level at
 * a time.
 */
package me.sui.arizona.model.bean.result;

import java.util.List;

/**
 * 文库首页轮播图(2002)的整个回复：{"result":1,"body":[Banner...]}
 */
public class BannerResult {
    private List<Banner> body;

    public List<Banner> getBody() {
        return body;
    }

    public static class Banner {
        private String picUrl;
        /** "web"时点击打开extra.url */
        private String type;
        /**
         * Stays null when a banner has no extra object, so check getExtra() before calling
         * getUrl().
         */
        private Extra extra;

        public String getPicUrl() {
            return picUrl;
        }

        public String getType() {
            return type;
        }

        public Extra getExtra() {
            return extra;
        }

        public static class Extra {
            private String url;

            public String getUrl() {
                return url;
            }
        }
    }
}
