/*
 * Stand-in for the PDF viewer library's PDFView (com.joanzapata.pdfview), which is not served here.
 * It renders no PDF: it keeps the file it is given, counts the pages from the file's "/Type /Page"
 * objects, and draws the file name and "page n / count" as plain text. A tap on the right or left
 * half turns the page when swiping is enabled. Only the members DocDetailsActivity calls, plus
 * getters for tests.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    /** "/Type /Page" but not "/Type /Pages" */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint();
    private File file;
    private int pageCount;
    private int currentPage;
    private boolean showMinimap;
    private boolean swipeEnabled;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        barPaint.setColor(Color.parseColor("#999999"));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public File getFile() {
        return file;
    }

    public int getPageCount() {
        return pageCount;
    }

    /** counted from 1; 0 before load */
    public int getCurrentPage() {
        return currentPage;
    }

    /** Builder returned by fromFile; load() shows the file. */
    public class Configurator {
        private final File file;
        private int[] pages;
        private int defaultPage = 1;
        private boolean showMinimap;
        private boolean enableSwipe = true;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        /** Shows only these pages (indexes into the file), in this order; null shows them all. */
        public Configurator pages(int... pages) {
            this.pages = pages;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator showMinimap(boolean showMinimap) {
            this.showMinimap = showMinimap;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public void load() {
            PDFView.this.file = file;
            PDFView.this.pageCount = pages != null && pages.length > 0 ? pages.length : countPages(file);
            PDFView.this.showMinimap = showMinimap;
            PDFView.this.swipeEnabled = enableSwipe;
            PDFView.this.onPageChangeListener = onPageChangeListener;
            showPage(Math.max(1, Math.min(defaultPage, pageCount)));
        }
    }

    private static int countPages(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // ISO-8859-1 maps every byte to one char, so binary streams do not break the match
            Matcher matcher = PAGE_OBJECT.matcher(new String(bytes, 0, read, "ISO-8859-1"));
            int count = 0;
            while (matcher.find()) {
                count++;
            }
            return count;
        } catch (IOException e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void showPage(int page) {
        currentPage = page;
        invalidate();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || file == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int page = event.getX() > getWidth() / 2f ? currentPage + 1 : currentPage - 1;
            if (page >= 1 && page <= pageCount) {
                showPage(page);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (file == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawText(file.getName(), cx, cy, textPaint);
        canvas.drawText(currentPage + " / " + pageCount, cx, cy + 2 * textPaint.getTextSize(), textPaint);
        if (showMinimap && pageCount > 0) {
            // a bar on the right edge marking where the current page sits in the document
            float barHeight = (float) getHeight() / pageCount;
            float top = (currentPage - 1) * barHeight;
            canvas.drawRect(getWidth() - 6, top, getWidth(), top + barHeight, barPaint);
        }
    }
}
