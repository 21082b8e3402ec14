package es.calranix.tv;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageInfo;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Lo que en un aparato pone el sistema y aquí pone la prueba: el paquete de WebView, un
 * ServiceWorkerController (el WebView de Robolectric no lo trae), una salida de audio que suena a
 * su ritmo, lo que recibe la web y un servidor HTTP en 127.0.0.1.
 */
final class Anfitrion {
    private Anfitrion() {}

    /** Guarda todo el JS que la app manda a cada vista web (el shadow de Robolectric solo el último). */
    @Implements(WebView.class)
    public static class SombraWebView extends ShadowWebView {
        final List<String> js = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            js.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class SombraServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Salida de audio que suena a su ritmo, como la de un aparato: la de Robolectric da por sonado
     * todo lo que recibe, y entonces la reproducción corre sin freno.
     */
    @Implements(AudioTrack.class)
    public static class SombraAudioTrack extends ShadowAudioTrack {
        @RealObject AudioTrack pista;
        private long sonado;
        private long desde = -1;

        private long cabeza() {
            return sonado + (desde < 0 ? 0 : (SystemClock.uptimeMillis() - desde) * pista.getSampleRate() / 1000);
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            return (int) Math.min(super.getPlaybackHeadPosition(), cabeza());
        }

        @Implementation
        @Override
        protected void play() {
            super.play();
            if (desde < 0) desde = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void pause() {
            sonado = Math.min(super.getPlaybackHeadPosition(), cabeza());
            desde = -1;
            reflector(Pausa.class, pista).pause();
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            sonado = 0;
            if (desde >= 0) desde = SystemClock.uptimeMillis();
        }

        @ForType(AudioTrack.class)
        interface Pausa {
            @Direct void pause();
        }
    }

    /** Arranca MainActivity como el lanzador, con el WebView del sistema instalado. */
    static ActivityController<MainActivity> arrancar() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static WebView webView(MainActivity a) {
        return a.getBridge().getWebView();
    }

    static MainActivity.AndroidPlatformBridge puente(MainActivity a) {
        return (MainActivity.AndroidPlatformBridge) shadowOf(webView(a)).getJavascriptInterface("AndroidPlatform");
    }

    /** Todo el JS que ha recibido la web, tras correr lo que esperaba en el hilo principal. */
    static List<String> js(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((SombraWebView) shadowOf(webView(a))).js;
    }

    /** Corre el hilo principal hasta que se cumple la condición (o falla a los 20 s). */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long tope = System.currentTimeMillis() + 20_000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > tope) throw new AssertionError("no llegó a tiempo");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** Servidor HTTP en 127.0.0.1 que sirve las rutas dadas (404 para el resto). */
    static HttpServer servidor(Map<String, byte[]> rutas) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            byte[] cuerpo = rutas.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(cuerpo == null ? 404 : 200, cuerpo == null ? -1 : cuerpo.length);
            if (cuerpo != null) ex.getResponseBody().write(cuerpo);
            ex.close();
        });
        s.start();
        return s;
    }

    static String url(HttpServer s, String ruta) {
        return "http://127.0.0.1:" + s.getAddress().getPort() + ruta;
    }
}
