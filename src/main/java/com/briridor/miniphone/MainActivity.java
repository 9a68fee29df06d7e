/*
 * Hosts the Capacitor web app and registers every native plugin it uses. onCreate does its setup
 * in a fixed order. It first installs the splash screen, creates the badge channels, registers the
 * plugins and adds a WebView listener. It then stores the launch intent and picks the asset path
 * and edge-to-edge mode. All of this happens before super.onCreate builds the bridge. Lifecycle,
 * focus and configuration callbacks are forwarded to static helpers after the base class has
 * handled them.
 */
package com.briridor.miniphone;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ServerPath;
import com.getcapacitor.WebViewListener;
import com.briridor.miniphone.ads.AdsPlugin;
import com.briridor.miniphone.push.HonorPushPlugin;
import com.briridor.miniphone.push.HuaweiPushPlugin;
import com.briridor.miniphone.push.OppoPushPlugin;
import com.briridor.miniphone.push.VivoPushPlugin;
import com.briridor.miniphone.push.XiaomiPushPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onResume() {
        super.onResume();
        // Tells the recovery coordinator the host is in the foreground, after the bridge has
        // handled its own resume.
        StartupRecoveryCoordinator.noteHostResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with noteHostResumed, so the coordinator can track whether the host is visible.
        StartupRecoveryCoordinator.noteHostPaused();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, later getIntent() calls would still return the intent that first launched
        // the activity.
        setIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Feeds window focus into static plugin state that the web side can read.
        AndroidInteractionPresencePlugin.updateWindowFocus(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The bridge can still be null early on, so null is passed rather than dereferencing it.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        NativeDisplayModePlugin.reapplyBackground(this, webView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The androidx splash screen has to be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        AndroidAppBadge.ensureChannels(this);
        // Plugins must be registered before super.onCreate, because the bridge is built there from
        // the registered list.
        registerPlugin(NativeAppInfoPlugin.class);
        registerPlugin(ProcessCpuPlugin.class);
        registerPlugin(AndroidInteractionPresencePlugin.class);
        registerPlugin(OpenExternalUrlPlugin.class);
        registerPlugin(NativeDisplayModePlugin.class);
        registerPlugin(KeepScreenOnPlugin.class);
        registerPlugin(NativeMediaPickerPlugin.class);
        registerPlugin(StartupRecoveryPlugin.class);
        registerPlugin(NativePushLaunchPlugin.class);
        registerPlugin(VivoPushPlugin.class);
        registerPlugin(XiaomiPushPlugin.class);
        registerPlugin(OppoPushPlugin.class);
        registerPlugin(HonorPushPlugin.class);
        registerPlugin(HuaweiPushPlugin.class);
        registerPlugin(NotificationSettingsPlugin.class);
        registerPlugin(AppReviewPlugin.class);
        registerPlugin(NativeAppBadgePlugin.class);
        registerPlugin(NativeTimePickerPlugin.class);
        registerPlugin(NativeSpeechInputPlugin.class);
        registerPlugin(InputCompatPlugin.class);
        registerPlugin(NativeAudioRecorderPlugin.class);
        registerPlugin(RealtimeVoicePlugin.class);
        registerPlugin(NativeGatewayPlugin.class);
        registerPlugin(PushNotificationSoundPlugin.class);
        registerPlugin(AppleAuthPlugin.class);
        registerPlugin(WeChatPayPlugin.class);
        registerPlugin(AlipayPlugin.class);
        registerPlugin(AdsPlugin.class);
        registerPlugin(ShareMediaPlugin.class);
        registerPlugin(MengtaoDeliveryProgressPlugin.class);
        // The listener goes on the builder because the WebView does not exist yet.
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                if (webView instanceof MiniphoneCapacitorWebView) {
                    ((MiniphoneCapacitorWebView) webView).onLegacyImePageStarted();
                }
            }

            @Override
            public void onPageLoaded(WebView webView) {
                if (webView instanceof MiniphoneCapacitorWebView) {
                    ((MiniphoneCapacitorWebView) webView).installLegacyImeFailureProbe();
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                // The native recorder is prepared first, so its paused flag can count as an
                // interrupted recording.
                boolean nativeRecorderPaused = NativeAudioRecorderPlugin.prepareForWebRuntimeRecovery();
                boolean webPreemptedRecording =
                    NativeSpeechInputPlugin.isRecordingActive() || nativeRecorderPaused;
                // The coordinator decides whether a recreate is needed from the crash flag and the
                // recording state.
                boolean recreated = StartupRecoveryCoordinator.noteRenderProcessGone(
                    MainActivity.this,
                    detail.didCrash(),
                    webPreemptedRecording
                );
                if (recreated) {
                    // Recreate is requested only when the coordinator reports that one is needed.
                    AndroidWebContainerSupervisor.requestRecreate(MainActivity.this);
                }
                // Returning true tells the WebView the app handled the loss, so the app process is
                // not killed.
                return true;
            }
        });
        AndroidWebContainerSupervisor.attach(this);
        // The launch intent is stored before the page loads, so plugins can hand its data to the
        // web app later.
        NativePushLaunchStore.capture(getIntent());
        MengtaoDeliveryProgress.capture(getIntent());

        boolean legacyRollbackActive = AndroidLegacyWwwSwitcher.INSTANCE.prepareColdStart(this);
        // A rollback serves the bundled "public-legacy" assets; the path must be set before
        // super.onCreate consumes the builder.
        if (legacyRollbackActive) {
            bridgeBuilder.setServerPath(new ServerPath(ServerPath.PathType.ASSET_PATH, "public-legacy"));
        }
        // Whether content draws behind the system bars depends on the SDK level and on the
        // rollback state.
        boolean edgeToEdgeEnabled = AndroidEdgeToEdge.contentDrawsBehindSystemBars(
            Build.VERSION.SDK_INT,
            legacyRollbackActive
        );
        AndroidEdgeToEdge.setNavigationBarFollowsPage(edgeToEdgeEnabled);
        super.onCreate(savedInstanceState);
        // The window insets change is applied only after super.onCreate has set up the window
        // content.
        if (edgeToEdgeEnabled) {
            AndroidEdgeToEdge.apply(getWindow());
        }
        // The recovery coordinator is attached last, once the bridge exists.
        StartupRecoveryCoordinator.attach(this);
    }
}
