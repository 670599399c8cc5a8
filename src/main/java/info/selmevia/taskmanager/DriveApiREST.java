/*
 * Wraps Google Drive v2 REST calls: building an authorized Drive client for the account name
 * stored in preferences, listing every file across result pages, fetching one file's metadata by
 * id, and uploading a local file in resumable chunks. The Drive object returned by getDriveService
 * is the one passed to the other calls. getDriveService, getDriveFile and insertFile catch their
 * errors and return null, so callers must check for null. insertFile shows progress by posting
 * upload-state changes to the activity's UI thread, where they drive the given ProgressDialog and
 * the optional wake lock.
 */
package info.selmevia.taskmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveApiREST
{
    /**
     * Follows page tokens until one is null or empty. An IOException on any page is passed on to
     * the caller, so a partial list is never returned as complete.
     */
    public static List<File> retrieveAllFiles(Drive service) throws IOException
    {
        List<File> result = new ArrayList<File>();
        Drive.Files.List request = service.files().list();

        do
        {
            try
            {
                // execute makes a blocking HTTP call, so this method must run off the Android main
                // thread.
                FileList fileList = request.execute();
                List<File> files = fileList.getItems();

                result.addAll(files);
                // On the last page the next token is null, which ends the loop after that page's
                // items have been added.
                request.setPageToken(fileList.getNextPageToken());
            } catch (IOException e)
            {
                Log.d("mydiary", "An error occurred: " + e);
                request.setPageToken(null);
                throw e;
            }
        } while (request.getPageToken() != null
                && request.getPageToken().length() > 0);

        return result;
    }

    public static void backupFileToDrive(String fileFullName)
    {

        // validate
        if (!Util.IsFileExists(fileFullName))
        {
            Log.d("taskmgr", "Backup Failed: File not found!");
            return;
        }
    }

    /**
     * Returns null when the upload fails. The dialog and the wake lock are driven from the
     * upload-state callbacks, and let go on a failure, on the UI thread of the given activity.
     */
    public static File insertFile(final Activity activity, Drive service, String title,
                                  String description, String parentId, final String mimeType, String filename,
                                  final ProgressDialog dialog, final PowerManager.WakeLock wakeLock)
    {
        // File's metadata.
        File body = new File();
        body.setTitle(title);
        body.setDescription(description);
        body.setMimeType(mimeType);

        // Set the parent folder.
        if (parentId != null && parentId.length() > 0)
        {
            body.setParents(Arrays.asList(new ParentReference().setId(parentId)));
        }

        // File's content.
        java.io.File fileContent = new java.io.File(filename);
        // Nothing checks that the local file exists; the content is read from disk only when
        // execute uploads it.
        FileContent mediaContent = new FileContent(mimeType, fileContent);

        try
        {
            Drive.Files.Insert request = service.files().insert(body, mediaContent);
            MediaHttpUploader mediaUploader = request.getMediaHttpUploader();
            // Turning off direct upload selects the resumable protocol, which sends the file in
            // chunks and reports the INITIATION and MEDIA states handled below.
            mediaUploader.setDirectUploadEnabled(false);
            // Uses a buffer size of 256K for transferring media content
            mediaUploader.setChunkSize(256 * 1024);

            mediaUploader.setProgressListener(new MediaHttpUploaderProgressListener()
            {
                // Runs on the uploading thread, so all dialog and wake lock work is posted to the
                // activity's UI thread.
                public void progressChanged(final MediaHttpUploader uploader) throws IOException
                {
                    Log.d("taskmgr", "progess:" + uploader.getProgress());

                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // State and progress are read when the Runnable runs, which can be
                                // after the upload has moved past the state that fired this
                                // callback.
                                switch (uploader.getUploadState())
                                {
                                    case INITIATION_STARTED:
                                        // The wake lock is acquired without a timeout, so it stays
                                        // held until MEDIA_COMPLETE, NOT_STARTED or the failure
                                        // path below releases it.
                                        if (wakeLock != null)
                                            wakeLock.acquire();
                                        dialog.show();

                                        break;
                                    case INITIATION_COMPLETE:

                                        break;
                                    case MEDIA_IN_PROGRESS:

                                        dialog.setIndeterminate(false);
                                        dialog.setMax(100);
                                        Log.d("taskmgr", "progess:" + uploader.getProgress());
                                        // getProgress is a fraction from 0.0 to 1.0, so 0.42
                                        // becomes 42 on the dialog's 0 to 100 scale; getProgress
                                        // can throw IOException, which is caught below.
                                        dialog.setProgress((int) (100.0 * uploader.getProgress()));

                                        break;
                                    case MEDIA_COMPLETE:
                                        // isHeld is checked because releasing a reference-counted
                                        // wake lock that is not held throws a RuntimeException.
                                        if (wakeLock != null && wakeLock.isHeld())
                                            wakeLock.release();
                                        dialog.dismiss();
                                        break;
                                    case NOT_STARTED:
                                        if (wakeLock != null && wakeLock.isHeld())
                                            wakeLock.release();

                                        break;
                                }
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });

            // Blocks until every chunk is sent, then returns the metadata Drive stored for the new
            // file.
            File file = request.execute();

            Log.d("taskmgr", "File created!");

            return file;
        } catch (IOException e)
        {
            e.printStackTrace();
            Log.d("taskmgr", "Cannot upload file!");
            // A failed upload never reaches MEDIA_COMPLETE, so the wake lock and the dialog are let
            // go here, after what the progress callbacks posted.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (wakeLock != null && wakeLock.isHeld())
                        wakeLock.release();
                    dialog.dismiss();
                }
            });
            return null;
        }
    }

    public static File getDriveFile(String resourceId, Drive service)
    {
        try
        {
            // Fetches metadata only, not content; an IOException, such as one caused by an unknown
            // id, yields null.
            return service.files().get(resourceId).execute();
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

    }

    public static Drive getDriveService(Context context)
    {
        try
        {
            PrefsUtil prefsUtil = PrefsUtil.getDefault(context);
            String account = prefsUtil.getAccountName();

            // DRIVE_APPDATA limits the client to the app's hidden application data folder.
            GoogleAccountCredential credential = GoogleAccountCredential
                    .usingOAuth2(
                            context,
                            Arrays.asList(DriveScopes.DRIVE_APPDATA));
            credential.setSelectedAccountName(account);
            // Building the client makes no network call; a token for the account is fetched when a
            // request executes, so auth failures surface there rather than here.
            Drive service = new Drive.Builder(
                    AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                    credential).build();

            return service;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

    }
}
