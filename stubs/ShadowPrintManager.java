/*
 * Stand-in for the print service (Robolectric's PrintManager.print does nothing): a Robolectric
 * shadow that, like the print spooler, calls the adapter's onLayout and, once the layout is
 * finished, onWrite into a file, which it keeps for a reader.
 */
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** The file that the last finished print job was written to. */
    public static File lastPrinted;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes)
            throws IOException {
        CancellationSignal signal = new CancellationSignal();
        boolean[] laidOut = {false};
        adapter.onStart();
        adapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                laidOut[0] = true;
            }
        }, new Bundle());
        if (laidOut[0]) {
            File out = File.createTempFile("print", ".pdf");
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, signal,
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                lastPrinted = out;
                            }
                        });
            }
        }
        adapter.onFinish();
        return null;
    }
}
