/*
 * Measures download throughput. At creation and on each start-button press, it times one full
 * download of speed_test_url on a new thread, converts the bytes and elapsed time to megabits per
 * second, and posts the text, or a failure message, back to the UI thread. During a run the
 * progress bar shows and the button is disabled, so runs don't overlap; showResult undoes both.
 */
package vpn.master;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import free.fast.psiphon.unblock.proxy.vpn_master.thunder_vpn.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SpeedTestActivity extends AppCompatActivity {
    ProgressBar progressBar;
    TextView speedText;
    Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        speedText = (TextView) findViewById(R.id.speed);
        startButton = (Button) findViewById(R.id.start);
        startButton.setOnClickListener(v -> runTest());
        runTest();
    }

    /* Downloads the speed-test file off the main thread, then shows the speed on it. */
    void runTest() {
        progressBar.setVisibility(View.VISIBLE);
        startButton.setEnabled(false);
        String url = getString(R.string.speed_test_url);
        new Thread(() -> {
            String result;
            try {
                long start = System.nanoTime();
                long bytes = download(url);
                double seconds = (System.nanoTime() - start) / 1e9;
                // Bits per second divided by a million: 5,000,000 bytes in 2.0 s give 40,000,000
                // bits / 2 = 20,000,000 b/s, which is passed to speed_result as 20.0.
                result = getString(R.string.speed_result, bytes * 8 / seconds / 1e6);
            } catch (IOException e) {
                // Any I/O failure, a refused connection or a broken read alike, gives the failure
                // text instead of a number.
                result = getString(R.string.speed_test_failed);
            }
            // result is assigned in two branches, so it isn't effectively final; this copy lets
            // the lambda capture it.
            String text = result;
            runOnUiThread(() -> showResult(text));
        }).start();
    }

    void showResult(String text) {
        speedText.setText(text);
        progressBar.setVisibility(View.GONE);
        startButton.setEnabled(true);
    }

    /* Reads the whole download and returns how many bytes came. */
    static long download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            long total = 0;
            for (int read; (read = in.read(buffer)) != -1; ) {
                total += read;
            }
            return total;
        }
    }
}
