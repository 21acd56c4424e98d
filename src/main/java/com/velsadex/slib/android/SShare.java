/*
 * Starts the system share chooser, either with plain text or with a PNG snapshot of a view. The
 * image path writes the bitmap to the cache and then hands out a content URI.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares text, or a view drawn into a PNG, through ACTION_SEND.
 */
public class SShare {
    private final Context mContext;

    public SShare(Context context) {
        mContext = context;
    }

    public void share(String title, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // The chooser shows the share targets under the given title.
        mContext.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * The PNG lies in the cache folder share/ and is handed on through the app's FileProvider,
     * whose authority is the package name plus ".slib.share".
     */
    public static void shareViewAsImage(Context context, String title, View view) {
        // The view must already be laid out. A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File(context.getCacheDir(), "share");
        // The file name is fixed, so each share overwrites the previous image.
        File file = new File(dir, "share.png");
        try {
            // The folder is made on first use. If it can't be made, the method goes down the same
            // path as a failed write.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no folder " + dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            // On any write failure the method returns quietly and nothing is shared.
            return;
        } finally {
            // The finally block recycles the bitmap on both the success and the failure path, once
            // the PNG has been written or abandoned.
            bitmap.recycle();
        }
        // The authority must match a FileProvider declared in the app's manifest that covers the
        // cache path share/. Otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".slib.share", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without the read grant, the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
