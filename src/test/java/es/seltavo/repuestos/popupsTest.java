/*
 * Robolectric tests for the popups screen that login opens. Its messages fill one inner layout; a
 * row with a PDF downloads and opens that file; the close button leads to botonera. A user with no
 * messages is sent straight to botonera. fila and abrePdf are static so ofertasTest can reuse
 * them.
 */
package es.seltavo.repuestos;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tienda.ServidorTienda;

@RunWith(RobolectricTestRunner.class)
public class popupsTest extends ConTienda {
    // Fila n de la lista (cada fila va tras su separador)
    static View fila(LinearLayout lista, int n) {
        // Children alternate separator and row, beginning with a separator, so row n sits at index
        // 2n+1: row 0 at 1 and row 2 at 5, which is why six children mean three rows.
        return ((LinearLayout) lista.getChildAt(0)).getChildAt(2 * n + 1);
    }

    // Pulsa una fila con PDF: se descarga a Download con lo que sirve la tienda y se abre con el FileProvider
    static void abrePdf(ServidorTienda tienda, View fila, String nombre) throws Exception {
        // prepararDescargas runs before the click; comprobarPdf then checks the intent the click
        // starts against the file name and the content tienda serves.
        Pruebas.prepararDescargas();
        fila.performClick();
        Pruebas.comprobarPdf(Pruebas.siguienteVentana(), nombre, tienda);
    }

    @Test
    public void muestraLosMensajesAbreSuPdfYCerrarLlevaALaBotonera() throws Exception {
        // entrar returns the intent that login would start, here one for popups, and the activity
        // is built from it.
        Intent intent = Pruebas.entrar("taller", "taller123");
        popups pantalla = Robolectric.buildActivity(popups.class, intent).setup().get();
        LinearLayout lista = pantalla.findViewById(R.id.layoutPopups);
        Pruebas.esperar(() -> lista.getChildCount() == 1);
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.lblTitulo).getVisibility());
        assertEquals(6, ((LinearLayout) lista.getChildAt(0)).getChildCount());
        assertEquals("Bienvenido a la tienda de recambios. Horario de 8:00 a 20:00.", ((TextView) fila(lista, 0)).getText().toString());
        assertEquals("Nuevo catálogo de frenos", ((TextView) fila(lista, 1)).getText().toString());
        ImageView imagen = (ImageView) fila(lista, 2);
        Pruebas.esperar(() -> imagen.getDrawable() != null);

        // The text row at index 1, not the image, is the one tied to catalogo_frenos.pdf.
        abrePdf(tienda, fila(lista, 1), "catalogo_frenos.pdf");

        pantalla.findViewById(R.id.btnCerrar).performClick();
        assertEquals(botonera.class.getName(), Pruebas.siguienteVentana().getComponent().getClassName());
    }

    @Test
    public void sinMensajesAbreLaBotoneraDirectamente() {
        Intent intent = Pruebas.entrar("ana", "ana123");
        // No get() is needed, because with no messages the activity starts botonera during setup.
        Robolectric.buildActivity(popups.class, intent).setup();
        assertEquals(botonera.class.getName(), Pruebas.siguienteVentana().getComponent().getClassName());
    }
}
