/*
 * Checks the side menu of the button grid. After login, the menu header shows the client's name,
 * and each of the eight entries opens the activity paired with it by index in the ventanas array.
 * The home entry also blanks the stored brand and KTYPE, and the exit entry blanks the client
 * code, user and password. With the "x" defaults, a removed key would read as "x", so these keys
 * must stay stored as empty strings.
 */
package es.seltavo.repuestos;

import static es.seltavo.repuestos.Pruebas.prefs;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class generalTest extends ConTienda {
    @Test
    public void cadaOpcionDelMenuAbreSuPantalla() {
        Pruebas.entrar("taller", "taller123");
        prefs().edit().putString("AA_MARCA", "Audi").putString("AA_KTYPE", "10101").commit();
        botonera pantalla = Robolectric.buildActivity(botonera.class).setup().get();
        NavigationView menu = pantalla.findViewById(R.id.navview);
        assertEquals("Talleres Ruiz S.L.", ((TextView) menu.getHeaderView(0).findViewById(R.id.txtLogin)).getText().toString());

        int[] opciones = {R.id.menu_inicio, R.id.menu_cesta, R.id.menu_mis_datos, R.id.menu_mis_pedidos, R.id.menu_mensaje,
                R.id.menu_ofertas, R.id.menu_top_ventas, R.id.menu_exit};
        Class<?>[] ventanas = {botonera.class, cesta.class, misdatos.class, mispedidos.class, popups.class,
                ofertas.class, top_ventas.class, login.class};
        for (int i = 0; i < opciones.length; i++) {
            // performIdentifierAction runs the entry as if it were tapped in the menu.
            menu.getMenu().performIdentifierAction(opciones[i], 0);
            assertEquals(ventanas[i].getName(), Pruebas.siguienteVentana().getComponent().getClassName());
            // Checked only after the home entry. The later entries reuse the same screen, and the
            // logout is checked after the loop.
            if (i == 0) assertEquals("", prefs().getString("AA_MARCA", "x") + prefs().getString("AA_KTYPE", "x"));
        }
        assertEquals("", prefs().getString("AA_CODIGO", "x") + prefs().getString("AA_USUARIO", "x") + prefs().getString("AA_PASSWORD", "x"));
    }

    // Elige una opción del menú lateral de la botonera; devuelve la ventana que abre
    static Intent desdeMenu(int opcion) {
        // Builds a new button grid on each call, so callers do not need to keep one.
        botonera pantalla = Robolectric.buildActivity(botonera.class).setup().get();
        ((NavigationView) pantalla.findViewById(R.id.navview)).getMenu().performIdentifierAction(opcion, 0);
        return Pruebas.siguienteVentana();
    }
}
