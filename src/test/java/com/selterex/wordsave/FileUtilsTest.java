package com.selterex.wordsave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesATreeWithItsSubFolderThenDeletesTheCopy() throws Exception {
        File picked = tmp.newFolder("picked");
        Files.write(new File(picked, "top.txt").toPath(), "top".getBytes());
        File sub = new File(picked, "sub");
        sub.mkdir();
        byte[] big = new byte[20_000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        Files.write(new File(sub, "big.bin").toPath(), big);
        LocalDocumentsProvider.serve(tmp.getRoot());

        Context context = RuntimeEnvironment.getApplication();
        File copy = tmp.newFolder("copy");
        FileUtils.copyDocumentTreeToDir(context, LocalDocumentsProvider.treeUri("picked"), copy);

        assertEquals("top", new String(Files.readAllBytes(new File(copy, "top.txt").toPath())));
        assertArrayEquals(big, Files.readAllBytes(new File(copy, "sub/big.bin").toPath()));
        assertEquals(2, copy.list().length);

        FileUtils.deleteRecursive(copy);
        assertFalse(copy.exists());
    }
}
