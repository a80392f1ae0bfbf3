/*
 * Builds the start screen. On every resume it lists the sub-folders of the storage folder as
 * guidebook names. A click opens the chosen folder in GuidebookViewerActivity through its
 * "absoluteFilePath" extra, and the scan button starts QrScannerActivity. storageDir is the one
 * place the folder path is derived, and both the listing and the click use it, so they resolve the
 * same path.
 */
package com.fenbevel.guidebook.guidebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenbevel.guidebook.guidebook.adapter.PdfArrayAdapter;
import com.fenbevel.guidebook.guidebook.util.Constants;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher: lists the guidebooks already downloaded under STORAGE_DIR and opens one in
 * GuidebookViewerActivity. Scan starts QrScannerActivity.
 */
public class MainActivity extends Activity {

    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        list = findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the folder name stored by onResume, so joining it to storageDir
                // gives back the listed folder.
                File folder = new File(storageDir(), (String) parent.getItemAtPosition(position));
                Intent intent = new Intent(MainActivity.this, GuidebookViewerActivity.class);
                intent.putExtra("absoluteFilePath", folder.getAbsolutePath());
                startActivity(intent);
            }
        });
        findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, QrScannerActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listed again each time, so a guidebook downloaded meanwhile shows up.
        ArrayList<String> names = new ArrayList<>();
        // listFiles is null when the folder does not exist yet, for example before the first
        // download, which leaves the list empty.
        File[] folders = storageDir().listFiles();
        if (folders != null) {
            for (File folder : folders) {
                // Plain files are skipped; only a folder counts as a guidebook.
                if (folder.isDirectory()) names.add(folder.getName());
            }
        }
        list.setAdapter(new PdfArrayAdapter(this, names));
    }

    private File storageDir() {
        // The path is joined as a string, so STORAGE_DIR has to start with a separator. The tests
        // expect the result to be the "nomade" folder of external storage.
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.STORAGE_DIR);
    }
}
