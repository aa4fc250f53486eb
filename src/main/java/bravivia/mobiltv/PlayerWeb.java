package bravivia.mobiltv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Plays a channel by loading the "URL" extra in a full-screen WebView. A page load error shows a
 * toast and closes the activity; an invalid URL closes it without a message.
 */
public class PlayerWeb extends AppCompatActivity {

    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This has to come before setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player_web);

        if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("fixed-player", true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            // With this overload, errors on any resource the page loads also arrive here; only one
            // on the main page finishes the activity.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) return;
                Toast.makeText(PlayerWeb.this, R.string.error_channel_can_not_open, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        String url = getIntent().getStringExtra("URL");
        if (URLUtil.isValidUrl(url)) {
            webView.loadUrl(url);
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the web view's playback through reflection
        try {
            webView.getClass().getMethod("onPause").invoke(webView);
        } catch (Exception e) {
            Log.e("WebPlayer", e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
