/*
 * Hosts the Capacitor web app: it registers the four native plugins before the bridge starts and
 * applies the stored launcher icon on create and on every resume.
 */
package com.priveno.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // يسجَّل قبل super.onCreate لضمان توفّره لمحرّك الويب
    registerPlugin(DynamicIconPlugin.class);
    registerPlugin(WidgetBridgePlugin.class);
    registerPlugin(MirasNotifyPlugin.class); // الإشعارات
    registerPlugin(MirasVaultPlugin.class);  // الخزنة الدائمة
    super.onCreate(savedInstanceState);
    // تدارُك: طبّق الأيقونة المُخزَّنة فور الإقلاع
    DynamicIconPlugin.applyStored(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Applying again on resume retries the stored icon each time the user returns.
    DynamicIconPlugin.applyStored(this);
  }
}
