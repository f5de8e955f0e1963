package com.selterex.wordsave;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfUtils {

    /**
     * Writes a simple text PDF to the given output stream.
     * Draws one line of text per row and starts a new page when the current one is full. A line
     * wider than the space between the margins is wrapped, at a space where it has one.
     */
    public static void writeSimpleTextPdf(OutputStream out, String text) throws Exception {
        PdfDocument doc = new PdfDocument();

        Paint paint = new Paint();
        paint.setTextSize(12f);

        final int margin = 40;
        final int lineHeight = 18;

        // A4-ish size in points (72 dpi): 595 x 842
        final int pageWidth = 595;
        final int pageHeight = 842;

        float x = margin;
        float y = margin;

        int pageNumber = 1;
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
        PdfDocument.Page page = doc.startPage(pageInfo);
        Canvas canvas = page.getCanvas();

        String safe = text == null ? "" : text;
        // Preserve newlines
        List<String> lines = new ArrayList<>();
        for (String rest : safe.split("\n")) {
            do {
                int n = Math.min(rest.length(), Math.max(1, paint.breakText(rest, true, pageWidth - 2 * margin, null)));
                int space = rest.lastIndexOf(' ', n);
                if (n < rest.length() && space > 0) n = space + 1;
                lines.add(rest.substring(0, n));
                rest = rest.substring(n);
            } while (!rest.isEmpty());
        }

        for (String line : lines) {
            if (y > pageHeight - margin) {
                doc.finishPage(page);
                pageNumber++;
                pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
                page = doc.startPage(pageInfo);
                canvas = page.getCanvas();
                y = margin;
            }
            canvas.drawText(line, x, y, paint);
            y += lineHeight;
        }

        doc.finishPage(page);
        try {
            doc.writeTo(out);
        } finally {
            doc.close();
        }
    }
}
