/*
 * Tests the login screen against the fake store. A correct pair stores the client's code,
 * credentials, price level, client type and province in the default preferences and opens the
 * messages screen. A wrong pair shows a toast and stores no code. Empty fields set an error on the
 * first missing field only.
 */
package es.seltavo.repuestos;

import static es.seltavo.repuestos.Pruebas.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class loginTest extends ConTienda {
    @Test
    public void elParCorrectoGuardaElClienteYAbreLosMensajes() {
        // entrar types both fields and clicks the button, so this follows the same path as a user.
        Intent intent = Pruebas.entrar("costa", "costa123");
        assertEquals(popups.class.getName(), intent.getComponent().getClassName());
        assertEquals("CL02", prefs().getString("AA_CODIGO", ""));
        assertEquals("costa", prefs().getString("AA_USUARIO", ""));
        assertEquals("costa123", prefs().getString("AA_PASSWORD", ""));
        // Numeric values such as the price level and province are stored as strings.
        assertEquals("4", prefs().getString("AA_PRECIO", ""));
        assertEquals("DISTRIBUIDOR", prefs().getString("AA_TIPO_CLIENTE", ""));
        assertEquals("35", prefs().getString("AA_PROVINCIA", ""));
    }

    @Test
    public void unParIncorrectoAvisaConElToast() {
        login pantalla = Robolectric.buildActivity(login.class).setup().get();
        ((EditText) pantalla.findViewById(R.id.txtUsuario)).setText("taller");
        ((EditText) pantalla.findViewById(R.id.txtPassword)).setText("otra");
        pantalla.findViewById(R.id.btnEntrar).performClick();
        // The answer arrives on the app's own thread, so the test waits for the toast before
        // reading it.
        Pruebas.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("El Usuario/Contraseña son incorrectos", ShadowToast.getTextOfLatestToast());
        // A failed login leaves AA_CODIGO unset, which reads here as the empty default.
        assertEquals("", prefs().getString("AA_CODIGO", ""));
    }

    @Test
    public void losCamposVaciosMarcanSuError() {
        login pantalla = Robolectric.buildActivity(login.class).setup().get();
        EditText usuario = pantalla.findViewById(R.id.txtUsuario);
        EditText password = pantalla.findViewById(R.id.txtPassword);
        // With both fields empty, only the user field is flagged and the password has no error.
        pantalla.findViewById(R.id.btnEntrar).performClick();
        assertEquals("Debe de indicar el usuario", usuario.getError().toString());
        assertNull(password.getError());

        usuario.setText("taller");
        pantalla.findViewById(R.id.btnEntrar).performClick();
        // Once the user is filled in, the next click puts the error on the password field.
        assertEquals("Debe de indicar la contraseña", password.getError().toString());
    }
}
