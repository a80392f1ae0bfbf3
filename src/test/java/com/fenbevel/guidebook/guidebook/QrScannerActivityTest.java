/*
 * Tests the scan-and-download screen against a local HTTP server that answers from the files map,
 * with Host standing in for the scanner app. Each test fills files, starts QrScannerActivity,
 * feeds it a scanned text and reads the title of the dialog that ends the flow. Downloads land in
 * the "nomade" folder of external storage. The served names start with "0123456789", and the tests
 * expect the saved folder and files to use only the rest of the name, for example "guide".
 */
package com.fenbevel.guidebook.guidebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QrScannerActivityTest {

    /** The guidebook server's files by path; a missing one answers 404. */
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    private String url;
    private File nomade;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, so a 404 has only headers.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/0123456789guide.pdf";
        nomade = new File(Environment.getExternalStorageDirectory(), "nomade");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Serves a three-page guidebook whose page count is the string "3". lastPageBytes lets a test
     * make the last page smaller than the others' 3000 bytes.
     */
    private void serveGuidebook(int lastPageBytes) {
        files.put("/0123456789guide.json", "{\"Rozmiar\":\"3\"}".getBytes());
        files.put("/0123456789guide--1.png", new byte[3000]);
        files.put("/0123456789guide--2.png", new byte[3000]);
        files.put("/0123456789guide--3.png", new byte[lastPageBytes]);
    }

    /** Starts the activity with the scanner app present, scans text and waits for the dialog. */
    private AlertDialog scan(String text) throws Exception {
        Host.installScanner();
        QrScannerActivity activity = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        Host.scan(activity, text);
        return Host.awaitDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void scanStartsTheScannerAppOrOffersToInstallIt() {
        QrScannerActivity withoutApp = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        // Without a resolve entry no scan request goes out, and the dialog carries the integration
        // library's install title instead.
        assertNull(shadowOf(withoutApp).getNextStartedActivityForResult());
        assertEquals(IntentIntegrator.DEFAULT_TITLE, title(ShadowAlertDialog.getLatestAlertDialog()));

        Host.installScanner();
        QrScannerActivity activity = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Host.SCAN, request.intent.getAction());
        assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode);
    }

    @Test
    public void withoutNetworkTheDialogClosesTheScreen() {
        Context app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Host.installScanner();
        QrScannerActivity activity = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.internet_access_null), title(dialog));
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The dialog's positive button closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invalidCodesAreRefused() throws Exception {
        // All three are refused: a file that is not .pdf, a name with only nine characters before
        // .pdf, and text that is no address.
        assertEquals(string(R.string.invalid_document), title(scan("http://127.0.0.1/0123456789guide.txt")));
        assertEquals(string(R.string.invalid_document), title(scan("http://127.0.0.1/012345678.pdf")));
        assertEquals(string(R.string.invalid_document), title(scan("abc")));
    }

    @Test
    public void aDownloadedGuidebookIsNotFetchedAgain() throws Exception {
        serveGuidebook(3000);
        new File(nomade, "guide").mkdirs();
        // A first page in the folder is what marks the guidebook as already downloaded.
        new File(nomade, "guide/guide--1.png").createNewFile();
        assertEquals(string(R.string.document_exist), title(scan(url)));
        // guide.json would appear here if the description had been fetched.
        assertFalse(new File(nomade, "guide/guide.json").exists());
    }

    @Test
    public void downloadsEveryPageAndOpensTheGuidebook() throws Exception {
        serveGuidebook(3000);
        AlertDialog dialog = scan(url);
        // The progress message shows that the third of three pages was reached.
        assertEquals(string(R.string.loading_data) + ": [3/3]...",
                shadowOf(QrScannerActivity.LOADER).getMessage().toString());
        assertEquals(string(R.string.operation_result), title(dialog));
        for (int i = 1; i <= 3; i++) {
            assertEquals(3000, new File(nomade, "guide/guide--" + i + ".png").length());
        }

        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The viewer's intent is read from the application's queue of started activities.
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GuidebookViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(nomade, "guide").getAbsolutePath(), viewer.getStringExtra("absoluteFilePath"));
    }

    @Test
    public void anUnreachableServerIsAConnectionError() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(string(R.string.connection_error),
                title(scan("http://127.0.0.1:" + closedPort + "/0123456789guide.pdf")));
    }

    @Test
    public void aMissingAddressIsReportedAndTheSmallPageRemoved() throws Exception {
        // Nothing is served yet, so the description request gets a 404.
        assertEquals(string(R.string.address_dont_exist), title(scan(url)));

        // Now everything is served, but the last page is only 2500 bytes. The test expects that
        // page to be taken as missing and deleted, while the full pages stay.
        serveGuidebook(2500);
        assertEquals(string(R.string.address_dont_exist), title(scan(url)));
        assertTrue(new File(nomade, "guide/guide--2.png").exists());
        assertFalse(new File(nomade, "guide/guide--3.png").exists());
    }

    @Test
    public void aPageCountThatIsNotAStringIsAMissingAddress() throws Exception {
        // A number in place of the string "3" also counts as a missing address.
        files.put("/0123456789guide.json", "{\"Rozmiar\":3}".getBytes());
        assertEquals(string(R.string.address_dont_exist), title(scan(url)));
    }

    @Test
    public void aNameThatLeavesTheStorageFolderIsRefused() throws Exception {
        // After the prefix the name is "..", so the folder would be the parent of nomade. The test
        // checks that no description file lands there.
        files.put("/0123456789...json", "{\"Rozmiar\":\"0\"}".getBytes());
        scan(url.replace("guide.pdf", "...pdf"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "...json").exists());
    }
}
