// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer), whose pdfium renderer is native Android code
// that does not run here: a plain text view that names the loaded document instead of drawing its pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;

public class PDFView extends TextView {
    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file.getName());
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri == null ? "" : uri.getLastPathSegment());
    }

    /** The display options are taken and have no effect: nothing is rendered. */
    public class Configurator {
        private final String name;

        Configurator(String name) {
            this.name = name;
        }

        public Configurator password(String password) {
            return this;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            return this;
        }

        public void load() {
            setText(name);
        }
    }
}
