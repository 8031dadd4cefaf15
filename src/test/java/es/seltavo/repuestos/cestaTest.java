/*
 * Covers the basket screen end to end against the fake store. Each test logs in through
 * Pruebas.entrar so that the client code is stored, adds lines by posting directly to the store's
 * add-to-basket endpoint, then opens the basket and reads its table as text rows. Actions inside
 * the basket, such as confirming, changing a quantity, ticking pick-up or deleting a line, launch
 * a new basket intent; abrir passes it to a new activity before the result is checked. Popups are
 * reached as Robolectric's latest popup window, so each check must follow the click that opened
 * it.
 */
package es.seltavo.repuestos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class cestaTest extends ConTienda {
    // Añade una línea a la cesta con los campos que envía productos
    static void anadir(String cliente, String producto, int cantidad, String stock, String pendientes) {
        // The body is form-encoded by plain concatenation with no URL encoding, so values must not
        // contain '&' or '='. An empty pendientes is sent as an empty field.
        new general(RuntimeEnvironment.getApplication()).excutePost("app/anadirProductoCesta/", "codigo_cliente=" + cliente
                + "&codigo_producto=" + producto + "&cantidad=" + cantidad + "&stock=" + stock + "&pendientes=" + pendientes);
    }

    // Abre la cesta y espera a que termine de cargar
    static cesta abrir(Intent intent) {
        cesta pantalla = Robolectric.buildActivity(cesta.class, intent).setup().get();
        // Loading is over once pbHeaderProgress is GONE. A null intent builds the activity with
        // Robolectric's default intent.
        Pruebas.esperar(() -> pantalla.pbHeaderProgress.getVisibility() == View.GONE);
        return pantalla;
    }

    // Los textos de una vista, unidos por " | "
    static String textos(View v) {
        // A TextView returns its own text even when empty, but empty parts are dropped when
        // joining, so blank cells leave no extra separator: cells "Precio", "" and "Neto" give
        // "Precio | Neto".
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = textos(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) s += (s.isEmpty() ? "" : " | ") + t;
        }
        return s;
    }

    // Las filas con texto de una tabla
    static List<String> filas(View tabla) {
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) tabla).getChildCount(); i++) {
            String t = textos(((ViewGroup) tabla).getChildAt(i));
            // Rows whose text is all empty are skipped, so an index into the returned list can
            // differ from the same row's child index in the table.
            if (!t.isEmpty()) filas.add(t);
        }
        return filas;
    }

    static PopupWindow ultimoPopup() {
        // Returns the popup shown most recently, so it must be read right after the click that
        // opens the wanted one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void confirmarConObservacionesDaElPedidoQueSeDescargaYSeAbre() throws Exception {
        // Logging in stores CL01, the client code used for the lines added below.
        Pruebas.entrar("taller", "taller123");
        anadir("CL01", "P001", 2, "12", "");
        cesta pantalla = abrir(null);
        // One line of 2 at 7.82 € with 10 % off gives a net of 7.04 and a line total of 14.08. The
        // gross 15.64 is 2 × 7.82, the 1.56 discount brings it back to 14.08, and 6.50 carriage
        // makes 20.58. VAT at 21 % adds 4.32, for an order total of 24.90.
        assertEquals(Arrays.asList("Precio | Descuento | Neto | Cantidad | Total", "FAC-101 - Filtro de aceite",
                "7.82 € | 10 % | 7.04 € | 2 | 14.08 €", "15.64 €", "- DESCUENTO: | 1.56 €", "+ PORTES: | 6.50 €",
                "TOTAL: | 20.58 €", "IVA (21 %): | 4.32 €", "TOTAL PEDIDO: | 24.90 €", "RECOGER EN ALMACEN (sin portes)"),
                filas(pantalla.findViewById(R.id.table_cesta)));

        ((EditText) pantalla.findViewById(R.id.txtObservaciones)).setText("Entregar por la tarde");
        // Confirming launches a new basket intent, and building it shows the confirmed layout with
        // its download button.
        pantalla.findViewById(R.id.btnConfirmar).performClick();
        cesta confirmada = abrir(Pruebas.siguienteVentana());
        ViewGroup descargas = confirmada.findViewById(R.id.layoutCestaConfirmada);
        assertEquals(View.VISIBLE, descargas.getVisibility());
        assertEquals("Pedido confirmado. Pulse para descargar su pedido: | DESCARGAR PEDIDO", textos(descargas));

        // Must run before the download click so that Download exists and FileProvider's cached
        // folders match this test's storage.
        Pruebas.prepararDescargas();
        ((ViewGroup) descargas.getChildAt(1)).getChildAt(0).performClick();
        // The viewer intent must point at the served PDF; comprobarPdf also compares the saved
        // bytes with the store's copy.
        File pdf = Pruebas.comprobarPdf(Pruebas.siguienteVentana(), "pedido_1001.pdf", tienda);
        try (PDDocument doc = PDDocument.load(pdf)) {
            // The observations typed before confirming must appear in the PDF's extracted text.
            assertTrue(new PDFTextStripper().getText(doc).contains("Observaciones: Entregar por la tarde"));
        }

        // La siguiente vez se abre la cesta, ya vacía
        cesta otra = abrir(null);
        assertEquals(View.GONE, otra.findViewById(R.id.layoutCestaConfirmada).getVisibility());
        assertEquals(View.VISIBLE, otra.findViewById(R.id.layoutSinPedidos).getVisibility());
        assertEquals(View.GONE, otra.findViewById(R.id.btnConfirmar).getVisibility());
    }

    @Test
    public void laLineaCambiaSuCantidadYMuestraInfoCochesYFoto() {
        Pruebas.entrar("taller", "taller123");
        anadir("CL01", "P001", 2, "12", "");
        anadir("CL01", "P012", 1, "15", "");
        cesta pantalla = abrir(null);
        ViewGroup tabla = pantalla.findViewById(R.id.table_cesta);
        // Table child 3 opens the popup for the first line, FAC-101. Children are counted here
        // including empty rows, unlike the indexes in filas.
        tabla.getChildAt(3).performClick();
        View popup = ultimoPopup().getContentView();
        assertTrue(textos(popup).startsWith("FAC-101 | Filtro de aceite | 7.82 €"));
        Spinner cantidad = popup.findViewById(R.id.lstCantidad);
        // With stock 12, the quantity spinner offers 12 values and keeps the added 2 selected.
        assertEquals(12, cantidad.getCount());
        assertEquals("2", cantidad.getSelectedItem().toString());

        popup.findViewById(R.id.btnInfo).performClick();
        View info = ultimoPopup().getContentView();
        // The info table has 5 children but only 4 visible rows, which is why infoVisible filters
        // on visibility.
        Pruebas.esperar(() -> ((ViewGroup) info.findViewById(R.id.tableInfo)).getChildCount() == 5);
        assertEquals(Arrays.asList("Característica | Valor", "Altura | 79 mm", "Diámetro | 76 mm", "Rosca | 3/4-16 UNF"),
                infoVisible(info));

        popup.findViewById(R.id.btnCoches).performClick();
        View coches = ultimoPopup().getContentView();
        Pruebas.esperar(() -> ((ViewGroup) coches.findViewById(R.id.tableInfo)).getChildCount() == 7);
        assertEquals("Marca | Modelo | Descripción / Años", infoVisible(coches).get(0));
        // Description and years share one cell, joined by CRLF.
        assertEquals("Audi | A3 (8P) | 2.0 TDI 140 CV\r\n2003 / 2013", infoVisible(coches).get(1));
        // No log may be written under the ERROR tag while the vehicles load.
        assertTrue(ShadowLog.getLogsForTag("ERROR").isEmpty());

        popup.findViewById(R.id.imgFoto).performClick();
        View foto = ultimoPopup().getContentView();
        assertEquals("PRODUCTO: FAC-101", ((TextView) foto.findViewById(R.id.txtImagen)).getText().toString());
        Pruebas.esperar(() -> ((ImageView) foto.findViewById(R.id.imgReferencia)).getDrawable() != null);

        // When opened from an existing line, the add button is labelled as modify.
        assertEquals("MODIFICAR CESTA", ((TextView) popup.findViewById(R.id.btnAnadirCesta)).getText().toString());
        // Values start at 1, so position 4 is quantity 5 and the line total becomes 5 × 7.04 =
        // 35.20.
        cantidad.setSelection(4);
        popup.findViewById(R.id.btnAnadirCesta).performClick();
        cesta cambiada = abrir(Pruebas.siguienteVentana());
        assertEquals("7.82 € | 10 % | 7.04 € | 5 | 35.20 €", filas(cambiada.findViewById(R.id.table_cesta)).get(2));

        // Un producto sin información muestra el aviso
        ((ViewGroup) cambiada.findViewById(R.id.table_cesta)).getChildAt(6).performClick();
        // Child 6 is the second line, P012. Its info popup must show the no-info layout and hide
        // the title row.
        ultimoPopup().getContentView().findViewById(R.id.btnInfo).performClick();
        View sinInfo = ultimoPopup().getContentView();
        Pruebas.esperar(() -> sinInfo.findViewById(R.id.layoutSinInfo).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, sinInfo.findViewById(R.id.tableRowTituloInfo).getVisibility());
    }

    @Test
    public void masCantidadQueStockSeQuedaEnElStockYAgotadoNoSeModifica() {
        Pruebas.entrar("taller", "taller123");
        // 13 is added against a stock of 12, and the popup caps both the range and the selection
        // at 12.
        anadir("CL01", "P001", 13, "12", "");
        anadir("CL01", "P002", 1, "0", "S");
        cesta pantalla = abrir(null);
        ViewGroup tabla = pantalla.findViewById(R.id.table_cesta);
        tabla.getChildAt(3).performClick();
        Spinner cantidad = ultimoPopup().getContentView().findViewById(R.id.lstCantidad);
        assertEquals(12, cantidad.getCount());
        assertEquals("12", cantidad.getSelectedItem().toString());

        // sin venta sin stock, el agotado no ofrece cantidad ni botón para modificarlo
        pantalla.oGeneral.VENTA_SIN_STOCK = false;
        // The flag is set after the basket has loaded, so it matters only for the popup opened
        // next.
        tabla.getChildAt(6).performClick();
        View popup = ultimoPopup().getContentView();
        // The popup's text starts with the product reference, its first 7 characters.
        assertEquals("FAC-102", textos(popup).substring(0, 7));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.lblAgotado).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.btnAnadirCesta).getVisibility());
    }

    // Las filas visibles de la tabla de un popup_info
    static List<String> infoVisible(View popup) {
        // Hidden rows are skipped, so the list holds only what the user sees, while getChildCount
        // on tableInfo also counts hidden rows.
        List<String> filas = new ArrayList<>();
        ViewGroup tabla = popup.findViewById(R.id.tableInfo);
        for (int i = 0; i < tabla.getChildCount(); i++)
            if (tabla.getChildAt(i).getVisibility() == View.VISIBLE) filas.add(textos(tabla.getChildAt(i)));
        return filas;
    }

    @Test
    public void sinDescuentoTresColumnasLaNotaDePendientesYRecogerQuitaLosPortes() {
        // A client with no discount: the table loses the Descuento and Neto columns and the
        // discount row.
        Pruebas.entrar("costa", "costa123");
        anadir("CL02", "P002", 3, "0", "S");
        cesta pantalla = abrir(null);
        ViewGroup tabla = pantalla.findViewById(R.id.table_cesta);
        // 3 × 8.72 = 26.16, and 15.00 carriage makes 41.16. VAT at 21 % adds 8.64, for a total of
        // 49.80. This client's carriage differs from the first client's 6.50.
        assertEquals(Arrays.asList("Precio | Cantidad | Total", "FAC-102 - Filtro de aceite de cartucho", "8.72 € | 3 | 26.16 €",
                "* No lo hay en stock. El pedido del producto FAC-102 quedará pendiente de recibir.", "26.16 €",
                "+ PORTES: | 15.00 €", "TOTAL: | 41.16 €", "IVA (21 %): | 8.64 €", "TOTAL PEDIDO: | 49.80 €",
                "RECOGER EN ALMACEN (sin portes)"), filas(tabla));

        // Sin stock se piden de 1 a 100, como pendientes
        tabla.getChildAt(3).performClick();
        View popup = ultimoPopup().getContentView();
        Spinner cantidad = popup.findViewById(R.id.lstCantidad);
        assertEquals(100, cantidad.getCount());
        assertEquals("3", cantidad.getSelectedItem().toString());
        // lblSinStock marks the line as pending because there is no stock.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.lblSinStock).getVisibility());

        // The pick-up checkbox is the first child of the table's last row, and ticking it
        // relaunches the basket.
        CheckBox recoger = (CheckBox) ((ViewGroup) tabla.getChildAt(tabla.getChildCount() - 1)).getChildAt(0);
        recoger.performClick();
        cesta sinPortes = abrir(Pruebas.siguienteVentana());
        ViewGroup tabla2 = sinPortes.findViewById(R.id.table_cesta);
        // In filas, indexes 5 and 6 are carriage and total. With pick-up, carriage shows "0 €"
        // with no decimals and the total falls back to the 26.16 subtotal.
        assertEquals(Arrays.asList("+ PORTES: | 0 €", "TOTAL: | 26.16 €"), filas(tabla2).subList(5, 7));
        CheckBox recoger2 = (CheckBox) ((ViewGroup) tabla2.getChildAt(tabla2.getChildCount() - 1)).getChildAt(0);
        // The ticked state survives the relaunch, and unticking it brings back the 15.00 carriage.
        assertTrue(recoger2.isChecked());

        recoger2.performClick();
        assertEquals("+ PORTES: | 15.00 €", filas(abrir(Pruebas.siguienteVentana()).findViewById(R.id.table_cesta)).get(5));
    }

    @Test
    public void borrarPideConfirmacionYQuitaLaLinea() {
        Pruebas.entrar("taller", "taller123");
        anadir("CL01", "P001", 2, "12", "");
        anadir("CL01", "P005", 1, "8", "");
        cesta pantalla = abrir(null);
        // The delete control is nested two levels inside table child 2, in the line holding
        // FAC-101.
        View borrar = ((ViewGroup) ((ViewGroup) ((ViewGroup) pantalla.findViewById(R.id.table_cesta)).getChildAt(2)).getChildAt(0)).getChildAt(0);

        borrar.performClick();
        PopupWindow confirmar = ultimoPopup();
        assertEquals("¿Desea eliminar este producto de la cesta? | No | Sí", textos(confirmar.getContentView()));
        // Answering No closes the popup and starts no activity, so the basket is not reloaded.
        confirmar.getContentView().findViewById(R.id.btnSalirNo).performClick();
        assertFalse(confirmar.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        borrar.performClick();
        ultimoPopup().getContentView().findViewById(R.id.btnSalirSi).performClick();
        // Answering Yes relaunches the basket, and the remaining line moves into the first title
        // position.
        List<String> filas = filas(abrir(Pruebas.siguienteVentana()).findViewById(R.id.table_cesta));
        assertEquals("PF-301 - Pastillas de freno delanteras", filas.get(1));
        assertFalse(filas.toString().contains("FAC-101"));
    }
}
