/*
 * Saves base64 data handed over from page JavaScript as a file in the public Downloads collection,
 * then asks the system to open it. The JavaScript-callable method posts the work to a Handler,
 * which calls the static save routine with this instance so it can reach the Context. The save
 * routine reads the MIME type and extension from a data URL prefix and falls back to zip. It then
 * writes through MediaStore on Android Q and later, or straight to a File on older versions. Each
 * branch ends by starting an ACTION_VIEW intent for the written file, and write failures surface
 * as a toast.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BlobDownloader {

    public final Context context;
    public BlobDownloader(Context context) {this.context = context;}
    @JavascriptInterface
    public void getBase64FromBlobData(final String base64Data) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {BlobDownloader.saveBlob(BlobDownloader.this, base64Data);} catch (IOException e) {e.printStackTrace();
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();}}});}

    public static void saveBlob(BlobDownloader instance, String base64Data) throws IOException {
        // The name stem is the current time down to milliseconds, used for both the MediaStore
        // display name and the File path.
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        String extension = ".zip";
        String mimeType = "application/zip";
        File file;
        // A data URL such as "data:image/png;base64,AAA" yields MIME type "image/png" (taken from
        // index 5 up to the first semicolon), extension ".png" and payload "AAA". Any other input
        // is decoded whole and saved as zip.
        if (base64Data.startsWith("data:") && base64Data.contains(";base64,")) {
            mimeType = base64Data.substring(5, base64Data.indexOf(";"));
            // Types not listed keep the ".zip" extension but still carry the parsed MIME type into
            // the MediaStore entry and the intent.
            switch (mimeType) {
                case "text/plain": extension = ".txt";  break;
                case "text/html": extension = ".html"; break;
                case "image/jpeg": extension = ".jpg"; break;
                case "image/png": extension = ".png"; break;
                case "image/gif": extension = ".gif"; break;
                case "application/pdf": extension = ".pdf"; break;
                case "application/vnd.openxmlformats-officedocument.presentationml.presentation": extension = ".pptx"; break;
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": extension = ".docx"; break;
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": extension = ".xlsx"; break;
                case "application/vnd.ms-powerpoint": extension = ".ppt"; break;
                case "application/msword": extension = ".doc"; break;
                case "application/vnd.ms-excel": extension = ".xls"; break;
                case "application/json": extension = ".json"; break;
                case "application/xml": extension = ".xml"; break; }
            base64Data = base64Data.split(";base64,")[1];
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/download_" + fileName + extension);
        } else {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/download_" + fileName + ".zip");
        }
        // On Q and later the file is created through MediaStore under Downloads, so the File built
        // above is not written in this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, "download_" + fileName + extension);
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {uri = instance.context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                }
                try (OutputStream outputStream = instance.context.getContentResolver().openOutputStream(uri)) {
                    outputStream.write(Base64.decode(base64Data, Base64.DEFAULT));
                    outputStream.flush();
                }
                Intent intent = new Intent();
                intent.setType(mimeType);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                // Grants the viewing app read access to the content URI, which it could not open
                // otherwise.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                instance.context.startActivity(intent);
            } catch (IOException e) { e.printStackTrace();
                Toast.makeText(instance.context, e.getMessage(), Toast.LENGTH_SHORT).show();}
        } else {byte[] fileAsBytes = Base64.decode(base64Data, Base64.DEFAULT);
            // Passing false truncates any existing file at that path instead of appending to it.
            try (FileOutputStream os = new FileOutputStream(file, false)) {
                os.write(fileAsBytes);
                os.flush();
            }
            if (file.exists()) {
                String path = file.getPath();
                try {
                    String folderPath = Environment.getExternalStorageDirectory() + path;
                    File startFile = new File(folderPath);
                    if (!startFile.isDirectory()) {
                        startFile.mkdir();
                    }
                    String packageName = instance.context.getPackageName();
                    Intent intent = new Intent();
                    intent.setType(mimeType);
                    intent.setAction(Intent.ACTION_VIEW);
                    // The authority must match a FileProvider declared in the manifest; otherwise
                    // getUriForFile throws, and the catch below shows the message as a toast.
                    Uri targetUri = FileProvider.getUriForFile(instance.context, packageName + ".fileprovider", new File(path));
                    intent.setDataAndType(targetUri, mimeType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    instance.context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(instance.context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();}}}}}
