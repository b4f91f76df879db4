/*
 * Keeps the body as a map from category key to that category's documents, so any number of keys
 * parse without needing a field for each one. LibMenuAdapter looks the lists up by Menu.valueKey.
 */
package me.sui.arizona.model.bean.result;

import java.util.List;
import java.util.Map;

import me.sui.arizona.model.bean.common.Doc;

/**
 * 文库首页各分类文档(2005)的整个回复：{"result":1,"body":{"category1":[Doc...],...}}
 */
public class LibIndexResult {
    private Map<String, List<Doc>> body;

    public Map<String, List<Doc>> getBody() {
        return body;
    }
}
