package kr.or.lanvavia.mobis.portal2;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // 플러그인 등록은 BridgeActivity의 자동 로딩보다 먼저 실행되어야 합니다.
    registerPlugin(UhmNativeNotifyPlugin.class);

    // The bridge starts here, so plugins registered later are not loaded.
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A tapped notification opens its url; load() hands the starting intent here too.
    String targetUrl = intent.getStringExtra("targetUrl");
    if (bridge != null && targetUrl != null) {
      bridge.getWebView().loadUrl(targetUrl);
    }
  }
}
