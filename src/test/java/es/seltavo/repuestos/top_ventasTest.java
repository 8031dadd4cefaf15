/*
 * Checks the top-sellers screen against the shop data: a workshop client sees the best-seller list
 * with a picture and a tappable text that opens its PDF, and a client with no such entries sees
 * the empty-list panel instead.
 */
package es.seltavo.repuestos;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class top_ventasTest extends ConTienda {
    @Test
    public void muestraLosMasVendidosYAbreElPdfDelTexto() throws Exception {
        Pruebas.entrar("taller", "taller123");
        top_ventas pantalla = Robolectric.buildActivity(top_ventas.class, generalTest.desdeMenu(R.id.menu_top_ventas)).setup().get();
        LinearLayout lista = pantalla.findViewById(R.id.layoutTopVentas);
        // Rows appear only after the server answers, so the test waits for them instead of
        // asserting at once.
        Pruebas.esperar(() -> lista.getChildCount() == 1);
        assertEquals(4, ((LinearLayout) lista.getChildAt(0)).getChildCount());
        assertEquals("Filtro de aceite FAC-101", ((TextView) popupsTest.fila(lista, 1)).getText().toString());
        ImageView imagen = (ImageView) popupsTest.fila(lista, 0);
        Pruebas.esperar(() -> imagen.getDrawable() != null);
        assertEquals(View.INVISIBLE, pantalla.findViewById(R.id.layoutSinTopVentas).getVisibility());

        // ficha_fac101.pdf is the second file of the FAC-101 top-sales message for TALLER clients
        // in the shop data, so tapping that text must open it.
        popupsTest.abrePdf(tienda, popupsTest.fila(lista, 1), "ficha_fac101.pdf");
    }

    @Test
    public void sinMasVendidosMuestraElAviso() {
        // In the shop data only TALLER and DISTRIBUIDOR clients have topventas messages, and ana
        // is a PARTICULAR client, so no rows come back.
        Pruebas.entrar("ana", "ana123");
        top_ventas pantalla = Robolectric.buildActivity(top_ventas.class).setup().get();
        View sin = pantalla.findViewById(R.id.layoutSinTopVentas);
        Pruebas.esperar(() -> sin.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, pantalla.findViewById(R.id.layoutTopVentas).getVisibility());
    }
}
