package com.priveno.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** The web layer's side of the bridge: posts a call as Capacitor's JS does and reads the reply. */
final class Web {
  private static int callbacks = 0;

  private Web() {}

  /** Posts {pluginId, methodName, options} to the bridge and returns the fromNative message. */
  static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
    return reply(activity, post(activity, plugin, method, options));
  }

  /** Posts the call, waits for the plugin method to run and returns its callback id. */
  static String post(MainActivity activity, String plugin, String method, String options) throws Exception {
    Bridge bridge = activity.getBridge();
    MessageHandler handler =
        (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    String id = "cb" + (++callbacks);
    handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
        .put("methodName", method).put("options", new JSONObject(options)).toString());
    CountDownLatch done = new CountDownLatch(1);
    bridge.execute(done::countDown); // queued behind the plugin method
    done.await(10, TimeUnit.SECONDS);
    return id;
  }

  /** The last fromNative message, checked to answer the given callback. */
  static JSONObject reply(MainActivity activity, String callbackId) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    JSONObject r = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    assertEquals(callbackId, r.getString("callbackId"));
    return r;
  }

  /** The resolved data of a call, failing on a rejection. */
  static JSONObject ok(MainActivity activity, String plugin, String method, String options) throws Exception {
    JSONObject r = call(activity, plugin, method, options);
    assertEquals(r.toString(), true, r.getBoolean("success"));
    return r.optJSONObject("data") == null ? new JSONObject() : r.getJSONObject("data");
  }
}
