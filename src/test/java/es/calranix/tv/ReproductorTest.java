/*
 * Robolectric tests for the player screen. They drive it the way the web bridge does: each test
 * asks the bridge to play a URL, takes the Intent that MainActivity started for a result, and
 * opens PlayerActivity with it. Media is served over local HTTP from the rutas map. Generated
 * silent WAV files and bundled MKV/MP4 resources cover seeking, the bottom bar, remote keys, the
 * track menu, decoder and network errors, and the result Intent. The main looper is advanced by
 * hand, so any timing check depends on how far avanzar has stepped it.
 */
package es.calranix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReproductorTest {
    /**
     * Maps each URL path to the bytes the local server returns for it; it is filled before the
     * server is built from it.
     */
    private final Map<String, byte[]> rutas = new HashMap<>();
    private HttpServer servidor;
    private MainActivity.AndroidPlatformBridge puente;
    private MainActivity main;
    /**
     * Controller of the PlayerActivity opened most recently, kept so the next abrir can tear it
     * down first.
     */
    private ActivityController<PlayerActivity> actual;

    /** WAV PCM de 16 bits, 8 kHz, mono, en silencio. */
    private static byte[] wav(int segundos) {
        // The format is 8000 samples per second at 2 bytes each in one channel, so 16,000 bytes
        // per second; 30 s gives 480,000 data bytes after the 44-byte header.
        int datos = 16_000 * segundos;
        ByteBuffer b = ByteBuffer.allocate(44 + datos).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes (36 + datos). The fmt chunk is 16
        // bytes: PCM (1), 1 channel, 8000 Hz, 16,000 bytes per second, block align 2, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + datos).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16_000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(datos);
        // The data area is left as allocated, all zero bytes, which is silence in 16-bit PCM.
        return b.array();
    }

    @Before
    public void preparar() throws Exception {
        // Cada prueba lee de nuevo los descodificadores del aparato (media3 los guarda entre pruebas).
        MediaCodecUtil.clearDecoderInfoCache();
        // A 30 s clip for seeking and progress checks, and a 2 s clip that ends on its own while a
        // test waits.
        rutas.put("/peli.wav", wav(30));
        rutas.put("/corta.wav", wav(2));
        for (String f : new String[]{"pistas.mkv", "aac.mp4", "h264.mkv"}) {
            // Binary samples come from the test resources under /media/ and are served at the same
            // name under the root path.
            try (InputStream in = getClass().getResourceAsStream("/media/" + f)) {
                rutas.put("/" + f, in.readAllBytes());
            }
        }
        // The server is started only after every route is in the map.
        servidor = Anfitrion.servidor(rutas);
        main = Anfitrion.arrancar().get();
        puente = Anfitrion.puente(main);
    }

    @After
    public void parar() {
        // Stops the server straight away, with no grace delay, so the next test can start a fresh
        // one.
        servidor.stop(0);
    }

    /** El Intent con el que el puente abre el reproductor. */
    private Intent vod(String ruta, long posicion) {
        // playVod must accept the request; the Intent is then read from the activity MainActivity
        // started for a result, as the real bridge would start it.
        assertTrue(puente.playVod(Anfitrion.url(servidor, ruta), "Peli", posicion));
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private Intent directo(String ruta) {
        assertTrue(puente.playLive(Anfitrion.url(servidor, ruta), "Canal"));
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Abre el reproductor y espera a que esté listo para reproducir. */
    private PlayerActivity abrir(Intent intent) throws InterruptedException {
        // Como en el aparato, el reproductor anterior ya se ha cerrado.
        if (actual != null) actual.pause().stop().destroy();
        // setup() runs the activity lifecycle up to resumed. The wait then ends on any of three
        // outcomes, so error tests return instead of hanging.
        actual = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity p = actual.get();
        Anfitrion.esperar(() -> p.isFinishing() || player(p).getPlayerError() != null
                || player(p).getPlaybackState() == Player.STATE_READY);
        return p;
    }

    private static Player player(PlayerActivity p) {
        return ((PlayerView) p.findViewById(R.id.player_view)).getPlayer();
    }

    private static void avanzar(long ms) throws InterruptedException {
        // Steps the main looper in 50 ms slices and sleeps 2 ms of real time between them, so work
        // on other threads can progress. For example, 3100 ms gives 62 slices.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(2);
        }
    }

    /** El último texto visible que contiene {@code parte}, o null. */
    private static TextView texto(View v, String parte) {
        TextView hallado = null;
        // Children are searched depth-first and each later match replaces an earlier one, so the
        // last visible match in tree order wins.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = texto(((ViewGroup) v).getChildAt(i), parte);
            if (t != null) hallado = t;
        }
        // isShown() requires the view and all its ancestors to be visible, so text in a hidden bar
        // is not found.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(parte)) hallado = (TextView) v;
        return hallado;
    }

    private static TextView texto(PlayerActivity p, String parte) {
        return texto(p.findViewById(R.id.player_root), parte);
    }

    private static void tecla(PlayerActivity p, int codigo) {
        // Both key down and key up are sent, as a remote control does.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codigo));
    }

    /** Idioma de la pista elegida de ese tipo, o null si no hay ninguna. */
    private static String elegida(PlayerActivity p, int tipo) {
        for (Tracks.Group g : player(p).getCurrentTracks().getGroups())
            for (int i = 0; g.getType() == tipo && i < g.length; i++) if (g.isTrackSelected(i)) return g.getTrackFormat(i).language;
        return null;
    }

    private static Intent alCerrar(PlayerActivity p) {
        // Back is pressed only if the activity is still open, so a player that already finished on
        // its own keeps the result it set.
        if (!p.isFinishing()) p.onBackPressed();
        return shadowOf(p).getResultIntent();
    }

    @Test
    public void vodEmpiezaEnSuPosicionYDirectoEnVivoConRotulo() throws Exception {
        PlayerActivity p = abrir(vod("/peli.wav", 12_000));
        long pos = player(p).getCurrentPosition();
        // The clip starts at 12,000 ms, and the check allows up to one second of play after that.
        assertTrue(pos + "", pos >= 12_000 && pos < 13_000);
        TextView rotulo = p.findViewById(R.id.player_titulo);
        assertEquals("Peli", rotulo.getText().toString());
        assertTrue(rotulo.isShown());
        avanzar(3_100);
        // After 3.1 s of looper time the title caption must have hidden itself.
        assertFalse(rotulo.isShown());

        // A live stream must ignore a posicion extra and start near zero.
        PlayerActivity d = abrir(directo("/peli.wav").putExtra("posicion", 12_000L));
        assertTrue(player(d).getCurrentPosition() < 1_000);
        assertTrue(((TextView) d.findViewById(R.id.player_titulo)).isShown());
    }

    @Test
    public void barraDeAbajoManejaElReproductorYSeEsconde() throws Exception {
        PlayerActivity p = abrir(vod("/peli.wav", 0));
        avanzar(600);
        TextView pausa = texto(p, "Pausa");
        assertNotNull(pausa);
        // The 30 s clip should show its total length as 0:30.
        assertNotNull(texto(p, "0:30"));
        pausa.performClick();
        assertFalse(player(p).getPlayWhenReady());
        assertEquals("▶  Reproducir", pausa.getText().toString());
        long antes = player(p).getCurrentPosition();
        texto(p, "10 s  ⏩").performClick();
        // While paused, the forward button moves the position by exactly 10,000 ms.
        assertEquals(antes + 10_000, player(p).getCurrentPosition());
        avanzar(600);
        TextView posicion = texto(p, "0:10");
        assertNotNull(posicion);
        // The fill view is the first child of the second child of the time label's parent. Its
        // weight is the fraction played, for example 10,000 / 30,000 ≈ 0.33.
        View relleno = ((ViewGroup) ((ViewGroup) posicion.getParent()).getChildAt(1)).getChildAt(0);
        assertEquals(player(p).getCurrentPosition() / 30_000f, ((LinearLayout.LayoutParams) relleno.getLayoutParams()).weight, 0.01f);
        texto(p, "⏪  10 s").performClick();
        assertEquals(antes, player(p).getCurrentPosition());

        // While paused, the bar stays on screen even after 6 s.
        avanzar(6_000);
        assertTrue(pausa.isShown());
        pausa.performClick();
        assertTrue(player(p).getPlayWhenReady());
        // Once playback resumes, the bar is expected to hide within 5.5 s.
        avanzar(5_500);
        assertFalse(pausa.isShown());

        PlayerActivity d = abrir(directo("/peli.wav"));
        avanzar(600);
        // Live playback shows no pause control.
        assertNull(texto(d, "Pausa"));
    }

    @Test
    public void teclasDelMandoSoloEnPeliculas() throws Exception {
        PlayerActivity p = abrir(vod("/peli.wav", 0));
        // Waiting 5.5 s hides the bar first, so the keys below are tested with the bar closed.
        avanzar(5_500);
        assertNull(texto(p, "Pausa"));
        long antes = player(p).getCurrentPosition();
        tecla(p, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Reproduciendo, la posición sigue corriendo entre las dos lecturas.
        assertEquals(antes + 10_000, player(p).getCurrentPosition(), 300);
        avanzar(5_500);
        antes = player(p).getCurrentPosition();
        tecla(p, KeyEvent.KEYCODE_DPAD_LEFT);
        // Left seeks back 10 s, with the same 300 ms allowance for play between the two readings.
        assertEquals(antes - 10_000, player(p).getCurrentPosition(), 300);
        avanzar(5_500);
        tecla(p, KeyEvent.KEYCODE_DPAD_DOWN);
        assertNotNull(texto(p, "Pausa"));
        tecla(p, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player(p).getPlayWhenReady());
        tecla(p, KeyEvent.KEYCODE_DPAD_UP);
        assertNotNull(texto(p, "SUBTÍTULOS"));
        tecla(p, KeyEvent.KEYCODE_BACK);
        assertNull(texto(p, "SUBTÍTULOS"));
        // Back closes the track menu without closing the player.
        assertFalse(p.isFinishing());

        PlayerActivity d = abrir(directo("/peli.wav"));
        antes = player(d).getCurrentPosition();
        // On live, play/pause, right, up and down must have no effect: playback keeps going, no
        // seek happens, and neither menu nor bar opens.
        for (int k : new int[]{KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN}) tecla(d, k);
        assertTrue(player(d).getPlayWhenReady());
        assertTrue(player(d).getCurrentPosition() < antes + 10_000);
        assertNull(texto(d, "SUBTÍTULOS"));
        assertNull(texto(d, "Pausa"));
    }

    @Test
    public void menuDeAudioYSubtitulosGuardaLaEleccion() throws Exception {
        PlayerActivity p = abrir(vod("/pistas.mkv", 0));
        tecla(p, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        tecla(p, KeyEvent.KEYCODE_DPAD_UP);
        // The audio row shows its language, then the format and channel layout, and a check mark
        // when it is selected. Subtitles start out off.
        assertTrue(texto(p, "Español  ·").getText().toString().startsWith("✓  Español  ·  audio/raw mono"));
        assertTrue(texto(p, "Desactivados").getText().toString().startsWith("✓"));
        texto(p, "Inglés").performClick();
        Anfitrion.esperar(() -> "en".equals(elegida(p, C.TRACK_TYPE_AUDIO)));
        // Choosing a track closes the menu, so each further choice first reopens it with the up
        // key.
        assertNull(texto(p, "SUBTÍTULOS"));
        tecla(p, KeyEvent.KEYCODE_DPAD_UP);
        texto(p, "Español").performClick();
        Anfitrion.esperar(() -> "es".equals(elegida(p, C.TRACK_TYPE_TEXT)));
        tecla(p, KeyEvent.KEYCODE_DPAD_UP);
        texto(p, "Desactivados").performClick();
        Anfitrion.esperar(() -> elegida(p, C.TRACK_TYPE_TEXT) == null);
        tecla(p, KeyEvent.KEYCODE_DPAD_UP);
        texto(p, "Español").performClick();
        Anfitrion.esperar(() -> "es".equals(elegida(p, C.TRACK_TYPE_TEXT)));

        // A new player for the same file must restore the last audio and subtitle choice.
        PlayerActivity siguiente = abrir(vod("/pistas.mkv", 0));
        assertEquals("en", elegida(siguiente, C.TRACK_TYPE_AUDIO));
        assertEquals("es", elegida(siguiente, C.TRACK_TYPE_TEXT));
    }

    @Test
    public void pistasQueElAparatoNoDescodifica() throws Exception {
        PlayerActivity p = abrir(vod("/aac.mp4", 0));
        TextView aviso = p.findViewById(R.id.player_aviso);
        assertTrue(aviso.isShown());
        // With no AAC decoder registered, the video plays without sound, and a notice names the
        // audio format.
        assertTrue(aviso.getText().toString().startsWith("Se está viendo SIN SONIDO: tu aparato no sabe descodificar el audio AAC."));
        tecla(p, KeyEvent.KEYCODE_DPAD_UP);
        assertNotNull(texto(p, "AAC mono  ·  este aparato no puede con ese formato"));
        tecla(p, KeyEvent.KEYCODE_BACK);
        Intent r = alCerrar(p);
        // The result reports why playback was degraded (motivo) and which format caused it
        // (formato).
        assertEquals("audio", r.getStringExtra("motivo"));
        assertEquals("AAC", r.getStringExtra("formato"));

        p = abrir(vod("/h264.mkv", 0));
        assertTrue(((TextView) p.findViewById(R.id.player_aviso)).getText().toString()
                .startsWith("Tu aparato no puede con el vídeo de este título (H.264)."));
        r = alCerrar(p);
        assertEquals("video", r.getStringExtra("motivo"));
        assertEquals("H.264", r.getStringExtra("formato"));
    }

    @Test
    public void conDescodificadorLaMismaPistaSuenaSinAviso() throws Exception {
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        // Registers a codec entry that accepts the AAC MIME type.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("prueba.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        // The fake decoder uses 4096-byte buffers. For each input it writes up to 2048 zero bytes
        // and consumes all the input.
        ShadowMediaCodec.addDecoder("prueba.aac.decoder", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (entrada, salida) -> { salida.put(new byte[Math.min(salida.remaining(), 2048)]); entrada.position(entrada.limit()); }));
        // The cache is cleared again after registering, so the lookup sees the new codec and not
        // the list read earlier.
        MediaCodecUtil.clearDecoderInfoCache();
        PlayerActivity p = abrir(vod("/aac.mp4", 0));
        assertFalse(((TextView) p.findViewById(R.id.player_aviso)).isShown());
        // With sound working, motivo comes back as an empty string rather than absent.
        assertEquals("", alCerrar(p).getStringExtra("motivo"));
    }

    @Test
    public void erroresDeRedYDeHttp() throws Exception {
        // This path is not in rutas, so the server rejects it; the notice and motivo "http"
        // reflect that.
        PlayerActivity p = abrir(vod("/no-esta.mkv", 0));
        assertTrue(((TextView) p.findViewById(R.id.player_aviso)).getText().toString().startsWith("El servidor ha rechazado la petición."));
        assertEquals("http", alCerrar(p).getStringExtra("motivo"));

        int libre;
        // Binding to port 0 gets a free local port. Closing the socket leaves that port with no
        // listener, so the connection fails and motivo is "red".
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            libre = s.getLocalPort();
        }
        assertTrue(puente.playVod("http://127.0.0.1:" + libre + "/peli.wav", "Peli", 0));
        PlayerActivity r = abrir(shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals("No se puede conectar con el servidor.\nComprueba tu conexión a internet.",
                ((TextView) r.findViewById(R.id.player_aviso)).getText().toString());
        assertEquals("red", alCerrar(r).getStringExtra("motivo"));
    }

    @Test
    public void alCerrarDevuelvePosicionYDuracion() throws Exception {
        PlayerActivity p = abrir(vod("/peli.wav", 7_000));
        Intent r = alCerrar(p);
        // The result carries a position that is at least the start point, and the full length of
        // the 30 s clip.
        assertTrue(r.getLongExtra("posicion", 0) >= 7_000);
        assertEquals(30_000, r.getLongExtra("duracion", 0));

        PlayerActivity fin = abrir(vod("/corta.wav", 0));
        // The 2 s clip reaches its end without any key press. The result then reports position 0
        // and its duration.
        Anfitrion.esperar(fin::isFinishing);
        assertEquals(0, shadowOf(fin).getResultIntent().getLongExtra("posicion", -1));
        assertEquals(2_000, shadowOf(fin).getResultIntent().getLongExtra("duracion", 0));

        // Live playback reports 0 for both position and duration.
        r = alCerrar(abrir(directo("/peli.wav")));
        assertEquals(0, r.getLongExtra("posicion", -1));
        assertEquals(0, r.getLongExtra("duracion", -1));
    }
}
