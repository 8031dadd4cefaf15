/*
 * Checks the brand screen against the fake store that the base class starts. It waits for the
 * brand list to arrive on the app's own threads, then checks that tapping a logo or picking a
 * spinner entry opens the models screen and saves the brand in the default preferences. The two
 * helpers walk the view tree depth-first, so their lists follow child order; caracteristicasTest
 * reuses them. A stored engine code that matches no brand must leave the logo area empty and show
 * the no-brands notice instead of the spinner.
 */
package es.seltavo.repuestos;

import static es.seltavo.repuestos.Pruebas.prefs;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ConTienda {
    // Las vistas pulsables que la pantalla ha creado dentro de padre (logos, filas, botones)
    static List<View> pulsables(View padre) {
        List<View> r = new ArrayList<>();
        // The parent is added before its children, so a clickable container and its clickable
        // children are all counted. A view that is not a ViewGroup ends the recursion.
        if (padre.hasOnClickListeners()) r.add(padre);
        if (padre instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) padre).getChildCount(); i++) r.addAll(pulsables(((ViewGroup) padre).getChildAt(i)));
        return r;
    }

    // Los textos que se ven dentro de padre, en orden
    static List<String> textos(View padre) {
        List<String> r = new ArrayList<>();
        // Every TextView counts, including buttons and edit fields because they extend TextView.
        // Empty text is still added as an empty string, so cell positions stay fixed.
        if (padre instanceof TextView) r.add(((TextView) padre).getText().toString());
        if (padre instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) padre).getChildCount(); i++) r.addAll(textos(((ViewGroup) padre).getChildAt(i)));
        return r;
    }

    static String ventana() {
        // Only the class name of the started activity is returned. Reading the intent also
        // consumes it, so each call needs its own new launch.
        return Pruebas.siguienteVentana().getComponent().getClassName();
    }

    @Test
    public void unLogoOUnaMarcaDelDesplegableAbreLosModelos() {
        MainActivity pantalla = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner marcas = pantalla.findViewById(R.id.lstMarcas);
        // The adapter is set only after the store answers, so the counts below are valid only
        // after this wait.
        Pruebas.esperar(() -> marcas.getAdapter() != null);
        List<View> logos = pulsables(pantalla.findViewById(R.id.layoutMarcas));
        // The grid and the spinner are checked separately: 30 clickable views in the logo layout
        // against 6 adapter entries.
        assertEquals(30, logos.size());
        assertEquals(6, marcas.getAdapter().getCount());
        assertEquals("Land Rover", marcas.getAdapter().getItem(2).toString());

        // The logo saves a lowercase key, while the spinner below saves the displayed name, so the
        // two paths store the brand in different forms.
        logos.get(1).performClick();
        assertEquals(modelos.class.getName(), ventana());
        assertEquals("audi", prefs().getString("AA_MARCA", ""));

        // Setting the selection fires the spinner's listener once the main looper is idled inside
        // siguienteVentana.
        marcas.setSelection(4);
        assertEquals(modelos.class.getName(), ventana());
        assertEquals("Seat", prefs().getString("AA_MARCA", ""));
    }

    @Test
    public void unCodigoMotorSinMarcasMuestraElAviso() {
        // commit() writes synchronously, so the code is already stored when setup() creates the
        // activity.
        prefs().edit().putString("AA_CODIGO_MOTOR", "ZZ99").commit();
        MainActivity pantalla = Robolectric.buildActivity(MainActivity.class).setup().get();
        View sinMarcas = pantalla.findViewById(R.id.layoutSinMarcas);
        Pruebas.esperar(() -> sinMarcas.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pantalla.findViewById(R.id.lstMarcas).getVisibility());
        assertEquals(0, pulsables(pantalla.findViewById(R.id.layoutMarcas)).size());
    }
}
