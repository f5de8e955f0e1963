package com.selterex.wordsave;

import static com.selterex.wordsave.AppDriver.click;
import static com.selterex.wordsave.AppDriver.launch;
import static com.selterex.wordsave.AppDriver.pick;
import static com.selterex.wordsave.AppDriver.setText;
import static com.selterex.wordsave.AppDriver.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.LocalDocumentsProvider;
import stubs.ShadowPrintManager;

/** Save TXT, save PDF and print, with the PDF-writer and print stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SaveAndPrintTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File saveWith(int button, String text) throws Exception {
        LocalDocumentsProvider.serve(tmp.getRoot());
        MainActivity a = launch();
        setText(a, R.id.etTranscript, text);
        Intent picker = pick(a, button, LocalDocumentsProvider.documentUri("saved"));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals(button == R.id.btnSaveTxt ? "Status: Saved TXT." : "Status: Saved PDF.", status(a));
        return new File(tmp.getRoot(), "saved");
    }

    private static String pdfToText(File pdf) throws Exception {
        Process p = new ProcessBuilder("pdftotext", pdf.getPath(), "-").start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        return text;
    }

    @Test
    public void saveTxtWritesTheTextInUtf8() throws Exception {
        String text = "Grüße aus Köln\nzweite Zeile";
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(saveWith(R.id.btnSaveTxt, text).toPath()));
    }

    @Test
    public void savePdfWritesOneLineARowAndStartsANewPageWhenFull() throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 50; i++) lines.add("Line number " + i);

        String text = pdfToText(saveWith(R.id.btnSavePdf, String.join("\n", lines)));

        String[] pages = text.split("\f");
        assertEquals(2, pages.length);
        assertEquals(lines.subList(0, 43), List.of(pages[0].trim().split("\n+")));
        assertEquals(lines.subList(43, 50), List.of(pages[1].trim().split("\n+")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real glyph widths
    public void savePdfWrapsALineWiderThanThePage() throws Exception {
        List<String> words = new ArrayList<>();
        for (int i = 1; i <= 120; i++) words.add("word" + i);

        String text = pdfToText(saveWith(R.id.btnSavePdf, String.join(" ", words)));

        assertEquals(words, List.of(text.trim().split("\\s+")));
    }

    @Test
    public void printHandsTheCachedPdfToThePrintService() throws Exception {
        MainActivity a = launch();
        setText(a, R.id.etTranscript, "To print");

        click(a, R.id.btnPrint);

        File cached = new File(a.getCacheDir(), "WordSave-Transcript.pdf");
        assertArrayEquals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(ShadowPrintManager.lastPrinted.toPath()));
        assertEquals("To print", pdfToText(ShadowPrintManager.lastPrinted).trim());
    }
}
