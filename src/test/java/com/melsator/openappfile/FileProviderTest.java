/*
 * Checks the app's FileProvider authority under Robolectric. A file written to the app's files
 * directory gets a content URI, and reading through the ContentResolver gives back its bytes, its
 * display name, its size and its MIME type. A file in the parent of the files directory is
 * refused.
 */
package com.melsator.openappfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {
    private static final String AUTHORITY = "com.melsator.openappfile.fileProvider";

    @Test
    public void sharesAFileOfTheAppAndRefusesOneOutside() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "note.txt");
        byte[] bytes = "hello".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }

        Uri uri = androidx.core.content.FileProvider.getUriForFile(context, AUTHORITY, file);
        // The expected URI is the authority, then the path segment files, then the file name.
        assertEquals("content://" + AUTHORITY + "/files/note.txt", uri.toString());

        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("note.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is read as a long and compared with the 5 bytes of hello in UTF-8.
            assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // FileProvider derives the MIME type from the .txt extension.
        assertEquals("text/plain", resolver.getType(uri));

        File outside = new File(context.getFilesDir().getParentFile(), "outside.txt");
        // getUriForFile throws IllegalArgumentException for a file that lies under no root the
        // authority shares.
        assertThrows(IllegalArgumentException.class,
                () -> androidx.core.content.FileProvider.getUriForFile(context, AUTHORITY, outside));
    }
}
