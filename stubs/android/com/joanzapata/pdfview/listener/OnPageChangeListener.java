/*
 * Stand-in for the PDF viewer library's page listener (com.joanzapata.pdfview), which is not served
 * here. Same name and signature as DocDetailsActivity uses it.
 */
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {
    /**
     * @param page      the page now shown, counted from 1
     * @param pageCount number of pages
     */
    void onPageChanged(int page, int pageCount);
}
