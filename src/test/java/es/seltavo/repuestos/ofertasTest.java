/*
 * Robolectric tests for the ofertas screen. When there are offers, the list holds one inner layout
 * whose rows alternate with separators; text rows are not clickable and the image row opens its
 * PDF. When there are none, the notice is visible and the list is INVISIBLE.
 */
package es.seltavo.repuestos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ofertasTest extends ConTienda {
    @Test
    public void muestraLasOfertasYAbreElPdfDeLaImagen() throws Exception {
        Pruebas.entrar("taller", "taller123");
        ofertas pantalla = Robolectric.buildActivity(ofertas.class, generalTest.desdeMenu(R.id.menu_ofertas)).setup().get();
        LinearLayout lista = pantalla.findViewById(R.id.layoutOfertas);
        Pruebas.esperar(() -> lista.getChildCount() == 1);
        // Four children are two separators and two rows, with the image at row 0 and the text at
        // row 1, counted the way popupsTest.fila indexes them.
        assertEquals(4, ((LinearLayout) lista.getChildAt(0)).getChildCount());
        assertEquals("10 % en pastillas de freno este mes", ((TextView) popupsTest.fila(lista, 1)).getText().toString());
        assertFalse(popupsTest.fila(lista, 1).hasOnClickListeners());
        ImageView imagen = (ImageView) popupsTest.fila(lista, 0);
        // The image is filled in after the list is built, so the test waits for a drawable before
        // clicking it.
        Pruebas.esperar(() -> imagen.getDrawable() != null);
        assertEquals(View.INVISIBLE, pantalla.findViewById(R.id.layoutSinOfertas).getVisibility());

        popupsTest.abrePdf(tienda, imagen, "oferta_aceite.pdf");
    }

    @Test
    public void sinOfertasMuestraElAviso() {
        Pruebas.entrar("ana", "ana123");
        ofertas pantalla = Robolectric.buildActivity(ofertas.class).setup().get();
        View sin = pantalla.findViewById(R.id.layoutSinOfertas);
        // The notice turning VISIBLE marks the end of loading for a user with no offers.
        Pruebas.esperar(() -> sin.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, pantalla.findViewById(R.id.layoutOfertas).getVisibility());
    }
}
