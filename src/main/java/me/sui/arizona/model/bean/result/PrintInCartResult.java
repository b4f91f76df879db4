/*
 * Gson fills only data from the reply, so the totalCount and totalPageCount keys are skipped
 * during parsing. Each PrintInfo mixes string fields (id, bothside, handouts) with int fields
 * (copies, pages).
 */
package me.sui.arizona.model.bean.result;

import java.util.List;

/**
 * 打印队列(1018)回复的body：{"totalCount":n,"totalPageCount":n,"data":[PrintInfo...]}，
 * 分页数由PrintListActivity直接从json读取
 */
public class PrintInCartResult {
    private List<PrintInfo> data;

    public List<PrintInfo> getData() {
        return data;
    }

    /**
     * 一个打印任务
     */
    public static class PrintInfo {
        /** 打印任务id(printTaskId) */
        private String id;
        private String fileName;
        /** "1"双面，"0"单面 */
        private String bothside;
        /** 一页打印的面数，如"X11" */
        private String handouts;
        /**
         * An int, so a missing key parses to 0, not null.
         */
        private int copies;
        private int pages;

        public String getId() {
            return id;
        }

        public String getFileName() {
            return fileName;
        }

        public String getBothside() {
            return bothside;
        }

        public String getHandouts() {
            return handouts;
        }

        public int getCopies() {
            return copies;
        }

        public int getPages() {
            return pages;
        }
    }
}
