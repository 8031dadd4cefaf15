/*
 * Robolectric tests for the superfamilias category screen, which shows four category buttons, each
 * with an image and a name. Clicking a category that doesn't need a vehicle opens productos
 * directly. Clicking any other one stores the category and its filter flag, clears the earlier
 * reference and vehicle from preferences, and sends the user to MainActivity to pick a vehicle.
 */
package es.seltavo.repuestos;

import static es.seltavo.repuestos.Pruebas.prefs;
import static es.seltavo.repuestos.MainActivityTest.pulsables;
import static es.seltavo.repuestos.MainActivityTest.textos;
import static es.seltavo.repuestos.MainActivityTest.ventana;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class superfamiliasTest extends ConTienda {
    List<View> categorias() {
        superfamilias pantalla = Robolectric.buildActivity(superfamilias.class).setup().get();
        // All four buttons must be clickable before the list is returned.
        Pruebas.esperar(() -> pulsables(pantalla.findViewById(R.id.layoutSuperfamilias)).size() == 4);
        return pulsables(pantalla.findViewById(R.id.layoutSuperfamilias));
    }

    static boolean conImagen(View categoria) {
        View imagen = ((ViewGroup) categoria).getChildAt(0);
        // An image counts as loaded only when the first child's background is a BitmapDrawable
        // holding a bitmap; any other background, or none, counts as not loaded.
        return imagen.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) imagen.getBackground()).getBitmap() != null;
    }

    @Test
    public void lasCategoriasConSusImagenesYUnaSinVehiculoAbreSusProductos() {
        List<View> categorias = categorias();
        // The images arrive after the buttons, so the test waits until every button has one.
        Pruebas.esperar(() -> categorias.stream().allMatch(superfamiliasTest::conImagen));
        assertEquals(List.of("Filtros"), textos(categorias.get(0)));
        assertEquals(List.of("Aceites y líquidos"), textos(categorias.get(3)));

        // The fourth button, Aceites y líquidos, opens productos directly, which lists three rows
        // with the vehicle table GONE.
        categorias.get(3).performClick();
        Intent intent = Pruebas.siguienteVentana();
        assertEquals(productos.class.getName(), intent.getComponent().getClassName());
        productos lista = Robolectric.buildActivity(productos.class, intent).setup().get();
        Pruebas.esperar(() -> pulsables(lista.findViewById(R.id.layoutProductos)).size() == 3);
        assertEquals(View.GONE, lista.findViewById(R.id.tableCoche).getVisibility());
    }

    @Test
    public void otraCategoriaBorraLaBusquedaAnteriorYLlevaAElegirVehiculo() {
        // A reference, brand and ktype are seeded to show that a category click clears them.
        prefs().edit().putString("AA_REFERENCIA", "FAC-101").putString("AA_MARCA", "Audi").putString("AA_KTYPE", "10101").commit();
        List<View> categorias = categorias();
        // Filtros stores AA_SUPERFAMILIA "1" and flag N, then sends the user to MainActivity.
        categorias.get(0).performClick();
        assertEquals(MainActivity.class.getName(), ventana());
        assertEquals("1", prefs().getString("AA_SUPERFAMILIA", ""));
        assertEquals("N", prefs().getString("AA_FILTRO_COCHE", ""));
        assertEquals("", prefs().getString("AA_REFERENCIA", ""));
        assertEquals("", prefs().getString("AA_MARCA", ""));
        assertEquals("", prefs().getString("AA_KTYPE", ""));

        // sin filtro_coche (null): también a elegir vehículo
        categorias.get(2).performClick();
        // The third category's flag is null and is stored as an empty string, and that case still
        // leads to MainActivity.
        assertEquals(MainActivity.class.getName(), ventana());
        assertEquals("", prefs().getString("AA_FILTRO_COCHE", ""));
    }
}
