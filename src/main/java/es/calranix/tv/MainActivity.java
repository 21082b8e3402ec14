package es.calranix.tv;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

/**
 * Entrada principal. Además del puente de Capacitor, monta el puente nativo
 * "AndroidPlatform" y pasa a la vista web las teclas del mando (canal -/+).
 *
 * La interfaz ocupa toda la pantalla y oculta las barras del sistema (modo
 * inmersivo). Un deslizamiento desde el borde las muestra un instante.
 */
public class MainActivity extends BridgeActivity {

    /** Código con el que se pide el player nativo y se recibe cómo volvió. */
    public static final int PETICION_VOD = 9021;

    /** Vuelta del player nativo: se avisa a la web del progreso visto. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PETICION_VOD) {
            long pos = 0, dur = 0;
            String motivo = "", fmt = "";
            if (data != null) {
                // If no Intent comes back, the web still gets onVodCerrado with 0,0,"","".
                pos = data.getLongExtra("posicion", 0);
                dur = data.getLongExtra("duracion", 0);
                // getStringExtra gives null for a missing extra. It is turned into "" so
                // JSONObject.quote always emits a JS string literal.
                motivo = data.getStringExtra("motivo");
                fmt = data.getStringExtra("formato");
                if (motivo == null) motivo = "";
                if (fmt == null) fmt = "";
            }
            // onVodCerrado(posicionMs, duracionMs, motivo, formato)
            final String js = "window.onVodCerrado && window.onVodCerrado("
                    + pos + "," + dur + "," + JSONObject.quote(motivo)
                    + "," + JSONObject.quote(fmt) + ");";
            // evaluateJavascript has to run on the WebView's thread, so it is posted. Errors from
            // a bridge that is not ready yet are swallowed, and the call is simply lost.
            try {
                final android.webkit.WebView wv = getBridge().getWebView();
                if (wv != null) wv.post(() -> {
                    try { wv.evaluateJavascript(js, null); } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        }
    }

    /** Ejecuta código JS en la vista web. */
    void js(final String codigo) {
        // Callers such as update callbacks may run off the UI thread. Posting to the WebView keeps
        // every call on its thread.
        try {
            final android.webkit.WebView wv = getBridge().getWebView();
            if (wv != null) wv.post(() -> {
                try { wv.evaluateJavascript(codigo, null); } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /** Si hay una web nueva bajada: usarla al instante (no hay que reiniciar). */
    boolean estrenarWeb() {
        final String ruta = Actualizador.estrenarPendiente(this);
        if (ruta == null) return false;
        // JavascriptInterface methods run on a background thread, so the base path change is moved
        // to the UI thread. The return value only says that a pending web existed, not that the
        // switch worked.
        runOnUiThread(() -> {
            try { getBridge().setServerBasePath(ruta); } catch (Exception ignored) {}
        });
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Toda tecla pulsada se pasa también a la web.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // This runs before the channel checks, so a channel key sends both onTeclaJava and
            // onCanalSiguiente/onCanalAnterior.
            js("window.onTeclaJava && window.onTeclaJava(" + code + ");");
        }
        // The channel, page and media keys all mean "next channel".
        if (code == KeyEvent.KEYCODE_CHANNEL_UP
                || code == KeyEvent.KEYCODE_PAGE_DOWN || code == KeyEvent.KEYCODE_MEDIA_NEXT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                js("window.onCanalSiguiente && window.onCanalSiguiente();");
            }
            // Both down and up are consumed, so the WebView never gets these keys itself. Only the
            // JS callback reacts.
            return true;
        }
        if (code == KeyEvent.KEYCODE_CHANNEL_DOWN
                || code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                js("window.onCanalAnterior && window.onCanalAnterior();");
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pantalla recortada (notch/hueco): que el contenido ocupe también
        // los bordes cortos.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes are changed in place on the window's own object.
            android.view.WindowManager.LayoutParams wa = getWindow().getAttributes();
            wa.layoutInDisplayCutoutMode =
                    android.view.WindowManager.LayoutParams
                            .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Si el actualizador tiene una web instalada, se usa como base al arrancar.
        try {
            // The saved web path is set before the JS bridge is added and before anything loads,
            // so the first page comes from the installed package.
            String ruta = Actualizador.rutaAlArrancar(this);
            if (ruta != null) getBridge().setServerBasePath(ruta);
        } catch (Exception ignored) {}

        // Fondo oscuro nativo desde el primer pixel.
        try { getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xFF0C0714)); } catch (Exception ignored) {}
        // The TV check is done once here. isTv() keeps returning that value even if the UI mode
        // changes later.
        final boolean tv = isTvDevice();
        // The JS name "AndroidPlatform" is the contract with the web code. Renaming it breaks
        // every window.AndroidPlatform call.
        getBridge().getWebView()
                .addJavascriptInterface(new AndroidPlatformBridge(tv, this), "AndroidPlatform");

        enableImmersiveMode();
        // Any change in system UI visibility, such as bars shown by a swipe, hides them again at
        // once.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                visibility -> enableImmersiveMode());
    }

    @Override
    public void onResume() {
        super.onResume();
        enableImmersiveMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Dialogs or other windows can bring the bars back. They are hidden again when focus
        // returns.
        if (hasFocus) enableImmersiveMode();
    }

    public static class AndroidPlatformBridge {
        private final boolean tv;
        private final Context context;

        AndroidPlatformBridge(boolean tv, Context context) {
            this.tv = tv;
            this.context = context;
        }

        @JavascriptInterface
        public boolean isTv() {
            return tv;
        }

        @JavascriptInterface
        public String getDeviceId() {
            // 1) MAC real del hardware (eth0/wlan0 u otra interfaz física).
            String real = realNetworkMac();
            // A real hardware MAC always wins over the derived one, so the same device reports the
            // same ID whatever the ANDROID_ID is.
            if (real != null) return real;
            // 2) Si no la hay: MAC derivada del ANDROID_ID, o de la huella del
            //    aparato cuando el ANDROID_ID falta o es demasiado corto.
            String androidId = null;
            try { androidId = secureAndroidId(); } catch (Exception e) {}
            // An ANDROID_ID that is null or shorter than 8 characters falls back to the Build
            // fingerprint.
            String raiz = (androidId != null && androidId.length() >= 8)
                    ? androidId : huellaDelAparato();
            String mac = macFromHex(raiz);
            // Una MAC nula o la virtual genérica no sirve como identificador.
            if ("02:00:00:00:00:00".equals(mac) || "00:00:00:00:00:00".equals(mac)) {
                // The fingerprint always starts with '1', so its first byte is 0x1X. The second
                // result can never equal either of the rejected MACs.
                mac = macFromHex(huellaDelAparato());
            }
            return mac;
        }

        /** ANDROID_ID (Settings.Secure). Sin permisos. */
        private String secureAndroidId() {
            return android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
        }

        /** Huella del aparato a partir de los datos de Build (no depende de la app). */
        private String huellaDelAparato() {
            String s = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MODEL
                    + Build.MANUFACTURER + Build.PRODUCT + Build.FINGERPRINT
                    + Build.HARDWARE;
            long h = 1125899906842597L;
            for (int i = 0; i < s.length(); i++) {
                // The hash wraps around on long overflow. That is expected, since only the final
                // bits are used.
                h = h * 31 + s.charAt(i);
            }
            String hex = Long.toHexString(h);
            // Long.toHexString drops leading zeros, so a hash can give fewer than 12 digits. A
            // second hash is appended to fill the rest. A negative h always gives 16 digits.
            if (hex.length() < 12) hex += Long.toHexString(h * 31 + 17);
            // The leading "1" keeps the first byte at 0x10 or higher, so the first octet is never
            // 00 or 02.
            return "1" + hex;
        }

        /** Una MAC física real de la red (sin pedir permisos), o null. */
        private String realNetworkMac() {
            // eth0 is checked before wlan0, so a device with both always reports its Ethernet MAC.
            for (String n : new String[]{"eth0", "wlan0"}) {
                String mac = macDeInterfaz(n);
                if (mac != null) return mac;
            }
            try {
                java.util.Enumeration<java.net.NetworkInterface> nis =
                        java.net.NetworkInterface.getNetworkInterfaces();
                for (java.net.NetworkInterface ni : java.util.Collections.list(nis)) {
                    String name = ni.getName();
                    // Loopback, dummy and rmnet interfaces are skipped. Any other interface is
                    // taken in the order the system lists it.
                    if (name == null || name.startsWith("lo")
                            || name.startsWith("dummy") || name.startsWith("rmnet")) continue;
                    String mac = formatearMac(ni.getHardwareAddress());
                    if (mac != null) return mac;
                }
            } catch (Exception e) {}
            return null;
        }

        private String macDeInterfaz(String nombre) {
            try {
                java.net.NetworkInterface ni = java.net.NetworkInterface.getByName(nombre);
                if (ni == null) return null;
                return formatearMac(ni.getHardwareAddress());
            } catch (Exception e) { return null; }
        }

        private String formatearMac(byte[] b) {
            // Only 6-byte (EUI-48) addresses are accepted. A null or differently sized address
            // gives null.
            if (b == null || b.length != 6) return null;
            int suma = 0;
            // The bytes are ORed together, so the result is zero only when every byte is zero.
            for (byte x : b) suma |= (x & 0xFF);
            if (suma == 0) return null; // 00:00:00:00:00:00
            StringBuilder sb = new StringBuilder(17);
            for (int i = 0; i < 6; i++) {
                if (i > 0) sb.append(':');
                sb.append(String.format(java.util.Locale.US, "%02X", b[i]));
            }
            String mac = sb.toString();
            if ("02:00:00:00:00:00".equals(mac)) return null; // localadmin virtual
            return mac;
        }

        /** Hex → MAC (unicast, localmente administrada). */
        private String macFromHex(String hex) {
            StringBuilder sb = new StringBuilder();
            // Anything that is not a hex digit is dropped. Lowercase digits count once they are
            // uppercased. Only the first 12 digits that remain are used, and a shorter input is
            // padded with '0' on the right, so an all-non-hex input becomes 00:…
            for (int i = 0; i < hex.length(); i++) {
                char c = Character.toUpperCase(hex.charAt(i));
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) sb.append(c);
            }
            while (sb.length() < 12) sb.append('0');
            int[] b = new int[6];
            for (int i = 0; i < 6; i++) {
                b[i] = Integer.parseInt(sb.substring(i * 2, i * 2 + 2), 16);
            }
            // Bit 1 of the first byte is set (locally administered) and bit 0 is cleared
            // (unicast). For example, 0x01 becomes 0x02 and 0x1B becomes 0x1A.
            b[0] = (b[0] | 0x02) & 0xFE; // localmente administrada + unicast
            StringBuilder out = new StringBuilder(17);
            for (int i = 0; i < 6; i++) {
                if (i > 0) out.append(':');
                out.append(String.format(java.util.Locale.US, "%02X", b[i]));
            }
            return out.toString();
        }

        /**
         * VOD en el reproductor nativo, empezando en resumeMs. Al cerrarlo se
         * avisa a la web con onVodCerrado(posicion, duracion, motivo, formato).
         */
        @JavascriptInterface
        public boolean playVod(String url, String title, long resumeMs) {
            return abrirNativo(url, title, resumeMs, false);
        }

        /** Directo: mismo player nativo. */
        @JavascriptInterface
        public boolean playLive(String url, String title) {
            return abrirNativo(url, title, 0, true);
        }

        /** Lanza el PlayerActivity propio. false = no se pudo abrir. */
        private boolean abrirNativo(String url, String title, long resumeMs, boolean live) {
            try {
                // A null or blank URL never opens the player and returns false.
                if (url == null || url.trim().isEmpty()) return false;
                Intent intent = new Intent(this.context, PlayerActivity.class);
                intent.putExtra("url", url);
                // A null title is sent as "" so the player always gets a string extra.
                intent.putExtra("titulo", title == null ? "" : title);
                intent.putExtra("posicion", resumeMs);
                intent.putExtra("directo", live);
                // From MainActivity the player is started for a result, so onActivityResult gets
                // PETICION_VOD. From any other context a new task is needed, and no result comes
                // back.
                if (this.context instanceof Activity) {
                    // La vuelta llega por onActivityResult.
                    ((Activity) this.context).startActivityForResult(intent, PETICION_VOD);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(intent);
                }
                return true;
            } catch (Exception e) { return false; }
        }

        /** Apps instaladas que abren video → JSON [{package,label}]. */
        @JavascriptInterface
        public String getInstalledPlayers() {
            org.json.JSONArray arr = new org.json.JSONArray();
            try {
                Intent probe = new Intent(android.content.Intent.ACTION_VIEW);
                // The URL only serves to match apps that open https video. It is never opened.
                probe.setDataAndType(android.net.Uri.parse("https://example.com/video.mp4"), "video/*");
                android.content.pm.PackageManager pm = this.context.getPackageManager();
                // The list can be empty. On any error the apps gathered so far are returned, as a
                // JSON array.
                for (android.content.pm.ResolveInfo ri : pm.queryIntentActivities(probe, 0)) {
                    org.json.JSONObject o = new org.json.JSONObject();
                    o.put("package", ri.activityInfo.packageName);
                    o.put("label", ri.loadLabel(pm).toString());
                    arr.put(o);
                }
            } catch (Exception e) {}
            return arr.toString();
        }

        /** La web ha arrancado bien: se confirma al actualizador. */
        @JavascriptInterface
        public void arranqueOk() {
            Actualizador.confirmar(this.context);
        }

        /**
         * Busca actualizaciones en la URL dada. Los avisos llegan a la web por
         * onActualizacionWeb(version, notas) y onActualizacionApk(url, version).
         */
        @JavascriptInterface
        public void buscarActualizacion(String manifestUrl) {
            Actualizador.buscar(this.context, manifestUrl,
                    new Actualizador.Aviso() {
                        @Override
                        public void hayWeb(int version, String notas) {
                            MainActivity a = act();
                            if (a == null) return;
                            a.js("window.onActualizacionWeb && window.onActualizacionWeb("
                                    + version + "," + JSONObject.quote(notas == null ? "" : notas) + ");");
                        }
                        @Override
                        public void hayApk(String url, String version) {
                            MainActivity a = act();
                            if (a == null) return;
                            a.js("window.onActualizacionApk && window.onActualizacionApk("
                                    + JSONObject.quote(url == null ? "" : url) + "," + JSONObject.quote(version == null ? "" : version) + ");");
                        }
                    });
        }

        /** ¿Hay una web nueva bajada, lista para aplicar? */
        @JavascriptInterface
        public boolean hayActualizacionLista() {
            // This only checks for a pending package. Applying it is done by aplicarActualizacion.
            return Actualizador.hayPendiente(this.context);
        }

        /** Aplica ya la web nueva sin reiniciar. */
        @JavascriptInterface
        public boolean aplicarActualizacion() {
            // Without a MainActivity, nothing is applied and false is returned.
            MainActivity a = act();
            return a != null && a.estrenarWeb();
        }

        /** Guarda el formato de imagen (ajustar|llenar|estirar). */
        @JavascriptInterface
        public void guardarEncaje(String encaje) {
            if (encaje == null) encaje = "ajustar";
            // Any value other than "llenar" or "estirar", including null, is stored as "ajustar".
            if (!(encaje.equals("llenar") || encaje.equals("estirar"))) encaje = "ajustar";
            try {
                // apply() writes in the background, so the value may not be on disk yet when this
                // returns.
                context.getSharedPreferences("calranix_reproductor", Context.MODE_PRIVATE)
                        .edit().putString("encaje", encaje).apply();
            } catch (Exception e) {}
        }

        /** Versión instalada del APK, con la del paquete web si la hay. */
        @JavascriptInterface
        public String versionApp() {
            String v = "";
            try {
                v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {}
            int paquete = Actualizador.versionActual(context);
            // An example result is "1.4 (paquete 7)". A package version of 0 or less is left out,
            // and a null versionName becomes "".
            return (v == null ? "" : v) + (paquete > 0 ? " (paquete " + paquete + ")" : "");
        }

        /** Baja e instala una APK nueva: pide permiso "orígenes desconocidos" si falta. */
        @JavascriptInterface
        public boolean instalarNueva() {
            // false here means only that the permission screen was opened. The web has to call
            // again once permission is granted.
            if (!Actualizador.puedeInstalar(context)) {
                Actualizador.pedirPermisoInstalar(context);
                return false;
            }
            // true means only that the download started. The result arrives later through
            // onApkListo.
            Actualizador.bajarEInstalar(context, new Actualizador.Progreso() {
                @Override public void vamosPor(int pct) {
                    MainActivity a = act();
                    if (a != null) a.js("window.onProgresoApk && window.onProgresoApk(" + pct + ");");
                }
                @Override public void terminado(boolean ok, String msg) {
                    MainActivity a = act();
                    if (a != null) a.js("window.onApkListo && window.onApkListo(" + ok + "," + org.json.JSONObject.quote(msg == null ? "" : msg) + ");");
                }
            });
            return true;
        }

        /**
         * null when the context is not a MainActivity. In that case every web callback is dropped
         * silently.
         */
        private MainActivity act() { return (this.context instanceof MainActivity) ? (MainActivity) this.context : null; }

        /** Abre la URL en un reproductor externo (el paquete dado, o el que elija el sistema). */
        @JavascriptInterface
        public boolean openExternalPlayer(String url, String playerPkg) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A null or empty package lets the system resolve the handler.
                if (playerPkg != null && !playerPkg.isEmpty()) intent.setPackage(playerPkg);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                // Elegido ya no existe → selector del sistema; si tampoco hay, false.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The chooser is used both when the chosen package is gone and when the first
                    // start fails for any other reason, such as a bad URL.
                    context.startActivity(Intent.createChooser(intent, "Abrir con"));
                    return true;
                } catch (Exception inner) { return false; }
            }
        }

        /** Siempre hay reproductor nativo. */
        @JavascriptInterface
        public boolean tienePlayerNativo() {
            return true;
        }
    }

    /** Modo inmersivo: oculta barras (estado + navegación). */
    private void enableImmersiveMode() {
        View decorView = getWindow().getDecorView();

        // El contenido puede dibujarse debajo de las barras del sistema.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), decorView);
        // Deslizar desde un borde las muestra un instante y vuelven a esconderse.
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());

        // Refuerzo con las banderas antiguas de visibilidad del sistema.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private boolean isTvDevice() {
        UiModeManager uiModeManager =
                (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);

        // Only UI_MODE_TYPE_TELEVISION counts as TV. Any other mode, or no UiModeManager, gives
        // false.
        return uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
