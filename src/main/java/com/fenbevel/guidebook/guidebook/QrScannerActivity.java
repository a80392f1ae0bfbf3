/*
 * Locks the screen to portrait and starts a ZXing barcode scan once Wi-Fi or mobile data is found,
 * then checks the scanned URL in onActivityResult. A URL ending in ".pdf" whose guidebook folder
 * already holds files is reported as present; any other valid URL is fetched through
 * FileDownloader on a worker thread while the static LOADER progress dialog shows. The downloaded
 * name is then checked on the UI thread and leads to an error dialog or to an offer to open
 * GuidebookViewerActivity. Dialog text comes from texts by fixed index, so initTextArray's order
 * must match the indices used in onActivityResult.
 */
package com.fenbevel.guidebook.guidebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;

import com.fenbevel.guidebook.guidebook.net.FileDownloader;
import com.fenbevel.guidebook.guidebook.util.Constants;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public class QrScannerActivity extends Activity {

    /**
     * Static, so they can be read without an instance of this activity; all three are set in
     * onActivityResult just before the download thread starts.
     */
    public static ProgressDialog LOADER;
    public static String LOADER_MSG;
    public static String LOADER_PAGE_MSG;

    /**
     * Localized dialog strings read by index: 0/1 missing address, 2/3 invalid document, 4/5
     * document present, 6 loading, 7 result title, 8 downloaded message, 9/10 open now and later
     * buttons, 11/12 connection error, 13 page.
     */
    ArrayList<String> texts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        try {
            // A failure to lock the orientation is only logged, so start-up continues.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initTextArray();
        // The scan starts only when a network is available. Otherwise the dialog shown by
        // checkNetwork finishes the activity.
        if (checkNetwork()) {
            createNewQRCodeIntent();
        }
    }

    /**
     * Adding, removing or reordering entries shifts every index read from texts in
     * onActivityResult.
     */
    private void initTextArray() {
        texts = new ArrayList<>();
        texts.add(getString(R.string.address_dont_exist));
        texts.add(getString(R.string.address_dont_exist_msg));
        texts.add(getString(R.string.invalid_document));
        texts.add(getString(R.string.invalid_document_msg));
        texts.add(getString(R.string.document_exist));
        texts.add(getString(R.string.document_exist_msg));
        texts.add(getString(R.string.loading_data));
        texts.add(getString(R.string.operation_result));
        texts.add(getString(R.string.file_downloaded));
        texts.add(getString(R.string.open_now));
        texts.add(getString(R.string.open_later));
        texts.add(getString(R.string.connection_error));
        texts.add(getString(R.string.failed_connect_server));
        texts.add(getString(R.string.page));


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding the activity runs onCreate again, which repeats the network check and starts
        // a new scan.
        recreate();
    }

    /**
     * Returns true if Wi-Fi is on or mobile data reports enabled.
     * Otherwise it shows a dialog that finishes the activity and returns false.
     */
    private boolean checkNetwork() {
        // Only checks that Wi-Fi is switched on, not that it is connected to a network.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            return true;
        } else {
            final ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final Class conmanClass;
            try {
                // Reads the mobile data setting through a non-public ConnectivityManager method
                // found by reflection on the runtime class; if the method is missing or the call
                // fails, the error is logged and the no-network dialog follows.
                conmanClass = Class.forName(conman.getClass().getName());
                final Method getMobileDataEnabledMethod = conmanClass.getDeclaredMethod("getMobileDataEnabled");
                getMobileDataEnabledMethod.setAccessible(true);

                if ((boolean) getMobileDataEnabledMethod.invoke(conman)) return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            showDialogNetwork(this, getString(R.string.internet_access_null),
                    getString(R.string.internet_access_null_msg), getString(R.string.ok));
        }
        return false;
    }

    /**
     * The positive button opens a market: search URI for the scanner app's package; both buttons
     * finish this activity.
     */
    private AlertDialog showDialog(final Activity act, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    act.startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
        downloadDialog.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                finish();
            }
        });
        return downloadDialog.show();
    }

    /**
     * The positive button opens GuidebookViewerActivity on the folder named by the second-to-last
     * "--" segment of path, so "a--b--c.pdf" opens STORAGE_DIR + "b/". This dialog is only reached
     * after checkIfExistCorrectly succeeded on the same path, which proves that segment exists.
     */
    private void showDialogDownloaded(final Activity act, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo, final String path) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

                ArrayList<String> file = new ArrayList<>(Arrays.asList(path.split("--")));
                String directory = file.get(file.size() - 2) + "/";

                File absoluteFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.STORAGE_DIR + directory);
                Intent intent = new Intent(QrScannerActivity.this, GuidebookViewerActivity.class);

                intent.putExtra("language", getLocale());
                intent.putExtra("absoluteFilePath", absoluteFile.getAbsolutePath());
                startActivity(intent);
                finish();

            }
        });
        downloadDialog.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                finish();
            }
        });
        downloadDialog.show();
    }

    /**
     * The single button finishes the activity, which is how onCreate ends when no network is
     * found.
     */
    private void showDialogNetwork(final Activity act, CharSequence title, CharSequence message, CharSequence buttonOK) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(buttonOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        downloadDialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // IntentIntegrator returns null for a request code that is not its own, and getContents is
        // null when the scan was cancelled; in both cases no dialog is shown and the activity
        // stays open.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            final String contents = result.getContents();
            if (contents != null) {
                String text = intent.getStringExtra("SCAN_RESULT");
                // Takes the last URL path segment and drops its last four characters. Example:
                // ".../0123456789guide.pdf" gives "0123456789guide". A shorter segment gives "".
                ArrayList<String> listArray = new ArrayList<String>(Arrays.asList(text.split("/", -1)));
                String document = listArray.get(listArray.size() - 1);
                StringBuilder sb1 = new StringBuilder(document);
                sb1.delete(Math.max(0, document.length() - 4), document.length());
                document = sb1.toString();
                // Both tests must pass: the whole URL must end in ".pdf", and the trimmed last
                // segment must be at least GUIDEBOOK_HASH_LENGTH characters long.
                String extension = text.substring(Math.max(0, text.length() - 4));
                if (!extension.equals(".pdf") || document.length() < FileDownloader.GUIDEBOOK_HASH_LENGTH) {
                    makeFinishDialog(texts.get(2), texts.get(3));
                } else {
                    // The check above guarantees that the last segment holds at least
                    // GUIDEBOOK_HASH_LENGTH + 4 characters, which checkIfExist needs for its
                    // substring and delete calls.
                    if (checkIfExist(text))
                        makeFinishDialog(texts.get(4), texts.get(5));
                    else {
                        // The loader is built and shown on the UI thread before the worker starts,
                        // so the worker can dismiss it when it finishes.
                        LOADER = new ProgressDialog(this);
                        LOADER_MSG = texts.get(6);
                        LOADER_PAGE_MSG = texts.get(13);
                        LOADER.setMessage(LOADER_MSG);
                        LOADER.show();
                        LOADER.setCanceledOnTouchOutside(false);
                        Thread t = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // downloadFile blocks until the task ends, which is why it runs on
                                // this worker thread and not on the UI thread.
                                final String path = downloadFile(text);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // path is "ConnectException" when the connection failed
                                        // and "" for other failures. An empty path passes this
                                        // test but fails checkIfExistCorrectly, so it leads to the
                                        // missing-address dialog.
                                        if (checkIfConnectCorrectly(path)) {
                                            if (!checkIfExistCorrectly(path)) {
                                                // A file of 2500 bytes or less, or a name with no
                                                // folder segment, counts as a missing address; the
                                                // stored file is deleted below.
                                                makeFinishDialog(texts.get(0), texts.get(1));
                                                File folder = new File(Environment.getExternalStorageDirectory().toString());
                                                ArrayList<String> file = new ArrayList<>(Arrays.asList(path.split("--")));
                                                String directory;
                                                // ".json" names use the last "--" segment as the
                                                // folder. Other names use the second-to-last.
                                                // Example: "a--b--c.json" gives "c/", and
                                                // "a--b--c.pdf" gives "b/". The failed task's
                                                // "" names no file to delete.
                                                if (path.endsWith(".json")) {
                                                    directory = file.get(file.size() - 1) + "/";
                                                } else if (file.size() > 1) {
                                                    directory = file.get(file.size() - 2) + "/";
                                                } else {
                                                    return;
                                                }
                                                File f = new File(folder.getAbsolutePath() + Constants.STORAGE_DIR + directory);
                                                // path is used as a file name inside the resolved
                                                // folder. The result of delete is ignored.
                                                new File(f, path).delete();
                                            } else {
                                                showDialogDownloaded(QrScannerActivity.this, texts.get(7), texts.get(8), texts.get(9), texts.get(10), path);
                                            }
                                        } else {
                                            makeFinishDialog(texts.get(11), texts.get(12));
                                        }
                                    }
                                });
                                // Runs on the worker thread right after the outcome is posted, so
                                // the loader can close before or after the outcome dialog appears.
                                LOADER.dismiss();
                            }
                        });
                        t.start();
                        // Cancelling with back only closes the loader; the download thread keeps
                        // running and its outcome dialog still appears.
                        LOADER.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                LOADER.dismiss();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Only the exact string "ConnectException" counts as a failed connection; every other value,
     * "" included, returns true.
     */
    private boolean checkIfConnectCorrectly(String path) {
        if (path.equals("ConnectException")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Resolves the file as STORAGE_DIR + second-to-last "--" segment + "/" + path, so
     * "a--b--c.pdf" is looked up as "b/a--b--c.pdf". It returns true only when the file is larger
     * than 2500 bytes. A missing file has length 0, and a name with fewer than two segments throws
     * IndexOutOfBoundsException; both return false.
     */
    private boolean checkIfExistCorrectly(String path) {
        File folder = new File(Environment.getExternalStorageDirectory().toString());
        String directory;
        try {
            ArrayList<String> file = new ArrayList<String>(Arrays.asList(path.split("--")));
            if (file.get(file.size() - 2) != null) {
                directory = file.get(file.size() - 2) + "/";
                File f = new File(folder.getAbsolutePath() + Constants.STORAGE_DIR + directory);
                File file2 = new File(f, path);
                long length = file2.length();
                if (length > 2500) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * The single button finishes the activity, so each error or "already present" message ends the
     * screen.
     */
    public void makeFinishDialog(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();

                    }
                }).show();
    }

    /**
     * Strips the GUIDEBOOK_HASH_LENGTH-character prefix and the four-character extension from the
     * last URL segment to get a folder name, so a prefix followed by "guide.pdf" gives "guide". It
     * returns true only when that folder appears in the STORAGE_DIR listing and holds at least one
     * entry.
     */
    private boolean checkIfExist(String text) {

        ArrayList<String> dirs = new ArrayList<String>();
        ArrayList<String> listArray = new ArrayList<String>(Arrays.asList(text.split("/")));
        String document = listArray.get(listArray.size() - 1).substring(FileDownloader.GUIDEBOOK_HASH_LENGTH);
        StringBuilder sb1 = new StringBuilder(document);
        sb1.delete(document.length() - 4, document.length());
        document = sb1.toString() + "/";
        File folder = new File(Environment.getExternalStorageDirectory().toString());
        // listFiles returns null when STORAGE_DIR does not exist or is not a directory; that case
        // counts as not present.
        File[] listOfFiles = new File(folder.getAbsolutePath() + Constants.STORAGE_DIR).listFiles();

        if (listOfFiles == null || listOfFiles.length == 0)
            return false;
        for (File file : listOfFiles) {
            dirs.add(file.getName());
        }
        File[] files = new File(folder.getAbsolutePath() + Constants.STORAGE_DIR + document).listFiles();
        if (files == null || files.length == 0)
            return false;
        else {
            // Compares the folder name, without the slash added above, with the listed entry
            // names.
            return dirs.contains(document.substring(0, document.length() - 1));
        }
    }

    /**
     * Blocks on the AsyncTask's get(), so it must not be called on the UI thread. Returns "", as
     * the task does for a failure, when the wait is interrupted or the task throws.
     */
    private String downloadFile(String url) {
        // Keeps the screen on so the device does not sleep mid-download. The window is changed on
        // the UI thread, as this runs off it.
        runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        FileDownloader task = new FileDownloader(url);
        String result = "";
        try {
            // execute starts the AsyncTask, and get waits on this thread for its result string.
            result = task.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        return result;
    }

    private String getLocale() {
        Configuration conf = getResources().getConfiguration();
        // Gives the language name in the device locale, for example "English", and the viewer
        // receives it as the "language" extra.
        return conf.locale.getDisplayLanguage();
    }

    private void createNewQRCodeIntent() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // The scan result is delivered to onActivityResult.
        integrator.initiateScan();
    }
}
