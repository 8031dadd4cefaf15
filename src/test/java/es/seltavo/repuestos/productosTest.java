/*
 * Robolectric tests for the productos list, each run after logging in as taller. The list is
 * reached three ways: through modelos for the Audi A3, by a reference stored in AA_REFERENCIA, or
 * by a category stored in AA_SUPERFAMILIA. Helpers read the clickable product rows, the content of
 * the latest popup window and the client's cart as the server holds it, so adding to the cart is
 * checked end to end. The tests cover family filters, the stock and pending rules in the product
 * popup, the info, vehicle and image popups, and the category spinner.
 */
package es.seltavo.repuestos;

import static es.seltavo.repuestos.Pruebas.prefs;
import static es.seltavo.repuestos.MainActivityTest.pulsables;
import static es.seltavo.repuestos.MainActivityTest.textos;
import static es.seltavo.repuestos.MainActivityTest.ventana;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class productosTest extends ConTienda {
    @Before
    public void entrar() {
        Pruebas.entrar("taller", "taller123");
    }

    static productos abrir(Intent intent, int filas) {
        productos pantalla = Robolectric.buildActivity(productos.class, intent).setup().get();
        // Waiting for an exact row count keeps a partly filled list from passing.
        Pruebas.esperar(() -> filas(pantalla).size() == filas);
        return pantalla;
    }

    static List<View> filas(productos pantalla) {
        return pulsables(pantalla.findViewById(R.id.layoutProductos));
    }

    static String texto(View pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    // La vista de la última ventana emergente abierta
    static View emergente() {
        // Each popup that opens becomes the latest one, so this must be read after the click it is
        // meant to check.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    // Las líneas de la cesta del cliente en el sustituto, pedidas como las pide la app
    static JSONArray cesta() {
        // Uses the app's own general.loadData with the same endpoint and client code CL01. The
        // lines are in the first element of the result, and a null result is passed on so
        // Pruebas.esperar keeps polling.
        JSONArray r = new general(RuntimeEnvironment.getApplication()).loadData("app/getCesta", "codigo_cliente=CL01");
        try {
            return r == null ? null : r.getJSONArray(0);
        } catch (Exception e) {
            // getJSONArray throws a checked JSONException, which is wrapped so the helper can be
            // called inside lambdas.
            throw new RuntimeException(e);
        }
    }

    // Productos del Audi A3 (8P), como los abre modelos al pulsar ese modelo con ktype
    productos delAudiA3() {
        prefs().edit().putString("AA_MARCA", "audi").commit();
        modelos pantalla = Robolectric.buildActivity(modelos.class).setup().get();
        Pruebas.esperar(() -> pulsables(pantalla.findViewById(R.id.layoutModelos)).size() == 2);
        pulsables(pantalla.findViewById(R.id.layoutModelos)).get(0).performClick();
        // Clicking the A3 row starts productos, which opens with four product rows.
        return abrir(Pruebas.siguienteVentana(), 4);
    }

    @Test
    public void losProductosDelVehiculoPorFamiliasYAnadirUnoALaCesta() throws Exception {
        productos pantalla = delAudiA3();
        View coche = pantalla.findViewById(R.id.tableCoche);
        assertEquals("Audi", texto(coche, R.id.lblMarca));
        assertEquals("A3 (8P)", texto(coche, R.id.lblModelo));
        // The description joins kW and CV and keeps a trailing space, which the expected text
        // includes.
        assertEquals("103 KW 140 CV ", texto(coche, R.id.lblDescripcion));
        assertEquals("2.0 TDI Diésel", texto(coche, R.id.lblDescripcion2));
        assertEquals("BKD", texto(coche, R.id.lblCodigoMotor));
        assertEquals(5, ((Spinner) pantalla.findViewById(R.id.lstSuperfamilias)).getAdapter().getCount());
        List<String> vistos = textos(pantalla.findViewById(R.id.layoutProductos));
        // A product row joins its code and the maker's reference with blank lines (\r\n\r\n), and
        // its price is shown as "7.82 €".
        assertTrue(vistos.containsAll(List.of("FILTROS DE ACEITE", "PASTILLAS", "DISCOS DE FRENO", "DISTRIBUCION", "FAC-101\r\n\r\nW712/93", "7.82 €")));

        // los botones de familia: todas y una por familia; uno deja solo los suyos
        List<View> familias = pulsables(pantalla.findViewById(R.id.layoutFamilias));
        // Index 0 is the all-families button and index 2 is brake pads; only the first text of
        // each button is compared.
        assertEquals(List.of("TODAS LAS FAMILIAS", "PASTILLAS DE FRENO"), List.of(textos(familias.get(0)).get(0), textos(familias.get(2)).get(0)));
        familias.get(2).performClick();
        // The brake pads filter leaves one row; choosing all families brings the four back.
        assertEquals(1, filas(pantalla).size());
        assertTrue(textos(filas(pantalla).get(0)).contains("Pastillas de freno delanteras"));
        familias.get(0).performClick();
        assertEquals(4, filas(pantalla).size());

        filas(pantalla).get(0).performClick();
        View producto = emergente();
        assertEquals("FAC-101", texto(producto, R.id.lblReferencia));
        Spinner cantidad = producto.findViewById(R.id.lstCantidad);
        // P001 offers 12 quantities and no out-of-stock label. Index 2 selects quantity 3, which
        // the server's cart line records as "3".
        assertEquals(12, cantidad.getAdapter().getCount());
        assertEquals(View.GONE, producto.findViewById(R.id.lblSinStock).getVisibility());
        cantidad.setSelection(2);
        producto.findViewById(R.id.btnAnadirCesta).performClick();
        // Adding to the cart goes to the server, so the test polls until it returns lines.
        Pruebas.esperar(() -> cesta() != null);
        JSONObject linea = cesta().getJSONObject(0);
        // pendientes is N because the product was in stock.
        assertEquals(List.of("P001", "3", "N"), List.of(linea.getString("codigo"), linea.getString("cantidad"), linea.getString("pendientes")));
        emergente().findViewById(R.id.btnCesta).performClick();
        assertEquals(cesta.class.getName(), ventana());
    }

    @Test
    public void porReferenciaSinStockOfreceCienPendientes() throws Exception {
        prefs().edit().putString("AA_REFERENCIA", "HU7008Z").commit();
        // An empty intent with AA_REFERENCIA set searches by reference; the vehicle table and
        // category spinner are GONE and there are no family buttons.
        productos pantalla = abrir(new Intent(), 1);
        assertEquals(View.GONE, pantalla.findViewById(R.id.tableCoche).getVisibility());
        assertEquals(View.GONE, pantalla.findViewById(R.id.lstSuperfamilias).getVisibility());
        assertEquals(0, pulsables(pantalla.findViewById(R.id.layoutFamilias)).size());

        filas(pantalla).get(0).performClick();
        View producto = emergente();
        assertEquals("FAC-102", texto(producto, R.id.lblReferencia));
        // With no stock, the quantity list grows to 100 entries, the label is shown, and the cart
        // line is flagged S for pending.
        assertEquals(100, ((Spinner) producto.findViewById(R.id.lstCantidad)).getAdapter().getCount());
        assertEquals(View.VISIBLE, producto.findViewById(R.id.lblSinStock).getVisibility());
        producto.findViewById(R.id.btnAnadirCesta).performClick();
        Pruebas.esperar(() -> cesta() != null);
        assertEquals("S", cesta().getJSONObject(0).getString("pendientes"));

        // sin stock conocido (null), igual
        prefs().edit().putString("AA_REFERENCIA", "FAI-202").commit();
        filas(abrir(new Intent(), 1)).get(0).performClick();
        assertEquals(View.VISIBLE, emergente().findViewById(R.id.lblSinStock).getVisibility());

        // sin venta sin stock, agotado: ni cantidad ni botón para añadirlo
        productos sinVenta = abrir(new Intent(), 1);
        // VENTA_SIN_STOCK is changed on the activity's general instance after loading and before
        // the click, so the popup built on the click sees false.
        sinVenta.oGeneral.VENTA_SIN_STOCK = false;
        filas(sinVenta).get(0).performClick();
        assertEquals(View.VISIBLE, emergente().findViewById(R.id.lblAgotado).getVisibility());
        assertEquals(View.GONE, emergente().findViewById(R.id.btnAnadirCesta).getVisibility());
    }

    @Test
    public void laInformacionLosVehiculosYLaImagenDelProducto() {
        prefs().edit().putString("AA_REFERENCIA", "FAC-101").commit();
        filas(abrir(new Intent(), 1)).get(0).performClick();
        View producto = emergente();

        producto.findViewById(R.id.btnInfo).performClick();
        TableLayout info = emergente().findViewById(R.id.tableInfo);
        // The info table is filled from the server, and waiting for five children avoids reading
        // it half built. Row 0 is visible, row 1 is GONE, and row 2 holds the first name and value
        // pair.
        Pruebas.esperar(() -> info.getChildCount() == 5);
        assertEquals(View.VISIBLE, info.getChildAt(0).getVisibility());
        assertEquals(View.GONE, info.getChildAt(1).getVisibility());
        assertEquals(List.of("Altura", "79 mm"), textos(info.getChildAt(2)));

        producto.findViewById(R.id.btnCoches).performClick();
        TableLayout coches = emergente().findViewById(R.id.tableInfo);
        // The vehicles popup reuses the tableInfo id; its third child shows brand, model, and
        // engine with its years.
        Pruebas.esperar(() -> coches.getChildCount() == 7);
        assertEquals(View.VISIBLE, coches.getChildAt(1).getVisibility());
        assertEquals(List.of("Audi", "A3 (8P)", "2.0 TDI 140 CV\r\n2003 / 2013"), textos(coches.getChildAt(2)));

        // The photo opens a third popup titled with the reference, whose image arrives later.
        producto.findViewById(R.id.imgFoto).performClick();
        View imagen = emergente();
        assertEquals("PRODUCTO: FAC-101", texto(imagen, R.id.txtImagen));
        Pruebas.esperar(() -> ((ImageView) imagen.findViewById(R.id.imgReferencia)).getDrawable() != null);
    }

    @Test
    public void elDesplegableDeCategoriasFiltraOLlevaAElegirVehiculo() {
        productos pantalla = delAudiA3();
        Spinner categorias = pantalla.findViewById(R.id.lstSuperfamilias);
        // Index 2 of the category spinner filters the list to two rows and saves AA_SUPERFAMILIA
        // as "2".
        categorias.setSelection(2);
        Pruebas.esperar(() -> filas(pantalla).size() == 2);
        assertEquals("2", prefs().getString("AA_SUPERFAMILIA", ""));

        // sin vehículo (una categoría con filtro_coche S), otra que pide vehículo (N) lleva a elegirlo
        prefs().edit().putString("AA_SUPERFAMILIA", "4").putString("AA_FILTRO_COCHE", "S").commit();
        // Category 4 opens without a vehicle and shows three rows; choosing index 1 stores "1" and
        // sends the user to MainActivity.
        productos aceites = abrir(new Intent(), 3);
        ((Spinner) aceites.findViewById(R.id.lstSuperfamilias)).setSelection(1);
        assertEquals(MainActivity.class.getName(), ventana());
        assertEquals("1", prefs().getString("AA_SUPERFAMILIA", ""));
    }
}
