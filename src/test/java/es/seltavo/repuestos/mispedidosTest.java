/*
 * Robolectric tests for the mispedidos order list. One test confirms a cart on the cesta screen,
 * follows the drawer menu to the list, checks the rows and downloads a PDF; the other checks the
 * empty notice for a user with no orders. Write-storage permission is granted before each test so
 * the download started by a row click can go ahead. abrir treats the header progress bar turning
 * GONE as the end of loading.
 */
package es.seltavo.repuestos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class mispedidosTest extends ConTienda {
    @Before
    public void permitir() {
        // El usuario ya dio permiso para guardar en el almacenamiento
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static mispedidos abrir(Intent intent) {
        mispedidos pantalla = Robolectric.buildActivity(mispedidos.class, intent).setup().get();
        Pruebas.esperar(() -> pantalla.pbHeaderProgress.getVisibility() == View.GONE);
        return pantalla;
    }

    // El icono de la última celda de la fila
    static int icono(ViewGroup fila) {
        // The fifth cell (index 4) of a row holds the image as its first child. The shadow reports
        // which drawable resource its background was created from, which tells pdf apart from
        // pdf_pendientes.
        View imagen = ((ViewGroup) fila.getChildAt(4)).getChildAt(0);
        return shadowOf(imagen.getBackground()).getCreatedFromResId();
    }

    @Test
    public void elPedidoConfirmadoApareceYSuFilaDescargaElPdf() throws Exception {
        Pruebas.entrar("taller", "taller123");
        // Two cart lines for client CL01, the second with S as its last argument; the list later
        // shows order 1002 with quantity 2 and order 1001 with quantity 1.
        cestaTest.anadir("CL01", "P001", 1, "12", "");
        cestaTest.anadir("CL01", "P002", 2, "0", "S");
        cestaTest.abrir(null).findViewById(R.id.btnConfirmar).performClick();
        cesta confirmada = Robolectric.buildActivity(cesta.class, Pruebas.siguienteVentana()).setup().get();
        // The confirmation layout holds the message and two download buttons, read as one joined
        // string.
        assertEquals("Pedido confirmado. Pulse para descargar su pedido: | DESCARGAR PEDIDO | DESCARGAR PEDIDO",
                cestaTest.textos(confirmada.findViewById(R.id.layoutCestaConfirmada)));
        ((NavigationView) confirmada.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.menu_mis_pedidos, 0);
        // Choosing the menu item starts mispedidos, and that intent is used to build the list
        // activity.
        mispedidos pantalla = abrir(Pruebas.siguienteVentana());

        ViewGroup tabla = pantalla.findViewById(R.id.table_pedidos);
        List<String> filas = cestaTest.filas(tabla);
        assertEquals(3, filas.size());
        // A header row comes first, then orders with the highest number first. The date is matched
        // by pattern because it depends on the day the test runs.
        assertEquals("NUM. | FECHA | CANTIDAD | TOTAL | ALBARAN", filas.get(0));
        assertTrue(filas.get(1), filas.get(1).matches("1002 \\| \\d\\d/\\d\\d/\\d{4} \\| 2 \\| 21.85€"));
        assertTrue(filas.get(2), filas.get(2).matches("1001 \\| \\d\\d/\\d\\d/\\d{4} \\| 1 \\| 16.38€"));
        // Table child 1 is order 1002, with the pending icon; child 2 is order 1001, with the
        // plain one.
        assertEquals(R.drawable.pdf_pendientes, icono((ViewGroup) tabla.getChildAt(1)));
        assertEquals(R.drawable.pdf, icono((ViewGroup) tabla.getChildAt(2)));

        Pruebas.prepararDescargas();
        // Clicking the row for 1002 downloads pedido_1002_pendiente.pdf; comprobarPdf checks the
        // started intent against what tienda serves.
        tabla.getChildAt(1).performClick();
        Pruebas.comprobarPdf(Pruebas.siguienteVentana(), "pedido_1002_pendiente.pdf", tienda);
    }

    @Test
    public void sinPedidosMuestraElAviso() {
        Pruebas.entrar("ana", "ana123");
        mispedidos pantalla = abrir(null);
        // With no orders, the notice is visible and the table is INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.layoutSinPedidos).getVisibility());
        assertEquals(View.INVISIBLE, pantalla.findViewById(R.id.table_pedidos).getVisibility());
    }
}
