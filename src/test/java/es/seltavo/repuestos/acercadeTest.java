/*
 * Builds the about screen without a store. It checks two fixed texts, that the video layout is
 * visible, and that the player fragment found by its id holds the expected video id.
 */
package es.seltavo.repuestos;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class acercadeTest {

    @Test
    public void muestraLosTextosYDejaElVideoPreparado() {
        acercade pantalla = Robolectric.buildActivity(acercade.class).setup().get();
        assertEquals("Acerca de", ((TextView) pantalla.findViewById(R.id.txtTitulo)).getText().toString());
        assertEquals("Haga su pedido desde la cesta", ((TextView) pantalla.findViewById(R.id.txtTitulo6)).getText().toString());
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.layoutVideo).getVisibility());
        YouTubePlayerFragment video = (YouTubePlayerFragment) pantalla.getFragmentManager().findFragmentById(R.id.fr_video);
        // Reads the id kept in the fragment's reproductor field rather than anything shown on
        // screen.
        assertEquals("x7EgRCREH-8", video.reproductor.video);
    }
}
