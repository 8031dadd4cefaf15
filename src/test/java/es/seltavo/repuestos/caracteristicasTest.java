/*
 * Tests the variants screen, which restores brand and model from preferences, loads a table of
 * variants from the fake store and, when a row is tapped, stores that variant in preferences
 * before opening the product list. abrir writes the two keys before building the activity and
 * waits until the table has the expected child count. Other cases cover a variant with no end
 * year, a change of brand that empties models and variants, and the store going down between
 * requests.
 */
package es.seltavo.repuestos;

import static es.seltavo.repuestos.Pruebas.prefs;
import static es.seltavo.repuestos.MainActivityTest.pulsables;
import static es.seltavo.repuestos.MainActivityTest.textos;
import static es.seltavo.repuestos.MainActivityTest.ventana;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class caracteristicasTest extends ConTienda {
    /**
     * filas is the table's whole child count, header row included. If that count is never reached,
     * Pruebas.esperar fails after 15 seconds.
     */
    caracteristicas abrir(String marca, String modelo, int filas) {
        prefs().edit().putString("AA_MARCA", marca).putString("AA_MODELO", modelo).commit();
        caracteristicas pantalla = Robolectric.buildActivity(caracteristicas.class).setup().get();
        TableLayout tabla = pantalla.findViewById(R.id.table_caracteristicas);
        Pruebas.esperar(() -> tabla.getChildCount() == filas);
        return pantalla;
    }

    @Test
    public void restauraMarcaYModeloYUnaVarianteAbreSusProductos() {
        // Brand and model are given here as display names, and the spinners must select those
        // exact entries.
        caracteristicas pantalla = abrir("Mercedes-Benz", "Clase C (W204)", 3);
        assertEquals("Mercedes-Benz", ((Spinner) pantalla.findViewById(R.id.lstMarcas)).getSelectedItem().toString());
        assertEquals("Clase C (W204)", ((Spinner) pantalla.findViewById(R.id.lstModelos)).getSelectedItem().toString());
        TableLayout tabla = pantalla.findViewById(R.id.table_caracteristicas);
        // The header's first cell has empty text, which textos keeps, so the header has four items
        // like the data rows.
        assertEquals(List.of("", "DESDE - HASTA", "CV", "Cilin."), textos(tabla.getChildAt(0)));
        assertEquals(List.of("C 220 CDI", "2007 - 2014", "170", "4"), textos(tabla.getChildAt(1)));

        // Tapping the row stores kW, CV, cylinders, engine type and engine code as separate
        // strings, and the year range is split into AA_DESDE and AA_HASTA.
        tabla.getChildAt(1).performClick();
        assertEquals(productos.class.getName(), ventana());
        assertEquals("C 220 CDI", prefs().getString("AA_DESCRIPCION", ""));
        assertEquals("125", prefs().getString("AA_KW", ""));
        assertEquals("170", prefs().getString("AA_HP", ""));
        assertEquals("4", prefs().getString("AA_CILINDROS", ""));
        assertEquals("2007", prefs().getString("AA_DESDE", ""));
        assertEquals("2014", prefs().getString("AA_HASTA", ""));
        assertEquals("Diésel", prefs().getString("AA_MOTOR", ""));
        assertEquals("OM651", prefs().getString("AA_CODMOTOR", ""));
    }

    @Test
    public void unaVarianteSinFinYCambiarDeMarcaVaciaModelosYVariantes() {
        // The brand is given as a lowercase key with an underscore rather than a display name, and
        // the screen still loads its variants.
        caracteristicas pantalla = abrir("land_rover", "Freelander 2", 3);
        TableLayout tabla = pantalla.findViewById(R.id.table_caracteristicas);
        // A variant with no end year shows "..." in place of the end.
        assertEquals(List.of("2.2 TD4", "2006 - ...", "150", "4"), textos(tabla.getChildAt(1)));

        // la variante aún fabricada llega a productos con su año de inicio y sin fin
        tabla.getChildAt(1).performClick();
        Intent intent = Pruebas.siguienteVentana();
        // The row tap's intent is passed to the product list. Two clickable views in
        // layoutProductos show that its products have loaded.
        productos lista = Robolectric.buildActivity(productos.class, intent).setup().get();
        Pruebas.esperar(() -> pulsables(lista.findViewById(R.id.layoutProductos)).size() == 2);
        assertEquals("2006 - ...", ((TextView) lista.findViewById(R.id.lblAnno)).getText().toString());
        // The power label puts kW before CV and ends with a trailing space.
        assertEquals("110 KW 150 CV ", ((TextView) lista.findViewById(R.id.lblDescripcion2)).getText().toString());
        assertEquals("Motor: Diésel", ((TextView) lista.findViewById(R.id.lblMotor)).getText().toString());

        Spinner modelos = pantalla.findViewById(R.id.lstModelos);
        ((Spinner) pantalla.findViewById(R.id.lstMarcas)).setSelection(1);
        Pruebas.esperar(() -> modelos.getAdapter() != null && modelos.getAdapter().getItem(1).toString().equals("A3 (8P)"));
        // The first model entry is empty, so after the change no model is chosen and the variants
        // table drops to zero rows.
        assertEquals("", modelos.getSelectedItem().toString());
        assertEquals(0, tabla.getChildCount());
        // The new brand is saved under its display name.
        assertEquals("Audi", prefs().getString("AA_MARCA", ""));
    }

    @Test
    public void sinServidorAvisaDelErrorYDejaLosDesplegablesVacios() {
        // No brand or model is set in preferences here; the brands still load from the store.
        caracteristicas pantalla = Robolectric.buildActivity(caracteristicas.class).setup().get();
        Spinner marcas = pantalla.findViewById(R.id.lstMarcas);
        Spinner modelos = pantalla.findViewById(R.id.lstModelos);
        Pruebas.esperar(() -> marcas.getAdapter() != null);
        // Stopping the store after the brands have arrived makes the next models request fail.
        tienda.parar();
        marcas.setSelection(1);
        Pruebas.esperar(() -> modelos.getAdapter() != null);
        // On failure the models spinner ends up with a single entry and an ERROR toast is shown.
        assertEquals(1, modelos.getAdapter().getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR"));

        // reset drops the earlier toast, so the next check sees only the one raised by the new
        // screen.
        ShadowToast.reset();
        caracteristicas otra = Robolectric.buildActivity(caracteristicas.class).setup().get();
        Spinner otrasMarcas = otra.findViewById(R.id.lstMarcas);
        Pruebas.esperar(() -> otrasMarcas.getAdapter() != null);
        // With the store already stopped, a new screen gets a single brand entry and its own ERROR
        // toast.
        assertEquals(1, otrasMarcas.getAdapter().getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR"));
    }
}
