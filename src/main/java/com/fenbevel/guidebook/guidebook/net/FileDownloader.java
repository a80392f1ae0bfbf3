/*
 * Downloads a guidebook in the background: from one URL it fetches a JSON settings file and then a
 * numbered series of page images into a folder under external storage. doInBackground hands the
 * URL to downloadFromUrl, which derives the local file name and calls extractDir. extractDir
 * fetches and parses the JSON, then loops over the pages, fetching each one through downloadFile,
 * and requireInside checks the target paths. The shared nomadeKey field is rewritten at each step
 * and returned as the task result, while onProgressUpdate reports page counts to the scanner
 * activity's loader dialog.
 */
package com.fenbevel.guidebook.guidebook.net;

import android.os.AsyncTask;
import android.os.Environment;

import com.fenbevel.guidebook.guidebook.QrScannerActivity;
import com.fenbevel.guidebook.guidebook.util.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloader extends AsyncTask<Void,String,String> {

    /**
     * Count of leading characters cut from each URL file name before it is used locally, so
     * "abcdefghijtour.json" becomes "tour.json".
     */
    public static final int GUIDEBOOK_HASH_LENGTH = 10;
    private String url;
    // last file name handled; returned as the result, also when a download fails
    private String nomadeKey = "";

    public FileDownloader(String url){
        this.url=url;
    }

	@Override
	protected String doInBackground(Void... params) {
		String result = "";
		try {
			result = downloadFromUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private String downloadFromUrl(String downloadURL) {
        // A .pdf link is rewritten to its .png form so the later .png to .json and .png to --N.png
        // rewrites can apply.
        downloadURL = downloadURL.replaceAll("\\.pdf$",".png");
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(downloadURL.split("/")));
        nomadeKey=list.get(list.size()-1).substring(GUIDEBOOK_HASH_LENGTH);

        File directorRoot = Environment.getExternalStorageDirectory();

        //create the GuideBook storage dir if doesn't exists
        File docsFolder = new File(directorRoot.getAbsolutePath() + Constants.STORAGE_DIR);
        if (!docsFolder.exists()) {
            docsFolder.mkdirs();
        }

		try {

			extractDir(downloadURL, directorRoot);

			return nomadeKey;

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ConnectException e){
            nomadeKey="ConnectException";
            e.printStackTrace();
        }
        catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nomadeKey;
	}

    private void extractDir(String downloadURL, File directorRoot) throws JSONException, IOException {

        String settingsUrl = downloadURL.replaceAll("\\.png$",".json");

        ArrayList<String> list = new ArrayList<String>(Arrays.asList(settingsUrl.split("/")));
        nomadeKey=list.get(list.size()-1).substring(GUIDEBOOK_HASH_LENGTH);

        //generate the subfolder from the json file name without its extension
        String subFolder = nomadeKey.substring(0, nomadeKey.length()-".json".length()) + "/";
        File docsFolder = new File(directorRoot.getAbsolutePath() + Constants.STORAGE_DIR + subFolder);
        // Rejects keys such as "../x.json" whose subfolder would resolve outside the storage
        // directory.
        requireInside(new File(directorRoot.getAbsolutePath() + Constants.STORAGE_DIR), docsFolder);
        if (!docsFolder.exists()) {
            docsFolder.mkdirs();
        }

        //load and parse the json file to get the number of the pages
        File file = new File(docsFolder, nomadeKey);
        downloadFile(settingsUrl, nomadeKey, docsFolder);

        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), "UTF-8"));

        StringBuilder stringBuilder = new StringBuilder();

        String line = null;

        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
        }

        reader.close();

        JSONObject jsonData = new JSONObject(stringBuilder.toString());
        // "Rozmiar" must be a JSON string holding an integer, since a number value fails the cast.
        // With "3", the pages tour--1.png to tour--3.png are fetched and progress shows "1/3" to
        // "3/3". A value of zero or less fetches no pages.
        int pages = Integer.valueOf((String) jsonData.get("Rozmiar"));
        for(int i=1; i<=pages ; i++) {
            String pageUrl = downloadURL.replaceAll("\\.png$","--" + i + ".png");
            publishProgress(String.valueOf(i) +"/"+ String.valueOf(pages));
            ArrayList<String> listA = new ArrayList<String>(Arrays.asList(pageUrl.split("/")));
            nomadeKey=listA.get(listA.size()-1).substring(GUIDEBOOK_HASH_LENGTH);
            downloadFile(pageUrl, nomadeKey, docsFolder);
        }
    }

    private void downloadFile(String downloadURL, String nomadeKey, File docsFolder)throws IOException{
        URL fileUrl = new URL(downloadURL);
        File file = new File(docsFolder, nomadeKey);
        requireInside(docsFolder, file);
        // The whole response is buffered in memory before the file is opened, so a transfer that
        // fails while reading leaves any existing file untouched.
        InputStream inputStream = fileUrl.openConnection().getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] source = new byte[4096];
        int count;
        // Closing the stream also releases the connection.
        try (BufferedInputStream bufferedInput = new BufferedInputStream(inputStream)) {
            while ((count = bufferedInput.read(source, 0, source.length)) != -1) {
                output.write(source, 0, count);
            }
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(output.toByteArray());
            fos.flush();
        }
    }

    private static void requireInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending the separator stops a sibling such as /nomade2 from passing as inside /nomade.
        // Canonical paths have ".." and symlinks resolved before the comparison.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Path outside of " + basePath + ": " + targetPath);
        }
    }

    @Override
    protected void onProgressUpdate(String... text) {
        // Runs on the UI thread, and text[0] is the "i/pages" string published by extractDir.
        QrScannerActivity.LOADER.setMessage(QrScannerActivity.LOADER_MSG + ": [" + text[0] + "]...");
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
