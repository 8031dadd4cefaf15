/*
 * Robolectric tests for the misdatos account screen, run against the tienda server that ConTienda
 * provides and starting from a login through Pruebas.entrar. abrir builds the activity and blocks
 * until the country spinner holds more than one entry, so later assertions see the data that came
 * from the server. The tests cover three cases: loading and saving edits, validation errors on
 * empty fields and a user name that is already taken, and the error path once the server has been
 * stopped.
 */
package es.seltavo.repuestos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class misdatosTest extends ConTienda {
    // Abre mis datos y espera a que estén cargados el texto y los dos desplegables
    misdatos abrir() {
        // The intent comes from generalTest.desdeMenu for the mis datos menu item, and setup()
        // runs the activity through its creation lifecycle before get() returns it.
        misdatos pantalla = Robolectric.buildActivity(misdatos.class, generalTest.desdeMenu(R.id.menu_mis_datos)).setup().get();
        Spinner pais = pantalla.findViewById(R.id.lstPais);
        // Waiting for more than one entry, rather than just a non-null adapter, means the country
        // list has actually been filled; only this spinner is polled before the screen is handed
        // back.
        Pruebas.esperar(() -> pais.getAdapter() != null && pais.getAdapter().getCount() > 1);
        return pantalla;
    }

    static String texto(misdatos pantalla, int id) {
        // The cast to TextView also serves the EditText fields, because EditText is a TextView.
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    @Test
    public void cargaLosDatosYGuardaLosCambios() {
        Pruebas.entrar("taller", "taller123");
        misdatos pantalla = abrir();
        assertEquals("Talleres Ruiz S.L.", texto(pantalla, R.id.txtNombre));
        assertEquals("taller@ruiz.example", texto(pantalla, R.id.txtCorreo));
        assertEquals("Madrid", ((Spinner) pantalla.findViewById(R.id.lstProvincia)).getSelectedItem().toString());
        assertEquals("España", ((Spinner) pantalla.findViewById(R.id.lstPais)).getSelectedItem().toString());

        ((EditText) pantalla.findViewById(R.id.txtNombre)).setText("Talleres Ruiz Hermanos");
        ((Spinner) pantalla.findViewById(R.id.lstPais)).setSelection(2);
        // Idling the main looper delivers any selection callbacks posted by setSelection before
        // the update button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        pantalla.findViewById(R.id.btnActualizar).performClick();
        // A successful update moves to MainActivity. Its drawer header then shows the edited name,
        // which proves the change reached the place the header reads from.
        Intent intent = Pruebas.siguienteVentana();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity inicio = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        NavigationView menu = inicio.findViewById(R.id.navview);
        assertEquals("Talleres Ruiz Hermanos", ((TextView) menu.getHeaderView(0).findViewById(R.id.txtLogin)).getText().toString());

        // Opening the screen again shows the stored values; index 2 of the country spinner is
        // Portugal.
        misdatos otra = abrir();
        assertEquals("Talleres Ruiz Hermanos", texto(otra, R.id.txtNombre));
        assertEquals("Portugal", ((Spinner) otra.findViewById(R.id.lstPais)).getSelectedItem().toString());
        // La contraseña mostrada como ****** no se cambia
        assertEquals(popups.class.getName(), Pruebas.entrar("taller", "taller123").getComponent().getClassName());
    }

    @Test
    public void camposVaciosSinProvinciaYUsuarioRepetido() {
        // ana's profile loads without phone, province or country, so pressing update with no edits
        // raises field errors, while the filled name field gets none.
        Pruebas.entrar("ana", "ana123");
        misdatos pantalla = abrir();
        pantalla.findViewById(R.id.btnActualizar).performClick();
        assertEquals("Debe de indicar el teléfono", ((EditText) pantalla.findViewById(R.id.txtTelefono)).getError().toString());
        assertNull(((EditText) pantalla.findViewById(R.id.txtNombre)).getError());
        // A spinner error is set on the TextView that the spinner currently displays, so the
        // selected view is cast to read it.
        assertEquals("Debe de indicar la provincia", ((TextView) ((Spinner) pantalla.findViewById(R.id.lstProvincia)).getSelectedView()).getError().toString());
        assertEquals("Debe de indicar el país", ((TextView) ((Spinner) pantalla.findViewById(R.id.lstPais)).getSelectedView()).getError().toString());

        ((EditText) pantalla.findViewById(R.id.txtTelefono)).setText("600000003");
        ((EditText) pantalla.findViewById(R.id.txtDireccion)).setText("Calle Sol 3");
        ((EditText) pantalla.findViewById(R.id.txtLocalidad)).setText("Sevilla");
        ((EditText) pantalla.findViewById(R.id.txtCPostal)).setText("41001");
        ((Spinner) pantalla.findViewById(R.id.lstProvincia)).setSelection(6);
        ((Spinner) pantalla.findViewById(R.id.lstPais)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) pantalla.findViewById(R.id.txtUsuario)).setText("costa");
        // With every other field valid, the only failure left is the user name costa. The server
        // rejects it as already taken, and the message arrives as a toast the test waits for.
        pantalla.findViewById(R.id.btnActualizar).performClick();
        Pruebas.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("El usuario ya existe en la base de datos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinServidorAvisaYNoDaLosDatosPorGuardados() {
        Pruebas.entrar("taller", "taller123");
        misdatos pantalla = abrir();
        // The server is stopped after the form has loaded, so the screen shows data while the
        // update request fails.
        tienda.parar();
        ((EditText) pantalla.findViewById(R.id.txtNombre)).setText("Talleres Ruiz Hermanos");
        pantalla.findViewById(R.id.btnActualizar).performClick();
        Pruebas.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error en la actualización de datos", ShadowToast.getTextOfLatestToast());
        // No activity is started and AA_NOMBRE keeps the old name, so a failed update leaves local
        // data unchanged.
        assertNull(shadowOf(pantalla.getApplication()).getNextStartedActivity());
        assertEquals("Talleres Ruiz S.L.", Pruebas.prefs().getString("AA_NOMBRE", ""));

        // al abrirla sin servidor se avisa y se quita la espera
        ShadowToast.reset();
        // This copy is built without the menu intent. With the server down, loading ends by hiding
        // the progress bar and showing a toast that starts with ERROR.
        misdatos otra = Robolectric.buildActivity(misdatos.class).setup().get();
        Pruebas.esperar(() -> otra.findViewById(R.id.pbHeaderProgress).getVisibility() == View.GONE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR"));
    }
}
