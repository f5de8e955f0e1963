/*
 * Hands an already-built PDF file to the Android print framework unchanged. onLayout describes the
 * output as a document with a fixed file name. onWrite then copies the file's bytes to the
 * destination the framework supplies, in 64 KiB chunks, checking for cancellation between chunks.
 */
package com.selterex.wordsave;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PdfFilePrintAdapter extends PrintDocumentAdapter {

    private final Context context;
    private final File pdfFile;

    public PdfFilePrintAdapter(Context context, File pdfFile) {
        this.context = context;
        this.pdfFile = pdfFile;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {

        // Every path has to end in exactly one layout callback, so a cancelled request returns
        // right after reporting it.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        PrintDocumentInfo info = new PrintDocumentInfo.Builder("WordSave-Transcript.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();

        // Passing true tells the framework the layout changed, so it goes on to request a write.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {

        try (FileInputStream in = new FileInputStream(pdfFile);
             FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {

            byte[] buf = new byte[64 * 1024];
            int n;

            while ((n = in.read(buf)) > 0) {
                // Cancellation is only seen between chunks, so a cancelled write can leave the
                // destination partly filled.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                out.write(buf, 0, n);
            }

            // Reports every page as written whatever the requested ranges were, because the whole
            // file was copied.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

        } catch (Exception e) {
            // Any failure, such as a missing file or an I/O error, is reported with the
            // exception's message, which can be null.
            callback.onWriteFailed(e.getMessage());
        }
    }
}
