/*
 * Robolectric tests for the modelos screen, which reads the brand saved under AA_MARCA, lists that
 * brand's models as clickable rows and, on a click, writes the chosen vehicle into preferences
 * before opening the next screen. abrir waits until the expected number of rows is clickable. A
 * model with a ktype opens productos and stores its engine data; a model without one opens
 * caracteristicas and empties the fields left by an earlier vehicle. With the server stopped, the
 * brand spinner keeps a single entry and an ERROR toast appears.
 */
package es.seltavo.repuestos;

import static es.seltavo.repuestos.Pruebas.prefs;
import static es.seltavo.repuestos.MainActivityTest.pulsables;
import static es.seltavo.repuestos.MainActivityTest.textos;
import static es.seltavo.repuestos.MainActivityTest.ventana;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class modelosTest extends ConTienda {
    modelos abrir(int modelos) {
        modelos pantalla = Robolectric.buildActivity(modelos.class).setup().get();
        // The row count is polled until it matches exactly, so the assertions run only after the
        // model list has arrived.
        Pruebas.esperar(() -> pulsables(pantalla.findViewById(R.id.layoutModelos)).size() == modelos);
        return pantalla;
    }

    @Test
    public void laMarcaGuardadaListaSusModelosYUnoConKtypeAbreLosProductos() {
        // commit writes synchronously, so the brand is stored before the activity reads it.
        prefs().edit().putString("AA_MARCA", "audi").commit();
        modelos pantalla = abrir(2);
        assertEquals("Audi", ((Spinner) pantalla.findViewById(R.id.lstMarcas)).getSelectedItem().toString());
        // The first text is the MODELOS heading; each row joins name, power and engine code with "
        // | ".
        assertEquals(List.of("MODELOS", "A3 (8P) | 140 CV  | BKD", "A4 (B8) | 143 CV  | CAGA"), textos(pantalla.findViewById(R.id.layoutModelos)));

        // Clicking the A3 row stores the display name Audi in place of the key audi, together with
        // ktype 10101 and the engine figures checked below.
        pulsables(pantalla.findViewById(R.id.layoutModelos)).get(0).performClick();
        assertEquals(productos.class.getName(), ventana());
        assertEquals("Audi", prefs().getString("AA_MARCA", ""));
        assertEquals("A3 (8P)", prefs().getString("AA_MODELO", ""));
        assertEquals("10101", prefs().getString("AA_KTYPE", ""));
        assertEquals("103", prefs().getString("AA_KW", ""));
        assertEquals("140", prefs().getString("AA_HP", ""));
        assertEquals("1968", prefs().getString("AA_DESPLAZAMIENTO", ""));
        assertEquals("2.0 TDI Diésel", prefs().getString("AA_MOTOR", ""));
        assertEquals("BKD", prefs().getString("AA_CODMOTOR", ""));
    }

    @Test
    public void unModeloSinKtypeBorraElVehiculoAnteriorYAbreLasVariantes() {
        // con el código motor 224DT solo queda el Freelander 2, que no tiene ktype
        prefs().edit().putString("AA_MARCA", "land_rover").putString("AA_CODIGO_MOTOR", "224DT")
                .putString("AA_KTYPE", "10101").putString("AA_KW", "103").putString("AA_CODMOTOR", "BKD").commit();
        // The saved engine code narrows the list to a single clickable row.
        modelos pantalla = abrir(1);
        assertEquals(List.of("MODELOS", "Freelander 2"), textos(pantalla.findViewById(R.id.layoutModelos)));

        // This model has no ktype, so the click opens caracteristicas and resets the ktype, kW and
        // engine code seeded from the Audi to empty strings.
        pulsables(pantalla.findViewById(R.id.layoutModelos)).get(0).performClick();
        assertEquals(caracteristicas.class.getName(), ventana());
        assertEquals("Land Rover", prefs().getString("AA_MARCA", ""));
        assertEquals("Freelander 2", prefs().getString("AA_MODELO", ""));
        assertEquals("", prefs().getString("AA_KTYPE", ""));
        assertEquals("", prefs().getString("AA_KW", ""));
        assertEquals("", prefs().getString("AA_CODMOTOR", ""));
    }

    @Test
    public void sinServidorAvisaDelErrorYDejaElDesplegableVacio() {
        tienda.parar();
        prefs().edit().putString("AA_MARCA", "audi").commit();
        modelos pantalla = Robolectric.buildActivity(modelos.class).setup().get();
        Spinner marcas = pantalla.findViewById(R.id.lstMarcas);
        Pruebas.esperar(() -> marcas.getAdapter() != null);
        // A single entry means the brand list never loaded; the ERROR toast is the only notice to
        // the user.
        assertEquals(1, marcas.getAdapter().getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR"));
    }
}
