package es.calranix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void mainActivityArrancaConElPuenteYElFondoOscuro() {
        MainActivity a = Anfitrion.arrancar().get();
        assertNotNull(a.getBridge());
        assertEquals("https://localhost", shadowOf(Anfitrion.webView(a)).getLastLoadedUrl());
        assertNotNull(Anfitrion.puente(a));
        assertEquals(0xFF0C0714, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        System.out.println("MainActivity: " + shadowOf(Anfitrion.webView(a)).getLastLoadedUrl()
                + " base=" + a.getBridge().getServerBasePath() + " puente=" + Anfitrion.puente(a));
    }

    @Test
    public void playerSinUrlDaElAvisoYMotivoOtro() {
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, new Intent()).setup();
        PlayerActivity p = c.get();
        TextView aviso = p.findViewById(R.id.player_aviso);
        assertEquals(View.VISIBLE, aviso.getVisibility());
        assertEquals("No se ha recibido ninguna dirección para reproducir.", aviso.getText().toString());
        p.onBackPressed();
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("otro", shadowOf(p).getResultIntent().getStringExtra("motivo"));
    }
}
