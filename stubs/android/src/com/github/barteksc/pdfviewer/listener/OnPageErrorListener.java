// Stand-in for AndroidPdfViewer's OnPageErrorListener (com.github.barteksc.pdfviewer; its pdfium core is native code).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
