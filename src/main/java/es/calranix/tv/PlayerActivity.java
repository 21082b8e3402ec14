/*
 * Plays one stream or file from the launching Intent with ExoPlayer and returns a result when it
 * closes. onCreate reads the extras and hands the URL to arrancar, which builds the player from
 * saved language preferences; its listener then drives everything else. Track changes go through
 * revisarPistas to detect undecodable audio or video, errors through clasificarError and explicar,
 * and the ready state shows the bottom bar. Remote keys are routed by dispatchKeyEvent to the bar,
 * the seek and pause helpers, or the audio and subtitle menu. The fields motivo, formatoFallido,
 * ultimaPosicion and duracion collect what terminar sends back when the activity finishes.
 */
package es.calranix.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

/**
 * Reproductor embebido: abre la URL recibida con ExoPlayer.
 *
 *  - Barra propia (pausa, saltos de 10 s, audio y subtitulos) con tiempo y
 *    relleno de progreso; solo en peliculas, los directos no la tienen.
 *  - Menu propio de audio y subtitulos, con las pistas por idioma y formato.
 *    Las pistas que el aparato no puede descodificar salen en gris con una nota.
 *  - El idioma elegido se guarda y se prefiere al abrir otro titulo.
 *  - Al salir devuelve posicion, duracion, motivo y formato fallido.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Keys read from the launching Intent in onCreate. EXTRA_POSICION is also the key of the
     * position that terminar returns, next to the plain "duracion", "motivo" and "formato" keys.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITULO = "titulo";
    public static final String EXTRA_POSICION = "posicion";
    public static final String EXTRA_DIRECTO = "directo";

    /** Avance para las flechas laterales del mando (en pelis). */
    private static final long SALTO_MS = 10_000L;
    /** Cuanto se ve la barra tras tocar/pulsar. */
    private static final int BARRA_MS = 5_000;
    /** Cuanto se ve el rotulo. */
    private static final int ROTULO_MS = 3_000;

    /**
     * Created in arrancar and set to null in onDestroy. It stays null when no URL arrived, which
     * is why nearly every method below first checks it.
     */
    private ExoPlayer player;
    private PlayerView vista;
    private TextView rotulo;
    private TextView aviso;
    private FrameLayout capa;            // capa de menu (audio/subtitulos)
    private LinearLayout listaMenu;   // filas del menu de pistas
    /**
     * posicionInicial is used once, as the seek target before prepare for on-demand titles.
     * ultimaPosicion and duracion are overwritten only with positive values by recordarPosicion
     * and the ready listener, apart from the explicit reset when playback ends.
     */
    private long posicionInicial = 0L;
    private long ultimaPosicion = 0L;  // se recuerda al pausar/salir
    private long duracion = 0L;         // ultima duracion conocida
    private boolean esDirecto = false;
    /**
     * Possible values are "" when nothing failed, "otro", "red", "http", "nofile" or "video" from
     * clasificarError, and "audio" or "video" from revisarPistas. It is returned as the "motivo"
     * result extra.
     */
    private String motivo = "";         // por que se salio: "audio", "video", "red"...

    /** Formato que el aparato no puede descodificar, para devolverlo al salir. */
    private String formatoFallido = "";

    /** Si el aviso esta fijo, el aviso breve no lo pisa ni se oculta solo. */
    private boolean avisoFijo = false;
    /**
     * True between abrirMenu and cerrarMenu. While it is set, dispatchKeyEvent leaves every key to
     * the menu rows except Back and Menu, and onBackPressed only closes the menu.
     */
    private boolean menuAbierto = false;

    /**
     * Posted on the title view by mostrarRotulo, which first removes any pending copy, so each key
     * press restarts the ROTULO_MS countdown.
     */
    private final Runnable ocultarRotulo = new Runnable() { @Override public void run() {
        if (rotulo != null) rotulo.setVisibility(View.GONE); } };

    /** El aviso breve (audio?, subtitulos? ...) se va solo. */
    private final Runnable quitarBreve = new Runnable() { @Override public void run() {
        // avisoFijo is checked when the timer fires, not when it was posted. A fixed notice raised
        // in between is therefore not hidden by an old brief-notice timer.
        if (aviso != null && !avisoFijo) aviso.setVisibility(View.GONE); } };

    /**
     * Set by mostrarBarra and cleared by esconderBarra. latido reads it to stop repainting, and
     * dispatchKeyEvent reads it to decide whether the arrows seek or move focus between buttons.
     */
    private boolean barraVisible = false;
    private LinearLayout barra;
    /**
     * Built on demand by construirBarra at the first mostrarBarra, so these stay null on live
     * streams and until playback first becomes ready.
     */
    private TextView bAtras, bPlay, bAlante, bAudio, bPos, bDur;
    private View bRelleno, bHueco;                       // barra de progreso real
    /**
     * The filled and empty parts share the progress row by layout weight. refrescarBarra rewrites
     * both so their weights always add up to 1.
     */
    private LinearLayout.LayoutParams lpRelleno, lpHueco;

    /** Esconde la barra del todo. */
    private final Runnable ocultarBarra = new Runnable() { @Override public void run() {
        // En pausa la barra se queda y se vuelve a mirar mas tarde.
        if (player == null || player.isPlaying()) { esconderBarra(); } else { armarOcultarBarra(); } } };

    /**
     * Latido de la barra: la repinta cada medio segundo mientras esta visible.
     */
    private final Runnable latido = new Runnable() { @Override public void run() {
        // Ends the loop once esconderBarra has cleared the flag, even if a post was already
        // queued. mostrarBarra posts this only when the bar goes from hidden to visible, so at
        // most one loop runs.
        if (!barraVisible) return;
        refrescarBarra();
        // Reposting itself every 500 ms keeps the time labels and the fill current while the bar
        // is up.
        if (barra != null) barra.postDelayed(this, 500);
    } };

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        // No dejar la TV dormirse viendo.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The cutout attribute only exists from Android P, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Que el video use tambien la zona de la camara de los moviles.
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        setContentView(R.layout.activity_player);

        vista = findViewById(R.id.player_view);
        // aviso must be found before any mostrarAviso call, and vista before aplicarEncaje, which
        // does nothing while vista is null.
        aviso = findViewById(R.id.player_aviso);
        // Encaje guardado en las preferencias (por defecto, AJUSTAR).
        aplicarEncaje();
        pantallaCompleta();

        // A missing Intent is treated like one without extras: no URL, no resume position, not
        // live.
        Intent entrada = getIntent();
        String url = entrada != null ? entrada.getStringExtra(EXTRA_URL) : null;
        String titulo = entrada != null ? entrada.getStringExtra(EXTRA_TITULO) : "";
        posicionInicial = entrada != null ? entrada.getLongExtra(EXTRA_POSICION, 0L) : 0L;
        esDirecto = entrada != null && entrada.getBooleanExtra(EXTRA_DIRECTO, false);

        // Without a URL no player is built and player stays null, so only the fixed notice and
        // Back do anything; leaving then returns motivo "otro".
        if (url == null || url.trim().isEmpty()) {
            motivo = "otro";
            mostrarAviso("No se ha recibido ninguna dirección para reproducir.", true);
            return;
        }

        // rotulo is set only on this path, so mostrarRotulo does nothing when no URL arrived. A
        // null title becomes empty text, which mostrarRotulo also skips.
        rotulo = findViewById(R.id.player_titulo);
        if (rotulo != null) rotulo.setText(titulo != null ? titulo : "");
        // El rotulo se va solo a los pocos segundos: no tapa la peli.
        mostrarRotulo();

        arrancar(url);
    }

    /** Crea el reproductor con sus preferencias de pistas y le da la URL. */
    @androidx.media3.common.util.UnstableApi
    private void arrancar(final String url) {
        // HTTP source with 20 s connect and read timeouts, following redirects between http and
        // https. Failures here reach onPlayerError as the network or HTTP codes that
        // clasificarError sorts.
        DefaultHttpDataSource.Factory fuenteDatos = new DefaultHttpDataSource.Factory()
                .setUserAgent("CalranixTV/1.0 (Android)")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(20_000)
                .setReadTimeoutMs(20_000);

        // Renderizadores de extension activos y relevo de decodificador si uno falla.
        DefaultRenderersFactory fabricaRenderizado = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true);

        // Preferencias de pistas guardadas: idioma de audio, de subtitulos y si estos van apagados.
        DefaultTrackSelector selectorInterno = new DefaultTrackSelector(this);
        // Defaults when nothing has been saved yet: "spa" for both audio and subtitles, with
        // subtitles off.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        final String idiomaAudioGuardado = prefs.getString(PREF_AUDIO, "spa");
        final String idiomaSubsGuardado = prefs.getString(PREF_SUBS, "spa");
        final boolean subsApagados = prefs.getBoolean(PREF_SUBS_OFF, true);

        DefaultTrackSelector.Parameters.Builder b =
                selectorInterno.buildUponParameters();
        // Because unsupported tracks are never picked, a title whose audio or video tracks are all
        // undecodable ends with none of that type selected. That is exactly the state
        // revisarPistas looks for.
        b.setExceedRendererCapabilitiesIfNecessary(false);   // no elegir lo que el aparato no puede
        b.setExceedAudioConstraintsIfNecessary(true);        // pero que siempre haya algun audio
        // An empty saved language, which guardar stores when the chosen track had none, means no
        // audio preference at all.
        b.setPreferredAudioLanguage(
                idiomaAudioGuardado == null || idiomaAudioGuardado.isEmpty() ? null : idiomaAudioGuardado);
        // Con los subtitulos apagados no se prefiere ningun idioma de texto.
        b.setPreferredTextLanguage(
                subsApagados || idiomaSubsGuardado == null || idiomaSubsGuardado.isEmpty()
                ? null : idiomaSubsGuardado);
        // Disabling the text type is what keeps subtitles hidden at start. elegirSubtitulo
        // re-enables it and quitarSubtitulos disables it again.
        b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subsApagados);
        // No elegir subtitulos sin idioma marcado.
        b.setSelectUndeterminedTextLanguage(false);
        selectorInterno.setParameters(b.build());

        DefaultMediaSourceFactory fabricaMedios = new DefaultMediaSourceFactory(this)
                .setDataSourceFactory(fuenteDatos);

        // The player receives the already configured selector, so the saved preferences apply from
        // the very first track selection.
        player = new ExoPlayer.Builder(this, fabricaRenderizado)
                .setTrackSelector(selectorInterno)
                .setMediaSourceFactory(fabricaMedios)
                .build();

        // The view shows the player's video, but its own controller is replaced by the bar built
        // in construirBarra.
        vista.setPlayer(player);
        // No limpiar el frame al resetear el player.
        vista.setKeepContentOnPlayerReset(true);
        // Controlador propio (la barra de abajo) en lugar del de Media3.
        vista.setUseController(false);
        // The buffering spinner shows only while playback is wanted, not while paused.
        vista.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        // Pedir el foco para recibir el mando.
        vista.requestFocus();

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // Classify first: explicar reads formatoFallido. The notice is fixed, so brief
                // notices and the ready state leave it in place.
                clasificarError(error);
                mostrarAviso(explicar(error), true);
            }

            @Override
            public void onTracksChanged(@Nullable Tracks tracks) {
                revisarPistas(tracks);
            }

            @Override
            public void onPlaybackStateChanged(int estado) {
                // STATE_READY is reached again after every seek and rebuffer, so each time the
                // stored duration is refreshed and the bar shows again.
                if (estado == Player.STATE_READY) {
                    if (!avisoFijo) ocultarAviso();
                    // Guardar la duracion mientras el player la tiene.
                    long d = player.getDuration();
                    // Only positive durations are kept; an unknown duration, which Media3 reports
                    // as a negative constant, is ignored.
                    if (d > 0) duracion = d;
                    // Does nothing on live streams, where mostrarBarra returns at once, nor while
                    // the menu is open, where the bar would take the focus from its rows.
                    if (!menuAbierto) mostrarBarra();
                }
                if (estado == Player.STATE_ENDED) {
                    // El titulo llego al FINAL: al volver NO debe reanudar al final. Marca posicion 0.
                    ultimaPosicion = 0L;
                    // Ends the activity without user action, sending the same result extras as
                    // Back.
                    terminar();
                }
            }
        });

        // Only the URI is given; the media source factory chooses how to load it, through the HTTP
        // source built above.
        MediaItem item = new MediaItem.Builder()
                .setUri(Uri.parse(url))
                .build();

        // The seek is queued before prepare, so an on-demand title starts at the saved point
        // instead of at zero. Live streams ignore the saved position.
        player.setMediaItem(item);
        // DIRECTOS no se reanudan (empiezan en vivo); VOD reanuda donde se quedo.
        if (!esDirecto && posicionInicial > 0) player.seekTo(posicionInicial);
        // With playWhenReady set, playback starts on its own once prepare has buffered enough.
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /**
     * Avisa si hay video o audio pero ninguna pista de ese tipo ha quedado
     * seleccionada (el aparato no la puede descodificar). Si todo vuelve a ir,
     * retira el aviso de audio o video que hubiera.
     */
    private void revisarPistas(@Nullable Tracks pistas) {
        // Media3 normally passes non-null tracks; the guard only avoids a crash.
        if (pistas == null) return;
        // A type is present (hay*) when the title has any track of it, and working (*Ok) when at
        // least one of its tracks is selected. Since the selector never picks unsupported tracks,
        // present but not working means the device cannot decode any of them.
        boolean hayAudio = false, audioOk = false, hayVideo = false, videoOk = false;
        String audioFallido = "", videoFallido = "";
        for (Tracks.Group g : pistas.getGroups()) {
            int tipo = g.getType();
            boolean esAudio = (tipo == C.TRACK_TYPE_AUDIO);
            boolean esVideo = (tipo == C.TRACK_TYPE_VIDEO);
            for (int i = 0; i < g.length; i++) {
                Format f = g.getTrackFormat(i);
                if (esAudio) {
                    if (g.isTrackSelected(i)) { hayAudio = true; audioOk = true; }
                    else {
                        // Only the first unsupported track's name is kept, for the notice and the
                        // "formato" extra. For example, a title with a single DTS audio track the
                        // device cannot decode gives hayAudio true, audioOk false and audioFallido
                        // "DTS".
                        if (!g.isTrackSupported(i) && audioFallido.isEmpty()) audioFallido = nombreFormato(f);
                        hayAudio = true;
                    }
                } else if (esVideo) {
                    if (g.isTrackSelected(i)) { hayVideo = true; videoOk = true; }
                    else {
                        if (!g.isTrackSupported(i) && videoFallido.isEmpty()) videoFallido = nombreFormato(f);
                        hayVideo = true;
                    }
                }
            }
        }
        // Video is checked first, so when both types fail only the video reason and format are
        // recorded.
        if (hayVideo && !videoOk) {
            motivo = "video";
            formatoFallido = videoFallido;
            mostrarAviso("Tu aparato no puede con el vídeo de este título"
                    + (videoFallido.isEmpty() ? "" : " (" + videoFallido + ")")
                    + ".\nAl salir te ofrezco abrirlo en otro reproductor.",
                    true);
            return;
        }
        if (hayAudio && !audioOk) {
            motivo = "audio";
            formatoFallido = audioFallido;
            mostrarAviso("Se está viendo SIN SONIDO: tu aparato no sabe descodificar "
                    + (audioFallido.isEmpty() ? "el audio de este título"
                        : "el audio " + audioFallido) + ".\nPulsa Atrás y te ofrezco abrirlo en otro reproductor que sí puede.",
                    true);
            return;
        }
        // Reached only when every present type has a selected track. It withdraws only notices
        // raised for "audio" or "video"; network, HTTP and other reasons are left untouched.
        if ("audio".equals(motivo) || "video".equals(motivo)) {
            motivo = ""; formatoFallido = "";
            avisoFijo = false; ocultarAviso();
        }
    }

    /** Nombre legible de un formato de audio (o video) por su tipo de muestra. */
    private String nombreFormato(@Nullable Format f) {
        // A null format or MIME type becomes empty text, and lowercasing makes the substring tests
        // below case-insensitive.
        String mime = (f == null || f.sampleMimeType == null) ? "" : f.sampleMimeType.toLowerCase();
        if (mime.contains("dts")) return "DTS";
        if (mime.contains("true-hd") || mime.contains("truehd")) return "Dolby TrueHD";
        // This test must come before the ac3 one, because "audio/eac3" also contains "ac3". So
        // "audio/eac3" gives "Dolby Digital Plus" and "audio/ac3" gives "Dolby Digital".
        if (mime.contains("eac3") || mime.contains("e-ac3")) return "Dolby Digital Plus";
        if (mime.contains("ac3")) return "Dolby Digital";
        if (mime.contains("mp4a") || mime.contains("aac")) return "AAC";
        if (mime.contains("opus")) return "Opus";
        if (mime.contains("vorbis")) return "Vorbis";
        if (mime.contains("flac")) return "FLAC";
        if (mime.contains("hevc") || mime.contains("h265")) return "HEVC (H.265)";
        if (mime.contains("avc") || mime.contains("h264")) return "H.264";
        if (mime.contains("av01") || mime.contains("av1")) return "AV1";
        if (mime.contains("vp9")) return "VP9";
        // An unknown type is returned as the raw lowercase MIME type, and a missing one as empty
        // text, which callers treat as no name.
        return mime.isEmpty() ? "" : mime;
    }

    /** Clasifica el error de reproduccion en un motivo: red, http, nofile, video u otro. */
    private void clasificarError(PlaybackException e) {
        // Every error overwrites motivo, including an "audio" reason set earlier by revisarPistas.
        // Codes not listed become "otro".
        switch (e.errorCode) {
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                motivo = "red"; break;
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                motivo = "http"; break;
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                motivo = "nofile"; break;
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
                motivo = "video"; break;
            default: motivo = "otro"; break;
        }
    }

    /**
     * Uses the same grouping of codes as clasificarError and turns it into the text of the fixed
     * notice. The decoder case adds formatoFallido when revisarPistas found one, and the default
     * case appends the exception's own message after a blank line.
     */
    private String explicar(PlaybackException e) {
        switch (e.errorCode) {
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                return "No se puede conectar con el servidor.\nComprueba tu conexión a internet.";
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                return "El servidor ha rechazado la petición.\nPuede que tu cuenta no tenga acceso a este contenido,\n"
                        + "o que haya alcanzado el máximo de conexiones a la vez.";
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                return "Este contenido ya no está disponible en el servidor.";
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
                return "Tu aparato no puede descodificar este título"
                        + (formatoFallido.isEmpty() ? "" : " (" + formatoFallido + ")")
                        + ".\nPulsa Atrás y te ofrezco abrirlo en otro reproductor que sí puede.";
            default:
                String msg = e.getMessage();
                return "No se ha podido reproducir." + (msg != null ? "\n\n" + msg : "");
        }
    }

    /** Muestra un mensaje. {@code fijo} = se queda colgado. */
    private void mostrarAviso(String texto, boolean fijo) {
        // The flag is set even when the notice view is missing, so avisoBreve and the ready
        // listener still respect it.
        avisoFijo = fijo;
        if (aviso == null) return;
        aviso.setText(texto);
        aviso.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the fixed flag too, so brief notices can show again afterwards.
     */
    private void ocultarAviso() {
        avisoFijo = false;
        if (aviso != null) aviso.setVisibility(View.GONE);
    }

    // =========================================================
    //  MANDO
    // =========================================================

    /**
     * Se mira TODO lo que llega del mando. Aqui viven las teclas de pelicula.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Sees every remote key before the views do. Keys it does not consume go to super, which
        // moves focus or clicks the focused view.
        int key = ev.getKeyCode();
        boolean abajo = (ev.getAction() == KeyEvent.ACTION_DOWN);

        // MENU DE AUDIO ABIERTO -> el mando es del menu. Solo menu/atras lo cierran.
        if (menuAbierto) {
            // Both the press and the release of Back or Menu are consumed, and the menu closes on
            // the release. Any other key goes to super so the focused row moves or is clicked.
            if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MENU) {
                if (!abajo) cerrarMenu();
                return true;
            }
            return super.dispatchKeyEvent(ev);
        }

        // Cualquier pulsada muestra el rotulo.
        if (abajo) mostrarRotulo();

        // Only presses are handled here, and only for on-demand titles. Releases, and every key on
        // live streams, fall through to super.
        if (!esDirecto && abajo) {    // SOLO PELICULAS; los directos no se tocan.
            switch (key) {
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:        alternarPausa(); return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                // With the bar visible, centre/Enter, left, right and down break out instead.
                // super then clicks or moves focus between the bar buttons, while with the bar
                // hidden the same keys pause, seek or show the bar.
                case KeyEvent.KEYCODE_ENTER:              if (!barraVisible) { alternarPausa(); return true; } break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:       saltar(-SALTO_MS); return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: saltar(SALTO_MS); return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:    if (!barraVisible) { saltar(-SALTO_MS); return true; } break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:   if (!barraVisible) { saltar(SALTO_MS); return true; } break;
                case KeyEvent.KEYCODE_DPAD_DOWN:    if (!barraVisible) { mostrarBarra(); return true; } break;
                // Up opens the menu whether or not the bar is showing.
                case KeyEvent.KEYCODE_DPAD_UP:      abrirMenu(); return true;
                // Botones de menu, subtitulos y pista de audio -> audio/subtitulos.
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_CAPTIONS:
                case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:  abrirMenu(); return true;
            }
            // A key that fell through while the bar is showing restarts its BARRA_MS timer, so the
            // bar stays up while the user keeps using it.
            if (barraVisible) armarOcultarBarra();
        }
        return super.dispatchKeyEvent(ev);
    }

    // =========================================================
    //  MENU DE AUDIO Y SUBTITULOS
    // =========================================================

    private void abrirMenu() {
        // The menu is not available on live streams or without a player.
        if (player == null || esDirecto) return;
        // The overlay is built once and reused, while pintarMenu rebuilds its rows on every
        // opening so they match the current tracks.
        if (capa == null) construirMenu();
        if (capa == null || listaMenu == null) return;
        pintarMenu();
        // Hiding the bar also cancels its timers, so it cannot come back or steal focus while the
        // menu is open.
        esconderBarra();
        capa.setVisibility(View.VISIBLE);
        menuAbierto = true;
        // Mientras el menu esta abierto, el video no se queda con el foco del mando.
        if (vista != null) {
            // Blocking descendant focus and making the view itself unfocusable keeps focus
            // searches inside the menu rows.
            vista.setDescendantFocusability(PlayerView.FOCUS_BLOCK_DESCENDANTS);
            vista.setFocusable(false);
        }
        // El primer foco, en la pista que suena AHORA.
        View filaConFoco = listaMenu.findViewWithTag("foco");
        // opcion tags every selected row "foco", and the first one found gets focus. That is the
        // playing audio track when one is selected, otherwise the current subtitle choice.
        if (filaConFoco != null) filaConFoco.requestFocus();
        else listaMenu.requestFocus();
    }

    /**
     * Undoes the focus blocking of abrirMenu and gives the remote back to the video. The bar stays
     * hidden until a key or a ready state shows it.
     */
    private void cerrarMenu() {
        menuAbierto = false;
        if (capa != null) capa.setVisibility(View.GONE);
        if (vista != null) {
            vista.setDescendantFocusability(PlayerView.FOCUS_AFTER_DESCENDANTS);
            vista.setFocusable(true);
            vista.requestFocus();
        }
    }

    /** Capa translucida encima del video con la lista de pistas. */
    private void construirMenu() {
        // The overlay is attached to player_root. Without that view nothing is built, and
        // abrirMenu gives up because capa stays null.
        FrameLayout raiz = findViewById(R.id.player_root);
        if (raiz == null) return;

        capa = new FrameLayout(this);
        capa.setBackgroundColor(0xD9120A1E);          // ~85% opaco
        // Being clickable, the dimmed area takes touches itself instead of passing them to the
        // video below.
        capa.setClickable(true);
        capa.setVisibility(View.GONE);

        listaMenu = new LinearLayout(this);
        listaMenu.setOrientation(LinearLayout.VERTICAL);
        listaMenu.setBackgroundColor(0xF21E1430);
        listaMenu.setPadding(px(16), px(14), px(16), px(16));

        // The scroll view lets a long track list grow past the screen height.
        ScrollView desliz = new ScrollView(this);
        desliz.addView(listaMenu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Panel de ancho fijo, centrado.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px(400),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        lp.topMargin = px(20); lp.bottomMargin = px(20);
        capa.addView(desliz, lp);

        // The overlay covers the whole player.
        raiz.addView(capa, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Rellena la lista de pistas de audio y de subtitulos. */
    private void pintarMenu() {
        // The rows are rebuilt from scratch from the player's current tracks every time.
        listaMenu.removeAllViews();
        Tracks pistas = player.getCurrentTracks();

        java.util.List<Tracks.Group> gruposAudio = new java.util.ArrayList<>();
        java.util.List<Tracks.Group> gruposSubs = new java.util.ArrayList<>();
        // Only audio and text groups are collected; video groups are not listed.
        if (pistas != null) for (Tracks.Group g : pistas.getGroups()) {
            if (g.getType() == C.TRACK_TYPE_AUDIO) gruposAudio.add(g);
            else if (g.getType() == C.TRACK_TYPE_TEXT) gruposSubs.add(g);
        }

        // ---- AUDIO ----
        listaMenu.addView(cabecera("AUDIO"));
        // n counts every audio track and audioOk only the decodable ones; together they choose at
        // most one note. For example, one undecodable DTS track plus one AAC track gives n 2 and
        // audioOk 1, so no note is added.
        int n = 0, audioOk = 0;
        for (final Tracks.Group g : gruposAudio) {
            for (int i = 0; i < g.length; i++) {
                final int idx = i;
                Format f = g.getTrackFormat(i);
                String texto = etiquetaAudio(f);
                n++;
                // An undecodable track gets a grey row with no listener, so it cannot be chosen.
                if (!g.isTrackSupported(i)) {
                    listaMenu.addView(apagada(texto + "  ·  este aparato no puede con ese formato"));
                } else {
                    audioOk++;
                    listaMenu.addView(opcion(texto, g.isTrackSelected(i),
                            new View.OnClickListener() { @Override public void onClick(View v) {
                                elegirAudio(g, idx);
                            } }));
                }
            }
        }
        // n 0 means the title has no audio, audioOk 0 means none of it can be decoded, and n 1
        // means a single track.
        if (n == 0) listaMenu.addView(nota("Este título no trae pistas de audio."));
        else if (audioOk == 0) listaMenu.addView(nota(
                "Ninguna de las pistas de audio de este título se puede\n"
             + "descodificar en este aparato. Prueba a abrirlo en VLC."));
        else if (n == 1) listaMenu.addView(nota("Este título solo trae un idioma."));

        // ---- SUBTITULOS ----
        listaMenu.addView(cabecera("SUBTÍTULOS"));
        // "Desactivados" is ticked whenever no text track is selected, whether the type is
        // disabled or simply nothing was chosen.
        boolean algunValido = false;
        for (Tracks.Group g : gruposSubs) for (int i = 0; i < g.length; i++)
            if (g.isTrackSelected(i)) algunValido = true;
        listaMenu.addView(opcion("Desactivados", !algunValido, new View.OnClickListener() {
            @Override public void onClick(View v) { quitarSubtitulos(); } }));
        for (final Tracks.Group g : gruposSubs) for (int i = 0; i < g.length; i++) {
            final int idx = i;
            String texto = etiquetaSubtitulo(g.getTrackFormat(i));
            // Undecodable subtitle tracks are shown greyed out, like audio.
            if (!g.isTrackSupported(i)) listaMenu.addView(apagada(texto + "  ·  formato no compatible"));
            else listaMenu.addView(opcion(texto, g.isTrackSelected(i),
                    new View.OnClickListener() { @Override public void onClick(View v) {
                        elegirSubtitulo(g, idx);
                    } }));
        }
        // This tests the group list, not the rows, so a title whose only subtitles are undecodable
        // gets grey rows but no note.
        if (gruposSubs.isEmpty()) listaMenu.addView(nota("Este título no trae subtítulos."));

        // ---- CERRAR ----
        listaMenu.addView(cabecera(""));
        listaMenu.addView(opcion("Cerrar", false, new View.OnClickListener() {
            @Override public void onClick(View v) { cerrarMenu(); } }));
    }

    private void elegirAudio(Tracks.Group grupo, int idx) {
        if (player == null) return;
        Format f = grupo.getTrackFormat(idx);
        // Builds on the player's current parameters, so the subtitle settings stay as they are.
        TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
        b.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false);
        // setOverrideForType replaces any earlier audio override, and re-enabling the type above
        // makes sure the override can take effect.
        b.setOverrideForType(new TrackSelectionOverride(grupo.getMediaTrackGroup(), idx));
        // The track's language also becomes this player's preferred audio language; a track
        // without a language leaves the preference unchanged.
        if (f != null && f.language != null && !f.language.isEmpty()) b.setPreferredAudioLanguage(f.language);
        player.setTrackSelectionParameters(b.build());
        // A track without a language saves "", which arrancar reads as no preference on the next
        // title.
        guardar(PREF_AUDIO, f != null && f.language != null ? f.language : "");
        cerrarMenu();
        // avisoBreve shows nothing while a fixed notice is up.
        avisoBreve("Audio: " + etiquetaAudio(f));
    }

    private void elegirSubtitulo(Tracks.Group grupo, int idx) {
        if (player == null) return;
        Format f = grupo.getTrackFormat(idx);
        TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
        // Re-enables the text type that arrancar or quitarSubtitulos may have disabled; a disabled
        // type gets no track even with an override.
        b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
        b.setOverrideForType(new TrackSelectionOverride(grupo.getMediaTrackGroup(), idx));
        if (f != null && f.language != null && !f.language.isEmpty()) b.setPreferredTextLanguage(f.language);
        player.setTrackSelectionParameters(b.build());
        guardar(PREF_SUBS, f != null && f.language != null ? f.language : "");
        // Clearing the off flag makes the next title start with subtitles, preferring this
        // language.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(PREF_SUBS_OFF, false).apply();
        cerrarMenu();
        avisoBreve("Subtítulos: " + etiquetaSubtitulo(f));
    }

    private void quitarSubtitulos() {
        if (player == null) return;
        TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
        // Removing the text override first means a later elegirSubtitulo starts with no text track
        // forced.
        b.clearOverridesOfType(C.TRACK_TYPE_TEXT);
        b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        player.setTrackSelectionParameters(b.build());
        // The next title starts with subtitles off, as arrancar reads this flag.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(PREF_SUBS_OFF, true).apply();
        cerrarMenu();
        avisoBreve("Subtítulos desactivados");
    }

    /**
     * A null value is stored as "", which arrancar treats the same as no preference.
     */
    private void guardar(String clave, String valor) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(clave, valor == null ? "" : valor).apply();
    }

    // ---- piezas del menu ----

    private TextView cabecera(String texto) {
        // Section title in the menu; an empty text gives a spacer.
        TextView t = new TextView(this);
        t.setText(texto);
        t.setTextColor(0xFFB9A8F0);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t.setPadding(px(10), px(14), px(10), px(6));
        return t;
    }

    /**
     * Dimmer, smaller text for explanations under a section.
     */
    private TextView nota(String texto) {
        TextView n = new TextView(this);
        n.setText(texto);
        n.setTextColor(0xFF9E96B4);
        n.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        n.setPadding(px(14), px(4), px(10), px(6));
        return n;
    }

    private TextView apagada(String texto) {
        TextView t = new TextView(this);
        // The leading spaces line it up with opcion rows, which start with a tick or the same
        // spaces. It has no listener and is not made focusable, so the remote skips it.
        t.setText("      " + texto);
        t.setTextColor(0xFF7C748F);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        t.setPadding(px(12), px(10), px(12), px(10));
        return t;
    }

    private TextView opcion(String texto, boolean activa, final View.OnClickListener al) {
        TextView t = new TextView(this);
        // The tick marks the current choice, and the "foco" tag set below lets abrirMenu put focus
        // on it first.
        t.setText((activa ? "✓  " : "      ") + texto);
        t.setTextColor(0xFFF1ECF9);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        t.setPadding(px(12), px(11), px(12), px(11));
        t.setFocusable(true);
        t.setBackgroundColor(0x00000000);
        t.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean f) {
                // The background colour is the only focus highlight these rows have.
                v.setBackgroundColor(f ? 0xFF6C4BD6 : 0x00000000); } });
        t.setOnClickListener(al);
        if (activa) t.setTag("foco");
        return t;
    }

    /**
     * Converts dp to pixels for this screen, truncating the result; for example, 400 dp at density
     * 2.0 gives 800 px.
     */
    private int px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /** "Español  ·  DTS 5.1" a partir del idioma, del codec y de los canales. */
    private String etiquetaAudio(@Nullable Format f) {
        // Combines the track name, the codec and the channel layout. For example, language "spa",
        // MIME "audio/vnd.dts" and 6 channels give "Español  ·  DTS 5.1", while an unknown channel
        // count just drops the last part.
        if (f == null) return "Pista de audio";
        String lang = baseDelNombre(f, "Pista de audio");
        String cod = nombreFormato(f);
        String canales = canales(f.channelCount);
        return lang + (cod.isEmpty() ? "" : "  ·  " + cod)
                   + (canales.isEmpty() ? "" : " " + canales);
    }

    private String etiquetaSubtitulo(@Nullable Format f) {
        if (f == null) return "Subtítulos";
        String lang = baseDelNombre(f, "Subtítulos");
        // Forced subtitles are those flagged with C.SELECTION_FLAG_FORCED in the stream.
        boolean forzado = (f.selectionFlags & C.SELECTION_FLAG_FORCED) != 0;
        return lang + (forzado ? "  ·  forzados" : "");
    }

    /**
     * Nombre base de una pista: el idioma traducido y, si la etiqueta de la
     * pista aporta algo distinto, la etiqueta entre parentesis. Sin idioma se
     * usa la etiqueta, y sin nada el texto por defecto.
     */
    private String baseDelNombre(Format f, String porDefecto) {
        // For example, language "eng" with label "English SDH" gives "Inglés (English SDH)",
        // because neither lowercased text contains the other. Language "spa" with label "Español
        // Castellano" returns only the label, because it contains "español".
        String lang = nombreIdioma(f.language);
        String etiqueta = (f.label == null) ? "" : f.label.trim();
        if (lang.isEmpty()) return etiqueta.isEmpty() ? porDefecto : etiqueta;
        if (etiqueta.isEmpty()) return lang;
        // Si una contiene a la otra, basta con la etiqueta.
        String eti = etiqueta.toLowerCase(java.util.Locale.US);
        String ln = lang.toLowerCase(java.util.Locale.US);
        if (eti.contains(ln) || ln.contains(eti)) return etiqueta;
        return lang + " (" + etiqueta + ")";
    }

    /**
     * Only 1, 2, 6 and 8 channels get a name; any other count, or an unknown one, gives "".
     */
    private String canales(int n) {
        if (n == 1) return "mono";
        if (n == 2) return "estéreo";
        if (n == 6) return "5.1";
        if (n == 8) return "7.1";
        return "";
    }

    /**
     * Codigo de idioma a nombre en espanol: los mas comunes a mano y el resto
     * con el nombre que da Locale; si no hay nombre, el codigo en mayusculas.
     */
    private String nombreIdioma(@Nullable String code) {
        // A null or blank code gives "", which baseDelNombre replaces with the label or the
        // default text.
        if (code == null) return "";
        String c = code.trim().toLowerCase(java.util.Locale.US);
        if (c.isEmpty()) return "";
        // Latin American Spanish is told apart before its region is cut off.
        if (c.equals("lat") || c.equals("es-la") || c.equals("es-419")) return "Español latino";
        int guion = c.indexOf('-');
        // The region part is cut off, so "en-US" becomes "en" and gives "Inglés".
        if (guion > 0) c = c.substring(0, guion);
        if (c.equals("es") || c.equals("spa") || c.equals("esp") || c.equals("cas")) return "Español";
        if (c.equals("en") || c.equals("eng")) return "Inglés";
        if (c.equals("fr") || c.equals("fre") || c.equals("fra")) return "Francés";
        if (c.equals("de") || c.equals("ger") || c.equals("deu")) return "Alemán";
        if (c.equals("it") || c.equals("ita")) return "Italiano";
        if (c.equals("pt") || c.equals("por")) return "Portugués";
        if (c.equals("ca") || c.equals("cat")) return "Catalán";
        if (c.equals("eu") || c.equals("eus") || c.equals("baq")) return "Euskera";
        if (c.equals("gl") || c.equals("glg")) return "Gallego";
        if (c.equals("ru") || c.equals("rus")) return "Ruso";
        if (c.equals("ar") || c.equals("ara")) return "Árabe";
        if (c.equals("ja") || c.equals("jpn")) return "Japonés";
        if (c.equals("ko") || c.equals("kor")) return "Coreano";
        if (c.equals("zh") || c.equals("chi") || c.equals("zho")) return "Chino";
        if (c.equals("nl") || c.equals("dut") || c.equals("nld")) return "Neerlandés";
        if (c.equals("pl") || c.equals("pol")) return "Polaco";
        if (c.equals("ro") || c.equals("rum") || c.equals("ron")) return "Rumano";
        if (c.equals("tr") || c.equals("tur")) return "Turco";
        if (c.equals("sv") || c.equals("swe")) return "Sueco";
        if (c.equals("no") || c.equals("nor")) return "Noruego";
        if (c.equals("da") || c.equals("dan")) return "Danés";
        if (c.equals("fi") || c.equals("fin")) return "Finés";
        if (c.equals("el") || c.equals("gre") || c.equals("ell")) return "Griego";
        if (c.equals("hi") || c.equals("hin")) return "Hindi";
        if (c.equals("vo") || c.equals("org") || c.equals("ori")) return "Versión original";
        // "mul" = varios idiomas; "und"/"mis"/"zxx" = idioma desconocido o sin idioma.
        if (c.equals("mul")) return "Varios idiomas";
        if (c.equals("und") || c.equals("mis") || c.equals("zxx")) return "Sin identificar";
        // El resto, con el nombre en espanol que da Locale.
        try {
            // Only codes not listed above reach Locale. When Locale returns the code itself, as it
            // does for codes it has no name for, or fails, the original code is returned in upper
            // case, region part included.
            String x = new java.util.Locale(c).getDisplayLanguage(new java.util.Locale("es"));
            if (x != null && !x.isEmpty() && !x.equalsIgnoreCase(c)) {
                // Inicial en mayuscula.
                return x.substring(0,1).toUpperCase(java.util.Locale.US) + x.substring(1);
            }
        } catch (Exception ignorar) { }
        // Sin nombre: el codigo tal cual, en mayusculas.
        return code.toUpperCase(java.util.Locale.US);
    }

    /** Muestra el rotulo con el titulo unos segundos. */
    private void mostrarRotulo() {
        // With no title there is nothing to show, so the title view stays hidden.
        if (rotulo == null || rotulo.getText() == null
                || rotulo.getText().length() == 0) return;
        rotulo.setVisibility(View.VISIBLE);
        rotulo.removeCallbacks(ocultarRotulo);
        rotulo.postDelayed(ocultarRotulo, ROTULO_MS);
    }

    private void avisoBreve(String texto) {
        // Never shown over a fixed notice. Removing the old timer before posting gives each brief
        // notice its full 2.5 s.
        if (aviso == null || avisoFijo) return;
        aviso.setText(texto);
        aviso.setVisibility(View.VISIBLE);
        aviso.removeCallbacks(quitarBreve);
        aviso.postDelayed(quitarBreve, 2500);
    }

    // =========================================================
    //  BARRA  (pausa + saltos + audio/subs)
    // =========================================================

    private void armarOcultarBarra() {
        // Before the bar exists there is nothing to hide. Removing the pending hide first restarts
        // the BARRA_MS countdown instead of adding a second one.
        if (barra == null) return;
        barra.removeCallbacks(ocultarBarra);
        barra.postDelayed(ocultarBarra, BARRA_MS);
    }

    /** Muestra (y construye si falta) la barra de abajo. */
    private void mostrarBarra() {
        // Live streams never get a bar, and without a player there is nothing to show.
        if (esDirecto || player == null) return;       // en directos NO hay barra.
        if (barra == null) construirBarra();
        if (barra == null) return;
        barra.setVisibility(View.VISIBLE);
        // Starting latido and moving focus to the play button happen only when the bar goes from
        // hidden to visible, so repeated calls only refresh it and restart the timer.
        if (!barraVisible) {
            barraVisible = true;
            barra.post(latido);   // empieza a latir
            if (bPlay != null) bPlay.requestFocus();
        }
        refrescarBarra();
        armarOcultarBarra();
    }

    private void esconderBarra() {
        // The flag is cleared even when the bar was never built, so dispatchKeyEvent and latido
        // see a consistent state.
        barraVisible = false;
        if (barra == null) return;
        barra.removeCallbacks(ocultarBarra);
        barra.removeCallbacks(latido);        // ya no se repinta
        barra.setVisibility(View.GONE);
        if (vista != null) vista.requestFocus();       // vuelve el mando al video
    }

    /** Construye la barra en codigo, sin XML. */
    private void construirBarra() {
        // The bar is attached to player_root; without it barra stays null and mostrarBarra does
        // nothing.
        FrameLayout raiz = findViewById(R.id.player_root);
        if (raiz == null) return;

        // Fondo de la barra, ~90% opaco.
        barra = new LinearLayout(this);
        barra.setOrientation(LinearLayout.VERTICAL);
        barra.setBackgroundColor(0xE6120A1E);
        barra.setPadding(px(22), px(16), px(22), px(18));
        // Built hidden; mostrarBarra makes it visible.
        barra.setVisibility(View.GONE);
        // El foco es de cada boton, no de la barra entera.
        barra.setFocusable(false);

        // FILA DE BOTONES.
        LinearLayout filaBotones = new LinearLayout(this);
        filaBotones.setOrientation(LinearLayout.HORIZONTAL);
        filaBotones.setGravity(Gravity.CENTER);
        // The buttons call the same methods as the remote keys, so a click and a key press behave
        // the same.
        bAtras = boton("⏪  10 s", new View.OnClickListener() { @Override public void onClick(View v) { saltar(-SALTO_MS); } });
        bPlay = boton("⏸  Pausa", new View.OnClickListener() { @Override public void onClick(View v) { alternarPausa(); } });
        bAlante = boton("10 s  ⏩", new View.OnClickListener() { @Override public void onClick(View v) { saltar(SALTO_MS); } });
        bAudio = boton("Audio y subtítulos", new View.OnClickListener() { @Override public void onClick(View v) { abrirMenu(); } });
        filaBotones.addView(bAtras);
        filaBotones.addView(bPlay);
        filaBotones.addView(bAlante);
        filaBotones.addView(bAudio);
        barra.addView(filaBotones);

        LinearLayout filaTiempo = new LinearLayout(this);
        filaTiempo.setOrientation(LinearLayout.HORIZONTAL);
        filaTiempo.setGravity(Gravity.CENTER_VERTICAL);
        filaTiempo.setPadding(px(6), px(14), px(6), 0);
        bPos = new TextView(this);
        bPos.setTextColor(0xFFF1ECF9); bPos.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        bDur = new TextView(this);
        bDur.setTextColor(0xFF9E96B4); bDur.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Weight 1 lets the progress row take all the width left between the position and duration
        // labels.
        LinearLayout filaProgreso = new LinearLayout(this);
        filaProgreso.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams pFila = new LinearLayout.LayoutParams(0, px(7), 1f);
        pFila.leftMargin = px(14); pFila.rightMargin = px(14);
        filaProgreso.setLayoutParams(pFila);

        bRelleno = new View(this);
        bRelleno.setBackgroundColor(0xFF6C4BD6);            // lo ya visto
        // The fill starts at weight 0, so the row looks empty until refrescarBarra has a known
        // duration.
        lpRelleno = new LinearLayout.LayoutParams(0, px(7), 0f);
        bRelleno.setLayoutParams(lpRelleno);

        bHueco = new View(this);
        bHueco.setBackgroundColor(0x33FFFFFF);              // lo que falta
        lpHueco = new LinearLayout.LayoutParams(0, px(7), 1f);
        bHueco.setLayoutParams(lpHueco);

        filaProgreso.addView(bRelleno);
        filaProgreso.addView(bHueco);
        filaTiempo.addView(bPos);
        filaTiempo.addView(filaProgreso);
        filaTiempo.addView(bDur);
        barra.addView(filaTiempo);

        // Abajo, encima del video.
        FrameLayout.LayoutParams pBarra = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        // Added last to player_root, so it is drawn over the video at the bottom.
        raiz.addView(barra, pBarra);
    }

    /** Boton de la barra. Se enfoca con un cerco. */
    private TextView boton(String texto, final View.OnClickListener al) {
        // Focusable text views stand in for buttons, so left and right keys move between them.
        final TextView b = new TextView(this);
        b.setText(texto);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setPadding(px(20), px(13), px(20), px(13));
        b.setGravity(Gravity.CENTER);
        b.setFocusable(true);
        b.setOnClickListener(al);
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = px(7); p.rightMargin = px(7);
        b.setLayoutParams(p);
        pintarBoton(b, false);                      // estilo valido ya ANTES del foco
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean conFoco) {
                // Repintar y, con foco, mantener la barra viva.
                pintarBoton(b, conFoco);
                // A focused button keeps the bar up, since each focus change restarts the hide
                // timer.
                if (conFoco) armarOcultarBarra();
            }
        });
        return b;
    }

    /** Estilo del boton sin foco (borde + fondo medio) o con foco (fondo claro + cerco). */
    private void pintarBoton(TextView b, boolean conFoco) {
        // A new drawable is made on every call, so the focused and unfocused styles never share
        // state.
        GradientDrawable f = new GradientDrawable();
        f.setCornerRadius(px(14));
        if (conFoco) {
            f.setColor(0xFFF3EEFF);                 // fondo claro
            f.setStroke(px(3), 0xFF6C4BD6);         // cerco
            b.setTextColor(0xFF15102A);             // texto oscuro
        } else {
            f.setColor(0x99251A3D);                 // fondo medio
            f.setStroke(px(2), 0x33FFFFFF);         // borde claro
            b.setTextColor(0xFFF1ECF9);             // texto claro
        }
        b.setBackground(f);
    }

    /** Tiempo, boton de pausa y relleno de la barra de progreso. */
    private void refrescarBarra() {
        // Does nothing before the bar exists or after the player is released.
        if (player == null || barra == null) return;
        boolean jugando = player.isPlaying();
        if (bPlay != null) bPlay.setText(jugando ? "⏸  Pausa" : "▶  Reproducir");
        // Negative positions are shown as zero, and an unknown duration shows "--:--" while
        // leaving the fill as it was.
        long pos = Math.max(0, player.getCurrentPosition());
        long dur = player.getDuration();
        if (bPos != null) bPos.setText(tiempo(pos));
        if (bDur != null) bDur.setText(dur > 0 ? tiempo(dur) : "--:--");
        // Hueco y relleno se reparten el ancho por PESO.
        if (lpRelleno != null && lpHueco != null && dur > 0) {
            // For example, position 30000 ms of 120000 ms gives 0.25, so the fill takes a quarter
            // of the row. A position past the duration is capped at 1.
            float t = Math.min(1f, pos / (float) dur);
            lpRelleno.weight = t;
            lpHueco.weight = 1f - t;
            bRelleno.setLayoutParams(lpRelleno);
            bHueco.setLayoutParams(lpHueco);
        }
    }

    /**
     * Salta el avance pedido, sin bajar de 0 y, si se sabe la duracion,
     * sin pasar de un segundo antes del final.
     */
    private void saltar(long ms) {
        // Seeking is refused on live streams and without a player.
        if (player == null || esDirecto) return;
        long dur = player.getDuration();
        long destino = player.getCurrentPosition() + ms;
        if (destino < 0) destino = 0;
        if (dur > 0) {
            // Un pelo antes del final.
            long tope = dur - 1000;
            // For example, duration 60000 ms at position 55000 ms plus 10000 ms gives 65000,
            // capped to 59000. With a duration under one second the cap is negative, so the target
            // becomes 0.
            if (destino > tope) destino = Math.max(0, tope);
        }
        player.seekTo(destino);
        // Showing the bar after a seek gives visual feedback and restarts its hide timer.
        mostrarBarra();
    }

    /** Alterna pausa y reproduccion. */
    private void alternarPausa() {
        if (player == null) return;
        // Decided from isPlaying, so the state the user sees on the button is the one toggled.
        if (player.isPlaying()) player.pause(); else player.play();
        // Refreshes the button label at once and keeps the bar visible.
        mostrarBarra();
    }

    /** Pone milisegundos en h:mm:ss o m:ss. */
    private String tiempo(long ms) {
        // For example, 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, so "1:02:05"; 65000
        // ms gives "1:05", and negative values give "0:00".
        long t = Math.max(0, ms / 1000);
        long h = t / 3600, m = (t % 3600) / 60, s = t % 60;
        if (h > 0) return h + ":" + dos(m) + ":" + dos(s);
        return m + ":" + dos(s);
    }

    /**
     * Pads to two digits: 5 gives "05", 12 gives "12".
     */
    private String dos(long n) { return (n < 10 ? "0" : "") + n; }

    /**
     * Aplica el encaje de video guardado en las preferencias:
     * "llenar" = zoom, "estirar" = rellenar, y por defecto ajustar.
     */
    private void aplicarEncaje() {
        // Needs vista, so onCreate calls it after finding the player view.
        if (vista == null) return;
        String v;
        try {
            v = getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_ENCAJE, "ajustar");
        } catch (Exception e) { v = "ajustar"; }
        int modo;
        // Any value other than "llenar" or "estirar", including a missing or unreadable one, falls
        // back to fit.
        if ("llenar".equals(v)) modo = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
        else if ("estirar".equals(v)) modo = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL;
        else modo = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT;
        try { vista.setResizeMode(modo); } catch (Exception ignorar) { }
    }

    // =========================================================
    //  RESTO (pantalla, posicion, final)
    // =========================================================

    private static final String PREFS = "calranix_reproductor";
    /** Preferencias guardadas: idiomas de audio y subtitulos y encaje. */
    private static final String PREF_AUDIO = "audio_idioma";
    /**
     * All four keys live in the same private preferences file, PREFS. The languages are written by
     * guardar, the off flag directly by the subtitle methods, and the fit mode is only read, in
     * aplicarEncaje.
     */
    private static final String PREF_SUBS = "subs_idioma";
    private static final String PREF_SUBS_OFF = "subs_apagados";
    private static final String PREF_ENCAJE = "encaje";

    private void pantallaCompleta() {
        View decor = getWindow().getDecorView();
        // The content draws under the system bars, so the video can use the whole screen.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat ctrl = new WindowInsetsControllerCompat(getWindow(), decor);
        // Hidden bars come back only briefly when the user swipes from an edge.
        ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        ctrl.hide(WindowInsetsCompat.Type.systemBars());
        // The older visibility flags hide the bars as well.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /** Apunta la posicion y la duracion. Sin player no hace nada. */
    private void recordarPosicion() {
        // Called from terminar, onPause and onDestroy.
        if (player == null) return;
        long p = player.getCurrentPosition();
        long d = player.getDuration();
        // Only positive values overwrite the stored ones, so a zero or unknown reading keeps the
        // last known position and duration. At the end the position stays at the 0 that the
        // STATE_ENDED listener set.
        if (p > 0 && player.getPlaybackState() != Player.STATE_ENDED) ultimaPosicion = p;
        if (d > 0) duracion = d;
    }

    private void terminar() {
        recordarPosicion();
        Intent out = new Intent();
        // Live streams always report 0 for position and duration, because they are never resumed.
        out.putExtra(EXTRA_POSICION, esDirecto ? 0L : ultimaPosicion);
        out.putExtra("duracion", esDirecto ? 0L : duracion);
        out.putExtra("motivo", motivo == null ? "" : motivo);
        out.putExtra("formato", formatoFallido == null ? "" : formatoFallido);
        // The result is always RESULT_OK, even after an error; the caller tells outcomes apart by
        // "motivo" and "formato".
        setResult(RESULT_OK, out);
        finish();
    }

    @Override
    public void onBackPressed() {
        // With the menu open, Back only closes it; otherwise it finishes through terminar so the
        // result is always set.
        if (menuAbierto) { cerrarMenu(); return; }
        terminar();
    }

    @Override
    protected void onPause() {
        // The position is saved and playback paused, but the player is kept, so onResume can
        // continue from the same point.
        recordarPosicion();
        if (player != null) player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pantallaCompleta();
        // Playback resumes automatically when the activity comes back. pantallaCompleta is applied
        // again so the system bars are hidden once more.
        if (player != null) player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        recordarPosicion();
        // Releasing and nulling the player makes every later handler that checks player do
        // nothing.
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }
}
