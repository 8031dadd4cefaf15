/*
 * Clicks each of the four search buttons on the button grid and checks the activity each one
 * starts. The two arrays are paired by index, so a new button needs its target class at the same
 * position.
 */
package es.seltavo.repuestos;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class botoneraTest {

    @Test
    public void cadaBotonAbreSuBusqueda() {
        botonera pantalla = Robolectric.buildActivity(botonera.class).setup().get();
        int[] botones = {R.id.btnBusqueda1, R.id.btnBusqueda2, R.id.btnBusqueda3, R.id.btnBusqueda4};
        Class<?>[] ventanas = {MainActivity.class, referencia.class, superfamilias.class, acercade.class};
        for (int i = 0; i < botones.length; i++) {
            // Each siguienteVentana call consumes one started intent, so every click is checked
            // before the next one.
            pantalla.findViewById(botones[i]).performClick();
            assertEquals(ventanas[i].getName(), Pruebas.siguienteVentana().getComponent().getClassName());
        }
    }
}
