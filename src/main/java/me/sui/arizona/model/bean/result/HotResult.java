/*
 * Each Hot carries only a name, which HotAdapter shows and also passes on as the search text.
 */
package me.sui.arizona.model.bean.result;

import java.util.List;

/**
 * 文库首页热门标签(2003)的整个回复：{"result":1,"body":[Hot...]}
 */
public class HotResult {
    private List<Hot> body;

    public List<Hot> getBody() {
        return body;
    }

    public static class Hot {
        /** 标签文字，点击后作为"text"搜索文档 */
        private String name;

        public String getName() {
            return name;
        }
    }
}
