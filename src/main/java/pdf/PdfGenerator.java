/*
 * Builds the PDF in memory and writes it to the given file on the calling thread. generate strips
 * style blocks and converts the HTML to plain text, wrapLines splits it into lines of at most 95
 * characters, and buildPdf lays them out 54 to a page with a cross-reference table. The singleton
 * holds one listener, shared by all callers, that receives the file via the main looper.
 */
package pdf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns an HTML document into a PDF file: the HTML's text is laid out line by line on A4 pages in
 * the standard Helvetica font, and the file is handed to the listener on the main thread.
 * The PDF is written directly (no native renderer), so it is produced wherever the app runs.
 */
public class PdfGenerator {

    public interface Listener {
        void showPdf(File file);
    }

    /**
     * Sizes are in PDF points, so a page holds (842 - 2 * 40) / 14 = 54 lines.
     */
    private static final int PAGE_WIDTH = 595, PAGE_HEIGHT = 842, MARGIN = 40, FONT_SIZE = 10, LEADING = 14;
    private static final int CHARS_PER_LINE = 95;
    private static final Charset WIN_ANSI = Charset.forName("windows-1252");

    private static PdfGenerator instance;
    private Listener listener;

    public static synchronized PdfGenerator getInstance() {
        if (instance == null) instance = new PdfGenerator();
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void generate(Context context, String html, File file) throws IOException {
        // Style sheets are not text: Html.fromHtml would print them.
        String text = Html.fromHtml(html.replaceAll("(?is)<style[^>]*>.*?</style>", ""), Html.FROM_HTML_MODE_COMPACT).toString();
        try (OutputStream out = new FileOutputStream(file)) {
            // The file is complete before the listener is notified. An IOException from writing
            // propagates, and then no notification is posted.
            out.write(buildPdf(wrapLines(text)));
        }
        // Copied to a local so that a later setListener call does not change whom this post
        // reaches.
        final Listener l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(() -> l.showPdf(file));
    }

    private static List<String> wrapLines(String text) {
        List<String> lines = new ArrayList<>();
        // Non-breaking spaces become plain spaces so wrapping can break at them. The -1 limit
        // keeps trailing empty strings, so blank lines stay as empty rows.
        for (String line : text.replace('\u00A0', ' ').split("\n", -1)) {
            line = line.trim();
            while (line.length() > CHARS_PER_LINE) {
                // Breaks at the last space at or before index 95. With no usable space the line is
                // cut hard, so a 120-character word becomes 95 plus 25 characters.
                int cut = line.lastIndexOf(' ', CHARS_PER_LINE);
                if (cut <= 0) cut = CHARS_PER_LINE;
                lines.add(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
            lines.add(line);
        }
        return lines;
    }

    private static byte[] buildPdf(List<String> lines) throws IOException {
        int perPage = (PAGE_HEIGHT - 2 * MARGIN) / LEADING;
        // Ceiling division, so 120 lines give (120 + 53) / 54 = 3 pages. wrapLines always returns
        // at least one line, and the max keeps one page regardless.
        int pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        // Objects: 1 catalog, 2 page tree, 3 font, then a page and its content stream per page.
        List<byte[]> objects = new ArrayList<>();
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        StringBuilder kids = new StringBuilder();
        // Page p is object 4 + 2p and its content stream is 5 + 2p, so two pages list 4 0 R 6 0 R.
        for (int p = 0; p < pages; p++) kids.append(4 + 2 * p).append(" 0 R ");
        objects.add(ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>"));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
        for (int p = 0; p < pages; p++) {
            objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * p) + " 0 R >>"));
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // Sets the font and leading and moves to (40, 802). Each ' operator then steps down
            // one leading before drawing, so the first line sits at 788.
            content.write(ascii("BT /F1 " + FONT_SIZE + " Tf " + LEADING + " TL " + MARGIN + " " + (PAGE_HEIGHT - MARGIN) + " Td\n"));
            for (String line : lines.subList(p * perPage, Math.min(lines.size(), (p + 1) * perPage))) {
                content.write('(');
                // Backslashes are escaped first so that the backslashes added for parentheses are
                // not doubled.
                content.write(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").getBytes(WIN_ANSI));
                content.write(ascii(") '\n"));
            }
            content.write(ascii("ET"));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(ascii("<< /Length " + content.size() + " >>\nstream\n"));
            content.writeTo(stream);
            stream.write(ascii("\nendstream"));
            objects.add(stream.toByteArray());
        }

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write(ascii("%PDF-1.4\n"));
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            // Each entry records, as ten zero-padded digits, the byte offset where its object
            // begins, and Locale.ROOT keeps those digits ASCII.
            xref.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", pdf.size()));
            pdf.write(ascii((i + 1) + " 0 obj\n"));
            pdf.write(objects.get(i));
            pdf.write(ascii("\nendobj\n"));
        }
        int xrefOffset = pdf.size();
        pdf.write(ascii(xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefOffset + "\n%%EOF\n"));
        return pdf.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(WIN_ANSI);
    }
}
