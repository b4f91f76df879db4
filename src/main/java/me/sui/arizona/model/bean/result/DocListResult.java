/*
 * Models one page of a document list. body.data holds the Docs of the current page and
 * body.totalCount the overall number of matches. A page count comes from dividing totalCount by
 * the page size and rounding up, so 45 matches at 10 per page give 5 pages.
 */
package me.sui.arizona.model.bean.result;

import java.util.List;

import me.sui.arizona.model.bean.common.Doc;

/**
 * 文档列表(2006)的整个回复：{"result":1,"body":{"totalCount":n,"data":[Doc...]}}
 */
public class DocListResult {
    private Body body;

    public Body getBody() {
        return body;
    }

    public static class Body {
        /** 符合条件的文档总数(不是页数) */
        private int totalCount;
        private List<Doc> data;

        public int getTotalCount() {
            return totalCount;
        }

        public List<Doc> getData() {
            return data;
        }
    }
}
