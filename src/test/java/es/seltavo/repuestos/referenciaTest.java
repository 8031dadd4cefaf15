/*
 * Robolectric tests for the referencia search screen, where the user fills either a product
 * reference or an engine code and presses the search image. buscar builds a new activity, fills
 * the fields and clicks; the outcome is read from preferences, toasts and the next started
 * activity. Exactly one field must be filled: a reference opens productos, an engine code opens
 * MainActivity listing only the brands with that engine, and neither or both give a toast without
 * searching.
 */
package es.seltavo.repuestos;

import static es.seltavo.repuestos.Pruebas.prefs;
import static es.seltavo.repuestos.MainActivityTest.pulsables;
import static es.seltavo.repuestos.MainActivityTest.ventana;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class referenciaTest extends ConTienda {
    referencia buscar(String ref, String motor) {
        referencia pantalla = Robolectric.buildActivity(referencia.class).setup().get();
        ((EditText) pantalla.findViewById(R.id.txtReferencia)).setText(ref);
        // With null, the engine field keeps whatever the activity put there, which can be a saved
        // code; an empty string clears it.
        if (motor != null) ((EditText) pantalla.findViewById(R.id.txtCodigoMotor)).setText(motor);
        pantalla.findViewById(R.id.imgBuscar).performClick();
        return pantalla;
    }

    @Test
    public void unaReferenciaAbreSusProductosYUnCodigoMotorLasMarcasQueLoTienen() {
        buscar("FAC-101", null);
        assertEquals(productos.class.getName(), ventana());
        assertEquals("FAC-101", prefs().getString("AA_REFERENCIA", ""));

        // Searching by engine code clears the reference that the previous search stored.
        buscar("", "OM651");
        Intent intent = Pruebas.siguienteVentana();
        assertEquals("", prefs().getString("AA_REFERENCIA", ""));
        MainActivity marcas = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // MainActivity hides its brand spinner and shows one brand button; its click stores the
        // key mercedesbenz and opens modelos.
        Pruebas.esperar(() -> pulsables(marcas.findViewById(R.id.layoutMarcas)).size() == 1);
        assertEquals(View.INVISIBLE, marcas.findViewById(R.id.lstMarcas).getVisibility());
        pulsables(marcas.findViewById(R.id.layoutMarcas)).get(0).performClick();
        assertEquals(modelos.class.getName(), ventana());
        assertEquals("mercedesbenz", prefs().getString("AA_MARCA", ""));
    }

    @Test
    public void losDosCamposONingunoAvisanSinBuscar() {
        buscar("", "");
        assertEquals("Debe indicar la referencia del producto o el código motor", ShadowToast.getTextOfLatestToast());

        // el código motor guardado vuelve a su campo; con una referencia además, el otro aviso
        prefs().edit().putString("AA_CODIGO_MOTOR", "BKD").commit();
        // Passing null keeps BKD, restored from AA_CODIGO_MOTOR, so both fields are filled.
        referencia pantalla = buscar("FAC-101", null);
        assertEquals("BKD", ((EditText) pantalla.findViewById(R.id.txtCodigoMotor)).getText().toString());
        assertEquals("Debe indicar la referencia del producto o el código motor. NO LOS DOS", ShadowToast.getTextOfLatestToast());
        // Neither rejected search starts an activity or stores a reference.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("", prefs().getString("AA_REFERENCIA", ""));
    }
}
