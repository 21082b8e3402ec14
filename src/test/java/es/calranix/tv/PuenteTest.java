package es.calranix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PuenteTest {

    @Test
    public void teclasDelMandoLleganALaWeb() {
        MainActivity a = Anfitrion.arrancar().get();
        Anfitrion.js(a).clear();
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP)));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP)));
        assertEquals(List.of("window.onTeclaJava && window.onTeclaJava(166);",
                "window.onCanalSiguiente && window.onCanalSiguiente();"), Anfitrion.js(a));
        for (int codigo : new int[]{KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS}) {
            Anfitrion.js(a).clear();
            assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo)));
            assertEquals(List.of("window.onTeclaJava && window.onTeclaJava(" + codigo + ");",
                    "window.onCanalAnterior && window.onCanalAnterior();"), Anfitrion.js(a));
        }
        Anfitrion.js(a).clear();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(List.of("window.onTeclaJava && window.onTeclaJava(21);"), Anfitrion.js(a));
    }

    @Test
    public void esTvSoloEnModoTelevision() {
        assertFalse(Anfitrion.puente(Anfitrion.arrancar().get()).isTv());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(Anfitrion.puente(Anfitrion.arrancar().get()).isTv());
    }

    @Test
    public void idDelAparatoEsUnaMacEstable() throws Exception {
        MainActivity.AndroidPlatformBridge puente = Anfitrion.puente(Anfitrion.arrancar().get());
        String id = puente.getDeviceId();
        assertTrue(id, id.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        int primero = Integer.parseInt(id.substring(0, 2), 16);
        assertEquals(0, primero & 1);
        List<String> reales = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] b = ni.getHardwareAddress();
            if (b != null && b.length == 6) reales.add(String.format("%02X:%02X:%02X:%02X:%02X:%02X", b[0], b[1], b[2], b[3], b[4], b[5]));
        }
        if (!reales.contains(id)) assertEquals(2, primero & 2);
        assertEquals(id, puente.getDeviceId());
    }
    @Test
    public void playVodYPlayLiveAbrenElReproductorYSuVueltaLlegaALaWeb() {
        MainActivity a = Anfitrion.arrancar().get();
        MainActivity.AndroidPlatformBridge puente = Anfitrion.puente(a);
        assertFalse(puente.playVod("  ", "Peli", 0));
        assertFalse(puente.playLive(null, "Canal"));
        assertTrue(puente.playVod("http://127.0.0.1/peli.mkv", "Peli", 5000));
        ShadowActivity.IntentForResult vod = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.PETICION_VOD, vod.requestCode);
        assertEquals(PlayerActivity.class.getName(), vod.intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1/peli.mkv", vod.intent.getStringExtra("url"));
        assertEquals("Peli", vod.intent.getStringExtra("titulo"));
        assertEquals(5000L, vod.intent.getLongExtra("posicion", -1));
        assertFalse(vod.intent.getBooleanExtra("directo", true));
        assertTrue(puente.playLive("http://127.0.0.1/canal.ts", null));
        Intent directo = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("", directo.getStringExtra("titulo"));
        assertTrue(directo.getBooleanExtra("directo", false));

        Anfitrion.js(a).clear();
        shadowOf(a).receiveResult(vod.intent, Activity.RESULT_OK, new Intent()
                .putExtra("posicion", 61_000L).putExtra("duracion", 90_000L).putExtra("motivo", "audio").putExtra("formato", "DTS"));
        shadowOf(a).receiveResult(directo, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("window.onVodCerrado && window.onVodCerrado(61000,90000,\"audio\",\"DTS\");",
                "window.onVodCerrado && window.onVodCerrado(0,0,\"\",\"\");"), Anfitrion.js(a));
    }

    private static ComponentName reproductor(PackageManager pm, String paquete, String nombre) throws Exception {
        ComponentName c = new ComponentName(paquete, paquete + ".Ver");
        shadowOf(pm).addActivityIfNotPresent(c).nonLocalizedLabel = nombre;
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        f.addDataScheme("http");
        f.addDataType("video/*");
        shadowOf(pm).addIntentFilterForActivity(c, f);
        return c;
    }

    @Test
    public void reproductoresInstaladosYExternos() throws Exception {
        MainActivity a = Anfitrion.arrancar().get();
        MainActivity.AndroidPlatformBridge puente = Anfitrion.puente(a);
        PackageManager pm = a.getPackageManager();
        assertEquals("[]", puente.getInstalledPlayers());

        reproductor(pm, "org.videolan.vlc", "VLC");
        reproductor(pm, "com.mxtech.videoplayer.ad", "MX Player");
        JSONArray lista = new JSONArray(puente.getInstalledPlayers());
        assertEquals(2, lista.length());
        List<String> vistos = new ArrayList<>();
        for (int i = 0; i < 2; i++) vistos.add(lista.getJSONObject(i).getString("package") + "=" + lista.getJSONObject(i).getString("label"));
        Collections.sort(vistos);
        assertEquals(List.of("com.mxtech.videoplayer.ad=MX Player", "org.videolan.vlc=VLC"), vistos);

        // Un aparato de verdad resuelve los Intent: el que no tiene quien lo abra falla.
        shadowOf(a.getApplication()).checkActivities(true);
        ComponentName selector = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(pm).addActivityIfNotPresent(selector);
        IntentFilter elegir = new IntentFilter(Intent.ACTION_CHOOSER);
        elegir.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(selector, elegir);

        assertTrue(puente.openExternalPlayer("http://127.0.0.1/peli.mkv", "org.videolan.vlc"));
        Intent abierto = shadowOf(a).getNextStartedActivity();
        assertEquals("org.videolan.vlc", abierto.getPackage());
        assertEquals("http://127.0.0.1/peli.mkv", abierto.getDataString());
        assertTrue(puente.openExternalPlayer("http://127.0.0.1/peli.mkv", "com.ya.no.esta"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }

    @Test
    public void guardarEncajeLlegaAlReproductor() {
        MainActivity.AndroidPlatformBridge puente = Anfitrion.puente(Anfitrion.arrancar().get());
        String[] encajes = {"llenar", "estirar", "ajustar", "raro"};
        int[] modos = {AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL,
                AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FIT};
        for (int i = 0; i < encajes.length; i++) {
            puente.guardarEncaje(encajes[i]);
            PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, new Intent()).setup().get();
            assertEquals(encajes[i], modos[i], ((PlayerView) p.findViewById(R.id.player_view)).getResizeMode());
        }
    }

    @Test
    public void versionYReproductorNativo() {
        MainActivity.AndroidPlatformBridge puente = Anfitrion.puente(Anfitrion.arrancar().get());
        assertEquals("1.0", puente.versionApp());
        assertTrue(puente.tienePlayerNativo());
    }
}
