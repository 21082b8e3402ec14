package es.calranix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ActualizadorTest {
    private final Map<String, byte[]> rutas = new HashMap<>();
    private HttpServer servidor;

    @After
    public void parar() {
        if (servidor != null) servidor.stop(0);
    }

    private static byte[] zipCon(String html) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("index.html"));
            z.write(html.getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    private void manifiesto(String json) {
        rutas.put("/m.json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Espera a que acaben los hilos del actualizador y a que su aviso llegue a la web. */
    private static List<String> tras(MainActivity a) throws InterruptedException {
        for (Thread h : Thread.getAllStackTraces().keySet()) if (h.getName().startsWith("actualizador")) h.join(20_000);
        return Anfitrion.js(a);
    }

    @Test
    public void paqueteWebSeBajaSeAplicaYSeConfirma() throws Exception {
        servidor = Anfitrion.servidor(rutas);
        MainActivity a = Anfitrion.arrancar().get();
        MainActivity.AndroidPlatformBridge puente = Anfitrion.puente(a);

        // Sin manifiesto, o sin nada más nuevo que lo instalado (web 0, APK 1.0): ningún aviso.
        puente.buscarActualizacion(Anfitrion.url(servidor, "/no-esta.json"));
        assertTrue(tras(a).isEmpty());
        manifiesto("{\"web\":{\"version\":0,\"url\":\"w.zip\"},\"apk\":{\"version\":\"1.0\",\"url\":\"a.apk\"}}");
        puente.buscarActualizacion(Anfitrion.url(servidor, "/m.json"));
        assertTrue(tras(a).isEmpty());
        assertFalse(puente.hayActualizacionLista());

        rutas.put("/paquetes/w5.zip", zipCon("<h1>5</h1>"));
        manifiesto("{\"web\":{\"version\":5,\"url\":\"paquetes/w5.zip\",\"notas\":\"Novedades\"}}");
        puente.buscarActualizacion(Anfitrion.url(servidor, "/m.json"));
        assertEquals(List.of("window.onActualizacionWeb && window.onActualizacionWeb(5,\"Novedades\");"), tras(a));
        assertTrue(puente.hayActualizacionLista());
        assertTrue(puente.aplicarActualizacion());
        Anfitrion.js(a);
        File web5 = new File(a.getFilesDir(), "web/5");
        assertEquals(web5.getPath(), a.getBridge().getServerBasePath());
        assertTrue(new File(web5, "index.html").isFile());
        assertFalse(puente.hayActualizacionLista());
        puente.arranqueOk();
        assertEquals(web5.getPath(), Anfitrion.arrancar().get().getBridge().getServerBasePath());

        // El 6 se aplica pero su web nunca confirma: el siguiente arranque vuelve al 5.
        rutas.put("/paquetes/w6.zip", zipCon("<h1>6</h1>"));
        manifiesto("{\"web\":{\"version\":6,\"url\":\"paquetes/w6.zip\"}}");
        puente.buscarActualizacion(Anfitrion.url(servidor, "/m.json"));
        tras(a);
        assertTrue(puente.aplicarActualizacion());
        MainActivity otra = Anfitrion.arrancar().get();
        assertEquals(web5.getPath(), otra.getBridge().getServerBasePath());
        assertEquals("1.0 (paquete 5)", Anfitrion.puente(otra).versionApp());
    }

    @Test
    public void apkNuevaPidePermisoSeBajaYVaAlInstalador() throws Exception {
        servidor = Anfitrion.servidor(rutas);
        MainActivity a = Anfitrion.arrancar().get();
        MainActivity.AndroidPlatformBridge puente = Anfitrion.puente(a);

        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(puente.instalarNueva());
        Intent ajustes = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        assertEquals("package:es.calranix.tv", ajustes.getDataString());

        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(puente.instalarNueva());
        assertEquals(List.of("window.onApkListo && window.onApkListo(false,\"No hay ninguna APK nueva que bajar.\");"), tras(a));
        tras(a).clear();

        rutas.put("/apk/nueva.apk", new byte[300_000]);
        manifiesto("{\"apk\":{\"version\":\"1.10\",\"url\":\"apk/nueva.apk\"}}");
        puente.buscarActualizacion(Anfitrion.url(servidor, "/m.json"));
        String apk = Anfitrion.url(servidor, "/apk/nueva.apk");
        assertEquals(List.of("window.onActualizacionApk && window.onActualizacionApk(" + JSONObject.quote(apk) + ",\"1.10\");"), tras(a));
        tras(a).clear();

        assertTrue(puente.instalarNueva());
        List<String> js = tras(a);
        assertTrue(js.contains("window.onProgresoApk && window.onProgresoApk(100);"));
        assertEquals("window.onApkListo && window.onApkListo(true,\"APK bajada: se abre el instalador.\");", js.get(js.size() - 1));
        Intent instalador = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalador.getAction());
        assertEquals("application/vnd.android.package-archive", instalador.getType());
        assertEquals("es.calranix.tv.fileprovider", instalador.getData().getAuthority());
        assertTrue((instalador.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(300_000, new File(a.getCacheDir(), "apk/calranix.apk").length());

        rutas.remove("/apk/nueva.apk");
        js.clear();
        assertTrue(puente.instalarNueva());
        assertTrue(tras(a).get(0).startsWith("window.onApkListo && window.onApkListo(false,\"No se pudo bajar la APK: HTTP 404"));
    }
}
