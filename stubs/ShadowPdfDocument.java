/*
 * Stand-in for Android's PDF writer (android.graphics.pdf.PdfDocument), which Robolectric doesn't
 * run ("document is closed!"): a Robolectric shadow that writes a real PDF with Apache PDFBox, one
 * page per started page, holding the text drawn on each page's canvas at its place.
 */
package stubs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final PDDocument pdf = new PDDocument();
    private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private PDPageContentStream content;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws IOException {
        PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
        pdf.addPage(page);
        PDPageContentStream pageContent = new PDPageContentStream(pdf, page);
        content = pageContent;
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                try {
                    pageContent.beginText();
                    pageContent.setFont(font, paint.getTextSize());
                    pageContent.newLineAtOffset(x, info.getPageHeight() - y);
                    pageContent.showText(text);
                    pageContent.endText();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        content.close();
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        pdf.save(out);
    }

    @Implementation
    protected void close() throws IOException {
        pdf.close();
    }
}
