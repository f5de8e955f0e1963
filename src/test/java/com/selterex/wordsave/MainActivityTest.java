package com.selterex.wordsave;

import static com.selterex.wordsave.AppDriver.click;
import static com.selterex.wordsave.AppDriver.launch;
import static com.selterex.wordsave.AppDriver.pick;
import static com.selterex.wordsave.AppDriver.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LocalDocumentsProvider;

/** Start, pick a recording, pick the model folder, open the website. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startShowsWhatIsPickedAndRestoresTheSavedModelFolder() {
        MainActivity a = launch();
        assertEquals("Status: Recording picked = No | Model folder picked = No", status(a));

        Prefs.setModelTreeUri(a, LocalDocumentsProvider.treeUri("model"));
        assertEquals("Status: Recording picked = No | Model folder picked = Yes", status(launch()));
    }

    @Test
    public void pickedRecordingIsKeptWithPersistedReadPermission() throws Exception {
        LocalDocumentsProvider.serve(tmp.getRoot());
        MainActivity a = launch();
        Uri recording = LocalDocumentsProvider.documentUri("call.m4a");
        Intent picker = pick(a, R.id.btnPickRecording, recording);

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("Status: Recording picked = Yes | Model folder picked = No", status(a));
        UriPermission kept = a.getContentResolver().getPersistedUriPermissions().get(0);
        assertEquals(recording, kept.getUri());
        assertTrue(kept.isReadPermission());
    }

    @Test
    public void pickedModelFolderIsSavedAndSurvivesARestart() throws Exception {
        LocalDocumentsProvider.serve(tmp.getRoot());
        MainActivity a = launch();
        Uri tree = LocalDocumentsProvider.treeUri("");
        Intent picker = pick(a, R.id.btnPickModelFolder, tree);

        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(tree, Prefs.getModelTreeUri(a));
        assertEquals("Status: Recording picked = No | Model folder picked = Yes", status(a));
        assertEquals("Status: Recording picked = No | Model folder picked = Yes", status(launch()));
    }

    @Test
    public void linkOpensTheWebsite() throws Exception {
        MainActivity a = launch();
        click(a, R.id.linkBeeralator);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("https://homepage.example"), open.getData());
    }
}
